/*
 * Handles a device-attach intent without showing any screen, then always finishes. If the pairing
 * or welcome screen exists, it relays the event as an app-specific broadcast carrying the same
 * device extra. Otherwise, if the application is running, it opens the welcome screen. The
 * dispatch happens in onResume from getIntent(); onNewIntent only logs and does not call
 * setIntent, so onResume reads the intent this instance was started with.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.ios.util.Util;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.PairingActivity;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

public class UsbEventReceiverActivity extends Activity {

    private static final String LOG_TAG = "XTM_UsbEventReceiverActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransferLog.d(LOG_TAG, "intent = " + getIntent().getAction());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        TransferLog.d(LOG_TAG, "intent = " + Util.toString(intent));
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Any launch not caused by a device attach, or with no intent, closes the activity at once
        // without logging or relaying.
        if (intent == null || !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            finish();
            return;
        }

        TransferLog.i(LOG_TAG, "UsbEventReceiverActivity: ACTION_USB_DEVICE_ATTACHED");
        // Relaying the event instead of starting a screen lets the already-live screen react in
        // place; the device extra is copied as is, so it may be null if the system omitted it.
        if (PairingActivity.isActive() || WelcomeActivity.isActive()) {
            TransferLog.i(LOG_TAG, "UsbEventReceiver: broadcast ACTION_USB_DEVICE_ATTACHED");
            Intent i = new Intent("com.velnenor.xperiatransfermobile2.ACTION_USB_DEVICE_ATTACHED");
            i.putExtra(UsbManager.EXTRA_DEVICE, (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            sendBroadcast(i);
        } else if (TransferApplication.isRunning(getApplicationContext())) {
            startActivity(new Intent(this, WelcomeActivity.class));
        }

        finish();
    }
}
