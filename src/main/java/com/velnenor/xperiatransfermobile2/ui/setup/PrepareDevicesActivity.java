/*
 * Runs the second setup step, where both devices are prepared. When this device sends over an
 * Android cable, it takes the shared SenderController, listens to its states and asks for content
 * permissions. After that, the first suitable resume starts the transfer service, stores the
 * Bluetooth name and listens for USB state broadcasts. State callbacks then drive the flow: a
 * ready service shows a progress dialog and starts extraction. A finished extraction notifies the
 * communication controller and may ask for a cable reconnect, and a cancelled one cleans up and
 * closes. The Continue button checks Wi-Fi Direct, location and permission, then opens Wi-Fi
 * pairing or the USB connection screen and passes the sender flag on.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.content.sdcard.CleanUpManager;
import com.velnenor.xperiatransfermobile2.content.sender.SenderController;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.ExtractionProgressDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.LocationDisabledDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.UsbReconnectDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.WifiDisabledDialog;
import com.velnenor.xperiatransfermobile2.ui.help.AboutAppActivity;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.MtpUtils;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

/**
 * Prepare devices activity.
 */
public class PrepareDevicesActivity extends TransitionActivity implements ContentController.StateListener {

    /**
     * Intent extra; when it is true, onCreate does not fetch the CommunicationController.
     */
    public static final String FLAG_RUNNING_TESTS = "isTesting";

    /**
     * Step number returned to the base class through getCurrentStep.
     */
    private static final int CURRENT_STEP = 2;

    /**
     * Set only for an Android cable sender; stays null on every other path, which is why each use
     * checks for null.
     */
    private SenderController mController;

    private boolean mIsSender;

    /**
     * Guards the one-time service start and receiver registration in onResume, and tells onDestroy
     * whether the receiver needs unregistering.
     */
    private boolean mIsTransferServiceStarted;

    /**
     * Set only on the sender path; updateNotificationState does nothing while it is null.
     */
    private NotificationHandler mNotificationHandler;

    private CommunicationController mCommunicationController;

    private boolean isTesting = false;

    /**
     * Removes the listener before disconnecting, so no state callbacks arrive during teardown. It
     * then starts file cleanup, clears application data and hides the extraction notification.
     * Used by the back button and by a cancelled extraction.
     */
    private void cleanup() {
        if (mController != null) {
            mController.removeStateListener(this);
            mController.disconnect(true);
        }

        CleanUpManager.getInstance().startCleanUp(getApplicationContext());
        TransferApplication app = (TransferApplication) getApplication();
        app.clearData();
        updateNotificationState(State.EXTRACTION_CANCELED);
    }

    /**
     * Hides the dialog fragment showing the message "preparing transfer".
     */
    private void hidePreparingDialog() {
        TransferLog.d("");
        // Dismiss currently shown dialog if necessary.
        if (mDialogFragment != null && (mDialogFragment instanceof ExtractionProgressDialog)) {
            dismissDialogFragment();
        }
    }

    /**
     * Hides the usb reconnect dialog fragment.
     */
    private void hideUsbReconnectDialog() {
        TransferLog.d("");
        // Dismiss currently shown dialog if necessary.
        if (mDialogFragment != null && (mDialogFragment instanceof UsbReconnectDialog)) {
            dismissDialogFragment();
        }
    }

    /**
     * Runs on each resume; with the MLC store the alternate text and the download link are shown,
     * otherwise the Google Play text is set.
     */
    private void initOtherDevicesManual() {
        if (CustomizationManager.shouldUseMlcStore(this)) {
            TextView textView = (TextView) findViewById(R.id.install_app_text);
            textView.setText(R.string.prepare_other_device_download_xt2_mlc);
            TextView textLinkView = (TextView) findViewById(R.id.install_app_link_text);
            textLinkView.setVisibility(View.VISIBLE);
        } else {
            TextView textView = (TextView) findViewById(R.id.install_app_text);
            textView.setText(R.string.prepare_other_device_download_from_google_play);
        }
    }

    private boolean isLocationAvailable() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.isLocationEnabled();
    }

    /**
     * This dialog is not stored in mDialogFragment, so it does not block the progress or reconnect
     * dialogs.
     */
    private void showLocationDisabledDialog(int messageResourceId) {
        LocationDisabledDialog builder = new LocationDisabledDialog();
        displayDialog(builder.build(this, messageResourceId, true));
    }

    /**
     * Shows the dialog fragment with the infomation that the extraction goes on.
     */
    private void showPreparingDialog() {
        TransferLog.d("");
        // Don't spawn multiple progress wheels.
        if (mDialogFragment == null) {
            ExtractionProgressDialog builder = new ExtractionProgressDialog();

            // Cancelling the progress dialog asks the controller to stop extraction; a later
            // EXTRACTION_CANCELED state then runs cleanup and finish in onStateChanged.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mController != null) {
                        mController.cancelExtraction();
                    }
                }
            };

            mDialogFragment = builder.build(this, cancelListener);
            displayDialog(mDialogFragment);
        }
    }

    /**
     * Shows the usb reconnect dialog fragment.
     */
    private void showUsbReconnectDialog() {
        TransferLog.d("");
        // The same single-dialog guard: the dialog is not shown while another tracked dialog is
        // still set.
        if (mDialogFragment == null) {
            UsbReconnectDialog builder = new UsbReconnectDialog();
            mDialogFragment = builder.build(this);
            displayDialog(mDialogFragment);
        }
    }

    private void showWifiDisabledDialog() {
        WifiDisabledDialog builder = new WifiDisabledDialog();
        displayDialog(builder.build(this, true));
    }

    /**
     * Listens for the USB_STATE broadcast; when it reports the cable disconnected, the reconnect
     * request is hidden because the user has unplugged.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            TransferLog.d("intent = " + intentAction);

            if ("android.hardware.usb.action.USB_STATE".equals(intentAction)) {
                Bundle extras = intent.getExtras();
                boolean isConnected = extras.getBoolean("connected");
                TransferLog.d("isConnected = " + isConnected);

                if (!isConnected) {
                    hideUsbReconnectDialog();
                }
            }
        }
    };

    private void storeMyP2pInfo() {
        TransferLog.d("");
        // Without a Bluetooth adapter the activity logs an error and finishes; otherwise the
        // adapter name is stored as this device's p2p info.
        BluetoothAdapter myAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == myAdapter) {
            TransferLog.e("Bluetooth is not available");
            finish();
            return;
        }
        String deviceName = myAdapter.getName();
        MtpUtils.storeMyP2pInfo(this, deviceName);
        TransferLog.i("Store p2p info, device: " + deviceName);
    }

    /**
     * A ready service or a connection shows the ongoing extraction notification, each end or
     * failure state hides it, and any other state leaves it unchanged.
     */
    private void updateNotificationState(State state) {
        if (mNotificationHandler == null) {
            return;
        }
        switch (state) {
            case TRANSFER_SERVICE_READY:
            case CONNECTED:
                mNotificationHandler.showTransferNotification(
                        NotificationHandler.NotificationType.TYPE_DIRECT_EXTRACTING, true);
                break;
            case EXTRACTION_CANCELED:
            case TRANSFER_CANCELLED:
            case TRANSFER_FAILED:
            case CONNECTION_FAILED:
            case GOODBYE_COMPLETED:
            case EXTRACTION_FAILED:
                mNotificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_DIRECT_EXTRACTING);
                break;
            default:
                break;
        }
    }

    protected void checkIfAllowedToExecute(boolean isSender) {
        // Only the receiving side is checked; a sender is never blocked here.
        if (!isSender) {
            if (!DeviceManager.isAllowedToExecute(getApplicationContext())) {
                dismissDialogFragment();
                displayNotAllowedToExecuteDialog(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Disconnects and clears transfer data before leaving, so going back does not leave a
        // half-prepared extraction.
        cleanup();
        finish();
    }

    /**
     * When user press "Continue" button on the Activity, start the next Activity.
     */
    public void onButtonClick(View v) {
        Intent intent = null;
        int transferType = XTPreferences.getTransferType(getApplicationContext());
        // For Wi-Fi the checks run in order: Wi-Fi Direct on, location enabled for target P or
        // higher, fine location permission for target O or higher. A missing permission only
        // starts a request and leaves intent null, so the user must press again after granting it.
        if (transferType == XTConstants.TRANSFER_TYPE_ANDROID_WIFI) {
            if (!TransferApplication.isWifiDirectOn()) {
                showWifiDisabledDialog();
                return;
            }
            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.P) && !isLocationAvailable()) {
                showLocationDisabledDialog(R.string.wifi_direct_not_available_due_to_location_dialog_body);
                return;
            }
            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O) && !PermissionUtil.isAccessFineLocationPermissionGranted(this)) {
                requestAccessLocationPermission();
            } else  {
                intent = new Intent(this, WifiPairActivity.class);
            }
        } else if (transferType == XTConstants.TRANSFER_TYPE_ANDROID) {
            // On the cable path location is required only on the receiving side.
            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.P) && !mIsSender && !isLocationAvailable()) {
                showLocationDisabledDialog(R.string.bluetooth_not_available_due_to_location_dialog_body);
                return;
            }

            intent = new Intent(this, UsbConnectionActivity.class);
        }

        // intent stays null for other transfer types or while a permission request is pending, so
        // nothing starts.
        if (intent != null) {
            intent.putExtra("isSender", mIsSender);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain data from the intent that was used to start this Activity.
        Intent intent = getIntent();

        mIsSender = intent.getBooleanExtra("isSender", false);
        isTesting = intent.getBooleanExtra(FLAG_RUNNING_TESTS, false);
        setContentView(R.layout.activity_prepare_devices);

        if (!isTesting) {
            mCommunicationController = ((TransferApplication)getApplication()).getCommunicationController();
        }

        int transferType = XTPreferences.getTransferType(this);

        // Only an Android cable sender sets up the controller, the notifications and the content
        // permissions.
        if (mIsSender && transferType == XTConstants.TRANSFER_TYPE_ANDROID) {
            mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
            mController = ((TransferApplication) getApplication()).getSenderController();
            mController.addStateListener(this);
            // Requests permissions directly when the all-permission request is enabled, they are
            // already granted, or no explanation should be shown; otherwise the explanation dialog
            // comes first.
            if (CustomizationManager.isAllPermissionRequestEnabled(getApplicationContext())
                    || PermissionUtil.isContentPermissionGranted(this)
                    || !isShowRequestContentPermission()) {

                requestContentPermission();
            } else {
                showContentPermissionDialog();
            }
        }

        updateActionBar();
    }

    @Override
    protected int getCurrentStep() {
        return CURRENT_STEP;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mController != null) {
            mController.removeStateListener(this);
            mController.stopTransferService();
        }
        // Unregistering only when onResume registered the receiver avoids the
        // IllegalArgumentException for a receiver that was never registered.
        if (mIsTransferServiceStarted) {
            unregisterReceiver(mUsbReceiver);
        }
    }

    public void onDownloadLinkClick(View view) {
        Uri mlcUrl = Uri.parse(getString(R.string.sony_mobile_xt2_website_mlc_url));
        Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, mlcUrl);
        startActivity(openBrowserIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        initOtherDevicesManual();
        checkIfAllowedToExecute(mIsSender);

        int transferType = XTPreferences.getTransferType(this);
        if (mIsSender && transferType == XTConstants.TRANSFER_TYPE_ANDROID) {
            // The start waits until no permission request or content permission dialog is active.
            // The flag is set first, so later resumes do not restart the service or register the
            // receiver twice.
            if (!mIsTransferServiceStarted && !isPermissionRequestInProgress() && !isContentPermissionDialogShowing()) {
                mIsTransferServiceStarted = true;
                if (mController != null) {
                    mController.prepareTransferService();
                }
                storeMyP2pInfo();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.hardware.usb.action.USB_STATE");
                registerReceiver(mUsbReceiver, filter);
            }
        }

        // Closes this screen whenever the communication controller is no longer active.
        if (!mCommunicationController.isActive()) {
            finish();
        }
    }

    @Override
    public void onStateChanged(State state, Object data) {
        int transferType = XTPreferences.getTransferType(this);
        TransferLog.d("onStateChanged state=" + state + " transferType=" + transferType);
        // States are ignored unless the transfer type is the Android cable type, matching the only
        // path that registers this listener.
        if (transferType != XTConstants.TRANSFER_TYPE_ANDROID) {
            return;
        }

        updateNotificationState(state);

        switch (state) {
            case EXTRACTION_DONE:
                hidePreparingDialog();
                // onExtractionDone runs on its own new thread, not on the thread that delivered
                // this state change.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TransferLog.d("Extraction completed");
                        mCommunicationController.onExtractionDone();
                    }
                });

                thread.start();
                if (mController != null) {
                    // After extraction is done, later states no longer reach this screen,
                    // including its notification updates.
                    mController.removeStateListener(this);
                }

                // Ask the user to reconnect the cable while the device is still connected to a USB host.
                if (DeviceManager.isUsbConnectedToHost(this)) {
                    showUsbReconnectDialog();
                }
                break;
            // The progress dialog is shown before extraction starts, so its cancel listener is in
            // place for the whole extraction.
            case TRANSFER_SERVICE_READY:
                showPreparingDialog();
                if (mController != null) {
                    mController.startExtraction();
                }
                break;
            case EXTRACTION_CANCELED:
                hidePreparingDialog();
                cleanup();
                finish();
                break;
            default:
                break;
        }
    }

    public void onSupportedDevicesLinkClick(View view) {
        Intent intent = new Intent(this, AboutAppActivity.class);
        startActivity(intent);
    }
}
