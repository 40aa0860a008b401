/*
 * Replacement for Google Analytics (play-services-analytics), which no registry here serves whole.
 * Only the members the app calls. It sends nothing: there is no analytics service on this machine.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Entry point of the analytics library. Reported activity starts and stops are written to the log
 * only.
 */
public final class GoogleAnalytics {

    private static final String TAG = "GAv4";

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    /**
     * @param context any context of the app
     * @return the process-wide instance
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * Reports that an activity started.
     *
     * @param activity the started activity
     */
    public void reportActivityStart(Activity activity) {
        Log.v(TAG, "activity start " + activity.getClass().getSimpleName());
    }

    /**
     * Reports that an activity stopped.
     *
     * @param activity the stopped activity
     */
    public void reportActivityStop(Activity activity) {
        Log.v(TAG, "activity stop " + activity.getClass().getSimpleName());
    }
}
