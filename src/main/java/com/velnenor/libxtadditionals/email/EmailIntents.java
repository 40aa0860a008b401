package com.velnenor.libxtadditionals.email;

/**
 * This interface describes public API for Email-related intents.
 */
public interface EmailIntents {
    /** Version of "Email" lib */
    public static final String EMAIL_VERSION = "1.0";

    /** Version of "Exchange" lib */
    public static final String EMAIL_ENTERPRISE_VERSION = "1.1";

    /**
     * Action to signal to the Email application that new account should be created. This intent will be sent out when
     * creating new account through Email client. Use it to start new account provision process with no interaction with
     * user
     *
     * Android KITKAT and below
     */
    public static final String CREATE_ACCOUNT_SILENT_KITKAT_AND_BELOW = "com.android.email.CREATE_ACCOUNT_SILENT";

    /**
     * Action to signal to the Email application that new account should be created. This intent will be sent out when
     * creating new account through Email client. Use it to start new account provision process with no interaction with
     * user
     *
     * Android LOLLIPOP to OREO
     */
    public static final String CREATE_ACCOUNT_SILENT_LOLLIPOP_TO_OREO = "com.velnenor.email.CREATE_ACCOUNT_SILENT";

    /**
     * Action to signal to the Email application that new account should be created. This intent will be sent out when
     * creating new account through Email client. Use it to start new account provision process with no interaction with
     * user
     *
     * Android Pie and onward
     */
    public static final String CREATE_ACCOUNT_SILENT_P_AND_ONWARD = "com.velnenor.email.CREATE_ACCOUNT_SILENT_XTM";

    /**
     * Permission that must be acquired to send an intent indicating that an account should be created before the intent
     * is delivered.
     * Android KITKAT and below
     */
    public static final String CREATE_ACCOUNT_SILENT_PERMISSION_KITKAT_AND_BELOW = "com.android.email.permission.CREATE_ACCOUNT_SILENT";

    /**
     * Permission that must be acquired to send an intent indicating that an account should be created before the intent
     * is delivered.
     * Android LOLLIPOP and above
     */
    public static final String CREATE_ACCOUNT_SILENT_PERMISSION_LOLLIPOP_AND_ONWARD = "com.velnenor.email.permission.CREATE_ACCOUNT_SILENT";

    /**
     * Action to deliver back internal result from the create-account-silent intent.
     *
     * Android KITKAT and below
     *
     * @see #RESULT_CODE_FAILURE
     * @see #RESULT_CODE_SUCCESS
     *
     */
    public static final String CREATE_ACCOUNT_SILENT_RESULT_KITKAT_AND_BELOW = "com.android.email.CREATE_ACCOUNT_SILENT_RESULT";

    /**
     * Action to deliver back internal result from the create-account-silent intent.
     *
     * Android LOLLIPOP to OREO
     *
     * @see #RESULT_CODE_FAILURE
     * @see #RESULT_CODE_SUCCESS
     *
     */
    public static final String CREATE_ACCOUNT_SILENT_RESULT_LOLLIPOP_TO_OREO = "com.velnenor.email.CREATE_ACCOUNT_SILENT_RESULT";

    /**
     * Action to deliver back internal result from the create-account-silent intent.
     *
     * Android Pie and onward
     *
     * @see #RESULT_CODE_FAILURE
     * @see #RESULT_CODE_SUCCESS
     *
     */
    public static final String CREATE_ACCOUNT_SILENT_RESULT_P_AND_ONWARD = "com.velnenor.email.CREATE_ACCOUNT_SILENT_XTM_RESULT";

    /**
     * Result code for the create-account-silent result intent. Indicates successful request.
     */
    public static final int RESULT_CODE_SUCCESS = 0;

    /**
     * Result code for the create-account-silent result intent. Indicates failed request.
     */
    public static final int RESULT_CODE_FAILURE = 1;

    /**
     * Version number sent along with intent
     */
    public static final String OPTIONS_VERSION = "version";

    /**
     * Intent that will receive the result of the request
     */
    public static final String OPTIONS_INTENT = "intent";

    /**
     * Flag indicating success
     */
    public static final String OPTIONS_SUCCESS = "success";

    /**
     * Error code in case request has failed
     */
    public static final String OPTIONS_ERROR_CODE = "errorCode";

    /**
     * Error message in case request has failed
     */
    public static final String OPTIONS_ERROR_MESSAGE = "errorMessage";

    /**
     * Email option string for ServiceType
     */
    public static final String OPTIONS_SERVICE_TYPE = "serviceType";

    /**
     * Email option string for Alias
     */
    public static final String OPTIONS_CERTIFICATE_ALIAS = "certificateAlias";

    /**
     * Email option string for TrustAllCertificates
     */
    public static final String OPTIONS_TRUST_ALL_CERTIFICATES = "trustAllCertificates";

    /**
     * Email option string for email enabled
     */
    public static final String OPTIONS_EMAIL_SYNC_ENABLED = "syncEmail";

    /**
     * Email option string for calendar enabled
     */
    public static final String OPTIONS_CALENDAR_SYNC_ENABLED = "syncCalendar";

    /**
     * Email option string for contacts enabled
     */
    public static final String OPTIONS_CONTACTS_SYNC_ENABLED = "syncContacts";

    /**
     * Email option string for display name
     */
    public static final String OPTIONS_DISPLAY_NAME = "displayName";

    /**
     * Email option string for email
     */
    public static final String OPTIONS_EMAIL = "email";

    /**
     * Email option string for username
     */
    public static final String OPTIONS_USERNAME = "username";

    /**
     * Email option string for incoming login
     */
    public static final String OPTIONS_IN_LOGIN = "inLogin";

    /**
     * Email option string for incoming server
     */
    public static final String OPTIONS_IN_SERVER = "inServer";

    /**
     * Email option string for incoming security
     */
    public static final String OPTIONS_IN_SECURITY = "inSecurity";

    /**
     * Email option string for incoming port
     */
    public static final String OPTIONS_IN_PORT = "inPort";

    /**
     * Email option string for outgoing login
     */
    public static final String OPTIONS_OUT_LOGIN = "outLogin";

    /**
     * Email option string for outgoing server
     */
    public static final String OPTIONS_OUT_SERVER = "outServer";

    /**
     * Email option string for outgoing security
     */
    public static final String OPTIONS_OUT_SECURITY = "outSecurity";

    /**
     * Email option string for outgoing port
     */
    public static final String OPTIONS_OUT_PORT = "outPort";

    /**
     * Email option string for Domain
     */
    public static final String OPTIONS_DOMAIN = "domain";

    /**
     * Email option string for Password
     */
    public static final String OPTIONS_PASSWORD = "password";


    /**
     * Result of provision attempt. This field is set as long as there will be no error raised during parsing one of request
     * parameters, like Email has required parameter marked as invalid or there is no Email parameter etc. In other cases
     * when error occurs (e.g. network error) this field will not be applied
     */
    public static final String RESULT_OK = "OK";

    /**
     * Result of provision attempt. This field is returned in case of invalid host name. Host is checked for valid form
     */
    public static final String RESULT_INVALID_HOST = "RESULT_INVALID_HOST";

    /**
     * Result of provision attempt. This field is returned in case of email address malformed. Email is checked for valid
     * form
     */
    public static final String RESULT_EMAIL_ADDRESS_MALFORMED = "EMAIL_ADDRESS_MALFORMED";

    /**
     * Result of provision attempt. This field is returned in case provisioned account already exists
     */
    public static final String RESULT_DUPLICATE_ACCOUNT = "RESULT_DUPLICATE_ACCOUNT";

    /**
     * Result of provision attempt. This field is returned in case a required parameter is missing
     */
    public static final String RESULT_MISSING_REQUIRED_PARAMETER = "RESULT_MISSING_REQUIRED_PARAMETER";

    /**
     * Result of provision attempt. This field is returned in case of version is different than correct
     */
    public static final String RESULT_INVALID_VERSION = "RESULT_INVALID_VERSION";

    /**
     * Result of provision attempt. This field is returned in case of a different error. It will be returned in rare cases
     */
    public static final String RESULT_UNKNOWN = "RESULT_UNKNOWN";

}
