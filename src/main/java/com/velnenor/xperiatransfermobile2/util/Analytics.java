package com.velnenor.xperiatransfermobile2.util;

import android.app.Activity;
import android.content.Context;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.gagtmhelper.GaGtmLog;
import com.velnenor.gagtmhelper.GaGtmSystemSetting;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ConversationsMetaData;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Wrapper class for the Google Tag Manager Library
 */
public class Analytics {

    /**
     * Contains data for one event
     */
    public static class Event {
        /**
         * The event category
         */
        public String category;
        /**
         * The event action
         */
        public String action;
        /**
         * The event label
         */
        public String label;
        /**
         * The event value
         */
        public long value;

        /**
         * Constructor, calls full constructor with a default value of 0
         * @param category The event category
         * @param action The event action
         * @param label The event label
         */
        public Event(String category, String action, String label) {
            this(category, action, label, 0);
        }

        /**
         * Constructor, sets this objects members with the provided parameters
         * @param category The event category
         * @param action The event action
         * @param label The event label
         * @param value The event value
         */
        public Event(String category, String action, String label, long value) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Custom dimension key
     * Device build ID of the transferring device
     */
    public static final String GTM_KEY_DEVICE_SENDER_BUILD_ID = "gagtm-senderDeviceBuildId";
    /**
     * Custom dimension key
     * Device build model of the transferring device
     */
    public static final String GTM_KEY_DEVICE_SENDER_BUILD_MODEL = "gagtm-senderDeviceBuildModel";
    /**
     * Custom key and value
     * If sender or receiver device
     */
    public static final String FABRIC_KEY_SENDER_OR_RECEIVER = "Sender_Or_Receiver";
    /**
     * Custom key and value
     * Transfer type
     */
    public static final String FABRIC_KEY_TRANSFER_TYPE = "Transfer_Type";

    /**
     * Category string for Android transfer type.
     */
    public static final String CATEGORY_ANDROID_TRANSFER = "Android: transfer";
    /**
     * Category string for iOS transfer type.
     */
    public static final String CATEGORY_IOS_TRANSFER = "iOS: transfer";
    /**
     * Category string for iCloud transfer type.
     */
    public static final String CATEGORY_IOS_ICLOUD_TRANSFER = "iCloud: transfer";
    /**
     * Category string for iCloud sign in.
     */
    public static final String CATEGORY_IOS_ICLOUD_SIGN_IN = "iCloud: sign in";
    /**
     * Category string for undefined transfer type.
     */
    public static final String CATEGORY_UNKNOWN_TRANSFER = "Unknown: transfer";
    /**
     * Category string for starting activity.
     */
    public static final String CATEGORY_APP_START = "App start";
    /**
     * Category string for development.
     */
    public static final String CATEGORY_DEV = "Dev";
    /**
     * Category string for iOS preparing.
     */
    public static final String CATEGORY_IOS_PREPARING = "iOS: preparing";
    /**
     * Category string for iOS pairing.
     */
    public static final String CATEGORY_IOS_PAIRING = "iOS: pairing";
    /**
     * Category string for iOS finishing.
     */
    public static final String CATEGORY_IOS_FINISHING = "iOS: finishing";
    /**
     * Category string for Android pin pairing.
     */
    public static final String CATEGORY_ANDROID_PIN_PAIRING = "Android: PIN pairing";
    /**
     * Category string for the first permission request.
     */
    public static final String CATEGORY_PERMISSIONS_FIRST_REQUEST = "PermissionRequest: First";
    /**
     * Category string for the second permission request.
     */
    public static final String CATEGORY_PERMISSIONS_SECOND_REQUEST = "PermissionRequest: Second";
    /**
     * Action for counter.
     */
    public static final String ACTION_COUNTER = "counter";
    /**
     * Action for timer.
     */
    public static final String ACTION_TIMER = "timer";
    /**
     * Action for detailed pim size statistics.
     */
    public static final String ACTION_PIM_SIZE = "pim size";
    /**
     * Action for detailed pim count statistics.
     */
    public static final String ACTION_PIM_COUNT = "pim count";
    /**
     * Action for detailed content size statistics.
     */
    public static final String ACTION_CONTENT_SIZE = "content size";
    /**
     * Action for detailed content count statistics.
     */
    public static final String ACTION_CONTENT_COUNT = "content count";
    /**
     * Action for exception handling.
     */
    public static final String ACTION_EXCEPTION = "exception";
    /**
     * Action for status insertion.
     */
    public static final String ACTION_STATUS = "status";
    /**
     * Action for warning.
     */
    public static final String ACTION_WARNING = "warning";
    /**
     * Action for two step check of iCloud account
     */
    public static final String ACTION_ICLOUD_TWO_STEP_IS_USED = "two step verification used";
    /**
     * Action for xtCloud wifi not used
     */
    public static final String ACTION_XTCLOUD_WIFI_IS_REQURIED = "wifi is required";
    /**
     * Action for backup.
     */
    public static final String ACTION_BACKUP = "backup";
    /**
     * Action for selection of app to transfer.
     */
    public static final String ACTION_APP_PICKER = "application picker";
    /**
     * Action for learn more button usage.
     */
    public static final String ACTION_LEARN_MORE = "learn more";
    /**
     * Action for update needed.
     */
    public static final String ACTION_UPDATE_NEEDED = "update needed";
    /**
     * Action for method used.
     */
    public static final String ACTION_METHOD_USED = "method used";
    /**
     * Label for number of bytes.
     */
    public static final String LABEL_SIZE = "size";
    /**
     * Label for number of items.
     */
    public static final String LABEL_NBR_OF_TRANSFERS = "number of transfers";
    /**
     * Label for time.
     */
    public static final String LABEL_TIME = "time";
    /**
     * Label for USB connection method used.
     */
    public static final String LABEL_USB = "usb";
    /**
     * Label for Wi-Fi connection method used.
     */
    public static final String LABEL_WIFI = "wifi";
    /**
     * Label for Mobile data connection used.
     */
    public static final String LABEL_MOBILE_DATA = "mobile data";
    /**
     * Label for contacts data transfer.
     */
    public static final String LABEL_CONTACTS = "contacts";
    /**
     * Label for messages data transfer.
     */
    public static final String LABEL_CONVERSATIONS = "conversations";
    /**
     * Label for SMS data transfer.
     */
    public static final String LABEL_SMS = "sms";
    /**
     * Label for MMS data transfer.
     */
    public static final String LABEL_MMS = "mms";
    /**
     * Label for calendar data transfer.
     */
    public static final String LABEL_CALENDAR = "calendar";
    /**
     * Label for call log data transfer.
     */
    public static final String LABEL_CALL_LOG = "call log";
    /**
     * Label for photos data transfer.
     */
    public static final String LABEL_PHOTOS = "photos";
    /**
     * Label for video data transfer.
     */
    public static final String LABEL_VIDEO = "video";
    /**
     * Label for music data transfer.
     */
    public static final String LABEL_MUSIC = "music";
    /**
     * Label for documents data transfer.
     */
    public static final String LABEL_DOCUMENTS = "documents";
    /**
     * Label for alarms data transfer.
     */
    public static final String LABEL_ALARMS = "alarms";
    /**
     * Label for settings data transfer.
     */
    public static final String LABEL_SETTINGS = "settings";
    /**
     * Label for email accounts data transfer.
     */
    public static final String LABEL_EMAIL_ACCOUNTS = "email accounts";
    /**
     * Label for Wi-Fi networks data transfer.
     */
    public static final String LABEL_WIFI_NETWORKS = "wifi networks";
    /**
     * Label for home screen layout data transfer.
     */
    public static final String LABEL_HOME = "home";
    /**
     * Label for transfer started.
     */
    public static final String LABEL_STARTED = "started";
    /**
     * Label for transfer ok.
     */
    public static final String LABEL_OK = "ok";
    /**
     * Label for transfer cancelled.
     */
    public static final String LABEL_CANCELLED = "cancelled";
    /**
     * Label for yes.
     */
    public static final String LABEL_YES = "yes";
    /**
     * Label for no.
     */
    public static final String LABEL_NO = "no";
    /**
     * Label for denied applications.
     */
    public static final String LABEL_DENIED = "denied";
    /**
     * Label for granted applications.
     */
    public static final String LABEL_GRANTED = "granted";
    /**
     * Label for pre-loaded.
     */
    public static final String LABEL_PRE_LOADED = "pre-loaded";
    /**
     * Label for not pre-loaded.
     */
    public static final String LABEL_NOT_PRE_LOADED = "not pre-loaded";
    /**
     * Label for incomplete backup.
     */
    public static final String LABEL_INCOMPLETE_BACKUP = "incomplete backup";
    /**
     * Label for failed started activity.
     */
    public static final String LABEL_FAILED = "failed";
    /**
     * Label for PIN pairing reach limit.
     */
    public static final String LABEL_TOO_MANY_REQUESTS = "too many requests";
    /**
     * Label representing situation that no device was found.
     */
    public static final String LABEL_NO_DEVICES = "no devices";
    /**
     * Label representing situation that device is missing a Wi-Fi network to connect to.
     */
    public static final String LABEL_NO_WIFI = "no wifi";
    /**
     * Label representing situation that the android device was not able to connect to a web site.
     */
    public static final String LABEL_NO_INTERNET = "no internet";
    /**
     * Label representing situation when the account is disabled.
     */
    public static final String LABEL_ACCOUNT_DISABLED = "account disabled";
    /**
     * Label representing situation when the iCloud verification code request limit was reached.
     */
    public static final String LABEL_VERIFICATION_CODE_LIMIT = "verification code limit";
    /**
     * Label representing situation when the low battery warning was shown.
     */
    public static final String LABEL_LOW_BATTERY_SHOWN = "low battery shown";
    /**
     * Label representing situation when the device has low memory.
     */
    public static final String LABEL_LOW_MEMORY = "low memory";
    /**
     * Label for an unknown error.
     */
    public static final String LABEL_UNKNOWN_ERROR = "unknown error";
    /**
     * Label for a missing data stream socket.
     */
    public static final String LABEL_GET_DATA_SOCKET_FAILED =
            "ReceiverService.connectClient() DataStreamSocket is null";
    /**
     * Label for a reached directory depth.
     */
    public static final String LABEL_HOUSE_ARREST_DIR_DEPTH =
            "HouseArrest.parseDirectory() Directory depth reached";
    /**
     * Label for missing iOS content information.
     */
    public static final String LABEL_MISSING_CONTENT_INFORMATION =
            "IOSContentInformation is missing for files successfully downloaded.";
    /**
     * Label for a failed music parse.
     */
    public static final String LABEL_MUSIC_PARSE_FAILED =
            "MusicParser().parseFromDb() SQLiteDatabaseCorruptException was thrown";
    /**
     * Whether to print to debug output to the logcat or not.
     */
    private static final boolean DEBUG = false;
    /**
     * Key for crashlytics feature
     */
    private static final String GTM_KEY_CRASHLYTICS_ENABLED = "crashlyticsEnabled";
    /**
     * Time value which used to retrieve data from Google Tag Manager.
     */
    private static final int MY_WANTED_TIMEOUT = 2;
    /**
     * Custom dimension key for Build Model
     */
    private static final String FABRIC_KEY_CRASHING_MODEL = "Crashing_Model";
    /**
     * Custom dimension key for Build ID
     */
    private static final String FABRIC_KEY_CRASHING_BUILD_ID = "Crashing_Build_Id";
    /**
     * Custom dimension key for Build Type
     */
    private static final String FABRIC_KEY_CRASHING_BUILD_TYPE = "Crashing_Build_Type";
    /**
     * Custom dimension key for Build Model
     */
    private static final String FABRIC_KEY_SENDER_MODEL = "Sender_Model";
    /**
     * Custom dimension key for Build ID
     */
    private static final String FABRIC_KEY_SENDER_BUILD_ID = "Sender_Build_Id";
    /**
     * SonyMobile GA boolean
     */
    private static boolean sIsSomcGaEnabled = false;
    /**
     * Instance of Analytics class.
     */
    private static Analytics sInstance = null;
    /**
     * Application context.
     */
    private Context mContext;
    /**
     * Previous screen sent to GA
     */
    private static String sPreviousScreen;
    /**
     * {@code true} if the container is loaded from GTM server.
     */
    private static boolean sIsContainerLoaded = false;
    /**
     * {@code true} if the Crashlytics is enabled.
     */
    private static boolean sIsCrashlyticsEnabled = false;
    /**
     * {@code true} if the tracker is started.
     */
    private static boolean sIsStarted = false;
    /**
     * {@code true} to enable reporting.
     */
    private static boolean sIsReportingEnabled = true;
    /**
     * The activity that called startSession().
     */
    private static Activity sStartSessionActivity;
    /**
     * {@code true} if session is enabled.
     */
    private static boolean sIsSessionEnabled = false;
    /**
     * List of queued events. Used when reporting is not enabled.
     */
    private CopyOnWriteArrayList<Event> mQueuedEvents = new CopyOnWriteArrayList<>();
    /**
     * List of queued screens. Used when reporting is not enabled.
     */
    private CopyOnWriteArrayList<String> mQueuedScreens = new CopyOnWriteArrayList<>();
    /*
     * Prevents the constructor from direct instantiation.
     */
    private Analytics() {
    }

    /**
     * Gets the instance of Analytics. Should be used to access methods.
     *
     * @return Instance of Analytics class.
     */
    public static Analytics getInstance() {
        // Lazily creates the single shared instance. The check is not synchronized, so the first
        // call should come from one thread, such as the main thread during start-up. Otherwise two
        // threads could each build an instance and lose each other's queued items.
        if (sInstance == null) {
            sInstance = new Analytics();
        }
        return sInstance;
    }

    /**
     * Gets the transfer type from preferences.
     *
     * @return The transfer type.
     */
    private int getTransferType() {
        // Reads the preference on every call, so the category follows the current transfer type.
        // mContext must already be set by initialize(), or the preference lookup gets a null
        // context.
        return XTPreferences.getTransferType(mContext);
    }

    /**
     * Checks if tracking with Google Tag Manager is allowed or not.
     *
     * @return {@code true} if enabled, {@code false} otherwise.
     */
    public static boolean isEnabled() {
        // Tracking is turned off; the sender check is still made.
        DeviceManager.isSenderOnly();
        // Because this always returns false, isStarted() is always false. As a result every send
        // path below either queues or drops its data. Anything that relies on isStarted() must
        // keep this in mind before re-enabling tracking here.
        return false;
    }

    /**
     * Send custom key to Google Tag Manager service or Fabric Crashlytics;
     * any value will be saved only in case if one of the service is enabled
     *
     * @param key  - the key name
     * @param value- the key value
     */
    public static void sendCustomKey(String key, String value) {
        // All three conditions are needed. key and value must be non-null, or isEmpty() throws
        // before the flag could matter. Empty strings are skipped rather than sent.
        if (sIsCrashlyticsEnabled && !key.isEmpty() && !value.isEmpty()) {
            try {
                // Crashlytics throws IllegalStateException when it has not been set up yet. That
                // case is caught so a custom key never crashes the caller.
                Crashlytics.setString(key, value);

            } catch (IllegalStateException e) {
                TransferLog.secureLog(Log.WARN,
                        "Fabric/Crashlytics has not yet been initialized.");
            }
        }
    }

    /**
     * Sends queued events and screens and clears them. Only works if the tracker is started.
     */
    private void sendQueuedItems() {
        // Queued items are flushed only once the tracker has started. If it has not, they stay in
        // the lists until a later call.
        if (isStarted()) {
            for (Event e : mQueuedEvents) {
                // Each queued event goes back through sendEvent(). If the container is still not
                // loaded at that point, the event is queued again. The lists are copy-on-write, so
                // adding during iteration is allowed, and the loop does not see the new entry.
                sendEvent(e.category, e.action, e.label, e.value);
            }
            for (String s : mQueuedScreens) {
                // Screens are replayed in the order they were queued. Because of the
                // previous-screen check in setScreen(), consecutive duplicates are collapsed.
                setScreen(s);
            }
            // The lists are cleared after replay. Without this, the next flush would send the same
            // events and screens a second time.
            clearQueuedItems();
        }
    }

    /**
     * Clears queued events and screens, in case some have been added but not sent yet.
     */
    public void clearQueuedItems() {
        mQueuedEvents.clear();
        mQueuedScreens.clear();
    }

    /**
     * Category from transfer type.
     *
     * @return The category associated with the transfer type.
     */
    public String getTransferCategory() {
        // The integer values come from XTPreferences. With 1 for iOS, 2 for Android and 4 for
        // iCloud, any other value, 3 included, falls back to the unknown category.
        switch (getTransferType()) {
            case XTConstants.TRANSFER_TYPE_IOS:
                return CATEGORY_IOS_TRANSFER;
            case XTConstants.TRANSFER_TYPE_ANDROID:
                return CATEGORY_ANDROID_TRANSFER;
            case XTConstants.TRANSFER_TYPE_ICLOUD:
                return CATEGORY_IOS_ICLOUD_TRANSFER;
            default:
                return CATEGORY_UNKNOWN_TRANSFER;
        }
    }

    /**
     * Initializes the Analytics object. This must be done before any other operation.
     *
     * @param context the application context.
     */
    public void initialize(Context context) {
        // Keeps only the application context, so a passed-in Activity is not held beyond its
        // lifetime.
        mContext = context.getApplicationContext();
        // Read once at initialize time. loadGtmContainer() does nothing unless this flag was set
        // true here first.
        sIsSomcGaEnabled = GaGtmSystemSetting.isSomcGaEnabled(mContext);
    }

    /**
     * Returns the status of the tracker.
     *
     * @return {@code true} if started. If started Session is enabled.
     */
    public boolean isStarted() {
        // All four flags must be true. Since isEnabled() is always false, this method always
        // returns false.
        return isEnabled() && sIsReportingEnabled && sIsSessionEnabled && sIsStarted;
    }

    /**
     * Loads the Google Tag Manager container.
     */
    public void loadGtmContainer() {
        // Loading happens only when reporting is on and the system-wide GA setting allowed it.
        // Otherwise sIsContainerLoaded stays false, and prepare() never starts the tracker.
        if (sIsReportingEnabled && sIsSomcGaEnabled) {
            // StrictMode.enableDefaults() turns on strict-mode detection for the whole process,
            // not just this class.
            StrictMode.enableDefaults();
            GaGtmLog.enable(DEBUG);
            TagManager tagManager = TagManager.getInstance(mContext);
            tagManager.setVerboseLoggingEnabled(DEBUG);

            PropertiesUtil props = PropertiesUtil.getInstance();
            // The tracking id comes from the properties file under this key. Nothing checks
            // whether it is null before it is passed on.
            String gaId = props.getProperty("property_9", mContext);
            // The bundled default container is used until the remote one loads. MY_WANTED_TIMEOUT
            // is passed as the timeout value for that load.
            GaGtmUtils.getInstance().init(
                    mContext,
                    gaId,
                    R.raw.gtm_default_container,
                    true,
                    MY_WANTED_TIMEOUT,
                    new GaGtmUtils.OnContainerLoadedListener() {
                        @Override
                        public void onContainerLoaded(final boolean success) {
                            // This callback may run on a thread other than the one calling
                            // prepare(). The static flags it writes are not volatile.
                            TransferLog.d("Container loaded success=" + success);
                            if (success) {
                                // Set even when the holder or container turns out to be null. So
                                // "loaded" here means the load callback reported success, not that
                                // a container is available.
                                sIsContainerLoaded = true;
                                final ContainerHolder containerHolder = GaGtmUtils.getInstance()
                                        .getContainerHolder();
                                if (containerHolder != null) {
                                    final Container container = containerHolder.getContainer();
                                    if (container != null) {
                                        // The feature counts as on only when the container value
                                        // is exactly 1.
                                        sIsCrashlyticsEnabled = container
                                                .getLong(GTM_KEY_CRASHLYTICS_ENABLED) == 1;
                                        // Crash reporting stays off regardless of the container value.
                                        sIsCrashlyticsEnabled = false;
                                    } else {
                                        TransferLog.e("Failed to get valid container.");
                                    }
                                }
                            } else {
                                TransferLog.e("failure loading container");
                            }
                        }
                    }
            );
        }
    }

    /**
     * Initializes tracker, calls reportActivityStart() if startSession() was called previously and
     * loadGtmContainer() was called and finished its operation.
     */
    public void prepare() {
        //prevent not needed actions on the receiver device
        if (DeviceManager.isSenderOnly() || !sIsSessionEnabled || !sIsReportingEnabled) {
            return;
        }

        // sStartSessionActivity is non-null only after startSession() ran while the tracker was
        // not yet started. prepare() therefore reports that deferred start once.
        if (sStartSessionActivity != null) {
            if (mContext == null) {
                TransferLog.e("Context was null, maybe you forgot to call initialize()");
                return;
            } else if (sIsContainerLoaded) {
                // Must be set before sendQueuedItems(), which flushes only when started.
                sIsStarted = true;
                GoogleAnalytics.getInstance(mContext).reportActivityStart(sStartSessionActivity);
                sendQueuedItems();
                // Cleared so that a repeated prepare() call does not report the same activity
                // start twice.
                sStartSessionActivity = null;
            } else {
                TransferLog.e("GTM container was not loaded, "
                        + "maybe you forgot to call loadGtmContainer()");
            }
        }
    }

    /**
     * Queues an event to be sent when the tracker starts.
     *
     * @param category Event category.
     * @param action   Event action.
     * @param label    Event label.
     */
    public void queueEvent(String category, String action, String label) {
        // Queues without any checks. The event waits until sendQueuedItems() runs after the
        // tracker starts.
        queueEvent(category, action, label, 0);
    }

    /**
     * Sends analytics timer data
     *
     * @param time analytics time value
     */
    public void sendAnalyticsTimerData(long time) {
        //sending the analytics event time
        Analytics.getInstance().sendEvent(
                Analytics.getInstance().getTransferCategory(),
                Analytics.ACTION_TIMER,
                Analytics.LABEL_TIME,
                time);
    }

    /**
     * Sends analytics data for size and count
     *
     * @param label analytics label value
     * @param size  analytics size value
     * @param count analytics count value
     */
    public void sendContentAnalyticsData(String label, long size, long count) {
        //sending the analytics event size
        Analytics.getInstance().sendEvent(Analytics.getInstance().getTransferCategory(),
                Analytics.ACTION_CONTENT_SIZE,
                label,
                size);

        //sending the analytics event count
        Analytics.getInstance().sendEvent(Analytics.getInstance().getTransferCategory(),
                Analytics.ACTION_CONTENT_COUNT,
                label,
                count);
    }

    /**
     * Sends content information data to analytics
     *
     * @param selectedItems the list of transferring selected items
     */
    public void sendContentInformationData(List<ContentInformation> selectedItems) {
        // A null list throws a NullPointerException. An empty list sends nothing.
        for (ContentInformation item : selectedItems) {

            // Only items that are both selected and transferable are reported. For example, a
            // selected but non-transferable item is skipped.
            if (!item.isSelectedAndTransferable()) {
                //this item was not selected for transfer, ignoring it for now
                continue;
            }

            switch (item.getContentType()) {
                case CONTACTS:
                    sendPimAnalyticsData(
                            LABEL_CONTACTS,
                            item.getTotalFileSize(),
                            item.getFileCount());
                    break;
                case CALL_LOG:
                    sendPimAnalyticsData(
                            LABEL_CALL_LOG,
                            item.getTotalFileSize(),
                            item.getFileCount());
                    break;
                case CONVERSATIONS:
                    // Assumes the metadata of a CONVERSATIONS item is a ConversationsMetaData. Any
                    // other type throws ClassCastException, and null metadata throws
                    // NullPointerException.
                    sendConversationsAnalyticsData(
                            item.getTotalFileSize(),
                            item.getFileCount(),
                            ((ConversationsMetaData) item.getMetaData()).getSmsCount(),
                            ((ConversationsMetaData) item.getMetaData()).getMmsCount());
                    break;
                case CALENDAR:
                    sendPimAnalyticsData(
                            LABEL_CALENDAR,
                            item.getTotalFileSize(),
                            item.getFileCount());
                    break;
                case DOCUMENTS:
                    sendContentAnalyticsData(
                            LABEL_DOCUMENTS,
                            item.getTotalFileSize(),
                            item.getFileCount());
                    break;
                case VIDEO:
                    sendContentAnalyticsData(
                            LABEL_VIDEO,
                            item.getTotalFileSize(),
                            item.getFileCount());
                    break;
                case MUSIC:
                    sendContentAnalyticsData(
                            LABEL_MUSIC,
                            item.getTotalFileSize(),
                            item.getFileCount());
                    break;
                case PHOTOS:
                    sendContentAnalyticsData(
                            LABEL_PHOTOS,
                            item.getTotalFileSize(),
                            item.getFileCount());
                    break;
                case SETTINGS:
                    sendContentAnalyticsData(
                            LABEL_SETTINGS,
                            item.getTotalFileSize(),
                            item.getFileCount());
                    break;
                case EMAIL_ACCOUNTS:
                    sendContentAnalyticsData(
                            LABEL_EMAIL_ACCOUNTS,
                            item.getTotalFileSize(),
                            item.getFileCount());
                    break;
                case WIFI_NETWORKS:
                    sendContentAnalyticsData(
                            LABEL_WIFI_NETWORKS,
                            item.getTotalFileSize(),
                            item.getFileCount());
                    break;
                case HOME_SCREEN_LAYOUT:
                    sendContentAnalyticsData(
                            LABEL_HOME,
                            item.getTotalFileSize(),
                            item.getFileCount());
                    break;
                case ALARMS:
                    sendContentAnalyticsData(
                            LABEL_ALARMS,
                            item.getTotalFileSize(),
                            item.getFileCount());
                    break;
                // Content types without a label here produce no events.
                default:
                    break;
            }
        }
    }

    /**
     * Send analytics data for conversations. Will send size, total number of files, number of SMS
     * and number of MMS to respective labels.
     *
     * @param size       Conversations size.
     * @param totalCount Total conversation count.
     * @param smsCount   SMS file count.
     * @param mmsCount   MMS file count.
     */
    public void sendConversationsAnalyticsData(long size, long totalCount, long smsCount,
            long mmsCount) {
        //sending the analytics event size for conversations
        Analytics.getInstance().sendEvent(Analytics.getInstance()
                        .getTransferCategory(),
                Analytics.ACTION_PIM_SIZE,
                Analytics.LABEL_CONVERSATIONS,
                size);

        // Sending the analytics data for total conversation count.
        Analytics.getInstance()
                .sendEvent(Analytics.getInstance()
                                .getTransferCategory(),
                        Analytics.ACTION_PIM_COUNT,
                        Analytics.LABEL_CONVERSATIONS,
                        totalCount);

        // Sending the analytics data for conversation SMS count.
        Analytics.getInstance()
                .sendEvent(Analytics.getInstance()
                                .getTransferCategory(),
                        Analytics.ACTION_PIM_COUNT,
                        Analytics.LABEL_SMS,
                        smsCount);

        // Sending the analytics data for conversation MMS count.
        Analytics.getInstance()
                .sendEvent(Analytics.getInstance()
                                .getTransferCategory(),
                        Analytics.ACTION_PIM_COUNT,
                        Analytics.LABEL_MMS,
                        mmsCount);
    }

    /**
     * Sends PIM analytics data for size and count
     *
     * @param label analytics label value
     * @param size  analytics size value
     * @param count analytics count value
     */
    public void sendPimAnalyticsData(String label, long size, long count) {
        //sending the analytics event size
        Analytics.getInstance().sendEvent(Analytics.getInstance().getTransferCategory(),
                Analytics.ACTION_PIM_SIZE,
                label,
                size);

        //sending the analytics event count
        Analytics.getInstance().sendEvent(Analytics.getInstance().getTransferCategory(),
                Analytics.ACTION_PIM_COUNT,
                label,
                count);
    }

    /**
     * Sends IOS content information data to analytics
     *
     * @param selectedItems the list of transferring selected items for iOS transfer
     */
    public void sendIOSContentInformationData(List<IOSContentInformation> selectedItems) {
        // Unlike the Android variant, there is no selection filter. Every item in the list is
        // reported.
        for (IOSContentInformation item : selectedItems) {
            switch (item.getContentType()) {
                case CONTACTS:
                    sendPimAnalyticsData(
                            LABEL_CONTACTS,
                            item.getSize(),
                            item.getCount());
                    break;
                case CALL_LOG:
                    sendPimAnalyticsData(
                            LABEL_CALL_LOG,
                            item.getSize(),
                            item.getCount());
                    break;
                case CONVERSATIONS:
                    // One call here sends four events: size, total count, SMS count and MMS count,
                    // all under the conversations or SMS/MMS labels.
                    sendConversationsAnalyticsData(
                            item.getSize(),
                            item.getCount(),
                            item.getSmsCount(),
                            item.getMmsCount());
                    break;
                case CALENDAR:
                    sendPimAnalyticsData(
                            LABEL_CALENDAR,
                            item.getSize(),
                            item.getCount());
                    break;
                case DOCUMENTS:
                    sendContentAnalyticsData(
                            LABEL_DOCUMENTS,
                            item.getSize(),
                            item.getCount());
                    break;
                case VIDEO:
                    sendContentAnalyticsData(
                            LABEL_VIDEO,
                            item.getSize(),
                            item.getCount());
                    break;
                case MUSIC:
                    sendContentAnalyticsData(
                            LABEL_MUSIC,
                            item.getSize(),
                            item.getCount());
                    break;
                case PHOTOS:
                    sendContentAnalyticsData(
                            LABEL_PHOTOS,
                            item.getSize(),
                            item.getCount());
                    break;
                // iOS types other than the eight listed produce no events.
                default:
                    break;
            }
        }
    }

    /**
     * Sends transfer completed status analytics data.
     *
     * @param isCancelled True if the current transfer was cancelled.
     * @param size        The amount of bytes transfered
     */
    public void sendTransferCompletedDataToAnalytics(boolean isCancelled, long size) {
        // A cancelled transfer reports only the status. The byte count is sent only for a
        // completed transfer.
        if (isCancelled) {
            Analytics.getInstance().sendEvent(Analytics.getInstance().getTransferCategory(),
                    Analytics.ACTION_STATUS,
                    Analytics.LABEL_CANCELLED);
        } else {
            Analytics.getInstance().sendEvent(Analytics.getInstance().getTransferCategory(),
                    Analytics.ACTION_STATUS,
                    Analytics.LABEL_OK);
            Analytics.getInstance().sendEvent(Analytics.getInstance().getTransferCategory(),
                    Analytics.ACTION_BACKUP,
                    Analytics.LABEL_SIZE,
                    size);
        }
    }

    /**
     * Enables/disables Google Analytics reporting.
     *
     * @param enabled {@code true} to enable reporting.
     */
    public void setGoogleAnalyticsReportingEnabled(boolean enabled) {
        // Only changes the flag. Events and screens already queued stay in the lists.
        sIsReportingEnabled = enabled;
    }

    /**
     * Sets the name of the screen.
     *
     * @param screenName The name of the screen to track.
     */
    public synchronized void setScreen(String screenName) {
        // screenName must be non-null, or equals() throws. Repeating the current screen does not
        // push it again.
        if (isStarted() && !screenName.equals(sPreviousScreen)) {
            GaGtmUtils.getInstance().pushAppView(screenName);
            sPreviousScreen = screenName;
        } else if (!sIsStarted) {
            mQueuedScreens.add(screenName);
        }
    }

    /**
     * Enables session. If tracker is started it will report start activity, otherwise it will set
     * session to be enabled, in prepare() it is using that session status parameter.
     *
     * @param activity Activity to start.
     * @see #prepare()
     */
    public synchronized void startSession(Activity activity) {
        // When the tracker is already started, the start is reported at once. Otherwise the
        // activity is saved for prepare() to report later.
        if (isStarted()) {
            if (mContext == null) {
                TransferLog.e("Context was null, maybe you forgot to call initialize()");
                // Returns before sIsSessionEnabled is set, so the session stays disabled when
                // initialize() was not called.
                return;
            }
            GoogleAnalytics.getInstance(mContext).reportActivityStart(activity);
        } else {
            sStartSessionActivity = activity;
        }
        // Must be set for prepare() to proceed, since prepare() returns early while the session is
        // disabled.
        sIsSessionEnabled = true;
    }

    /**
     * Disables session.
     */
    public synchronized void stopSession(Activity activity) {
        if (isStarted()) {
            if (mContext == null) {
                TransferLog.e("Context was null, maybe you forgot to call initialize()");
                // Returns before the session flags are cleared, so a pending activity and the
                // enabled session remain.
                return;
            }
            // Flushes pending items before reporting the stop, so they are attributed to this
            // session.
            sendQueuedItems();
            GoogleAnalytics.getInstance(mContext).reportActivityStop(activity);
        }
        // Dropping the pending activity means a later prepare() will not report a start for an
        // activity that has already stopped.
        sStartSessionActivity = null;
        sIsSessionEnabled = false;
    }

    /**
     * Queues an event to be sent when the tracker starts.
     *
     * @param category Event category.
     * @param action   Event action.
     * @param label    Event label.
     * @param value    Event value.
     */
    public void queueEvent(String category, String action, String label, long value) {
        // Added regardless of tracker state or the validity checks that sendEvent() applies.
        // Invalid values are filtered only when replayed.
        mQueuedEvents.add(new Event(category, action, label, value));
    }

    /**
     * Sends the specified event. Call this method after prepare() and only if isStarted() returns
     * true.
     *
     * @param category Event category.
     * @param action   Event action.
     * @param label    Event label.
     */
    public void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, 0);
    }

    /**
     * Sends the specified event. Call this method after prepare() and only if isStarted() returns
     * true.
     *
     * @param category Event category.
     * @param action   Event action.
     * @param label    Event label.
     * @param value    Event value.
     */
    public void sendEvent(String category, String action, String label, long value) {
        // The event is dropped without a message if the tracker is not started, if any string is
        // null or empty, or if value is negative. For example, value -1 is dropped, while 0 is
        // sent.
        if (isStarted() && !TextUtils.isEmpty(category) && !TextUtils.isEmpty(action)
                && !TextUtils.isEmpty(label) && value > -1) {
            if (sIsContainerLoaded) {
                GaGtmUtils.getInstance().pushEvent(category, action, label, value);
            } else {
                // Reached only when started but the container flag is false, so the event is held
                // for the next flush.
                queueEvent(category, action, label, value);
            }
        }
    }

    /**
     * Sends the specified event (with Event class).
     *
     * @param event The event to be sent.
     * @see #sendEvent(String, String, String, long)
     */
    public void sendEvent(Event event) {
        // A null event throws a NullPointerException when its fields are read.
        sendEvent(event.category, event.action, event.label, event.value);
    }

    /**
     * Send custom key to Google Tag Manager service or Fabric Crashlytics;
     * key value will be saved only in case if any of the service is enabled
     *
     * @param dimension - the name of the dimension
     * @param value     - the dimension value
     */
    public void sendCustomDimension(String dimension, String value) {
        // value and dimension must be non-null, since isEmpty() is called on both.
        if (isStarted() && !value.isEmpty() && !dimension.isEmpty()) {
            GaGtmUtils.getInstance().pushToDataLayer(DataLayer.mapOf(dimension, value));
        }
        if (sIsCrashlyticsEnabled && !value.isEmpty() && !dimension.isEmpty()) {
            // Only the two sender dimensions have Crashlytics counterparts. Every other dimension
            // goes only to the data layer.
            switch (dimension) {
                case GTM_KEY_DEVICE_SENDER_BUILD_ID:
                    sendCustomKey(FABRIC_KEY_SENDER_BUILD_ID, value);
                    break;
                case GTM_KEY_DEVICE_SENDER_BUILD_MODEL:
                    sendCustomKey(FABRIC_KEY_SENDER_MODEL, value);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Send custom log to Fabric Crashlytics
     * in case the Fabric is enabled by Google Tag Manager
     *
     * @param log the message to log
     */
    public void sendCustomLog(String log) {
        // log must be non-null. Empty messages are skipped.
        if (sIsCrashlyticsEnabled && !log.isEmpty()) {
            try {
                Crashlytics.log(log);
            } catch (IllegalStateException e) {
                TransferLog.secureLog(Log.WARN,
                        "Fabric/Crashlytics has not yet been initialized.");
            }
        }
    }
}
