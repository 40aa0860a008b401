package com.velnenor.xperiatransfermobile2.communication.connection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.velnenor.xperiatransfermobile2.ui.setup.PrepareDevicesActivity;

/**
 * UsbHostDetection handles the intent to usbux. This UX will start usb host detection agent,
 * waiting for PC usb host detected and then transfer is allowed.
 *
 */
public class UsbHostDetection {

    /**
     * Wait time passed to the detection activity in its extra; no unit is shown here.
     */
    private static final int EXTRA_WAIT_TIMEOUT_VALUE = 60;

    private static final String EXTRA_WAIT_TIMEOUT = "com.sonyericsson.usbux.extra.WAIT_TIME";

    private static final String EXTRA_SHOW_WAITING_DIALOG
                                            = "com.sonyericsson.usbux.extra.SHOW_WAITING_DIALOG";

    private static final String PACKAGE_NAME = "com.sonyericsson.usbux";

    private static final String CLASS_NAME = "com.sonyericsson.usbux.dialogs.UsbHostDetectActivity";

    private Activity mActivity;

    private boolean mShowDialog = false;

    /**
     * Start host detection UI, optionally showing a waiting dialog with timeout.
     *
     * @param activity the calling activity
     * @param showDialog whether the waiting dialog should be shown
     */
    public UsbHostDetection(Activity activity, boolean showDialog) {
        mActivity = activity;
        mShowDialog = showDialog;
        // Detection is launched from the constructor, so creating an instance starts the external
        // activity at once.
        enableUsbHostDetect();
    }

    /**
     * Create and return an intent to UsbHostDetectActivity. Returns null if the intent cannot be
     * resolved.
     *
     * @return Intent to UsbHostDetectActivity, null if not resolvable
     */
    private Intent createUsbHostDetectIntent() {
        Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, CLASS_NAME);
        intent.putExtra(EXTRA_WAIT_TIMEOUT, EXTRA_WAIT_TIMEOUT_VALUE);
        intent.putExtra(EXTRA_SHOW_WAITING_DIALOG, mShowDialog);
        ResolveInfo resolveInfo = mActivity.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // Returns null when the activity is not installed, so enableUsbHostDetect then does
        // nothing.
        return resolveInfo != null ? intent : null;
    }

    /**
     * Calling UX to start USB host detection agent. If it may not be started, the activity is
     * finished and the device preparation screen is shown without cable transfer support.
     */
    private void enableUsbHostDetect() {
        // When the activity cannot be resolved, nothing happens. Only a SecurityException from
        // starting it leads to leaving this screen and opening device preparation with cable
        // transfer marked unsupported.
        Intent i = createUsbHostDetectIntent();
        if (i != null) {
            try {
                mActivity.startActivity(i);
            } catch (SecurityException e) {
                // Not allowed to start the USB host detect activity.
                mActivity.finish();
                Intent intent = new Intent(mActivity, PrepareDevicesActivity.class);
                intent.putExtra("EXTRA_CABLE_TRANSFER_IS_SUPPORTED", false);
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     * Reports only whether the detection activity resolves on this device; no extras are needed
     * for that check.
     */
    public static boolean isUsbHostDetectionNeeded(Context context) {
        Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, CLASS_NAME);

        ResolveInfo info = context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return info != null;
    }
}
