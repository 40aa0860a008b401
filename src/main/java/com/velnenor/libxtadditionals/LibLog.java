package com.velnenor.libxtadditionals;

import android.util.Log;

/**
 * Simple LibXT logging that forwards to a listener and handles enabling or
 * disabling.
 *
 */
public class LibLog {

    public interface LibLoggerListener {
        /**
         * Log callback to Android standard.
         *
         * @param logLevel level id to be used with Android log (Log.X)
         * @param tag the tag to be used with Android log (Log.X)
         * @param message the message to be used with Android log (Log.X)
         */
        public void log(int logLevel, String tag, String message);

        /**
         * Log callback to Android standard.
         *
         * @param logLevel level id to be used with Android log (Log.X)
         * @param tag the tag to be used with Android log (Log.X)
         * @param message the message to be used with Android log (Log.X)
         * @param exception the exception to include in the log
         */
        public void log(int logLevel, String tag, String message, Throwable exception);
    }

    /**
     * Gates only the direct Android log output; a set listener is called on every level regardless
     * of this flag.
     */
    private static boolean sIsEnabled = false;

    /**
     * Receives every log call, enabled or not; null means no forwarding.
     */
    private static LibLoggerListener sLibLoggerListener;

    private static final String TAG = "LibXTAdditionals";

    /**
     * Debug logging
     *
     * @param message - the message to log
     */
    public static void d(String message) {
        // Forwarded before the enabled check, so a listener sees messages even while Android
        // logging is off.
        if (sLibLoggerListener != null) {
            sLibLoggerListener.log(Log.DEBUG, TAG, message);
        }
        if (sIsEnabled) {
            Log.d(TAG, message);
        }
    }

    /**
     * Error logging
     *
     * @param message the message to log
     */
    public static void e(String message) {
        if (sLibLoggerListener != null) {
            sLibLoggerListener.log(Log.ERROR, TAG, message);
        }
        if (sIsEnabled) {
            Log.e(TAG, message);
        }
    }

    /**
     * Error logging
     *
     * @param message the message to log
     * @param e the exception to log
     */
    public static void e(String message, Throwable e) {
        if (sLibLoggerListener != null) {
            sLibLoggerListener.log(Log.ERROR, TAG, message, e);
        }
        if (sIsEnabled) {
            Log.e(TAG, message, e);
        }
    }

    /**
     * Info logging
     *
     * @param message the message to log
     */
    public static void i(String message) {
        if (sLibLoggerListener != null) {
            sLibLoggerListener.log(Log.INFO, TAG, message);
        }
        if (sIsEnabled) {
            Log.i(TAG, message);
        }
    }

    /**
     * Debug logging, split into chunks of at most 4000 characters.
     *
     * @param message the message to log
     */
    public static void longDebug(String message) {
        // Nothing is logged, not even to the listener, unless logging is enabled, because of this
        // outer check.
        if (sIsEnabled) {
            // 4000 characters per chunk: a 9000 character message is logged as 4000, 4000 and 1000
            // by recursing on the remainder.
            if (message.length() > 4000) {
                LibLog.d(message.substring(0, 4000));
                longDebug(message.substring(4000));
            } else {
                LibLog.d(message);
            }
        }
    }

    /**
     * @param libLoggerListener the listener receiving all log calls, or null
     */
    public static void setLibLoggerListener(LibLoggerListener libLoggerListener) {
        // Replaces any previous listener; only one is kept at a time.
        sLibLoggerListener = libLoggerListener;
    }

    /**
     * Enables or disables the logging.
     *
     * @param enable true enables debug logger and false disables it
     */
    public static void setLoggingEnabled(boolean enable) {
        sIsEnabled = enable;
    }

    /**
     * Verbose logging
     *
     * @param message the message to log
     */
    public static void v(String message) {
        if (sLibLoggerListener != null) {
            sLibLoggerListener.log(Log.VERBOSE, TAG, message);
        }
        if (sIsEnabled) {
            Log.v(TAG, message);
        }
    }

    /**
     * Warning logging
     *
     * @param message the message to log
     */
    public static void w(String message) {
        if (sLibLoggerListener != null) {
            sLibLoggerListener.log(Log.WARN, TAG, message);
        }
        if (sIsEnabled) {
            Log.w(TAG, message);
        }
    }

}
