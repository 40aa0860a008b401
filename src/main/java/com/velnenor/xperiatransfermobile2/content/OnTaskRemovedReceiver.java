package com.velnenor.xperiatransfermobile2.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Detect when the task list is cleared and start a service to handle the event.
 *
 */
public class OnTaskRemovedReceiver extends BroadcastReceiver {
    /**
     * Start a new service to handling the task removed broadcast.
     *
     * @param context context
     * @param intent intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, OnTaskRemovedService.class);
        // The BroadcastReceiver itself does no work; the handling is done by OnTaskRemovedService.
        context.startService(serviceIntent);
    }
}
