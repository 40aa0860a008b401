/*
 * Handles a locale change broadcast by adding the "xt2_channel" notification channel again. It
 * uses the channel name string resolved in the current locale, and it does this only on devices
 * where DeviceManager reports that notification channels are available.
 */
package com.velnenor.xperiatransfermobile2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.libxtadditionals.reflection.NotificationHelper;
import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;

/**
 * This class intercepts the locale changed intent and updates the notification channel name.
 */
public class LocaleChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DeviceManager.isNotificationChannelAvailable()) {
            NotificationHelper.addNotificationChannel(context,
                    "xt2_channel",
                    context.getString(R.string.xt2_notification_channel_name));
        }
    }
}
