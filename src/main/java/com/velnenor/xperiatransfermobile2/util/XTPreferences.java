/*
 * Stores transfer settings, flags and counters as key/value pairs and reads them back, with a
 * fixed default for any key never written. Each getter reads one private key constant below, and
 * each matching setter writes it through one of the setPref overloads at the end. Some setters do
 * more before storing: the override setters copy the value into static fields on
 * TransferApplication, setTransferType maps the code onto the library's TransferUtils type, and
 * setWifiRequired and increaseNbrOfTransfers report to Analytics when it is enabled.
 */
package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.xperiatransfermobile2.TransferApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Static accessors for one private preferences file. Every setter writes with apply(), so the
 * value is visible to later reads in this process at once, while the disk write may finish later.
 * The step count is the exception: it lives in the default shared preferences and is written with
 * commit().
 */
public class XTPreferences {

    /**
     * Stored as an int and read back with default 0, so 0 stands for both "never stored" and a
     * stored 0.
     */
    private static final String IOS_TRANSFER_PRODUCT_VERSION_INT = "ios_product_version_int";
    private static final String ATTR_TRANSFER_TYPE = "transferType";
    private static final String ATTR_CONTENT_IMPORTED = "contentImported";
    /**
     * increaseNbrOfTransfers compares its platformIdentifier with these three keys by equals() to
     * pick the analytics label; the counter itself is stored under whatever key the caller passes.
     */
    private static final String PROPERTY_NBR_OF_TRANSFERS_ANDROID = "nbr_of_transfers_android";
    private static final String PROPERTY_NBR_OF_TRANSFERS_IOS = "nbr_of_transfers_ios";

    private static final String PROPERTY_NBR_OF_TRANSFERS_ICLOUD = "nbr_of_transfers_icloud";

    private static final String PROPERTY_USER_SELECTED_SENDER = "user_selected_sender";

    private static final String LATEST_RECEIVER_TRANSFER_STATUS = "latest_receiver_transfer_status";
    private static final String LATEST_SENDER_TRANSFER_STATUS = "latest_sender_transfer_status";

    private static final String DISCLAIMER_VERIFIED = "disclaimer_verified";
    private static final String CTA_DATA_DISCLAIMER = "cta_data_disclaimer";
    private static final String EULA_DISCLAIMER_VERIFIED = "eula_disclaimer_verified";
    private static final String APP_STARTED_FROM = "app_started_from";
    private static final String PROPERTY_WIFI_REQUIRED = "wifi_required";
    private static final String PROPERTY_USER_SELECTED_WIFI = "user_selected_wifi";
    private static final String XT_BACKUP_COMPLETED = "backup_completed";

    private static final String DEFAULT_PHONE_APP_PACKAGE = "default_phone_application_package";
    private static final String DEFAULT_SMS_APP_PACKAGE = "default_sms_application_package";
    private static final String IS_SHOW_REQUEST_PERMISSION_CONTACTS =
            "is_show_request_permission_contacts";
    private static final String IS_SHOW_REQUEST_PERMISSION_CALL_LOG =
            "is_show_request_permission_call_log";
    private static final String IS_SHOW_REQUEST_PERMISSION_CALENDAR =
            "is_show_request_permission_calendar";

    private static final String IS_SHOW_REQUEST_PERMISSION_SMS_MMS =
            "is_show_request_permission_sms_mms";

    private static final String ATTR_IS_CHINA_SIM_CARD_INSERTED = "china_sim_card_inserted";

    /**
     * Simulation override keys: each setter first writes the matching static field on
     * TransferApplication and then stores the same value here, so the field is current at once
     * within this process.
     */
    private static final String SIMULATION_OVERRIDE_ENABLE_RECEIVER = "override_enable_receiver";

    private static final String SIMULATION_OVERRIDE_DEFAULT_CONTENT_CHECK =
            "override_default_content_check";

    private static final String SIMULATION_OVERRIDE_ENABLE_ICLOUD_TRANSFER =
            "override_enable_icloud_transfer";

    private static final String SIMULATION_OVERRIDE_LOG_TO_FILE = "override_log_to_file";

    private static final String SIMULATION_OVERRIDE_SAVE_ANDROID_BACKUP =
            "override_save_android_backup";

    private static final String SIMULATION_OVERRIDE_SAVE_IOS_BACKUP = "override_save_ios_backup";

    /**
     * Holds the ids joined by commas, for example "3,7,12", or nothing at all after an empty or
     * null list was saved.
     */
    private static final String SUPPORTED_CONTENTS = "supported_contents";

    /**
     * Lives in the default shared preferences, so clearing the private file does not reset it.
     */
    private static final String TOTAL_STEPS_COUNT = "total_steps_count";

    private static final String IOS_UNSUPPORTED_CABLE_VERSIONS = "ios_unsupported_cable_versions";

    /**
     * All reads and writes except the step count go through this file name; renaming it would
     * leave the values already saved under the old name unread.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("XperiaTransferFile", Context.MODE_PRIVATE);
    }

    /**
     * getTransferType falls back to TRANSFER_TYPE_ANDROID, so when no type was ever stored this
     * returns false.
     */
    public static boolean isIOSTransfer(Context context) {
        int transferType = getTransferType(context);
        // Types 1 and 4 are the iOS based transfer types
        return (transferType == XTConstants.TRANSFER_TYPE_IOS
                || transferType == XTConstants.TRANSFER_TYPE_ICLOUD);
    }

    /**
     * Unlike the other overrides, the getter for this one defaults to true, so an unset value
     * reads as enabled.
     */
    public static void setOverrideEnableICloudTransfer(
            Context context, boolean overrideEnableICloudTransfer) {
        TransferApplication.overrideEnableICloudTransfer = overrideEnableICloudTransfer;
        setPref(context, SIMULATION_OVERRIDE_ENABLE_ICLOUD_TRANSFER, overrideEnableICloudTransfer);
    }

    /**
     * Reads no stored value: the result comes only from DeviceManager, and any device that is not
     * a CTA device gets false.
     */
    public static boolean getOnlyMlcEnableReceiver(Context context) {
        // If device is CN version, only enable receiver when device supported MLC
        if (DeviceManager.isCtaDevice(context)) {
            return DeviceManager.isMlcReceiverSupported();
        }
        return false;
    }

    public static boolean getOverrideEnableReceiver(Context context) {
        return getSharedPreferences(context).getBoolean(SIMULATION_OVERRIDE_ENABLE_RECEIVER, false);
    }

    public static boolean getOverrideDefaultContentCheck(Context context) {
        return getSharedPreferences(context)
                .getBoolean(SIMULATION_OVERRIDE_DEFAULT_CONTENT_CHECK, false);
    }

    /**
     * Default true here, while every other override getter defaults to false.
     */
    public static boolean getOverrideEnableICloudTransfer(Context context) {
        return getSharedPreferences(context)
                .getBoolean(SIMULATION_OVERRIDE_ENABLE_ICLOUD_TRANSFER, true);
    }

    public static boolean getOverrideLogToFile(Context context) {
        return getSharedPreferences(context).getBoolean(SIMULATION_OVERRIDE_LOG_TO_FILE, false);
    }

    public static boolean getOverrideSaveAndroidBackup(Context context) {
        return getSharedPreferences(context)
                .getBoolean(SIMULATION_OVERRIDE_SAVE_ANDROID_BACKUP, false);
    }

    public static boolean getOverrideSaveIosBackup(Context context) {
        return getSharedPreferences(context).getBoolean(SIMULATION_OVERRIDE_SAVE_IOS_BACKUP, false);
    }

    public static void setOverrideEnableReceiver(Context context, boolean overrideEnableReceiver) {
        TransferApplication.overrideEnableReceiver = overrideEnableReceiver;
        setPref(context, SIMULATION_OVERRIDE_ENABLE_RECEIVER, overrideEnableReceiver);
    }

    public static void setOverrideDefaultContentCheck(
            Context context, boolean overrideDefaultContentCheck) {
        TransferApplication.overrideDefaultContentCheck = overrideDefaultContentCheck;
        setPref(context, SIMULATION_OVERRIDE_DEFAULT_CONTENT_CHECK, overrideDefaultContentCheck);
    }

    public static void setOverrideLogToFile(Context context, boolean overrideLogToFile) {
        TransferApplication.overrideLogToFile = overrideLogToFile;
        setPref(context, SIMULATION_OVERRIDE_LOG_TO_FILE, overrideLogToFile);
    }

    public static void setOverrideSaveAndroidBackup(
            Context context, boolean overrideSaveAndroidBackup) {
        TransferApplication.overrideSaveAndroidBackup = overrideSaveAndroidBackup;
        setPref(context, SIMULATION_OVERRIDE_SAVE_ANDROID_BACKUP, overrideSaveAndroidBackup);
    }

    public static void setOverrideSaveIosBackup(Context context, boolean overrideSaveIosBackup) {
        TransferApplication.overrideSaveIosBackup = overrideSaveIosBackup;
        setPref(context, SIMULATION_OVERRIDE_SAVE_IOS_BACKUP, overrideSaveIosBackup);
    }

    /**
     * Returns "" both when nothing was saved and when "" was saved; callers cannot tell the two
     * apart.
     */
    public static String getDefaultSmsApplication(Context context) {
        return getSharedPreferences(context).getString(DEFAULT_SMS_APP_PACKAGE, "");
    }

    public static String getDefaultPhoneApplication(Context context) {
        return getSharedPreferences(context).getString(DEFAULT_PHONE_APP_PACKAGE, "");
    }

    public static void saveDefaultSmsApplication(Context context, String defaultSmsApplication) {
        setPref(context, DEFAULT_SMS_APP_PACKAGE, defaultSmsApplication);
    }

    public static void saveDefaultPhoneApplication(
            Context context, String defaultPhoneApplication) {
        setPref(context, DEFAULT_PHONE_APP_PACKAGE, defaultPhoneApplication);
    }

    /**
     * The caller's defaultValue is returned only while the key has never been written; after any
     * set, the stored value wins.
     */
    public static boolean isShowRequestPermissionContacts(
            Context context, boolean defaultValue) {
        return getSharedPreferences(context)
                .getBoolean(IS_SHOW_REQUEST_PERMISSION_CONTACTS, defaultValue);
    }

    public static void setShowRequestPermissionContacts(
            Context context, boolean isShowRequestPermissionContacts) {
        setPref(context, IS_SHOW_REQUEST_PERMISSION_CONTACTS, isShowRequestPermissionContacts);
    }

    public static boolean isShowRequestPermissionCallLog(Context context, boolean defaultValue) {
        return getSharedPreferences(context)
                .getBoolean(IS_SHOW_REQUEST_PERMISSION_CALL_LOG, defaultValue);
    }

    public static void setShowRequestPermissionCallLog(
            Context context, boolean isShowRequestPermissionCallLog) {
        setPref(context, IS_SHOW_REQUEST_PERMISSION_CALL_LOG, isShowRequestPermissionCallLog);
    }

    public static boolean isShowRequestPermissionCalendar(Context context, boolean defaultValue) {
        return getSharedPreferences(context)
                .getBoolean(IS_SHOW_REQUEST_PERMISSION_CALENDAR, defaultValue);
    }

    public static void setShowRequestPermissionCalendar(
            Context context, boolean isShowRequestPermissionCalendar) {
        setPref(context, IS_SHOW_REQUEST_PERMISSION_CALENDAR, isShowRequestPermissionCalendar);
    }

    public static boolean isShowRequestPermissionSmsMms(Context context, boolean defaultValue) {
        return getSharedPreferences(context)
                .getBoolean(IS_SHOW_REQUEST_PERMISSION_SMS_MMS, defaultValue);
    }

    public static void setShowRequestPermissionSmsMms(
            Context context, boolean isShowRequestPermissionSmsMms) {
        setPref(context, IS_SHOW_REQUEST_PERMISSION_SMS_MMS, isShowRequestPermissionSmsMms);
    }

    public static boolean getIsChinaSimCardInserted(Context context) {
        return getSharedPreferences(context).getBoolean(ATTR_IS_CHINA_SIM_CARD_INSERTED, false);
    }

    public static void setIsChinaSimCardInserted(Context context, boolean isChinaSimCardInserted) {
        setPref(context, ATTR_IS_CHINA_SIM_CARD_INSERTED, isChinaSimCardInserted);
    }

    public static void setBackupCompleted(Context context, boolean completed) {
        setPref(context, XT_BACKUP_COMPLETED, completed);
    }

    /**
     * With nothing stored, getAppStartedFrom yields APP_STARTED_FROM_LAUNCHER, so this is false
     * unless GTKI was saved.
     */
    public static boolean isStartedFromGTKI(Context context) {
        return getAppStartedFrom(context) == XTConstants.APP_STARTED_FROM_GTKI;
    }

    public static int getAppStartedFrom(Context context) {
        return getSharedPreferences(context).getInt(APP_STARTED_FROM, XTConstants.APP_STARTED_FROM_LAUNCHER);
    }

    public static void setAppStartedFrom(Context context, int startedFrom) {
        setPref(context, APP_STARTED_FROM, startedFrom);
    }

    public static int getIosProductVersionInt(Context context) {
        return getSharedPreferences(context).getInt(IOS_TRANSFER_PRODUCT_VERSION_INT, 0);
    }

    /**
     * Turns the ids into one string for SUPPORTED_CONTENTS: {3, 7, 12} becomes "3,7,12" and {5}
     * becomes "5". A null or empty array leaves contents null, and putString with null removes the
     * key.
     */
    public static void setSupportedContentIds(Context context, int[] contentIds) {

        String contents = null;
        if (contentIds != null && contentIds.length > 0) {
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < contentIds.length; i++) {
                str.append(String.valueOf(contentIds[i]));
                // A comma is written after every id except the last, so the string has no trailing
                // comma.
                if (i < (contentIds.length - 1)) {
                    str.append(",");
                }
            }
            contents = str.toString();
        }
        setPref(context, SUPPORTED_CONTENTS, contents);
    }

    /**
     * This reads from the default shared preferences, not from the file behind getSharedPreferences.
     * Reading this key through getSharedPreferences would always give 0.
     */
    public static int getTotalStepsCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(TOTAL_STEPS_COUNT, 0);
    }

    /**
     * Uses commit() rather than apply(): the write reaches disk before this returns, blocking the
     * calling thread, and the boolean result is ignored.
     */
    public static void setTotalStepsCount(Context context, int totalSteps) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(TOTAL_STEPS_COUNT, totalSteps).commit();
    }

    /**
     * Gives a new empty HashSet when the key is unset; a set that was stored should be copied
     * before changing it, because SharedPreferences does not allow the returned instance to be
     * modified.
     */
    public static Set<String> getIOSUnsupportedCableVersions(Context context) {
        return getSharedPreferences(context).getStringSet(IOS_UNSUPPORTED_CABLE_VERSIONS,
                new HashSet<String>());
    }

    public static void setIOSUnsupportedCableVersions(Context context,
            Set<String> unsupportedCableVersions) {
        // A null set removes the key, after which the getter returns an empty set.
        setPref(context, IOS_UNSUPPORTED_CABLE_VERSIONS, unsupportedCableVersions);
    }

    public static void setIosProductVersionInt(
            Context context, int productVersionInt) {
        setPref(context, IOS_TRANSFER_PRODUCT_VERSION_INT, productVersionInt);
    }

    public static boolean isDisclaimerVerified(Context context) {
        return getSharedPreferences(context).getBoolean(DISCLAIMER_VERIFIED, false);
    }

    /**
     * Can only store true; no method here sets this flag back to false.
     */
    public static void setDisclaimerVerified(Context context) {
        setPref(context, DISCLAIMER_VERIFIED, true);
    }

    public static boolean getHasCtaDataDisclaimerBeenAllowed(Context context) {
        return getSharedPreferences(context).getBoolean(CTA_DATA_DISCLAIMER, false);
    }

    public static void setHasCtaDataDisclaimerBeenAllowed(Context context, boolean isAllowed) {
        setPref(context, CTA_DATA_DISCLAIMER, isAllowed);
    }

    public static boolean isEulaDisclaimerVerified(Context context) {
        return getSharedPreferences(context).getBoolean(EULA_DISCLAIMER_VERIFIED, false);
    }

    public static void setEulaDisclaimerVerified(Context context) {
        setPref(context, EULA_DISCLAIMER_VERIFIED, true);
    }

    public static boolean getWifiRequired(Context context) {
        return getSharedPreferences(context).getBoolean(PROPERTY_WIFI_REQUIRED, false);
    }

    /**
     * The analytics event is sent only when the flag turns on and Analytics is enabled; the value
     * is stored in every case.
     */
    public static void setWifiRequired(Context context, boolean wifiRequired) {
        if (wifiRequired) {
            if (Analytics.isEnabled()) {
                Analytics.getInstance().sendEvent(Analytics.getInstance()
                        .getTransferCategory(), "wifi is required", "yes");
            }
        }
        setPref(context, PROPERTY_WIFI_REQUIRED, wifiRequired);
    }

    public static boolean isUserSelectedSender(Context context, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(PROPERTY_USER_SELECTED_SENDER, defaultValue);
    }

    public static void setUserSelectedSender(Context context, boolean userSelectedSender) {
        setPref(context, PROPERTY_USER_SELECTED_SENDER, userSelectedSender);
    }

    public static boolean isUserSelectedWifi(Context context, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(PROPERTY_USER_SELECTED_WIFI, defaultValue);
    }

    public static void setUserSelectedWifi(Context context, boolean userSelectedWifi) {
        setPref(context, PROPERTY_USER_SELECTED_WIFI, userSelectedWifi);
    }

    /**
     * Defaults to TRANSFER_TYPE_ANDROID when nothing was stored.
     */
    public static int getTransferType(Context context) {
        return getSharedPreferences(context).getInt(ATTR_TRANSFER_TYPE, XTConstants.TRANSFER_TYPE_ANDROID);
    }

    /**
     * Maps the four codes onto two library types: IOS and ICLOUD become IPHONE, while ANDROID and
     * ANDROID_WIFI both become ANDROID. Any other code leaves TransferUtils as it was but is still
     * stored, so the two can then differ.
     */
    public static void setTransferType(Context context, int transferType) {
        switch (transferType) {
            case XTConstants.TRANSFER_TYPE_IOS: {
                TransferUtils.setTransferType(TransferUtils.TransferType.IPHONE);
                break;
            }
            case XTConstants.TRANSFER_TYPE_ANDROID: {
                TransferUtils.setTransferType(TransferUtils.TransferType.ANDROID);
                break;
            }
            case XTConstants.TRANSFER_TYPE_ANDROID_WIFI: {
                TransferUtils.setTransferType(TransferUtils.TransferType.ANDROID);
                break;
            }
            case XTConstants.TRANSFER_TYPE_ICLOUD: {
                TransferUtils.setTransferType(TransferUtils.TransferType.IPHONE);
                break;
            }
        }
        setPref(context, ATTR_TRANSFER_TYPE, transferType);
    }


    /**
     * Does nothing at all while Analytics is disabled, so the count is not kept either. Otherwise
     * it reads the count with default 0, adds one and saves it; for example, a stored 2 becomes 3
     * and 3 is sent. An identifier other than the three transfer keys is still counted but sends
     * no event.
     */
    public static void increaseNbrOfTransfers(Context context, String platformIdentifier) {
        if (Analytics.isEnabled()) {
            SharedPreferences sharedPreferences = getSharedPreferences(context);
            int nbrOfTransfers = sharedPreferences.getInt(platformIdentifier, 0);
            nbrOfTransfers++;

            // Save number of transfers
            sharedPreferences
                    .edit()
                    .putInt(platformIdentifier, nbrOfTransfers)
                    .apply();

            // Send number to analytics
            if (platformIdentifier.equals(PROPERTY_NBR_OF_TRANSFERS_ANDROID)) {
                Analytics.getInstance().sendEvent
                        ("Android: transfer"
                                , "counter", "number of transfers", nbrOfTransfers);
            } else if (platformIdentifier.equals(PROPERTY_NBR_OF_TRANSFERS_IOS)) {
                Analytics.getInstance().sendEvent
                        ("iOS: transfer"
                                , "counter", "number of transfers", nbrOfTransfers);
            } else if (platformIdentifier.equals(PROPERTY_NBR_OF_TRANSFERS_ICLOUD)) {
                Analytics.getInstance().sendEvent
                        ("iCloud: transfer"
                                , "counter", "number of transfers", nbrOfTransfers);
            }
        }
    }

    public static boolean isContentImported(Context context) {
        return getSharedPreferences(context).getBoolean(ATTR_CONTENT_IMPORTED, false);
    }

    public static void setContentImported(Context context, boolean contentImported) {
        setPref(context, ATTR_CONTENT_IMPORTED, contentImported);
    }

    public static int getLatestReceiverTransferStatus(Context context) {
        return getSharedPreferences(context).getInt(LATEST_RECEIVER_TRANSFER_STATUS, 0);
    }

    /**
     * Writes only when the value changes, which avoids a disk write for repeated statuses. Storing
     * 0 in a fresh file writes nothing, which still reads back as 0 through the default.
     */
    public static void setLatestReceiverTransferStatus(Context context, int transferStatus) {
        if (getLatestReceiverTransferStatus(context) != transferStatus) {
            setPref(context, LATEST_RECEIVER_TRANSFER_STATUS, transferStatus);
        }
    }

    public static int getLatestSenderTransferStatus(Context context) {
        return getSharedPreferences(context).getInt(LATEST_SENDER_TRANSFER_STATUS, 0);
    }

    /**
     * Same rule as the receiver status: the write happens only when the value differs from the
     * stored one, and the default is 0.
     */
    public static void setLatestSenderTransferStatus(Context context, int transferStatus) {
        if (getLatestSenderTransferStatus(context) != transferStatus) {
            setPref(context, LATEST_SENDER_TRANSFER_STATUS, transferStatus);
        }
    }

    /**
     * Each overload opens a fresh editor for one key, so two setter calls are two separate apply()
     * commits, not one joint change.
     */
    private static void setPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static void setPref(Context context, String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static void setPref(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private static void setPref(Context context, String key, Set<String> value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putStringSet(key, value);
        editor.apply();
    }
}
