/*
 * Shows a "connect the charger cable" screen together with a battery-low notification, and waits
 * for USB or power broadcasts to move on. A receiver is registered in onCreate and unregistered in
 * onDestroy, so it stays active for the activity's whole lifetime and not just while the screen is
 * visible. When a USB device is attached, the notification is hidden and the screen closes. When
 * power is connected and CommandCenter already holds a device, the notification is hidden and
 * TransferActivity is opened.
 */
package com.velnenor.xperiatransfermobile2.ui.setup.ios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.TransferActivity;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

public class ConnectChargerActivity extends TransitionActivity {

    private NotificationHandler mNotificationHandler;

    /**
     * Uses mNotificationHandler, which onCreate assigns before the receiver is registered, so the
     * field is set by the time any broadcast arrives.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TransferLog.d("action = " + action);
            CommandCenter commandCenter = CommandCenter.getInstance();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mNotificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
                // Closes only this screen, returning to whatever activity is below it.
                finish();
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action) &&
                    commandCenter.getDevice() != null) {
                // If power is connected while CommandCenter has no device, nothing happens and the
                // prompt stays up. This screen is not finished after TransferActivity starts, so
                // it remains on the back stack.
                Intent activityTransferMobile = new Intent(ConnectChargerActivity.this, TransferActivity.class);
                mNotificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
                startActivity(activityTransferMobile);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TransferLog.i();
        mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
        mNotificationHandler.showBatteryNotification(NotificationHandler.NotificationType.TYPE_BATTERY_LOW, false,
                ConnectChargerActivity.class);

        // Only these two actions reach onReceive. Registration happens before super.onCreate, so
        // broadcasts can arrive while the layout is still being set up.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        registerReceiver(mBroadcastReceiver, intentFilter);
        super.onCreate(savedInstanceState);
        // The charger prompt shows whether or not a USB device is already listed.
        setContentView(R.layout.view_connect_charger_cable);
    }

    @Override
    public void onDestroy() {
        TransferLog.i();
        super.onDestroy();
        // Pairs with the registration in onCreate. Android throws IllegalArgumentException when a
        // receiver that is not registered is unregistered.
        unregisterReceiver(mBroadcastReceiver);
    }
}
