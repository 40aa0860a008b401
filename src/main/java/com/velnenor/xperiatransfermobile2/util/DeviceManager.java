package com.velnenor.xperiatransfermobile2.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.velnenor.libxtadditionals.reflection.BackupManagerHelper;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile2.reflection.SystemPropertiesHelper;
import com.velnenor.xperiatransfermobile2.ui.LaunchActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Device related helper methods.
 */
public class DeviceManager {

    /**
     * Indicate broadcast to the USB state
     */
    public static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

    /**
     * Extra key of the USB state broadcast telling whether USB is connected.
     */
    public static final String CONNECTED = "connected";

    /**
     * Model name prefix of the Blanc device.
     */
    private static final String BLANC_MODEL_NAME = "G11";

    /**
     * Device name for HIMIKO device
     */
    private static final String DEVICE_NAME_HIMIKO = "J32";

    /**
     * Device name for PDX201 device
     */
    private static final String DEVICE_NAME_PDX201 = "AU";

    /**
     * Device name for PDX203 device
     */
    private static final String DEVICE_NAME_PDX203 = "AT";

    /**
     * Device name for PDX204 device
     */
    private static final String DEVICE_NAME_PDX204 = "AQ";

    /**
     * Device name for PDX206 device
     */
    private static final String DEVICE_NAME_PDX206 = "AS";

    /**
     * Device name for PDX212 device
     */
    private static final String DEVICE_NAME_PDX212 = "BD";

    /**
     * Device name for PDX213 device
     */
    private static final String DEVICE_NAME_PDX213 = "BT";

    /**
     * Device name for PDX214 device
     */
    private static final String DEVICE_NAME_PDX214 = "BQ";

    /**
     * Device name for PDX215 device
     */
    private static final String DEVICE_NAME_PDX215 = "BC";

    /**
     * Device name for PDX217 device
     */
    private static final String DEVICE_NAME_PDX217 = "BE";

    /**
     * Device name for PDX223 device
     */
    private static final String DEVICE_NAME_PDX223 = "CT";

    /**
     * Device name for PDX224 device
     */
    private static final String DEVICE_NAME_PDX224 = "CQ";

    /**
     * Key for software variant version property
     */
    private static final String PROPERTY_DEVICE_SOFTWARE_VARIANT = "ro.semc.version.sw_variant";

    /**
     * Model name for SO51 device (PDX203)
     */
    private static final String SOFTWARE_UPDATE_DIALOG_DISABLED_MODEL_PDX203 = "SO51Aa";

    /**
     * Variant name for A2 Global device (PDX204)
     */
    private static final String SOFTWARE_UPDATE_DIALOG_DISABLED_VARIANT_PDX204 = "GLOBALEEA-A2";

    /**
     * Variant name for J2 Japan Trade device (PDX206)
     */
    private static final String SOFTWARE_UPDATE_DIALOG_DISABLED_VARIANT_PDX206 = "JPTRADE-J2";

    /**
     * Special case: Griffin
     */
    private static final String[] DEVICE_NAME_GRIFFIN = {"J81", "J91"};

    /**
     * Special case: Bahamut
     */
    private static final String[] DEVICE_NAME_BAHAMUT = {"J82", "J92"};

    /**
     * Devices on which IDD is enabled
     */
    private static final String[] IDD_ENABLED_DEVICES = {DEVICE_NAME_PDX206, DEVICE_NAME_PDX212, DEVICE_NAME_PDX213, DEVICE_NAME_PDX214, DEVICE_NAME_PDX215, DEVICE_NAME_PDX217, DEVICE_NAME_PDX223, DEVICE_NAME_PDX224};

    /**
     * Devices supporting the receiver function
     */
    private static final String[] RECEIVER_ENABLED_DEVICES = {DEVICE_NAME_PDX201, DEVICE_NAME_PDX203, DEVICE_NAME_PDX204, DEVICE_NAME_PDX206, DEVICE_NAME_PDX212, DEVICE_NAME_PDX213, DEVICE_NAME_PDX214, DEVICE_NAME_PDX215, DEVICE_NAME_PDX217, DEVICE_NAME_GRIFFIN[0], DEVICE_NAME_GRIFFIN[1], DEVICE_NAME_BAHAMUT[0], DEVICE_NAME_BAHAMUT[1], DEVICE_NAME_HIMIKO};

    /**
     * Model prefixes for which MLC receiver transfer is allowed; matched by substring against the
     * device property, the same way as RECEIVER_ENABLED_DEVICES.
     */
    private static final String[] RECEIVER_ENABLED_DEVICES_MLC = {DEVICE_NAME_PDX223, DEVICE_NAME_PDX224};

    /**
     * Devices on which the software update dialog is shown
     */
    private static final String[] SOFTWARE_UPDATE_DIALOG_ENABLED_DEVICES = {DEVICE_NAME_PDX201, DEVICE_NAME_PDX203, DEVICE_NAME_PDX204, DEVICE_NAME_PDX206, DEVICE_NAME_GRIFFIN[0], DEVICE_NAME_GRIFFIN[1], DEVICE_NAME_BAHAMUT[0], DEVICE_NAME_BAHAMUT[1], DEVICE_NAME_HIMIKO};

    /**
     * USB receiver is disabled on these devices.
     * Don't add the Blanc (G11) device to this list.
     * Since Blanc (G11/G12) devices support receiver USB on this app, use the
     * USB_SENDING_DISABLED_DEVICES.
     * This list shall be checked by "DeviceManager#shouldDisableUsbOtg".
     */
    private static final String[] USB_RECEIVING_DISABLED_DEVICES = {"F31", "F32"};

    /**
     * Some devices support receiver USB but unsupport to sending USB.
     * e.g. Blanc (G11/G12)
     */
    private static final String[] USB_SENDING_DISABLED_DEVICES = {"G11", "G12"};

    /**
     * System property for general information about the device profile in the software.
     */
    private static final String PROPERTY_DEVICE_NAME = "ro.semc.product.device";

    private static final String PROPERTY_DEVICE_MODEL = "ro.product.model";

    public static final String UNKNOWN = "unknown";

    /**
     * APK version code reported by the peer device; 0 until setOtherDeviceApkVersion or
     * versionsOkForTransfer stores a value. Static and unsynchronized, so it holds the last value
     * written by any caller.
     */
    private static int sOtherDeviceApkVersion = 0;

    /**
     * Values are matched in declaration order by substring in getManufacturer, so the first value
     * whose token occurs in Build.MANUFACTURER wins. UNKNOWN is last, so it only matches a
     * manufacturer string containing "unknown".
     */
    public enum Manufacturer {

        SONY("sony"),
        MOTOROLA("motorola"),
        HTC("htc"),
        LG("lge"),
        HUAWEI("huawei"),
        SAMSUNG("samsung"),
        OPPO("oppo"),
        XIAOMI("xiaomi"),
        UNKNOWN("unknown");

        protected String manufacturer;

        private Manufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }
    }

    /**
     * Check if received device is on list.
     *
     * @param deviceNameList devices to check
     * @return true if on list
     */
    private static boolean checkIfDeviceIsInList(String[] deviceNameList) {
        // Prefix match on Build.MODEL: "F3111" matches "F31". An empty entry in the list would
        // match every model.
        String deviceName = Build.MODEL;
        for (String model : deviceNameList) {
            if (deviceName.startsWith(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param context the application context.
     * @return the version name of the APK
     */
    public static String getApkVersion(Context context) {

        // Returns "" rather than null when the own package cannot be found.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo != null ? packageInfo.versionName : "";
    }

    /**
     * @return the version code of the APK
     */
    public static int getApkVersionCode(Context context) {

        PackageManager packageManager = context.getPackageManager();
        // Stays 0 if the package lookup fails, which makes updateOnThisDevice true whenever the
        // peer reports any positive version.
        int apkVersionCode = 0;

        try {
            apkVersionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return apkVersionCode;
    }

    /**
     * Returns a bitmask with information about what kind of messages is
     * available on the device.
     *
     * @param context the application context.
     * @return Number of possible combinations are represented as a BitField
     *         with available storages
     */
    public static int getAvailableApps(Context context) {

        // Bit 1 marks contacts, bit 2 marks call log (only set together with bit 1), bit 4 marks
        // conversations. A phone-capable device on API 24 or higher yields 7; a tablet there
        // yields 1.
        int available = 0;
        if (shouldUseContentProvidersForRestore(context) || isAppInstalled(context,
                "com.sonyericsson.android.socialphonebook")) {
            available |= XTConstants.SOCIALPHONEBOOK_AVAILABLE;
            if (hasDevicePhoneCapabilities(context)) {
                available |= XTConstants.CALL_LOG_AVAILABLE;
            }
        }

        //Check if the device has phone capabilities
        if (hasDevicePhoneCapabilities(context)) {

            //Check for sonymobile messages
            if (shouldUseContentProvidersForRestore(context) || isAppInstalled(context, "com.sonyericsson.conversations")) {
                available |= XTConstants.MESSAGES_AVAILABLE;
            }

        }

        return available;
    }

    /**
     * Returns the ios supported content
     *
     * @param context The application context
     * @param availableApps contains booleans for which apps are available in the device
     * @return the list of the supported content to the device for ios TO case
     */
    private static List<Content> getIosSupportedContent(final Context context, final int availableApps) {
        List<Content> availableContent = new ArrayList<>();

        // Transfer type 4 selects the reduced iCloud content set below, which skips the iOS version
        // checks for photos, video and call log.
        final boolean isICloudTransfer = XTPreferences.getTransferType(context) == XTConstants.TRANSFER_TYPE_ICLOUD;
        availableContent.add(Content.CALENDAR);
        if (!isICloudTransfer) {
            if (isPictureAndVideoSupported(context)) {
                availableContent.add(Content.PHOTOS);
                availableContent.add(Content.VIDEO);
            }
            availableContent.add(Content.MUSIC);
            if ((availableApps & XTConstants.SOCIALPHONEBOOK_AVAILABLE) == XTConstants.SOCIALPHONEBOOK_AVAILABLE) {
                availableContent.add(Content.CONTACTS);
                if ((availableApps & XTConstants.CALL_LOG_AVAILABLE) == XTConstants.CALL_LOG_AVAILABLE) {
                    // Call log needs both bits 1 and 2 and an iOS product version of 12 or lower.
                    if (isCallLogSupported(context)) {
                        availableContent.add(Content.CALL_LOG);
                    }
                }
            }
            if ((availableApps & XTConstants.MESSAGES_AVAILABLE) == XTConstants.MESSAGES_AVAILABLE) {
                availableContent.add(Content.CONVERSATIONS);
            }
            // Documents are offered only for iOS 12 or lower and only when this device runs API 29
            // or lower.
            if (isDocumentsSupported(context) && DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.Q)) {
                availableContent.add(Content.DOCUMENTS);
            }
        } else {
            // Photos and video are added without the iOS version check used in the non-iCloud branch.
            availableContent.add(Content.PHOTOS);
            availableContent.add(Content.VIDEO);
            if ((availableApps & XTConstants.SOCIALPHONEBOOK_AVAILABLE) == XTConstants.SOCIALPHONEBOOK_AVAILABLE) {
                availableContent.add(Content.CONTACTS);
            }
            if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.Q)) {
                availableContent.add(Content.DOCUMENTS);
            }
        }

        return availableContent;
    }

    /**
     * Get the manufacturer.
     *
     * @return the manufacturer
     */
    public static Manufacturer getManufacturer() {
        Manufacturer manu = Manufacturer.UNKNOWN;
        String deviceManufacturer = getManufacturerAsString();
        for (Manufacturer deviceManufacturerEnum : Manufacturer.values()) {
            // Uses contains, not equals, so a manufacturer string such as "sony mobile" still maps
            // to SONY.
            if (deviceManufacturer.contains(deviceManufacturerEnum.manufacturer)) {
                manu = deviceManufacturerEnum;
                break;
            }
        }
        return manu;
    }

    /**
     * Exact String Device-Manufacturer.
     *
     * @return String with Manufacturer name in lower case
     */
    public static String getManufacturerAsString() {
        // Locale.US keeps lowercasing stable regardless of the user's locale, for example the
        // Turkish dotless i.
        return Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    /**
     * Exact String model.
     *
     * @return String with model name.
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Getter for the other devices' APK version
     *
     * @return the version code of the APK
     */
    public static int getOtherDeviceApkVersion() {
        return sOtherDeviceApkVersion;
    }

    /**
     * @return the platform id depending on platform
     */
    public static int getPlatformId() {
        // Sony devices report 1 and every other manufacturer 2; versionsOkForTransfer accepts only
        // these two values.
        switch (getManufacturer()) {
            case SONY:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Returns the current SDK version
     *
     * @return an integer identifying the current SDK version
     */
    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Returns the supported content of the current layout
     *
     * @param context             the application context
     * @param availableApps       contains booleans for which apps are available in the device
     * @param defaultDialerIsUsed true if default dialer is used by caller
     * @return the list of the supported content to the device
     */
    public static List<Content> getSupportedContent(Context context, final int availableApps, final boolean defaultDialerIsUsed) {
        // The order of additions sets the order of the returned list.
        List<Content> availableContent = new ArrayList<>();

        // Default supported contents
        availableContent.add(Content.MUSIC);
        availableContent.add(Content.PHOTOS);
        availableContent.add(Content.VIDEO);

        if (isTargetSdkOrLower(Build.VERSION_CODES.Q)) {
            availableContent.add(Content.DOCUMENTS);
        }

        //Device phone capabilities
        if ((availableApps & XTConstants.SOCIALPHONEBOOK_AVAILABLE) == XTConstants.SOCIALPHONEBOOK_AVAILABLE) {
            availableContent.add(Content.CONTACTS);
            if ((availableApps & XTConstants.CALL_LOG_AVAILABLE) == XTConstants.CALL_LOG_AVAILABLE) {
                // Without the default dialer, call log is always offered. With it, call log needs
                // this app to be the default phone app, or API 30 or lower.
                if (!defaultDialerIsUsed) {
                    availableContent.add(Content.CALL_LOG);
                } else if (ConversationUtil.isDefaultPhoneApp(context) || isTargetSdkOrLower(Build.VERSION_CODES.R)) {
                    // Default dialer app has permission to read call-log on android 11 or higher
                    availableContent.add(Content.CALL_LOG);
                }
            }
        }

        if ((availableApps & XTConstants.MESSAGES_AVAILABLE) == XTConstants.MESSAGES_AVAILABLE) {
            availableContent.add(Content.CONVERSATIONS);
        }

        //Calendar could be referred to different apps
        switch (getManufacturer()) {
            // No break: SONY continues into the shared CALENDAR case, so Sony gets SETTINGS,
            // possibly WIFI_NETWORKS, and then CALENDAR.
            case SONY:
                availableContent.add(Content.SETTINGS);
                // Wi-Fi networks need the hidden BackupManager extension, the BACKUP permission
                // and API 29 or lower, all at once.
                if (isFullBackupWithoutConfirmAvailable()
                        && isBackupPermissionAvailable(context)
                        && isTargetSdkOrLower(Build.VERSION_CODES.Q)) {
                    availableContent.add(Content.WIFI_NETWORKS);
                }
                // fall through: Sony devices also support the calendar
            case SAMSUNG:
            case LG:
            case MOTOROLA:
                availableContent.add(Content.CALENDAR);
                break;
            default:
                break;
        }

        return availableContent;
    }

    /**
     * Return a system property.
     * Uses try/catch block around SystemProperties for backward compatibility.
     * If tc call fail. It falls back to -->  Runtime.getRuntime()
     *
     * @see android.os.SystemProperties
     */
    public static String getSystemProperty(Context context,
            String propertyName, String defaultValue) {
        // The caller's default is returned when both lookups fail or yield nothing.
        String result = defaultValue;
        //try catch for backward compatibility
        try {
            ClassLoader classLoader = context.getClassLoader();
            // SystemProperties is loaded by reflection because it is not part of the public SDK.
            // Any failure here, including a missing method or a security error, falls through to
            // the getprop fallback.
            Class<?> systemPropertiesClass = classLoader.loadClass("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod(
                    "get", new Class<?>[]{String.class, String.class});
            Object value = getMethod.invoke(systemPropertiesClass,
                    new Object[]{propertyName, defaultValue});

            if (value != null) {
                result = (String) value;
            }
        } catch (Exception ignored) {
            Process p = null;
            BufferedReader reader = null;
            try {
                // Fallback: runs the getprop shell command and keeps only its first output line.
                // An empty line replaces the default with "".
                p = Runtime
                        .getRuntime().exec("getprop " + propertyName);
                reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = reader.readLine();

                if (line != null) {
                    result = line;
                }
            } catch (IOException e) {
                // Nothing to do
            } finally {
                // The reader is closed and the process destroyed even when reading fails, so the
                // child process is not left running.
                try {
                    //cleanup
                    if (reader != null) {
                        reader.close();
                    }
                    if (p != null) {
                        p.destroy();
                    }
                } catch (IOException ex) {
                    //Nothing to do
                }
            }
        }
        return result;
    }

    /**
     * Get the transfer-version that is used in all target frameworks.
     *
     * @param context the application context.
     */
    public static String getTransferVersion(Context context) {
        // Example: a Sony device with version code 1050 gives "1:1050:1". The peer splits this
        // string, reading index 1 as its APK version and index 2 as its required version.
        int platformId = getPlatformId();
        return platformId + ":"
                + DeviceManager.getApkVersionCode(context) + ":"
                + 1;
    }

    /**
     * Check if the current device has telephone hardware or not.
     *
     * @param context application context
     */
    public static boolean hasDevicePhoneCapabilities(Context context) {
        // Throws a NullPointerException if the device provides no telephony service.
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Check if device model is ok with platform permission
     *
     * @param context the application context.
     * @return true if the device is platform permission complied
     */
    public static boolean hasPlatformPermission(final Context context) {
        // Returns the same result as isBackupPermissionAvailable.
        return isBackupPermissionAvailable(context);
    }

    /**
     * Check if the relevant software for execution is allowed.
     *
     * @param context the application context.
     * @return true when the software is allowed to execute
     */
    public static boolean isAllowedToExecute(final Context context) {
        // Sony Xperia platform builds skip the signature check; all other builds must pass
        // ApkSignatureUtil.isUnModified.
        if (isSonyXperiaPlatform(context)) {
            return true;
        }
        return ApkSignatureUtil.isUnModified(context);
    }

    /**
     * Checks if specified application is installed.
     *
     * @param packageName the name of the package to check
     * @return true if the specified package is installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Check if api level BackupManager version is ok for the backup action of the platform.
     *
     * @param apiLevel the BackupManager version
     * @return true if api level BackupManager version is ok
     */
    public static boolean isBackupManagerVersionOk(int apiLevel) {
        // Must stay in ascending order. The loop picks the highest entry not above apiLevel and
        // requires the running SDK to be at least that entry. Example: apiLevel 25 picks N (24),
        // so the result is true on API 24 or higher. apiLevel below 14 returns false.
        int[] listApiLevels = {
                Build.VERSION_CODES.ICE_CREAM_SANDWICH, Build.VERSION_CODES.JELLY_BEAN_MR2, Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.N, Build.VERSION_CODES.O
        };
        for (int i = listApiLevels.length - 1; i >= 0; i--) {
            if (listApiLevels[i] <= apiLevel) {
                return listApiLevels[i] <= DeviceManager.getSdkVersion();
            }
        }
        return false;
    }

    /**
     * Check if platform permission is available. If platform permission is available it means
     * the application is build as a system application. It is not possible to use platform
     * permission on a non system application.
     *
     * @param context the application context.
     * @return true if platform permission is available
     */
    private static boolean isBackupPermissionAvailable(final Context context) {
        // Checks the BACKUP permission for this process's own pid and uid.
        return context.getApplicationContext().checkPermission(
                "android.permission.BACKUP", android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Verifies if the battery is below the alert level
     *
     * @param context the application context.
     * @return true if the level of the battery is below the alert level (0.24),
     * false if it is above or if it is not possible to get the battery level
     */
    public static boolean isBatteryBelowAlertLevel(Context context) {
        return isBatteryBelowLevel(context, BatteryLevelMonitor.ALERT_PERCENTAGE);
    }

    /**
     * Check if battery is below a certain level
     *
     * @param context the application context.
     * @param level   alert limit of used battery 0.0 | 1.0
     * @return true if the level of the battery is below the alert level,
     * false if it is above or if it is not possible to get the battery level
     */
    public static boolean isBatteryBelowLevel(Context context, double level) {
        // A null receiver returns the sticky battery intent without registering anything, so
        // nothing needs to be unregistered later.
        Intent batteryIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryIntent == null) {
            //When the intent cannot be retrieved return false
            return false;
        }

        if (shouldDisableXT2()) {
            return false;
        }

        // If either extra is missing, -1/-1 gives 1.0, which is not below the level. A missing
        // level with a valid scale gives a negative ratio, which is below it. Example: 20 of 100
        // gives 0.2, and 0.2 <= 0.24 is true.
        int batteryLevel = batteryIntent
                .getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent
                .getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return (batteryLevel / (float) scale) <= level;
    }

    /**
     * Verifies if the battery is charging
     *
     * @param context the application context.
     * @return true if the battery is charging, false if it is not
     */
    public static boolean isBatteryCharging(Context context) {

        // Can return null; isBatteryCharging(Intent) then throws a NullPointerException.
        Intent batteryIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return isBatteryCharging(batteryIntent);
    }

    /**
     * Verifies if the Bluetooth is supported by the device
     *
     * @param context the application context.
     * @return true if the Bluetooth is supported
     */
    public static boolean isBluetoothSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    /**
     * Check if device build sdk is higher than a value.
     *
     * @param sdkVersion Target sdk value to check.
     * @return true when this device build SDK is higher than param
     */
    public static boolean isBuildSdkHigher(int sdkVersion) {
        // Also true on a preview build of the same API level, since a preview already contains
        // features of the next level.
        return sdkVersion < Build.VERSION.SDK_INT || (sdkVersion == Build.VERSION.SDK_INT
                && Build.VERSION.PREVIEW_SDK_INT > 0);
    }

    /**
     * Call Log content is not supported in iOS TO case withVersion greater than 12
     */
    private static boolean isCallLogSupported(Context context) {
        return XTPreferences.getIosProductVersionInt(context) <= XTConstants.MAX_CALL_LOG_SUPPORTED_IOS_VERSION;
    }

    /**
     * Is device is cta device.
     *
     * @param context the application context.
     * @return true if cta library is installed in the device.
     */
    public static boolean isCtaDevice(Context context) {
        return isAppInstalled(context, "com.velnenor.cta");
    }

    /**
     * Checks the device running variant
     *
     * @return true if it is a developer or user-debug variant
     */
    public static boolean isDeveloperVariant() {
        // Build.TYPE is compared exactly; "user" builds return false.
        return (android.os.Build.TYPE.equals("eng")
                || android.os.Build.TYPE.equals("userdebug"));
    }

    /**
     * Check if the model is sony model with BLANC_MODEL_NAME
     *
     * @return true if the model is BLANC_MODEL_NAME
     */
    public static boolean isDeviceBlanc() {
        // Uses the default locale for toUpperCase, unlike getManufacturerAsString.
        return Build.MODEL.toUpperCase().startsWith(BLANC_MODEL_NAME);
    }

    /**
     * Checks if the data in this device is encrypted.
     *
     * @param context the application context.
     * @return true if the device data is encrypted
     */
    public static boolean isDeviceEncrypted(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only ACTIVE counts; per-user and default-key statuses return false.
        return DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE == dpm.getStorageEncryptionStatus();
    }

    /**
     * Documents content is not supported in iOS TO case withVersion greater than 12
     */
    private static boolean isDocumentsSupported(Context context) {
        return XTPreferences.getIosProductVersionInt(context) <= XTConstants.MAX_DOCUMENTS_SUPPORTED_IOS_VERSION;
    }

    /**
     * @return true if hidden API extension in BackupManager is available.
     */
    private static boolean isFullBackupWithoutConfirmAvailable() {
        return BackupManagerHelper.isFullBackupWithoutConfirmAvailable();
    }

    /**
     * @return true if the device is connected to the internet
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo may return null when there is no network, which is why it is
        // checked before use.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * @return true if the device is connected to the internet through Wi-Fi
     */
    public static boolean isInternetAvailableThroughWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected()
                && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Checks if launcher icon is enabled or disabled.
     *
     * @return true if launcher icon is enabled.
     */
    public static boolean isLauncherIconEnabled(final Context context) {
        final ComponentName componentName =
                new ComponentName(context, LaunchActivity.class);
        final int state = context.getPackageManager().getComponentEnabledSetting(
                componentName);
        // Only an explicit ENABLED state counts. The DEFAULT state, where the manifest value
        // applies, returns false.
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Whether current model support MLC receiver transfer or not
     *
     * @return True if current model support MLC receiver transfer
     */
    public static boolean isMlcReceiverSupported() {
        // Substring match on the device property, so "unknown" from a failed lookup matches no
        // entry.
        String deviceName = SystemPropertiesHelper.get(PROPERTY_DEVICE_NAME, UNKNOWN);
        for (String model : RECEIVER_ENABLED_DEVICES_MLC) {
            if (deviceName.contains(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * To check if Notification Channel is Available.
     *
     * @return true, if Notification Channels are Available.
     */
    public static boolean isNotificationChannelAvailable() {
        return DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.N_MR1);
    }

    /**
     * Checks if device is Oppo or Xiaomi.
     *
     * @return true in case of Oppo/Xiaomi device.
     */
    public static boolean isOppoOrXiaomiDevice() {
        final Manufacturer manufacturer = getManufacturer();

        return manufacturer == Manufacturer.OPPO || manufacturer == Manufacturer.XIAOMI;
    }

    /**
     * Photos & video contents are supported in iOS TO case only with version 12 or greater
     */
    private static boolean isPictureAndVideoSupported(Context context) {
        return XTPreferences.getIosProductVersionInt(context) >= XTConstants.MIN_PHOTOS_AND_VIDEOS_SUPPORTED_IOS_VERSION;
    }

    /**
     * Whether the device is supported to Xperia Transfer 2.0 receiver function
     *
     * @return True if the device is supported to Xperia Transfer 2.0 receiver function
     */
    private static boolean isReceiverSupported() {
        // Substring match: a device name containing "AU" anywhere matches PDX201. Two-letter
        // entries can match longer unrelated names.
        String deviceName = SystemPropertiesHelper.get(PROPERTY_DEVICE_NAME, UNKNOWN);
        for (String model : RECEIVER_ENABLED_DEVICES) {
            if (deviceName.contains(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the device is supported only to transfer the data to other device
     *
     * @return True if the device is supported only to transfer the data to other device
     */
    public static boolean isSenderOnly() {
        // Either TransferApplication flag forces receiver mode regardless of the device lists.
        if (TransferApplication.overrideEnableReceiver) {
            return false;
        }

        if (TransferApplication.mlcOnlyEnableReceiver) {
            return false;
        }
        return !isReceiverSupported();
    }

    /**
     * Check if current device is from sony.
     *
     * @return true if current device is from sony.
     */
    public static boolean isSonyDevice() {
        return getManufacturer() == Manufacturer.SONY;
    }

    /**
     * Check if platform is sony Xperia.
     *
     * @param context the application context.
     * @return true if sending device is a Sony Xperia
     */
    public static boolean isSonyXperiaPlatform(final Context context) {
        // All five conditions must hold. The cheap manufacturer check runs first and
        // short-circuits the signature and permission checks.
        return isSonyDevice()
                && ApkSignatureUtil.isSonyXperiaSigned(context)
                && isFullBackupWithoutConfirmAvailable()
                && isBackupPermissionAvailable(context)
                && DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.KITKAT);
    }

    /**
     * Check if the target SDK is API <param> or higher
     *
     * @param sdkVersion target sdk value to check
     * @return true when API level is <param> or higher
     */
    public static boolean isTargetSdkOrHigher(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }

    /**
     * Check if the target SDK is API <= <param>
     *
     * @param sdkVersion target sdk value to check
     * @return true when API level is <= <param>
     */
    public static boolean isTargetSdkOrLower(int sdkVersion) {
        return Build.VERSION.SDK_INT <= sdkVersion;
    }

    /**
     * If the device can use the USB as a receiver.
     *
     * @param context the application context
     * @return true if USB receiver is available
     */
    public static boolean isUSBHostSupported(Context context) {

        // Requires the USB host feature and a model that is not on the USB receiving blocklist.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)
                && !shouldDisableUsbOtg();
    }

    /**
     * Check if usb is connected to host or charge only.
     *
     * @param context the application context.
     * @return true if usb is connected to host
     */
    public static boolean isUsbConnectedToHost(Context context) {
        boolean usbIsConnectedToHost = false;
        final Intent intent = context.registerReceiver(null,
                new IntentFilter(ACTION_USB_STATE));
        // Sticky USB state intent; null on devices that have never broadcast it.
        if (intent != null && intent.getExtras() != null) {
            usbIsConnectedToHost = intent.getExtras().getBoolean(CONNECTED);
        }
        // Shared external storage also counts as connected to a host.
        return usbIsConnectedToHost
                || Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether the device supports USB as a sender.
     *
     * @return True when the specific device supports sending via USB.
     */
    public static boolean isUsbSenderSupported() {
        String deviceModel = Build.MODEL;
        for (String model : USB_SENDING_DISABLED_DEVICES) {
            if (deviceModel.startsWith(model)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines if the device supports Wi-Fi Direct
     *
     * @param context the application context.
     * @return true if the device supports Wi-Fi Direct
     */
    public static boolean isWifiDirectSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
    }

    /**
     * Switch on or off availability of the launcher icon.
     *
     * @param context   Current context
     * @param isEnabled New status of the icon, it can be enabled or disabled
     */
    public static void setLauncherIconEnabled(final Context context, final boolean isEnabled) {
        final int state = isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        final ComponentName componentName = new ComponentName(context, LaunchActivity.class);
        // DONT_KILL_APP keeps the running process alive while the launcher component changes
        // state.
        context.getPackageManager().setComponentEnabledSetting(componentName, state,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Setter for the other devices' APK version
     *
     * @param otherDeviceApkVersion the version code of the APK
     */
    public static void setOtherDeviceApkVersion(int otherDeviceApkVersion) {
        sOtherDeviceApkVersion = otherDeviceApkVersion;
    }

    /**
     * @return True when USB host mode is disabled.
     */
    public static boolean shouldDisableUsbOtg() {
        return checkIfDeviceIsInList(USB_RECEIVING_DISABLED_DEVICES);
    }

    /**
     * Whether current model should enable IDD support or not
     * If the model is not in the white list, IDD is not supported
     *
     * @return True if current model support IDD
     */
    public static boolean shouldIddEnabled() {
        String deviceName = SystemPropertiesHelper.get(PROPERTY_DEVICE_NAME, UNKNOWN);
        for (String model : IDD_ENABLED_DEVICES) {
            if (deviceName.contains(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if device should use new dialog based check for software updates.
     *
     * @return true if device should use the dialog based check, else legacy check is used.
     */
    public static boolean shouldShowSoftwareUpdateDialog() {
        String deviceName = SystemPropertiesHelper.get(PROPERTY_DEVICE_NAME, UNKNOWN);
        String deviceVariant = SystemPropertiesHelper.get(PROPERTY_DEVICE_SOFTWARE_VARIANT, UNKNOWN);
        String deviceModel = SystemPropertiesHelper.get(PROPERTY_DEVICE_MODEL, UNKNOWN);
        TransferLog.d("Device name : " + deviceName);
        TransferLog.d("Device variant : " + deviceVariant);
        TransferLog.d("Device model : " + deviceModel);

        boolean supportedDevice = false;
        for (String model : SOFTWARE_UPDATE_DIALOG_ENABLED_DEVICES) {
            // Substring match selects the whitelist entry, but the exclusions below need an exact
            // device name match.
            if (deviceName.contains(model)) {

                supportedDevice = true;

                /**
                 * One of the white listed devices -- BUT with variant or model that belongs
                 * to black list.
                 * Hence: software update dialog check shall not show up from Transfer for
                 * these exceptional devices based on variant/model, we use only
                 * legacy check for these devices.
                 */
                if (deviceName.equals(DEVICE_NAME_PDX203)
                        && deviceModel.equals(SOFTWARE_UPDATE_DIALOG_DISABLED_MODEL_PDX203)) {
                    return false;
                }

                if (deviceName.equals(DEVICE_NAME_PDX204)
                        && deviceVariant.equals(SOFTWARE_UPDATE_DIALOG_DISABLED_VARIANT_PDX204)) {
                    return false;
                }

                if (deviceName.equals(DEVICE_NAME_PDX206)
                        && deviceVariant.equals(SOFTWARE_UPDATE_DIALOG_DISABLED_VARIANT_PDX206)) {
                    return false;
                }

                // Stops at the first match, so only one whitelist entry is checked against the
                // exclusions.
                break;
            }
        }

        return supportedDevice;
    }

    /**
     * Backup & Restore has become obsolete from API 24
     *
     * @param context the application context
     * @return If has to use content providers/different methods for backup instead of standard Backup & Restore
     */
    public static boolean shouldUseContentProvidersForRestore(final Context context) {
        // True on API 24 or higher.
        return DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.N);
    }

    /**
     * Compare the APK version between this device and the one on the other one
     *
     * @param context the application context
     * @return whether update should be done on this device or not (other device is not updated)
     */
    public static boolean updateOnThisDevice(Context context) {
        int ownApkVersionCode = getApkVersionCode(context);
        // A strictly newer peer version means this device should update; equal versions do not.
        if (ownApkVersionCode < sOtherDeviceApkVersion) {
            return true;
        }
        return false;
    }

    /**
     * Check if Receiver APK version is greater than sender APK return true
     *
     * @return true if it is ok to to the transfer translate false otherwise
     */
    public static boolean versionsOkForTransfer(int platformId, String[] platformInfo, Context appContext) {
        // Only the platform ids 1 and 2 from getPlatformId are accepted.
        if (platformId != 2 && platformId != 1) {
            return false;
        }
        int myVersion = getApkVersionCode(appContext);
        // Side effect: stores the peer's version before validating it. platformInfo must have at
        // least 3 numeric entries, otherwise an ArrayIndexOutOfBoundsException or
        // NumberFormatException is thrown. The peer must also report version 1 or higher.
        sOtherDeviceApkVersion = Integer.parseInt(platformInfo[1]);
        int otherRequiredApkVersion = Integer.parseInt(platformInfo[2]);
        return myVersion >= otherRequiredApkVersion && sOtherDeviceApkVersion >= 1;
    }

    /**
     * Verifies if the battery is charging
     *
     * @return true if the battery is charging, false if it is not
     */
    public static boolean isBatteryCharging(Intent batteryIntent) {
        // Wireless charging is not counted as charging here. A missing extra gives -1, which
        // counts as not charging.
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == BatteryManager.BATTERY_PLUGGED_AC;
    }

    /**
     * Returns the supported content of the current layout
     *
     * @param context             the application context
     * @param defaultDialerIsUsed true if default dialer is used by caller
     * @return the list of the supported content to the device
     */
    public static List<Content> getSupportedContent(Context context, final boolean defaultDialerIsUsed) {
        List<Content> currentContent;
        if (XTPreferences.isIOSTransfer(context)) {
            currentContent = DeviceManager.getIosSupportedContent(context, DeviceManager.getAvailableApps(context));
        } else {
            // Both branches compute the availability bitmask fresh on every call.
            currentContent = DeviceManager.getSupportedContent(context, DeviceManager.getAvailableApps(context), defaultDialerIsUsed);
        }
        return currentContent;
    }

    /**
     * XT2 macro guard
     * @return true if the device cannot use XT2
     */
    public static boolean shouldDisableXT2() {
        // Always false, so the check in isBatteryBelowLevel never returns early.
        return false;
    }
}
