/*
 * Replacement for Google Analytics (play-services-analytics), which no registry here serves whole.
 * The replacement keeps no queue of hits, so there is nothing to dispatch.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the analytics dispatch broadcast. No hits are queued by this replacement, so a dispatch
 * request is only logged.
 */
public class AnalyticsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("GAv4", "dispatch requested: nothing queued");
    }
}
