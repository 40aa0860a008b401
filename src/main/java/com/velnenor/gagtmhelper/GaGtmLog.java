package com.velnenor.gagtmhelper;

/**
 * GaGtmLog holds whether logging is enabled.
 * By default log is disabled.
 */
public class GaGtmLog {
    /**
     * Volatile so a change made on one thread is seen by readers on other threads without locking.
     */
    private static volatile boolean sEnabled = false;

    /**
     * No instances; the state is static only.
     */
    private GaGtmLog() {

    }

    /**
     * Call to enable or disable logging
     *
     * @param enable True means enable logs, false means disable logs.
     */
    public static void enable(boolean enable) {
        sEnabled = enable;
    }

    /**
     * Check if log level is enabled or disabled.
     *
     * @return True if log is enabled, false if log is disabled.
     */
    public static boolean isEnabled() {
        return sEnabled;
    }
}
