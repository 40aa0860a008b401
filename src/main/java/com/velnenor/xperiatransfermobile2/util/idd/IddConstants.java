/*
 * Defines the key names and fixed text values used to build analytics events. Event pairs each
 * event name with an array of the keys it requires and a flag telling whether a partly filled
 * event is accepted. The smaller enums wrap readable strings returned by getName(), or by
 * getValue() for AppStartEvent.
 */
package com.velnenor.xperiatransfermobile2.util.idd;

public class IddConstants {

    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_APP_START_EVENT = "app_start_event";
    public static final String KEY_APP_START_ENTRY_POINT = "app_start_entry_point";
    public static final String KEY_RECEIVER_MODEL = "receiver_model";
    public static final String KEY_RECEIVER_RELEASE = "receiver_release";
    public static final String KEY_TRANSFER_METHOD = "transfer_method";
    public static final String KEY_PREVIOUS_MANUFACTURER = "previous_manufacturer";
    public static final String KEY_PREVIOUS_MODEL = "previous_model";
    public static final String KEY_PREVIOUS_RELEASE = "previous_release";
    public static final String KEY_CONTENT_TYPES_TRANSFER_RESULT = "content_types_transfer_result";
    public static final String KEY_CONTENT_TYPES_TRANSFERABLE_COUNT =
                                              "content_types_transferable_count";
    public static final String KEY_CONTENT_TYPES_TRANSFERABLE_SIZE =
                                              "content_types_transferable_size";
    public static final String KEY_CONTENT_TYPES_TRANSFERRED_SIZE =
                                              "content_types_transferred_size";
    public static final String KEY_STATUS = "status";
    public static final String KEY_SUB_STATUS = "sub_status";
    public static final String KEY_PREPARE_TIME = "prepare_time";
    public static final String KEY_TRANSFER_TIME = "transfer_time";
    public static final String KEY_TRANSFER_DATA_SIZE = "transfer_data_size";
    public static final String KEY_PROCESS_SIZE = "process_size";
    public static final String KEY_CATEGORY_TYPE = "category_type";
    public static final String KEY_PROCESS_TIME = "process_time";
    public static final String KEY_CANCEL_REASON = "cancel_reason";
    public static final String KEY_ERROR_REASON = "error_reason";
    public static final String KEY_TRANSFER_SPEED = "transfer_speed";
    public static final String KEY_PREVIOUS_PRODUCT = "previous_product";
    public static final String KEY_PREVIOUS_DEVICE = "previous_device";
    public static final String KEY_HELP_TOPIC = "help_topic";
    public static final String KEY_APP_INSTALL_ERROR_CODE = "app_install_error_code";

    /**
     * getName() returns the text in parentheses, not the constant's name; for example,
     * ANDROID_CABLE gives "Android cable".
     */
    public enum TransferMethod {
        ICLOUD_DOWNLOAD("iCloud download"),
        ANDROID_CABLE("Android cable"),
        IOS_CABLE("iOS cable"),
        ANDROID_WIRELESS("Android wireless"),
        NOT_KNOWN("Not known");

        private final String mName;
        TransferMethod(final String text) {
            mName = text;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Two separate placeholder texts: code that compares values must match the exact one that was
     * used.
     */
    public static final String KEY_VALUE_NOT_AVAILABLE = "Not available";
    public static final String KEY_VALUE_UNKNOWN = "Unknown";

    /**
     * Package-private, unlike the other enums, so only code in this package can reach it.
     */
    enum Status {
        SUCCESS("Success"),
        FAILED("Failed"),
        CANCELED("Canceled");

        private final String mName;
        Status(final String text) {
            mName = text;
        }

        public String getName() {
            return mName;
        }
    }

    public enum SubStatus {
        MTP_ERROR_OCCURRED("MTP_error");

        private final String mName;
        SubStatus(final String text) {
            mName = text;
        }

        public String getName() {
            return mName;
        }
    }

    public enum CancelReason {
        KEY_CUSTOMER_SELECT_CANCEL_BUTTON("customer select cancel button"),
        KEY_CABLE_NOT_CONNECTED("cable is not connected"),
        KEY_BATTERY_EMPTY("battery is empty"),
        KEY_NETWORK_ERROR("network error"),
        KEY_SERVER_ERROR("server error"),
        KEY_UNEXPECTED_ERROR_EXCEPTION("any unexpected error or exception occurs");

        private final String mName;
        CancelReason(final String text) {
            mName = text;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * The key arrays are static fields of the outer class, read when Event is first initialised,
     * so declaring them below the enum causes no forward-reference problem.
     */
    public enum Event {
        /**
         * Three of the nine events accept partly populated data: XT2_APP_STARTED,
         * XT2_PREPARE_STARTED_ON_RECEIVER and XT2_ERROR. The other six pass false.
         */
        XT2_SENDER("xt2_sender", XT2_REQUIRED_KEYS_SENDER, false),
        XT2_APP_STARTED("xt2_app_started", XT2_REQUIRED_KEYS_APP_STARTED, true),
        XT2_INIT_ON_RECEIVER("xt2_init_on_receiver", XT2_REQUIRED_KEYS_INIT_ON_RECEIVER, false),
        XT2_PREPARE_STARTED_ON_RECEIVER("xt2_prepare_started_on_receiver",
                XT2_REQUIRED_KEYS_PREPARE_STARTED_ON_RECEIVER, true),
        XT2_TRANSFER_STARTED_ON_RECEIVER("xt2_transfer_started_on_receiver",
                XT2_REQUIRED_KEYS_TRANSFER_STARTED_ON_RECEIVER, false),
        XT2_TRANSFER_RESULT("xt2_transfer_result", XT2_REQUIRED_KEYS_TRANSFER_RESULT, false),
        XT2_CANCEL("xt2_cancel", XT2_REQUIRED_KEYS_CANCEL, false),
        XT2_HELP_MENU("xt2_help_menu", XT2_REQUIRED_KEYS_HELP_MENU, false),
        XT2_ERROR("xt2_error", XT2_REQUIRED_KEYS_ERROR, true);

        private String mName;
        private String[] mKeys;
        private boolean mPartlyPopulated;

        Event(String name, String[] entries, boolean partlyPopulated) {
            mName = name;
            mKeys = entries;
            mPartlyPopulated = partlyPopulated;
        }

        public String getName() {
            return mName;
        }

        /**
         * Returns the shared array itself, so writing into it changes the required keys of this
         * event and of the public constant for every later use.
         */
        public String[] getRequiredKeys() {
            return mKeys;
        }

        public boolean isPartlyPopulatedAccepted() {
            return mPartlyPopulated;
        }
    }

    /**
     * The sender event is the only one without KEY_SESSION_ID; it lists five keys that describe
     * the previous device.
     */
    public static final String[] XT2_REQUIRED_KEYS_SENDER = {
            KEY_PREVIOUS_DEVICE, KEY_PREVIOUS_MANUFACTURER, KEY_PREVIOUS_MODEL, KEY_PREVIOUS_PRODUCT
            , KEY_PREVIOUS_RELEASE
    };

    public static final String[] XT2_REQUIRED_KEYS_APP_STARTED = {
            KEY_SESSION_ID, KEY_APP_START_EVENT, KEY_APP_START_ENTRY_POINT, KEY_RECEIVER_MODEL
            , KEY_RECEIVER_RELEASE
    };

    public static final String[] XT2_REQUIRED_KEYS_INIT_ON_RECEIVER = {
            KEY_SESSION_ID, KEY_TRANSFER_METHOD, KEY_RECEIVER_MODEL, KEY_RECEIVER_RELEASE
    };

    /**
     * Lists the same seven keys as the transfer-started array. These seven also open the result,
     * cancel and error arrays.
     */
    public static final String[] XT2_REQUIRED_KEYS_PREPARE_STARTED_ON_RECEIVER = {
            KEY_SESSION_ID, KEY_TRANSFER_METHOD, KEY_PREVIOUS_MANUFACTURER, KEY_PREVIOUS_MODEL
            , KEY_PREVIOUS_RELEASE, KEY_RECEIVER_MODEL, KEY_RECEIVER_RELEASE
    };

    public static final String[] XT2_REQUIRED_KEYS_TRANSFER_STARTED_ON_RECEIVER = {
            KEY_SESSION_ID, KEY_TRANSFER_METHOD, KEY_PREVIOUS_MANUFACTURER, KEY_PREVIOUS_MODEL
            , KEY_PREVIOUS_RELEASE, KEY_RECEIVER_MODEL, KEY_RECEIVER_RELEASE
    };

    /**
     * Sixteen keys: the seven shared session, method and device keys, followed by nine result,
     * size, status and time keys.
     */
    public static final String[] XT2_REQUIRED_KEYS_TRANSFER_RESULT = {
            KEY_SESSION_ID, KEY_TRANSFER_METHOD, KEY_PREVIOUS_MANUFACTURER, KEY_PREVIOUS_MODEL
            , KEY_PREVIOUS_RELEASE, KEY_RECEIVER_MODEL, KEY_RECEIVER_RELEASE
            , KEY_CONTENT_TYPES_TRANSFER_RESULT, KEY_CONTENT_TYPES_TRANSFERABLE_COUNT
            , KEY_CONTENT_TYPES_TRANSFERABLE_SIZE, KEY_CONTENT_TYPES_TRANSFERRED_SIZE, KEY_STATUS
            , KEY_SUB_STATUS, KEY_PREPARE_TIME, KEY_TRANSFER_TIME, KEY_TRANSFER_DATA_SIZE
    };

    /**
     * Twelve keys: the shared seven plus process size, category, process time, cancel reason and
     * speed.
     */
    public static final String[] XT2_REQUIRED_KEYS_CANCEL = {
            KEY_SESSION_ID, KEY_TRANSFER_METHOD, KEY_PREVIOUS_MANUFACTURER, KEY_PREVIOUS_MODEL
            , KEY_PREVIOUS_RELEASE, KEY_RECEIVER_MODEL, KEY_RECEIVER_RELEASE
            , KEY_PROCESS_SIZE, KEY_CATEGORY_TYPE, KEY_PROCESS_TIME, KEY_CANCEL_REASON
            , KEY_TRANSFER_SPEED
    };

    /**
     * Needs only the session, the help topic and the receiver's model and release, with no
     * transfer method or previous-device keys.
     */
    public static final String[] XT2_REQUIRED_KEYS_HELP_MENU = {
            KEY_SESSION_ID, KEY_HELP_TOPIC, KEY_RECEIVER_MODEL, KEY_RECEIVER_RELEASE
    };

    /**
     * Eight keys: the shared seven plus KEY_ERROR_REASON.
     */
    public static final String[] XT2_REQUIRED_KEYS_ERROR = {
            KEY_SESSION_ID, KEY_TRANSFER_METHOD, KEY_PREVIOUS_MANUFACTURER, KEY_PREVIOUS_MODEL
            , KEY_PREVIOUS_RELEASE, KEY_RECEIVER_MODEL, KEY_RECEIVER_RELEASE
            , KEY_ERROR_REASON
    };

    public static final String ENTRY_POINT_WELCOME_SCREEN = "Welcome screen";

    /**
     * Unlike the other value enums, the text is read through getValue() rather than getName().
     */
    public enum AppStartEvent {
        FROM_SETTINGS("Settings"),
        FROM_HOME_ICON("Home icon"),
        FROM_INTENT("Intent");

        private final String mEvent;
        AppStartEvent(final String text) {
            mEvent = text;
        }

        public String getValue() {
            return mEvent;
        }
    }

    public enum HelpTopics {
        GENERIC_ABOUT_THIS_APP("Generic about this app");

        private final String mName;
        HelpTopics(final String text) {
            mName = text;
        }

        public String getName() {
            return mName;
        }
    }

    public enum Company {
        APPLE("Apple");

        private final String mName;
        Company(final String text) {
            mName = text;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Each text ends in a colon, so anything joined after it reads after the label.
     */
    public enum ErrorTypes {
        SENDER_SECRETKEYSPEC_ERROR("Exception in SecretKeySpec on sender:"),
        RECEIVER_SECRETKEYSPEC_ERROR("Exception in SecretKeySpec on receiver:");

        private final String mName;
        ErrorTypes(final String text) {
            mName = text;
        }

        public String getName() {
            return mName;
        }
    }

    public enum CriticalTimeActivities {
        DEFAULT_SMS_APP("Lost default SMS app"),
        SWIPE_FROM_RECENT("Swiped from recent");

        private final String mName;
        CriticalTimeActivities(final String text) {
            mName = text;
        }
        public String getName() {
            return mName;
        }
    }
}
