/*
 * Shows a landing screen when another app starts this one with an old-device type extra. onCreate
 * turns that extra into a transfer type and step count in preferences and labels the screen for
 * iOS or Android. Each resume checks the phone permission and, on newer SDKs, the storage
 * permission before it runs the extraction check. That check turns the Next and Wrong Device
 * buttons on or off and shows a low-battery dialog and alert when needed. Next reads the stored
 * transfer type to choose the pairing screen or the sender/receiver screen.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.XtmContract;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.LowBatteryDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.PairingActivity;
import com.velnenor.xperiatransfermobile2.util.DeviceController;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

/**
 * The Activity for the landing screen in case external intent started the app.
 */
public class IntentLandingScreenActivity extends TransitionActivity {

    /**
     * Used when getIntent() returns null; setTextsAndHelpClickListener has no case of its own for
     * it.
     */
    private static final int NO_INTENT = -2;

    /**
     * Default when the extra is missing, so a launch without the extra gets the default texts and
     * settings.
     */
    private static final int DEVICE_NOT_SELECTED = -1;

    /**
     * Checks if system state is good for Old Device to create Back Up file.
     * Blocks the transfer process if necessary.
     */
    private void isExtractionPossible() {
        // Runs again on every resume after the permission checks, so the buttons follow the
        // current battery state.
        DeviceController.DeviceControllerErrorCode status = DeviceController.isExtractionPossible(this);
        TextView alertText = (TextView) findViewById(R.id.low_battery_alert);

        // Dismiss currently shown dialog in any case.
        if (isDialogShowing()) {
            // Dismissing first keeps a dialog from earlier runs from staying on screen or being
            // stacked under a new one.
            dismissDialogFragment();
        }

        switch (status) {
            case STATUS_OK:
                // Cleared so the check below shows no dialog when the device is fine.
                mDialogFragment = null;
                setTransferPossible(true);
                alertText.setVisibility(View.GONE);
                break;
            case LOW_BATTERY:
                mDialogFragment = new LowBatteryDialogFragment().build(this);
                setTransferPossible(false);
                alertText.setVisibility(View.VISIBLE);
                break;
            // Any other status leaves the buttons, the alert and mDialogFragment as they were.
            default:
                break;
        }

        // Is dialog necessary?
        if (mDialogFragment != null) {
            displayDialog(mDialogFragment);
        }
    }

    /**
     * Both buttons are switched together, so a blocked device cannot go forward or change the
     * device type.
     */
    private void setTransferPossible(boolean state) {
        findViewById(R.id.next_button).setEnabled(state);

        findViewById(R.id.wrong_device_button).setEnabled(state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intent_landing_sceen);

        getActionBar().setDisplayHomeAsUpEnabled(false);
        Intent intent = getIntent();
        // For example, an iOS extra picks the iOS texts, and a missing extra gives
        // DEVICE_NOT_SELECTED and therefore the Android texts.
        int deviceType = intent != null ? intent.getIntExtra("com.velnenor.xperiatransfermobile2.intent.extra.OLD_DEVICE", DEVICE_NOT_SELECTED) : NO_INTENT;
        setTextsAndHelpClickListener(deviceType);
    }

    public void onNext(View view) {
        // Reads the transfer type that setTextsAndHelpClickListener stored in onCreate, so that
        // write must happen before this button is usable.
        boolean isIOSTransfer = XTPreferences.isIOSTransfer(this);
        Intent intent = isIOSTransfer ? new Intent(this, PairingActivity.class) : new Intent(this, SenderReceiverActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on each resume, so returning from the permission screen or from charging runs
        // the checks again.
        if (PermissionUtil.isPhonePermissionGranted(this)) {
            phonePermissionGranted();
        } else {
            requestPhonePermission();
        }
    }

    public void onWrongDevice(View view) {
        startActivity(new Intent(this, WelcomeActivity.class));
    }

    @Override
    protected void phonePermissionGranted() {
        // Storage permission is required only when DeviceManager reports a build SDK higher than
        // O_MR1; older builds go straight to the extraction check.
        if (!DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1) || PermissionUtil.isExternalStoragePermissionGranted(this)) {
            isExtractionPossible();
        } else {
            requestWriteExternalStoragePermission();
        }
    }

    /**
     * Sets texts and Help click Listener.
     * @param deviceType the old device type
     */
    protected void setTextsAndHelpClickListener(int deviceType) {
        int deviceTypeId;
        int wrongDeviceTextId;

        // Writes the transfer type and total step count to preferences; onNext and later screens
        // read them from there, not from the intent.
        switch (deviceType) {
            case XtmContract.OLD_DEVICE_IOS:
                XTPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_IOS);
                XTPreferences.setTotalStepsCount(this, XTConstants.TOTAL_STEP_COUNT_IOS);
                deviceTypeId = R.string.device_type_ios;
                wrongDeviceTextId = R.string.button_not_ios_device;
                break;
            //For other cases display Android information
            default:
                XTPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_ANDROID);
                XTPreferences.setTotalStepsCount(this, XTConstants.TOTAL_STEP_COUNT_ANDROID);
                deviceTypeId = R.string.device_type_android;
                wrongDeviceTextId = R.string.button_not_android_device;
                break;
        }

        TextView deviceTypeTextView = (TextView) findViewById(R.id.device_type);
        //Set device type
        deviceTypeTextView.setText(deviceTypeId);
        //Set Wrong Device button text.
        Button wrongDeviceBtn = (Button) findViewById(R.id.wrong_device_button);
        wrongDeviceBtn.setText(wrongDeviceTextId);
    }

    @Override
    protected void writeExternalStoragePermissionGranted() {
        // Granting storage continues to the same check that phonePermissionGranted would have run.
        isExtractionPossible();
    }
}
