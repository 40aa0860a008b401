package com.velnenor.libxtadditionals;

/**
 * Class holding static constant fields
 */
public class Constants {

    //---------------------
    // General purpose
    //---------------------

    /** General tag for logging. */
    public static final String LOG_TAG = "LibXTAdditionals";

    /** Default numeric value */
    public static final String DEFAULT_NUMERIC_DB_VALUE = "-1";

    /**
     * API level 30 as a plain integer, so callers can compare it against the running platform's
     * SDK level.
     */
    public static final int ANDROID_VERSION_R = 30;


    //---------------------
    // DataProvider table names
    //---------------------

    /** DataProvider table : Call log */
    public static final String TABLE_CALL_LOG = "call";

    /** DataProvider table : Alarms */
    public static final String TABLE_ALARMS = "alarm";

    /** DataProvider table : Blocked numbers */
    public static final String TABLE_BLOCKED_NUMBERS = "blocked";

    /** DataProvider table : Accounts */
    public static final String TABLE_ACCOUNT = "account";

    /** DataProvider table : Host Auth */
    public static final String TABLE_HOST_AUTH = "hostauth";

    /** DataProvider table : Quick Response */
    public static final String TABLE_QUICK_RESPONSE = "quickresponse";

    /** DataProvider table : Sync schedule */
    public static final String TABLE_SYNC_SCHEDULE = "syncschedule";

    /** DataProvider table : Auto sync */
    public static final String TABLE_AUTO_SYNC = "autosync";

    /** DataProvider table : Default launcher applications */
    public static final String TABLE_APPLICATION = "application_table";

    /** DataProvider table : Folders */
    public static final String TABLE_FOLDERS = "folders_table";


    //---------------------
    // XML related info: General setup
    //---------------------
    /** Transfer JSON file's version key name */
    public static final String JSON_VERSION_KEY = "version";

    /** Custom launcher JSON file name. **/
    public static final String HOME_JSON_FILE_NAME = "home_desktop";

    /** Custom launcher database file name. **/
    public static final String HOME_DATABASE_FILE_NAME = "home_database.db";

    /** Custom launcher unpacked folder name. **/
    public static final String HOME_UNPACKED_FOLDER_NAME = "home";

    /** Item tag in the custom launcher xml */
    public static final String WIDGET_ITEM = "WidgetItem";

    /** Advanced widget tag in the custom launcher xml */
    public static final String ADVANCED_WIDGET_ITEM = "AdvWidgetItem";

    /** Shortcut item tag in the custom launcher xml */
    public static final String SHORTCUT_ITEM = "ShortcutItem";

    /** Folder item tag in the custom launcher xml */
    public static final String FOLDER_ITEM = "FolderItem";

    /** Activity item tag in the custom launcher xml */
    public static final String ACTIVITY_ITEM = "ActivityItem";

    /** Custom launcher table cell x attribute. */
    public static final String CELL_X = "cellx";

    /** Custom launcher table cell y attribute. */
    public static final String CELL_Y = "celly";

    /** Custom launcher table column span x attribute. */
    public static final String SPAN_X = "spanx";

    /** Custom launcher table column span y attribute. */
    public static final String SPAN_Y = "spany";

    /** Custom launcher table column flags. */
    public static final String FLAGS = "flags";

    /** Custom launcher table column item type. */
    public static final String ITEM_TYPE = "item_type";

    /** Custom launcher table column stage. */
    public static final String STAGE = "stage";

    /** Custom launcher table column position. */
    public static final String POSITION = "position";

    /** Custom launcher table column dimensions. */
    public static final String DIMENSIONS = "dimensions";

    /** Custom launcher table column page position. */
    public static final String PAGE_POSITION = "page_position";

    /** Custom launcher table column page view. */
    public static final String PAGE_VIEW = "page_view";

    /** Constant that will be used to decide if this item belongs to the advanced widget tag. **/
    public static final String ADVANCED_WIDGETS = "advanced-widgets";

    /** Constant that will be used to decide if this item belongs to the desktop page tag. **/
    public static final String DESKTOP = "desktop";

    /** Constant that will be used to decide if this item belongs to the theme folder. **/
    public static final String WALLPAPER = "wallpaper_attachment";

    /** Constant that will be used to decide if this item belongs to the widget folder. **/
    public static final String WIDGETS = "widgets";

    /** Constant that will be used to decide if this item belongs to the app tray folder. **/
    public static final String APP_TRAY = "apptray";

    /** Constant that will be used to decide if this item belongs to the folder tag. **/
    public static final  String FOLDERS = "folders";

    /** Constant that will be used to decide if this item belongs to the icon folder. **/
    public static final  String ICONS = "icons";
    /** Item tag in the custom launcher xml database */
    public static final String PAGE_INDEX = "page_index";

    /** Item tag of the folder */
    public static final String FOLDER_ID = "folder_id";

    /** Item tag of the _id */
    public static final String _ID = "_id";

    /** Panel tag */
    public static final String PANEL = "panel";

    /** Desktop automatic tag */
    public static final String DESKTOP_AUTOMATIC = "desktop_automatic";

    /** Desktop grid columns tag */
    public static final String DESKTOP_GRID_COLUMNS = "desktop_grid_columns";

    /** Desktop grid rows tag */
    public static final String DESKTOP_GRID_ROWS = "desktop_grid_rows";

    //---------------------
    // XML related info: Tables
    //---------------------

    /** Intent table tag */
    public static final String INTENT = "intent";

    /** Component table tag */
    public static final String COMPONENT = "component";

    /** Smart sync interval in minutes table tag */
    public static final String SMART_INTERVAL_MINUTES = "smartintervalminutes";

    /** Smart enabled table tag */
    public static final String SMART_ENABLED = "smartenabled";

    /** In peak sync interval table tag */
    public static final String SYNCINTERVAL = "syncinterval";

    /** Off peak interval table tag */
    public static final String OFF_SYNC_INTERVAL = "offsyncinterval";

    /** Peak start table tag */
    public static final String PEAK_TIME_START = "peaktimestart";

    /** Peak end table tag */
    public static final String PEAK_TIME_END = "peaktimeend";

    /** Alert table tag */
    public static final String ALERT = "alert";

    /** Address table tag */
    public static final String ADDRESS = "address";

    /** Protocol table tag */
    public static final String PROTOCOL = "protocol";

    /** Display name table tag */
    public static final String DISPLAY_NAME = "displayName";

    /** syncLookback table tag */
    public static final String SYNC_LOOKBACK = "syncLookback";

    /** syncInterval table tag */
    public static final String SYNC_INTERVAL = "syncInterval";

    /** calendarSyncLookback table tag */
    public static final String CALENDAR_SYNC_LOOKBACK = "calendarSyncLookback";

    /** signature table tag */
    public static final String SIGNATURE = "signature";

    /** senderName table tag */
    public static final String SENDER_NAME = "senderName";

    /** Account table tag */
    public static final String ACCOUNT_ID = "accountId";

    /** flags table tag */
    public static final int FLAG_NOTIFY_WITH_LED = 0x2000;

    /** flags table tag */
    public static final int FLAG_NOTIFY_WITH_VIBRATION = 0x2;

    /** flags table tag */
    public static final int FLAG_AUTO_SYNC_EMAIL = 0x1;

    /** flags table tag */
    public static final int FLAG_AUTO_SYNC_CALENDAR = 0x4;

    /** flags table tag */
    public static final int FLAG_AUTO_SYNC_CONTACTS = 0x2;

    /** flags table tag */
    public static final int FLAG_AUTO_SYNC_TASKS = 0x8;

    /** flags table tag */
    public static final int FLAG_USE_SSL = 0x1;

    /** flags table tag */
    public static final int FLAG_TRUST_ALL = 0x8;

    /** flags table tag */
    public static final int FLAGS_BACKGROUND_ATTACHMENTS = 0x100;

    /** hostAuthKeySend table tag */
    public static final String HOST_AUTH_KEY_SEND = "hostAuthKeySend";

    /** hostAuthKeyRecv table tag */
    public static final String HOST_AUTH_KEY_RECEIVE = "hostAuthKeyRecv";

    /** Domain table tag */
    public static final String DOMAIN = "domain";

    /** Login table tag */
    public static final String LOGIN = "login";

    /** Port table tag */
    public static final String PORT = "port";

    /** Password table tag */
    public static final String PASSWORD = "password";

    /** Certificate Alias table tag */
    public static final String CERT_ALIAS = "certAlias";

    /** Private Key Alias table tag */
    public static final String PRIVATE_KEY_ALIAS = "privateKeyAlias";

    /** ringtoneUri table tag */
    public static final String RINGTONE_URI = "ringtoneUri";

    /** quickResponse table tag */
    public static final String QUICK_RESPONSE = "quickResponse";

    /** Number of panels table tag */
    public static final String NUMBER_OF_PANELS = "numberOfPanels";

    /** EmailAddress table tag */
    public static final String EMAIL_ADDRESS = "emailAddress";

    /** Enabled table tag */
    public static final String ENABLED = "enabled";

    /** Vibrate table tag */
    public static final String VIBRATE = "vibrate";

    /** Encryption algorithm table tag */
    public static final String ENCRYPTION_ALGORITHM = "encryptionAlgorithm";

    /** Signing algorithm table tag */
    public static final String SIGNING_ALGORITHM = "signingAlgorithm";

    /** Packagename table tag */
    public static final String PACKAGE_NAME = "package_name";

    /** Snooze time table tag */
    public static final String SNOOZE_TIME = "snoozetime";

    /** isPeakTime table tag */
    public static final String IS_PEAK_TIME = "ispeaktime";

    /** Volume table tag */
    public static final String VOLUME = "volume";

    /** Status table tag */
    public static final String STATUS = "status";

    /** Message table tag */
    public static final String MESSAGE = "message";

    /** Autosilent time table tag */
    public static final String AUTO_SILENT_TIME = "autosilenttime";

    /** e164Number table tag */
    public static final String E164_NUMBER = "e164_number";

    /** Volume Settings table tag */
    public static final String VOLUME_SETTING = "volumesetting";

    /** Key behaviour table tag */
    public static final String KEY_BEHAVIOUR= "keybehaviour";

    /** Increasing volume table tag */
    public static final String INCREASING_VOLUME = "increasingvolume";

    /** Silent mode table tag */
    public static final String SILENT_MODE = "silentmode";

    /** name table tag */
    public static final String NAME = "name";

    /** image table tag */
    public static final String IMAGE = "image";

    /** Original number table tag */
    public static final String ORIGINAL_NUMBER = "original_number";

    /** hour table tag */
    public static final String HOUR = "hour";

    /** minutes table tag */
    public static final String MINUTES = "minutes";

    /** days of week table tag */
    public static final String DAYS_OF_WEEK = "daysofweek";

    /** deleteafteruse table tag */
    public static final String DELETE_AFTER_USE = "deleteafteruse";

    /** alarmtime table tag */
    public static final String ALARM_TIME = "alarmtime";

    /** alerttype table tag */
    public static final String ALERT_TYPE = "alerttype";

    /** Mute table tag */
    public static final String MUTE = "mute";

    /** Day of week table tag */
    public static final String DAY_OF_WEEK = "dayofweek";

    /** Call date table tag */
    public static final String CALL_DATE = "date";

    /** Call duration table tag */
    public static final String CALL_DURATION = "duration";

    /** Call number table tag */
    public static final String CALL_NUMBER = "number";

    /** Call type table tag */
    public static final String CALL_TYPE = "type";

    /** Integer tag */
    public static final String INTEGER = "integer";

    //---------------------
    // XML related info: Old transfer
    //---------------------

    /** Number tag for widget. */
    public static final String X = "x";

    /** Number tag for widget. */
    public static final String Y = "y";

    /** Width tag. */
    public static final String WIDTH = "width";

    /** Height tag. */
    public static final String HEIGHT = "height";

    //---------------------
    // Home app related consts
    //---------------------

    /**
    * Action name used to set home app
    */
    public static final String ACTION_SET_HOME = "com.velnenor.libxtadditionals.home.action.SET_HOME";

    /**
    * Action name used to get home app exported by SET_HOME
    */
    public static final String ACTION_GET_HOME = "com.velnenor.libxtadditionals.home.action.GET_HOME";

    /**
    * Suffix of the permission used to receive home data
    */
    public static final String PERMISSION_RECEIVE_DATA_POSTFIX = ".home.permission.RECEIVE_DATA";

    /**
    * Base launcher intent URI for icons
    */
    public static final String BASE_ICON_LAUNCH_INTENT = "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10200000;";

    //---------------------
    // App restore progress codes.
    //---------------------
    public static final int APP_RESTORE_PROGRESS_SIZE_NOT_AVAILABLE = -1;

    /**
     * Negative values mark states that carry no progress amount, so they cannot be mistaken for a
     * real, non-negative progress figure. This one follows SIZE_NOT_AVAILABLE at -1 and must stay
     * distinct from it.
     */
    public static final int APP_RESTORE_PROGRESS_INSTALL_FAILED = -2;

    /** flags table tag */
    public static final int FLAG_NOTIFY = 0x1;

    //---------------------
    // Account data
    //---------------------
    public static final String ACCOUNT_KEY = "accountKey";

    /**
     * Account manager type string; matched as an exact string, so the casing and spelling must
     * stay as is.
     */
    public static final String ACCOUNT_MANAGER_TYPE_EXCHANGE = "com.android.exchange";

    /**
     * Account manager type string kept beside the one above. Code that checks account types may
     * need to accept either value.
     */
    public static final String ACCOUNT_MANAGER_TYPE_SONY_EXCHANGE = "com.velnenor.exchange";

    /**
     * Protocol value stored as lowercase text; comparisons against stored data depend on this
     * exact spelling.
     */
    public static final String ACCOUNT_PROTOCOL_EAS = "eas";

}
