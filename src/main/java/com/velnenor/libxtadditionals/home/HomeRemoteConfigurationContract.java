package com.velnenor.libxtadditionals.home;

/**
 * Contract for the Home remote configuration interface.
 */
public class HomeRemoteConfigurationContract {

    /**
     * Intent action to request the configuration from Home.
     */
    public static final String ACTION_GET_CONFIGURATION = "com.velnenor.home.action.GET_CONFIGURATION";

    /**
     * Intent action to set the configuration in Home.
     */
    public static final String ACTION_SET_CONFIGURATION = "com.velnenor.home.action.SET_CONFIGURATION";

    /**
     * Intent action to get the home screen from Home.
     */
    public static final String ACTION_GET_HOME_SCREEN = "com.velnenor.home.GET_HOME_SCREEN";

    /**
     * Intent action to set the home screen in Home.
     */
    public static final String ACTION_SET_HOME_SCREEN = "com.velnenor.home.SET_HOME_SCREEN";

    /**
     * Intent action to restore the home screen in Home.
     */
    public static final String ACTION_RESTORE_HOME_SCREEN = "com.velnenor.home.RESTORE_HOME_SCREEN";

    /**
     * Key used to pass the resource provider in an intent.
     */
    public static final String EXTRA_RESOURCE_PROVIDER = "resourceProvider";

    /**
     * Key used to pass the home screen configuration in an intent.
     */
    public static final String EXTRA_HOME_SCREEN_CONFIGURATION = "configuration";

    /**
     * Key used to pass through a pending intent callback.
     */
    public static final String EXTRA_INTENT_CALLBACK = "callback";

    /**
     * Key used to notify if the state of the configuration should be retained.
     */
    public static final String EXTRA_RETAIN_STATE = "retain";

    /**
     * Key used to pass through the success status to a pending intent callback.
     */
    public static final String EXTRA_SUCCESS = "success";

    /**
     * The class name for the remote configuration receiver in Home.
     */
    public static final String CLASS_NAME_REMOTE_CONFIGURATION_RECEIVER = "com.velnenor.home.configuration.RemoteConfigurationReceiver";

    /**
     * Permission for the remote configuration interface.
     */
    public static final String PERMISSION = "com.velnenor.home.permission.REMOTE_CONFIGURATION";

    /**
     * Holds constants only and is never instantiated.
     */
    private HomeRemoteConfigurationContract() {
    }
}
