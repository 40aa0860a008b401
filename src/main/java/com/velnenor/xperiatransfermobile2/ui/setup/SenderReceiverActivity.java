/*
 * Drives the first setup step, where the user picks send or receive mode, and moves on to the
 * device-preparation screen only after a fixed chain of checks passes. A click on one of the two
 * mode containers updates the transmission state on the shared communication controller. It then
 * tests, in order: the secondary-storage notice for senders, USB or Wi-Fi connection permission,
 * precise location, a software-update prompt for cable receivers, and location for newer targets.
 * Each failing check shows a dialog or permission request and stops, and the dialog buttons and
 * permission-granted callbacks resume the chain. The controller is fetched in onStart, so every
 * click and callback relies on onStart having run first.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.communication.connection.bluetooth.BluetoothManager;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.RestoreDefaultAppDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.SdCardFilesNotTransferredDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.UseLatestPhoneSoftwareDialog;
import com.velnenor.xperiatransfermobile2.ui.receiver.RequestDefaultAppActivity;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

/**
 * Screen for selecting whether this device sends or receives.
 */
public class SenderReceiverActivity extends TransitionActivity implements View.OnClickListener {

    /**
     * Step index reported to the transition base class through getCurrentStep.
     */
    private static final int CURRENT_STEP = 1;

    /**
     * Used for every direct launch of the prepare-devices screen through the Class overload of
     * startActivityForResult.
     */
    private static final int REQUEST_CODE_PREPARE_DEVICES_ACTIVITY = 1;

    private static final int REQUEST_CODE_DEFAULT_APP_ACTIVITY = 2;

    /**
     * Taken from the application in onStart; it holds the sender or receiver role that each launch
     * intent copies into its isSender extra.
     */
    private CommunicationController mCommunicationController;

    /**
     * @return {@link Intent} for request default app associate to the rest of the flow.
     */
    private Intent createRequestDefaultAppActivityIntent() {
        // Create the intent for further.
        Intent transferIntent = new Intent(this, PrepareDevicesActivity.class);
        // The role is read when the intent is built, so the wrapped intent carries the role from
        // the latest click.
        transferIntent.putExtra("isSender", mCommunicationController.isSender());

        // Request default app intent (new view).
        Intent intent = new Intent(this, RequestDefaultAppActivity.class);
        // The prepare-devices intent rides inside this one as a Parcelable extra, so the
        // default-app screen can start the next step itself.
        intent.putExtra("transferActivityIntent", transferIntent);

        return intent;
    }

    /**
     * @return True, if need request default Phone app on device.
     */
    private boolean isNeedRequestDefaultPhoneApp() {
        // Only senders ask; a receiver, a device where this app is already the default phone app,
        // or a target below Android 12 (S) skips the default-app screen.
        return mCommunicationController.isSender()
                && !ConversationUtil.isDefaultPhoneApp(this)
                && DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.S);
    }

    private void saveWifiAndBluetoothSettings() {
        // Bluetooth state is saved only once USB connection permission is granted; the USB and
        // Wi-Fi permission-granted callbacks call this method again to pick it up then.
        if (PermissionUtil.isUsbConnectionPermissionGranted(this)) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                BluetoothManager.setInitialBluetoothState(bluetoothAdapter.isEnabled());
            }
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // onCreate calls this before its Wi-Fi enable step, so the recorded value is the state
        // before this screen changes it.
        WifiConnectionManager.setInitialWifiEnabledState(wifiManager.isWifiEnabled());
    }

    /**
     * Shown to a sender when secondary storage exists, since onClick returns right after showing
     * it; its button then runs the same permission chain as onClick, minus the software-update
     * prompt.
     */
    private void showSdCardFilesNotTransferredDialog() {
        final SdCardFilesNotTransferredDialog dialog = new SdCardFilesNotTransferredDialog();
        dialog.build(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                // Read when the button is pressed, not when the dialog was built, so a preference
                // change in between is seen.
                int transferType = XTPreferences.getTransferType(SenderReceiverActivity.this);
                boolean isAllPermissionRequestEnabled = CustomizationManager
                        .isAllPermissionRequestEnabled(getApplicationContext());
                // Same order as onClick; each failing branch dismisses this dialog before the next
                // prompt.
                if (mCommunicationController.isSender()
                        && transferType == XTConstants.TRANSFER_TYPE_ANDROID
                        && !PermissionUtil.isUsbConnectionPermissionGranted(
                        getApplicationContext())) {
                    // sender is using USB and permission not granted --> request USB permission
                    dialog.dismiss();
                    // With the all-at-once permission request disabled, an explanatory dialog is
                    // shown; otherwise the system request is made directly.
                    if (!isAllPermissionRequestEnabled) {
                        showUsbConnectionPermissionDialog();
                    } else {
                        requestUsbConnectionPermission();
                    }
                } else if (mCommunicationController.isSender()
                        && transferType == XTConstants.TRANSFER_TYPE_ANDROID_WIFI
                        && !PermissionUtil.isWifiConnectionPermissionGranted(
                        getApplicationContext())) {
                    // sender is using Wi-Fi and permission not granted --> request Wi-Fi permission
                    dialog.dismiss();
                    if (!isAllPermissionRequestEnabled) {
                        showWifiConnectionPermissionDialog();
                    } else {
                        requestWifiConnectionPermission();
                    }
                } else if (mCommunicationController.isSender()
                        && !PermissionUtil.isAccessFineLocationPermissionGranted(
                        getApplicationContext())) {
                    // sender without precise location permission --> show precise location dialog
                    dialog.dismiss();
                    showAllowPreciseLocationDialog();
                } else if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)
                        && !PermissionUtil.isLocationPermissionGranted(
                        SenderReceiverActivity.this)) {
                    // target sdk >= Android 8 and permission not granted
                    dialog.dismiss();
                    if (!isAllPermissionRequestEnabled) {
                        showAccessLocationPermissionDialog();
                    } else {
                        requestAccessLocationPermission();
                    }
                } else if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)
                        && !PermissionUtil.isAccessFineLocationPermissionGranted(
                        SenderReceiverActivity.this)) {
                    // for target sdk >= Android 8 approximate location permission not handled
                    dialog.dismiss();
                    showAllowPreciseLocationDialog();
                } else {
                    // All checks passed, so this ends the same way as onClick and the
                    // permission-granted callbacks.
                    if (isNeedRequestDefaultPhoneApp()) {
                        startRequestDefaultAppActivity(createRequestDefaultAppActivityIntent());
                    } else {
                        startActivityForResult(PrepareDevicesActivity.class);
                    }
                }
            }
        });
        displayDialog(dialog);
    }

    private void showUseLatestPhoneSoftwareDialog() {
        displayDialog(new UseLatestPhoneSoftwareDialog()
                .build(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Positive runs only the location checks, because this dialog is reached
                        // only on the receiver path; negative opens a system settings page
                        // instead.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)
                                    && !PermissionUtil.isLocationPermissionGranted(
                                    getApplicationContext())) {
                                dialogInterface.dismiss();
                                if (!CustomizationManager.isAllPermissionRequestEnabled(
                                        getApplicationContext())) {
                                    showAccessLocationPermissionDialog();
                                } else {
                                    requestAccessLocationPermission();
                                }
                            } else if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)
                                    && !PermissionUtil.isAccessFineLocationPermissionGranted(
                                    getApplicationContext())) {
                                dialogInterface.dismiss();
                                showAllowPreciseLocationDialog();
                            } else {
                                // The default-app step needs a sender, so this path always goes
                                // straight to prepare-devices.
                                startActivityForResult(PrepareDevicesActivity.class);
                            }
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            Intent intent = new Intent();
                            // Explicit component in the system Settings app; startActivity throws
                            // ActivityNotFoundException if the device has no such activity.
                            intent.setClassName("com.android.settings",
                                    "com.android.settings.Settings$SystemDashboardActivity");
                            startActivity(intent);
                        }
                    }
                }));
    }

    /**
     * Overload taking a Class; whatever class is passed, it uses the prepare-devices request code.
     */
    private void startActivityForResult(Class<?> step) {
        Intent intent = new Intent(this, step);
        intent.putExtra("isSender", mCommunicationController.isSender());
        startActivityForResult(intent, REQUEST_CODE_PREPARE_DEVICES_ACTIVITY);
    }

    private void startRequestDefaultAppActivity(Intent intent) {
        startActivityForResult(intent, REQUEST_CODE_DEFAULT_APP_ACTIVITY);
    }

    private void updateState(boolean isSender) {
        mCommunicationController.updateTransmissionState(isSender);
    }

    /**
     * Base-class callback after location is granted; it jumps to the final step and skips the
     * remaining checks in onClick.
     */
    @Override
    protected void accessLocationPermissionGranted() {
        if (isNeedRequestDefaultPhoneApp()) {
            startRequestDefaultAppActivity(createRequestDefaultAppActivityIntent());
        } else {
            startActivityForResult(PrepareDevicesActivity.class);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled child screen ends up here. If this app is the default phone app, a dialog
        // offers to restore the default; otherwise the application disables its phone activity.
        if (resultCode == RESULT_CANCELED && ConversationUtil.isDefaultPhoneApp(this) ) {
            displayDialog(new RestoreDefaultAppDialog().build(this, ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP));
        } else if (resultCode == RESULT_CANCELED && !(ConversationUtil.isDefaultPhoneApp(this))) {
            ((TransferApplication) getApplicationContext()).disablePhoneActivity();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View view) {
        // The click listener is set on the mode containers themselves, so their own id decides
        // the mode.
        int parentId = view.getId();
        // Stays false for any other view id, so such a click follows the receiver path without the
        // allowed-to-execute check.
        boolean isSender = false;
        switch (parentId) {
            case R.id.device_mode_send:
                isSender = true;
                updateState(false);
                break;
            case R.id.device_mode_receive:
                // A receive click is refused on a device not allowed to run; any open dialog
                // fragment is dismissed first so the refusal dialog replaces it.
                if (!DeviceManager.isAllowedToExecute(getApplicationContext())) {
                    dismissDialogFragment();
                    displayNotAllowedToExecuteDialog(false);
                    return;
                }
                updateState(true);
                isSender = false;
                break;
        }

        // secondary storage present --> its files are not transferred
        if (isSender && StorageUtils.getSecondaryStoragePath(this) != null) {
            // Stops here; the dialog's button resumes the checks below.
            showSdCardFilesNotTransferredDialog();
            return;
        }

        // check runtime permissions
        boolean isAllPermissionRequestEnabled = CustomizationManager
                .isAllPermissionRequestEnabled(this);
        // Each failing check returns, so at most one prompt appears per click. For example, a
        // sender using Wi-Fi transfer who holds Wi-Fi permission but not fine location gets the
        // precise-location dialog.
        if (isSender && XTPreferences.getTransferType(this) == XTConstants.TRANSFER_TYPE_ANDROID
                && !PermissionUtil.isUsbConnectionPermissionGranted(this)) {
            // sender is using USB and permission not granted --> request USB permission
            if (!isAllPermissionRequestEnabled) {
                showUsbConnectionPermissionDialog();
            } else {
                requestUsbConnectionPermission();
            }
            return;
        } else if (isSender && XTPreferences.getTransferType(this) == XTConstants.TRANSFER_TYPE_ANDROID_WIFI
                && !PermissionUtil.isWifiConnectionPermissionGranted(this)) {
            // sender is using Wi-Fi and permission not granted --> request Wi-Fi permission
            if (!isAllPermissionRequestEnabled) {
                showWifiConnectionPermissionDialog();
            } else {
                requestWifiConnectionPermission();
            }
            return;
        } else if (isSender && !PermissionUtil.isAccessFineLocationPermissionGranted(this)) {
            // sender without precise location permission --> show precise location permission request dialog
            showAllowPreciseLocationDialog();
            return;
        } else if (!isSender && XTPreferences.getTransferType(this) == XTConstants.TRANSFER_TYPE_ANDROID
                && DeviceManager.shouldShowSoftwareUpdateDialog()) {
            // Cable receivers see this before any location check; its positive button runs those
            // checks itself.
            showUseLatestPhoneSoftwareDialog();
            return;
        }

        // Applies to both roles, but a sender only gets here with fine location already granted,
        // so the fine-location branch below cannot fire for senders.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            // API level >= Android 8 and no location access granted
            if (!PermissionUtil.isLocationPermissionGranted(this)) {
                if (!isAllPermissionRequestEnabled) {
                    showAccessLocationPermissionDialog();
                } else {
                    requestAccessLocationPermission();
                }
                return;
            } else if (!PermissionUtil.isAccessFineLocationPermissionGranted(this)) {
                // for target sdk >= Android 8 approximate location permission not handled
                showAllowPreciseLocationDialog();
                return;
            }
        }
        // Every check passed.
        if (isNeedRequestDefaultPhoneApp()) {
            startRequestDefaultAppActivity(createRequestDefaultAppActivityIntent());
        } else {
            startActivityForResult(PrepareDevicesActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_sender);
        // Both mode containers share this activity as their listener, and onClick tells them apart
        // by view id.
        findViewById(R.id.device_mode_send).setOnClickListener(this);
        findViewById(R.id.device_mode_receive).setOnClickListener(this);
        saveWifiAndBluetoothSettings();

        // Wi-Fi is switched on from here only for Wi-Fi transfer on targets up to Android 9 (P).
        if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.P)
                && XTPreferences.getTransferType(this) == XTConstants.TRANSFER_TYPE_ANDROID_WIFI) {
            ((TransferApplication) getApplication()).enableWifi();
        }

        updateActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        TextView subtitle = findViewById(R.id.subtitle);
        // Re-evaluated on each resume: a sender-only device gets a different subtitle and loses
        // the receive option.
        subtitle.setText(DeviceManager.isSenderOnly() ? R.string.receiver_mode_not_available_txt
                : R.string.sender_receiver_screen_title);
        View deviceModeReceive = findViewById(R.id.device_mode_receive);
        deviceModeReceive.setVisibility(DeviceManager.isSenderOnly() ? View.GONE : View.VISIBLE);
        // The extra explanation appears only when all five conditions hold.
        if (DeviceManager.isSenderOnly()
                && DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.S)
                && !DeviceManager.isCtaDevice(this)
                && !CustomizationManager.shouldShowMlcStringOnlyMlcApk(this)
                && DeviceManager.isSonyDevice()) {
            View explainAcceptUnavailable = findViewById(R.id.explain_accepting_unavailable);
            explainAcceptUnavailable.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        // Each start clears the application's data before fetching the controller, so clicks work
        // against the controller returned after the reset.
        super.onStart();
        ((TransferApplication) getApplication()).clearData();
        mCommunicationController = ((TransferApplication) getApplication())
                .getCommunicationController();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void usbConnectionPermissionsGranted() {
        // USB permission now lets the Bluetooth state be recorded. The flow then goes to the final
        // step without rechecking location.
        saveWifiAndBluetoothSettings();
        if (isNeedRequestDefaultPhoneApp()) {
            startRequestDefaultAppActivity(createRequestDefaultAppActivityIntent());
        } else {
            startActivityForResult(PrepareDevicesActivity.class);
        }
    }

    @Override
    protected void wifiConnectionPermissionsGranted() {
        // Same as the USB callback: settings are saved again, then the flow jumps to the final
        // step.
        saveWifiAndBluetoothSettings();
        if (isNeedRequestDefaultPhoneApp()) {
            startRequestDefaultAppActivity(createRequestDefaultAppActivityIntent());
        } else {
            startActivityForResult(PrepareDevicesActivity.class);
        }
    }

    @Override
    protected int getCurrentStep() {
        return CURRENT_STEP;
    }

}
