package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnenor.xperiatransfermobile2.R;

import java.util.List;
import java.util.Locale;

/**
 * Utility class for deciding if customization is Enabled.
 */
public class CustomizationManager {

    /**
     * Compared both as a string with the first three SIM operator digits and as an integer with
     * SubscriptionInfo.getMcc.
     */
    private static final int CHINA_MCC_CODE = 460;

    private static final String KDDI = "kddi";

    private static final String SOFTBANK = "softbank";

    private static final String DOCOMO = "docomo";

    /**
     * Check if Accessibility Menu is enabled.
     *
     * @param context Context.
     * @return (@code true) if enabled and (@code false) if not.
     */
    public static boolean isAccessibilityMenuEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.is_enable_accessibility_menu);
    }

    /**
     * Check if all permission request is enabled.
     *
     * @param context Context.
     * @return (@code true) if enabled and (@code false) if not.
     */
    public static boolean isAllPermissionRequestEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.is_enable_all_permission_request);
    }

    /**
     * Check if CTA dialog should be shown regardless of the CTA SIM card state.
     *
     * @param context Context.
     * @return (@code true) if enabled and (@code false) if not.
     */
    private static boolean isAlwaysShowCtaUserConsentDialog(Context context) {
        return context.getResources().getBoolean(R.bool.is_always_show_cta_user_consent_dialog);
    }

    /**
     * Checks if a China SIM card has been inserted.
     *
     * @param context Context.
     * @return true if a China SIM was inserted.
     */
    private static boolean isChinaSimInserted(Context context) {
        return XTPreferences.getIsChinaSimCardInserted(context);
    }

    /**
     * Checks if the device is a Docomo model.
     *
     * @return True if the device is a Docomo model. False otherwise.
     */
    public static boolean isDocomoModel() {
        return isDocomoModel(Build.BRAND);
    }

    /**
     * Checks if the device is a Japanese operator model.
     *
     * @return True if the device is Docomo, au or Softbank. False otherwise.
     */
    public static boolean isJapaneseOperatorsModel() {
        return isDocomoModel() || isKddiModel() || isSoftbankModel();
    }

    /**
     * Checks if the device is a KDDI model.
     *
     * @return True if the device is a KDDI model. False otherwise.
     */
    public static boolean isKddiModel() {
        return isKddiModel(Build.BRAND);
    }

    /**
     * Checks if the device is a Softbank model.
     *
     * @return True if the device is a Softbank model. False otherwise.
     */
    public static boolean isSoftbankModel() {
        return isSoftbankModel(Build.BRAND);
    }

    /**
     * Read the SIM card to get the MCC code and store it. Works even when the SIM is not ready or the phone is not within a network.
     *
     * @param context Context.
     */
    public static void setIsChinaSimCardInserted(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String simOperator = manager.getSimOperator();
                // MCC plus MNC has 5 or 6 digits, and other lengths are ignored.
                if (simOperator.length() == 5 || simOperator.length() == 6) {
                    String mcc = simOperator.substring(0, 3);
                    if (!TextUtils.isEmpty(mcc) && mcc.equals(Integer.toString(CHINA_MCC_CODE))) {
                        TransferLog.i("Found China SIM MCC via TelephonyManager, mcc = " + mcc);
                        XTPreferences.setIsChinaSimCardInserted(context, true);
                        return;
                    }
                }
            } else {
                TransferLog.d("SIM state is not ready");
            }
        } catch (Exception e) {
            //Catch all exceptions when trying to check for the SIM card, just to make sure.
            TransferLog.w("Unexpected exception reading SIM info:" + e.getMessage());
        }
        // The subscription check runs when the TelephonyManager path found no match or threw, and
        // it covers other SIM slots.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager sm = SubscriptionManager.from(context);
            List<SubscriptionInfo> sis = sm.getActiveSubscriptionInfoList();
            if (sis != null) {
                for (SubscriptionInfo si : sis) {
                    int simSlot = si.getSimSlotIndex();
                    // A subscription that is roaming is not counted, even if its MCC matches.
                    if (si.getMcc() == CHINA_MCC_CODE && !sm.isNetworkRoaming(si.getSubscriptionId())) {
                        TransferLog.i("Found China MCC via SubscriptionInfo, mcc = " + si.getMcc() + ", sim slot = " + simSlot);
                        XTPreferences.setIsChinaSimCardInserted(context, true);
                        return;
                    }
                }
            }
        }
        // The stored flag is overwritten with false when no match is found, so an earlier true
        // does not remain.
        XTPreferences.setIsChinaSimCardInserted(context, false);
    }

    /**
     * Determine if it should show the CTA user consent dialog to allow using data
     * when the feature is enabled for the device or a China SIM has been inserted and
     * a previous state as not yet been set.
     *
     * @param context Context.
     * @return (@code true) if it should and (@code false) if not.
     */
    public static boolean shouldShowCTADataDisclaimer(Context context) {
        // Once the user has allowed the disclaimer it is never shown again, whatever the SIM or
        // device state.
        return (isAlwaysShowCtaUserConsentDialog(context) ||
                DeviceManager.isCtaDevice(context) ||
                isChinaSimInserted(context)) &&
                !XTPreferences.getHasCtaDataDisclaimerBeenAllowed(context);
    }

    /**
     * Determine if it should show the MLC UI components when the device is a CTA device
     * or the CTA user consent dialog is always shown.
     *
     * @param context Context.
     * @return (@code true) if it should and (@code false) if not.
     */
    public static boolean shouldShowMlcAboutString(Context context) {
        return DeviceManager.isCtaDevice(context) || isAlwaysShowCtaUserConsentDialog(context);
    }

    /**
     * Determine that this is an MLC only APK that should have the MLC about strings.
     * @param context Context.
     * @return (@code true) if the app should show the MLC string and (@code false) if not.
     */
    public static boolean shouldShowMlcStringOnlyMlcApk(Context context) {
        return isAlwaysShowCtaUserConsentDialog(context);
    }

    /**
     * Determine that this should use MLC on XCLOUD backup flow.
     * @param context Context.
     * @return (@code true) if the app should used MLC and (@code false) if not.
     */
    public static boolean shouldUseMlcStore(Context context) {
        return DeviceManager.isCtaDevice(context) || isChinaSimInserted(context);
    }


    /**
     * Determine if the service should be available to the user. Xperia Cloud is disabled if Android
     * is lower than 4.4, the user is in CTA devices, the feature is not enabled or a China SIM
     * has been inserted.
     *
     * @param context Application Context.
     * @return (@code true) if XCloud should be disabled and (@code false) if not.
     */
    public static boolean shouldXtCloudBeDisabled(Context context) {
        // Any single condition is enough to disable the cloud.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
                DeviceManager.isCtaDevice(context) ||
                !context.getResources().getBoolean(R.bool.allow_xperia_transfer_online_backup) ||
                isChinaSimInserted(context);
    }

    /**
     * Checks if a particular model is a Docomo model.
     *
     * @param brand The brand of the device.
     * @return True if the device is a Docomo model. False otherwise.
     */
    public static boolean isDocomoModel(String brand) {
        // Build.BRAND is lowercased in the US locale, so a case-only difference still matches and
        // locale-specific case rules do not change the result.
        return brand.toLowerCase(Locale.US).equals(DOCOMO);
    }


    /**
     * Checks if a particular model is a KDDI.
     *
     * @param brand The brand of the device.
     * @return True if the device is a KDDI model. False otherwise.
     */
    public static boolean isKddiModel(String brand) {
        return brand.toLowerCase(Locale.US).equals(KDDI);
    }

    /**
     * Checks if a particular model is a Softbank.
     *
     * @param brand The brand of the device.
     * @return True if the device is a Softbank model. False otherwise.
     */
    public static boolean isSoftbankModel(String brand) {
        return brand.toLowerCase(Locale.US).equals(SOFTBANK);
    }

}
