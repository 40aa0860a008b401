package com.velnenor.xperiatransfermobile2.ui.setup;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.WindowManager;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.communication.connection.ConnectionController;
import com.velnenor.xperiatransfermobile2.communication.connection.bluetooth.BluetoothManager;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.ActivateBluetoothDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ConnectionFailedDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.MultipleSameNameDevicesDiscoveredDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ProgressDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.UsbTypecConnectionFailedDialog;
import com.velnenor.xperiatransfermobile2.ui.receiver.ReceiverWaitingTransferActivity;
import com.velnenor.xperiatransfermobile2.ui.sender.SenderExtractionActivity;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

/**
 * Cable pairing, the counterpart of WifiPairActivity. The phones are joined with a USB cable and
 * the link itself runs over Bluetooth: the sender listens as Bluetooth server, and the receiver,
 * which is the USB host, reads the sender's Bluetooth name over MTP and connects to it as client.
 * On CONNECTED the sender goes on to SenderExtractionActivity and the receiver to
 * ReceiverWaitingTransferActivity.
 */
public class UsbConnectionActivity extends TransitionActivity implements
        ContentController.StateListener, WifiConnectionManager.ConnectionBreakListener {

    private static final String TAG = "XT2Bluetooth";

    /**
     * Reported through getCurrentStep() to the base TransitionActivity.
     */
    private static final int CURRENT_STEP = 3;

    private boolean mIsSender;

    private CommunicationController mCommunicationController;

    private ContentController mController;

    /**
     * As in WifiPairActivity: cleared while a connection is being made or handed on to the next
     * screen, so that onStop leaves the Bluetooth link alone.
     */
    private boolean mCloseCommunicationOnStop = true;

    /**
     * Set when the user cancels the connecting dialog, or once a failure has been shown, so that
     * the failure reports that follow show no further dialog.
     */
    private boolean mIsCancelled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_connection);
        // Defaults to the sender side when the extra is missing, as WifiPairActivity does.
        mIsSender = getIntent().getBooleanExtra("isSender", true);
        TitleAndHelpIcon title = (TitleAndHelpIcon) findViewById(R.id.title);
        title.setSubtitle(getString(mIsSender ? R.string.usb_connection_sender_info
                : R.string.usb_connection_receiver_info));

        TransferApplication application = (TransferApplication) getApplication();
        mCommunicationController = application.getCommunicationController();
        mCommunicationController.updateConnectionState(
                ConnectionController.ConnectionState.USB_CABLE);
        // The role must be set before setupCommunication, which creates the Bluetooth manager as
        // server or client from it.
        mCommunicationController.setBluetoothRole(mIsSender ? BluetoothManager.Role.SERVER
                : BluetoothManager.Role.CLIENT);
        mController = mIsSender ? application.getSenderController()
                : application.getReceiverController();
        // Keeps the screen on while the phones pair.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateActionBar();

        if (!mIsSender) {
            // The usage events are sent on the receiver side only.
            IddManager.addIddTransferMethod(IddConstants.TransferMethod.ANDROID_CABLE);
            IddManager.sendIddEvent(IddConstants.Event.XT2_INIT_ON_RECEIVER);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The link runs over Bluetooth. The Bluetooth manager switches it on itself, but from
        // Android 13 an app targeting it can no longer do that, so the user is asked to, and
        // nothing is set up meanwhile. onStart runs again when the user comes back from the
        // Bluetooth settings.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.TIRAMISU)
                && adapter != null && !adapter.isEnabled()) {
            // onStart runs again after each return, so a dialog already shown is not stacked a
            // second time.
            if (!isDialogShowing()) {
                showActivateBluetoothDialog();
            }
            // Returning here skips adding the listeners, so no state is handled until Bluetooth is
            // on.
            return;
        }

        // The receiver reads the sender over MTP and must be the USB host. If this phone is
        // connected to a host instead, both phones have Type-C ports and the roles were given the
        // wrong way round.
        if (!mIsSender && DeviceManager.isUsbConnectedToHost(this)) {
            // Same guard as above. The dialog stays until the cable roles are right, and nothing
            // is set up before then.
            if (!isDialogShowing()) {
                displayDialog(new UsbTypecConnectionFailedDialog().build(this));
            }
            return;
        }

        // Reset before the state listener is added below, so a state left by an earlier attempt is
        // not handled as new.
        mController.resetState();
        // Set up only when this screen still owns the link; a connection in progress from an
        // earlier start is left alone.
        if (mCloseCommunicationOnStop) {
            mCommunicationController.setupCommunication(getApplicationContext());
        }
        // Added on every start and removed on every stop, so the pairs stay balanced across
        // returns from the settings.
        mCommunicationController.addConnectionBreakListener(this);
        mController.addStateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the Bluetooth link belongs to this screen. The cable sender's transfer service,
        // which prepared the content on the previous screen, keeps running.
        if (mCloseCommunicationOnStop) {
            mCommunicationController.stopBluetooth();
        }
        mCommunicationController.removeConnectionBreakListener(this);
        // Removed even when the link is kept, so a screen in the background handles no state.
        mController.removeStateListener(this);
    }

    @Override
    protected int getCurrentStep() {
        return CURRENT_STEP;
    }

    @Override
    public void onBackPressed() {
        // Resets the chosen connection type before leaving, because onCreate set it to USB_CABLE;
        // this also stops Bluetooth.
        mCommunicationController.updateConnectionState(
                ConnectionController.ConnectionState.NOT_SELECTED);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same reset as onBackPressed, for the action bar up button.
        if (item.getItemId() == android.R.id.home) {
            mCommunicationController.updateConnectionState(
                    ConnectionController.ConnectionState.NOT_SELECTED);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A broken cable or Bluetooth link while pairing: Bluetooth failed or disconnected, or the
     * receiver lost the sender over MTP.
     */
    @Override
    public void onConnectionBreak(NetworkInfo.State state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onConnectionFailed shows at most one failure dialog, whatever reports the break.
                onConnectionFailed();
            }
        });
    }

    /**
     * The Bluetooth manager reports from its own threads, so states are handled on the UI thread.
     */
    @Override
    public void onStateChanged(final State state, Object extra) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleStateChanged(state);
            }
        });
    }

    private void handleStateChanged(State state) {
        TransferLog.d(TAG, "state = " + state);
        switch (state) {
            case CONNECTING:
                // The peer was found and the Bluetooth connection is being made; leaving the
                // screen now must not stop it.
                mCloseCommunicationOnStop = false;
                // CONNECTING can be reported more than once, and only one progress dialog is shown
                // for it.
                if (!(getCurrentDialog() instanceof ProgressDialogFragment)) {
                    displayDialog(new ProgressDialogFragment().build(this, mOnCancelListener));
                }
                break;
            case CONNECTED:
                // Cleared before finish() so the onStop that follows does not stop the link the
                // next screen is about to use.
                mCloseCommunicationOnStop = false;
                dismissConnectionDialog();
                // Detached before finish(), so no later state or break acts on a screen that is
                // closing.
                mController.removeStateListener(this);
                mCommunicationController.removeConnectionBreakListener(this);
                startActivity(new Intent(this, mIsSender ? SenderExtractionActivity.class
                        : ReceiverWaitingTransferActivity.class));
                finish();
                break;
            case CONNECTION_FAILED:
            case CONNECTION_ABORTED:
                onConnectionFailed();
                break;
            case MULTIPLE_SAME_NAME_DEVICES_DISCOVERED:
                // The connection controller has already stopped Bluetooth.
                if (!mIsCancelled) {
                    mIsCancelled = true;
                    // The link is this screen's to close again, so onStop stops Bluetooth if the
                    // user leaves.
                    mCloseCommunicationOnStop = true;
                    dismissConnectionDialog();
                    showFailureDialog(new MultipleSameNameDevicesDiscoveredDialog().build(this,
                            mCloseOnClickListener));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the failed dialog once; its button closes the screen. A failure caused by the user
     * cancelling the connecting dialog shows nothing.
     */
    private void onConnectionFailed() {
        if (mIsCancelled) {
            return;
        }
        mIsCancelled = true;
        // Turned back on so that leaving the screen through onStop stops the failed link.
        mCloseCommunicationOnStop = true;
        dismissConnectionDialog();
        showFailureDialog(new ConnectionFailedDialog().build(this, mCloseOnClickListener));
    }

    /**
     * Back must not close a failure dialog, because only its button leaves the screen, which can
     * do nothing more once the link has failed.
     */
    private void showFailureDialog(DialogFragment dialog) {
        // Also keeps the dialog open when the user taps outside it.
        dialog.setCancelable(false);
        displayDialog(dialog);
    }

    private void dismissConnectionDialog() {
        if (getCurrentDialog() instanceof ProgressDialogFragment) {
            dismissDialogFragment();
        }
    }

    private void showActivateBluetoothDialog() {
        displayDialog(new ActivateBluetoothDialog().build(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the user returns, onStart checks Bluetooth again and goes on if it
                        // is on.
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }
                }));
    }

    /**
     * Button of the failure dialogs: stops Bluetooth and goes back to the previous screen, where
     * the user can try again.
     */
    private final DialogInterface.OnClickListener mCloseOnClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Bluetooth is stopped here because the screen is closed with finish() and the
                    // user may never get back to it.
                    mCommunicationController.stopBluetooth();
                    dialog.cancel();
                    finish();
                }
            };

    /**
     * The connecting dialog's cancel: stops Bluetooth and closes the screen.
     */
    private final DialogInterface.OnCancelListener mOnCancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Set first, so the failure reports caused by stopping Bluetooth show no
                    // dialog.
                    mIsCancelled = true;
                    mCommunicationController.stopBluetooth();
                    dialog.dismiss();
                    // Set so that the onStop that follows finish() also releases the link.
                    mCloseCommunicationOnStop = true;
                    finish();
                }
            };
}
