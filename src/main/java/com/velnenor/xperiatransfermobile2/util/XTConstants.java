/*
 * Central holder of the app's fixed values: preference keys, intent extras and actions, log tags,
 * server addresses, content and transfer-type codes, socket request codes, buffer sizes, progress
 * timings and directory names. There are no methods or instance state; every member is a public
 * static final field read directly by other classes. Almost all are compile-time constants, which
 * the compiler copies into the classes that use them. TEST_VERSION instead copies a
 * TransferApplication field when this class initializes, so later changes to that field do not
 * show up here.
 */
package com.velnenor.xperiatransfermobile2.util;

import com.velnenor.xperiatransfermobile2.TransferApplication;

/**
 * General constants.
 */
public class XTConstants {

    /** Preference handling */
    public static final String PREFS_NAME = "XperiaTransferFile";
    /**
     * Preference keys are stored strings under the PREFS_NAME file, so changing any value leaves
     * data saved under the old key unreachable. The three counters keep a separate total for each
     * source platform.
     */
    public static final String PREFS_NBR_OF_TRANSFERS_ANDROID = "nbr_of_transfers_android";
    public static final String PREFS_NBR_OF_TRANSFERS_IOS = "nbr_of_transfers_ios";
    public static final String PREFS_NBR_OF_TRANSFERS_ICLOUD = "nbr_of_transfers_icloud";
    /**
     * Unlike most keys here, this one and PREFS_TRANSFER_TYPE are camelCase; the exact spelling is
     * what matters for reading existing values back.
     */
    public static final String PREFS_CONTENT_IMPORTED = "contentImported";
    public static final String PREFS_CHINA_SIM_INSERTED = "china_sim_card_inserted";
    public static final String PREFS_TOTAL_STEPS_COUNT = "total_steps_count";
    public static final String PREFS_TRANSFER_TYPE = "transferType";
    public static final String PREFS_SUPPORTED_CONTENTS = "supported_contents";
    public static final String PREFS_OVERRIDE_DEFAULT_CONTENT_CHECK = "override_default_content_check";
    public static final String PREFS_OVERRIDE_ENABLE_RECEIVER = "override_enable_receiver";
    public static final String PREFS_OVERRIDE_SAVE_ANDROID_BACKUP = "override_save_android_backup";
    public static final String PREFS_OVERRIDE_SAVE_IOS_BACKUP = "override_save_ios_backup";
    public static final String PREFS_OVERRIDE_ENABLE_ICLOUD_TRANSFER = "override_enable_icloud_transfer";
    public static final String PREFS_OVERRIDE_LOG_TO_FILE = "override_log_to_file";
    public static final String PREFS_BACKUP_COMPLETED = "backup_completed";
    public static final String PREFS_USER_SELECTED_WIFI = "user_selected_wifi";
    public static final String PREFS_WIFI_REQUIRED = "wifi_required";
    public static final String PREFS_USER_SELECTED_SENDER = "user_selected_sender";
    public static final String PREFS_PROVIDER_LATEST_SENDER_TRANSFER_STATUS = "latest_sender_transfer_status";
    public static final String PREFS_PROVIDER_LATEST_RECEIVER_TRANSFER_STATUS = "latest_receiver_transfer_status";
    public static final String PREFS_ACCOUNT_NAME = "account_name";
    public static final String PREFS_DISCLAIMER_VERIFED = "disclaimer_verified";
    public static final String PREFS_EULA_DISCLAIMER_VERIFED = "eula_disclaimer_verified";
    public static final String PREFS_CTA_DATA_DISCLAIMER = "cta_data_disclaimer";
    public static final String PREFS_DEFAULT_SMS_APPLICATION_PACKAGE = "default_sms_application_package";
    public static final String PREFS_DEFAULT_PHONE_APPLICATION_PACKAGE = "default_phone_application_package";
    public static final String PREFS_APP_STARTED_FROM = "app_started_from";
    /* Shows if runtime permissions request dialog has been shown at least once */
    public static final String PREFS_SHOW_REQUEST_PERMISSION_CALENDAR = "is_show_request_permission_calendar";
    /**
     * Each runtime-permission group has its own flag, so the calendar, call log, contacts and
     * SMS/MMS prompts are tracked independently.
     */
    public static final String PREFS_SHOW_REQUEST_PERMISSION_CALL_LOG = "is_show_request_permission_call_log";
    public static final String PREFS_SHOW_REQUEST_PERMISSION_CONTACTS = "is_show_request_permission_contacts";
    public static final String PREFS_SHOW_REQUEST_PERMISSION_SMS_MMS = "is_show_request_permission_sms_mms";

    /**
     * The key name says the iOS product version is stored as an int rather than as the raw version
     * string.
     */
    public static final String PREFS_IOS_PRODUCT_VERSION_INT = "ios_product_version_int";
    public static final String PREFS_IOS_UNSUPPORTED_CABLE_VERSIONS = "ios_unsupported_cable_versions";
    public static final String INTENT_EXTRA_IS_SENDER = "isSender";
    public static final String INTENT_EXTRA_START_DEFAULT_SMS_APP_NOTIFICATION = "defaultSmsAppNotification";
    public static final String INTENT_EXTRA_START_DEFAULT_PHONE_APP_NOTIFICATION = "defaultPhoneAppNotification";
    public static final String INTENT_EXTRA_TRANSFER_ACTIVITY_INTENT = "transferActivityIntent";
    public static final String INTENT_EXTRA_HIDE_INFO_BUTTON = "hideInfoButton";
    /**
     * This value is the platform's standard Intent.EXTRA_PACKAGE_NAME string, so it interoperates
     * with system intents that use that extra.
     */
    public static final String INTENT_EXTRA_PACKAGE_NAME = "android.intent.extra.PACKAGE_NAME";

    /**
     * These extra keys are upper-case literals, so the sending and receiving sides must use these
     * constants rather than retyping the strings.
     */
    public static final String INTENT_EXTRA_DISPLAY_RATE_DIALOG = "EXTRA_DISPLAY_RATE_DIALOG";
    public static final String INTENT_EXTRA_START_TRANSFER = "EXTRA_START_TRANSFER";
    public static final String INTENT_EXTRA_TRANSFER_WAS_CANCELLED = "TRANSFER_WAS_CANCELLED";
    public static final String INTENT_EXTRA_WEBVIEW_URL = "INTENT_EXTRA_WEBVIEW_URL";

    /** Logging tags */
    public static final String TRANSFER_LOG_TAG = "XT2Transfer";
    /**
     * All three log tags share the XT2 prefix, so filtering logcat on that prefix shows the
     * transfer, Bluetooth and Wi-Fi logs together.
     */
    public static final String BT_LOG_TAG = "XT2Bluetooth";
    public static final String WIFI_LOG_TAG = "XT2Wifi";

    /**
     * On Android 8.0 and later a notification channel id must match the id used when the channel
     * was created.
     */
    public static final String XT2_NOTIFICATION_CHANNEL = "xt2_channel";
    public static final String INTENT_ACTION_ON_TASK_REMOVED = "ON_TASK_REMOVED";
    /** Generic constants */
    public static final String EMPTY_STRING = "";
    /**
     * 1024 * 1024 = 1,048,576 bytes; ESTIMATED_TOTAL_OTHER_CONTENT_SIZE multiplies it as a long,
     * giving 536,870,912 bytes.
     */
    public static final int MEGABYTES = 1024 * 1024;
    /** Intent constants */
    public static final String INTENT_ACTION_GOOGLE_ANALYTICS = "com.google.android.gms.analytics.ANALYTICS_DISPATCH";

    /** Defining the release and test URL for configuration file in JSON format */
    public static final String CONFIG_FILE_URL_PROD = "https://storage.example/app-version/config.json";
    /**
     * The test addresses repeat the production paths with a "-test" folder suffix.
     */
    public static final String CONFIG_FILE_URL_TEST = "https://storage.example/app-version-test/config.json";
    /** Defining the release and test URL for days_before_delete file */
    public static final String DAY_COUNT_TO_STORE_DATA_URL_PROD = "https://storage.example/app-version/days_before_delete";
    /**
     * These addresses are written out in full rather than built from SERVER_BASE_URL_PROD or
     * SERVER_BASE_URL_TEST, so changing a base does not move them.
     */
    public static final String DAY_COUNT_TO_STORE_DATA_URL_TEST = "https://storage.example/app-version-test/days_before_delete";
    /** Defining the release and test URL for version file */
    public static final String SERVER_BASE_URL_PROD = "https://storage.example/app-version";
    /**
     * Built by appending "/version" to the base; since both parts are constants, the joined string
     * is folded at compile time.
     */
    public static final String VERSION_URL_PROD = SERVER_BASE_URL_PROD
            + "/version";
    /**
     * Must stay in step with SERVER_BASE_URL_PROD apart from the "-test" suffix, matching the
     * other test addresses.
     */
    public static final String SERVER_BASE_URL_TEST = "https://storage.example/app-version-test";
    public static final String VERSION_URL_TEST = SERVER_BASE_URL_TEST
            + "/version";

    /**
     * A build-type name compared as a plain string.
     */
    public static final String BUILD_TYPE_THOUR = "thour";

    /**
     * Custom actions carry the app's package prefix, so they do not collide with actions broadcast
     * by other apps.
     */
    public static final String INTENT_ACTION_USB_DEVICE_ATTACHED = "com.velnenor.xperiatransfermobile2.ACTION_USB_DEVICE_ATTACHED";

    public static final String INTENT_ACTION_CHECK_USB_PERMISSION = "com.velnenor.xperiatransfermobile2.ACTION_CHECK_USB_PERMISSION";
    /**
     * The action string belongs to the platform's app-permission screen, not to this app.
     */
    public static final String INTENT_ACTION_MANAGE_APP_PERMISSIONS = "android.intent.action.MANAGE_APP_PERMISSIONS";

    public static final int VERSION_MSG_LENGTH = 3;

    /**
     * Package and class names of other apps must match the installed component exactly; any
     * difference makes a component-based intent fail to resolve.
     */
    public static final String PACKAGE_NAME_SONY_EMAIL = "com.velnenor.email";
    public static final String PACKAGE_NAME_EMAIL = "com.android.email";
    public static final String PACKAGE_NAME_SOCIALPHONEBOOK = "com.sonyericsson.android.socialphonebook";
    public static final String PACKAGE_NAME_MESSAGES = "com.sonyericsson.conversations";
    public static final String INTERNAL_MARKET_PACKAGE_NAME = "com.velnenor.internalmarket";
    public static final String PACKAGE_NAME_CTA = "com.velnenor.cta";
    public static final String PACKAGE_SETTINGS_APP = "com.android.settings";
    /**
     * Settings activities are addressed by their full class name; nested activities use the "$"
     * binary-name form, as in Settings$SystemDashboardActivity.
     */
    public static final String CLASS_SETTINGS_USB_MODE_CHOOSER = "com.android.settings.deviceinfo.UsbModeChooserActivity";
    public static final String CLASS_SETTINGS_SYSTEM_DASHBOARD = "com.android.settings.Settings$SystemDashboardActivity";
    public static final String CLASS_SETTINGS_USB_PREFERENCES = "com.android.settings.Settings$UsbDetailsActivity";

    /**
     * The pattern gives the HTTP-date layout: short day name, two-digit day, short month name,
     * four-digit year, 24-hour time and zone. The EEE and MMM names follow the formatter's locale.
     */
    public static final String RFC_1123_DATE_TIME_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    /** Size on disk of data partition to be left free after data have been copied (5%). */
    public static final double DEVICE_STORAGE_LIMIT = 0.05;

    /** Application types */
    public static final int ANDROID_XPERIA_DEVICE_ID = 0x01;
    /**
     * Device type codes are small distinct ints, with 0x00 kept for a device that matches neither
     * type.
     */
    public static final int ANDROID_GENERIC_DEVICE_ID = 0x02;
    public static final int UNKNOWN_DEVICE_ID = 0x00;

    /** Content IDs from client */
    public static final int CONTENT_ID_CONTACTS = 0;
    /**
     * Content IDs are not contiguous: 10 is the combined contacts-and-call-log content, and alarms
     * use 18. Look values up by constant rather than looping over a numeric range.
     */
    public static final int CONTENT_ID_CONVERSATIONS = 1;
    public static final int CONTENT_ID_CALENDAR = 2;
    public static final int CONTENT_ID_CALLLOG = 3;
    public static final int CONTENT_ID_CONTACTS_AND_CALL_LOG = 10;
    public static final int CONTENT_ID_PHOTOS = 6;
    public static final int CONTENT_ID_MUSIC = 7;
    public static final int CONTENT_ID_VIDEO = 8;
    public static final int CONTENT_ID_ALARMS = 18;
    public static final int CONTENT_ID_DOCUMENTS = 11;
    public static final int CONTENT_ID_EMAIL_ACCOUNT = 12;
    public static final int CONTENT_ID_SETTINGS = 13;
    public static final int CONTENT_ID_WIFI_NETWORKS = 14;
    public static final int CONTENT_ID_HOME = 16;

    /**
     * A negative sentinel, separate from every content ID above, all of which are zero or greater.
     */
    public static final int NO_TEXT_AVAILABLE = -1;

    /** Content IDs from server */
    public static final int ALL_CONTENT_EXTRACTION_ID = -1;

    /**
     * Bit flags that combine with OR and are tested with AND; for example, the phonebook and
     * messages apps together give 1 | 4 = 5, and 5 & CALL_LOG_AVAILABLE is 0.
     */
    public static final int SOCIALPHONEBOOK_AVAILABLE = 1;
    public static final int CALL_LOG_AVAILABLE = 1 << 1;
    public static final int MESSAGES_AVAILABLE = 1 << 2;

    public static final int APP_STARTED_FROM_LAUNCHER = 1;
    public static final int APP_STARTED_FROM_GTKI = 2;

    /**
     * 30 is the API level the platform names R (Build.VERSION_CODES.R), written as a literal.
     */
    public static final int ANDROID_VERSION_R = 30;

    public static final String INTENT_EXTRA_IS_IMPORT_COMPLETED = "EXTRA_IS_IMPORT_COMPLETED";
    public static final String INTENT_EXTRA_IS_BATTERY_LOW = "EXTRA_IS_BATTERY_LOW";
    public static final String EXTRA_CABLE_TRANSFER_IS_SUPPORTED = "EXTRA_CABLE_TRANSFER_IS_SUPPORTED";
    /**
     * The key string "EXTRA_DEVICE_ID" differs from the constant's name, so search by the constant
     * when tracing where the extra is used.
     */
    public static final String INTENT_EXTRA_ICLOUD_DEVICE_ID = "EXTRA_DEVICE_ID";

    /** Constant used to pass information if application is going to background
     * and whether we need to handle it as an ICloud transfer */
    public static final String INTENT_EXTRA_IS_IN_BACKGROUND = "IS_IN_BACKGROUND";
    /** Transfer types */
    public static final int TRANSFER_TYPE_NOT_SET = 0;
    /**
     * Transfer types are distinct ints with 0 for unset; 5 and 6 are not assigned here, and 7 is
     * marked deprecated.
     */
    public static final int TRANSFER_TYPE_IOS = 1;
    public static final int TRANSFER_TYPE_ANDROID = 2;
    public static final int TRANSFER_TYPE_ANDROID_WIFI = 3;
    public static final int TRANSFER_TYPE_ICLOUD = 4;
    @Deprecated
    public static final int TRANSFER_TYPE_XPERIA = 7;

    /**
     * Readable labels for the transfer types; TRANSFER_TYPE_TEXT_UNKNOWN covers codes with no
     * label.
     */
    public static final String TRANSFER_TYPE_TEXT_IOS = "iOS";
    public static final String TRANSFER_TYPE_TEXT_ICLOUD = "iCloud";
    public static final String TRANSFER_TYPE_TEXT_ANDROID = "Android";
    public static final String TRANSFER_TYPE_TEXT_ANDROID_WIFI = "Android Wifi direct";
    public static final String TRANSFER_TYPE_TEXT_UNKNOWN = "Unknown";

    /**
     * A service identifier on the iOS device side, passed as a plain string.
     */
    public static final String SB_SERVICES_SERVICE_NAME = "com.apple.springboardservices";

    /** Build constants **/
    public static final boolean USE_TEST_XTCLOUD = false;

    public static final boolean IS_IOS_TRANSFER_AVAILABLE = true;
    public static final boolean IS_ANDROID_TRANSFER_AVAILABLE = true;

    /**
     * Unlike the constants around it, this value depends on TransferApplication and is fixed once
     * this class initializes.
     */
    public static final boolean TEST_VERSION = TransferApplication.overrideSaveAndroidBackup;
    public static final boolean TEST_VERSION_IOS = false;
    public static final boolean CLEAR_BACKUP_DATA_IOS = TransferApplication.overrideSaveIosBackup || true;

    public static final boolean IOS_LOGGING = false;

    /**
     * The leading and trailing slashes let callers append the name to a base path directly; the
     * media-database folder joins to "/iosbackup/iosmediadb/".
     */
    public static final String DIR_NAME_BACKUP_IOS = "/iosbackup/";
    public static final String DIR_NAME_BACKUP_IOS_MEDIADB = DIR_NAME_BACKUP_IOS + "iosmediadb/";

    /** Media types */
    public static final int IOS_MEDIA_KIND_MUSIC = 1;
    /**
     * The three media-kind values are powers of two: 2^0, 2^3 and 2^21.
     */
    public static final int IOS_MEDIA_KIND_AUDIOBOOK = 8;
    public static final int IOS_MEDIA_KIND_ITUNES_UNIVERSITY = 2097152;

    /** Supported iOS versions per content */
    public static final int MIN_PHOTOS_AND_VIDEOS_SUPPORTED_IOS_VERSION = 12;
    /**
     * Both the lower bound for photos and videos and the upper bounds for call log and documents
     * sit at iOS major version 12.
     */
    public static final int MAX_CALL_LOG_SUPPORTED_IOS_VERSION = 12;
    public static final int MAX_DOCUMENTS_SUPPORTED_IOS_VERSION = 12;

    /** Minimum allowed version codes per content */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_CONTACTS = 1;
    /**
     * Every per-content minimum version code is currently 1, the same as the generic
     * MINIMUM_ALLOWED_VERSION_CODE.
     */
    public static final int MINIMUM_ALLOWED_VERSION_CODE_CALENDAR = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE_EMAIL_ACCOUNTS = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE_CALL_LOG = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE_CONTACTS_AND_CALL_LOG = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE_PHOTOS = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE_MUSIC = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE_VIDEO = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE_DOCUMENTS = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE_CONVERSATIONS = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE_SETTINGS = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE_WIFI_NETWORKS = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE_ALARMS = 1;
    public static final int MINIMUM_ALLOWED_VERSION_CODE_HOME_SCREEN_LAYOUT = 1;

    /** Restore speeds in items per second */
    public static final double RESTORE_TIME_CONTACTS_PER_SECOND = 10.0;
    /**
     * Rates are in items per second, so time is count divided by rate; for example, 600 contacts
     * take 600 / 10 = 60 s and 35 MMS take 35 / 1.75 = 20 s.
     */
    public static final double RESTORE_TIME_SMS_PER_SECOND = 12.0;
    public static final double RESTORE_TIME_MMS_PER_SECOND = 1.75;
    public static final double RESTORE_TIME_CALLS_PER_SECOND = 15.0;
    public static final double RESTORE_TIME_CALENDAR_EVENTS_PER_SECOND = 15.0;
    public static final double RESTORE_TIME_ALARMS_PER_SECOND = 35.0;

    /**
     * Both ends of the socket link must use the same port; the setup timeout is 5000 ms, or 5 s.
     */
    public static final int XT_SOCKET_SERVER_PORT = 52342;
    public static final int XT_SOCKET_SETUP_TIMEOUT_MS = 5000;

    /**
     * Request codes run from 0x01 to 0x09 without gaps or repeats, and sender and receiver must
     * read each code the same way.
     */
    public static final int REQUEST_POST_CONTENT = 0x01;
    public static final int REQUEST_GET_CONTENT = 0x02;
    public static final int REQUEST_DELETE_CONTENT = 0x03;
    public static final int REQUEST_HEAD_CONTENT = 0x04;
    public static final int REQUEST_POST_FILE = 0x05;
    public static final int REQUEST_HEAD_FILE = 0x06;
    public static final int REQUEST_GET_FILE = 0x07;
    public static final int REQUEST_GET_CONTENT_LIST = 0x08;
    public static final int REQUEST_HEAD_EMAIL = 0x09;

    /**
     * 128 * 1024 = 131,072 bytes per socket buffer.
     */
    public static final int SOCKET_BUFFER_SIZE = 128 * 1024;

    /** Maximum size of a file to be transferred over USB (4 GiB). */
    public static final long USB_TRANSFER_MAX_FILE_SIZE = 4294967296L;

    /**
     * Used for calculating progress when extracting data from ICloud.
     */
    public static final long ESTIMATED_TOTAL_OTHER_CONTENT_SIZE = 512L * MEGABYTES;

    /**
     * Base file names for the restore, backup and received data sets.
     */
    public static final String FILE_NAME_RESTORE = "restore";
    public static final String FILE_NAME_BACKUP = "backup";
    public static final String FILE_NAME_RECEIVED = "received";

    /**
     * The hold at 100 percent (3000) is ten times the delayed-callback time (300), and the
     * breakpoint 99 marks the last percentage before that final step.
     */
    public static final long PERCENT_PROGRESS_DELAYED_CALLBACK_TIME = 300;
    public static final long PROGRESS_DELAY_TIME_ON_100_PERCENT = 3000;
    public static final int PROGRESS_DELAY_PERCENT_BREAKPOINT = 99;
    public static final long PERCENT_PROGRESS_INTERVAL = 200;

    /**
     * The slow iteration length of 5000 is 25 times PERCENT_PROGRESS_INTERVAL (200).
     */
    public static final long PROGRESS_UPDATE_ITERATION_DURATION_SLOW = 5000;

    /**
     * The enabled alpha, 138, is higher than the disabled alpha, 97, so enabled images draw more
     * opaque.
     */
    public static final int IMAGE_ALPHA_ENABLED = 138;
    public static final int IMAGE_ALPHA_DISABLED = 97;

    /**
     * The values are the literal names "encryptionKey" and "signingKey", not key bytes.
     */
    public static final String ENCRYPTION_KEY = "encryptionKey";
    public static final String SIGNING_KEY = "signingKey";

    /**
     * The extension has no leading dot, so callers must add the separator themselves.
     */
    public static final String PNG_FILE_EXTENSION = "png";

    public static final String INITIAL_DATA_HOME = "home_data";

    public static final boolean ENABLE_IMPORT_COUNTDOWN_TIMER = true;

    /**
     * An Android transfer counts six steps against three for iOS.
     */
    public static final int TOTAL_STEP_COUNT_IOS = 3;
    public static final int TOTAL_STEP_COUNT_ANDROID = 6;

    public static final String TEMP_DIR_NAME = "XperiaTransfer2Temp";
    /**
     * The relative MTP path ends in TEMP_DIR_NAME, so renaming that constant changes both
     * locations together.
     */
    public static final String TEMP_DIR_NAME_MTP = "Android/data/com.velnenor.xperiatransfermobile2/files/" + TEMP_DIR_NAME;
}
