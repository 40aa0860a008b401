/*
 * Runs the Wi-Fi Direct pairing screen for both roles, picking sender or receiver from the
 * "isSender" intent extra, which defaults to sender when absent. The sender shows its own Wi-Fi
 * Direct name, and the receiver lists discovered peers; tapping a peer asks for confirmation and
 * then calls connect(). onStart checks location permission, Wi-Fi Direct and location state,
 * resets the content controller, sets up communication and registers listeners, and onStop
 * unregisters them. Content state changes drive a progress dialog, a two-minute countdown and the
 * move to the next activity. The shared mCloseCommunicationOnStop flag decides whether onStart
 * sets up communication and whether onStop tears it down.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.communication.connection.ConnectionController;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.receivers.LocationEnabledStateReceiver;
import com.velnenor.xperiatransfermobile2.ui.adapter.DeviceListAdapter;
import com.velnenor.xperiatransfermobile2.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.ConfirmConnectingDeviceDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ConnectionFailedDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.DeviceDiscoveryFailedDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.LocationDisabledDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ProgressDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.WifiDisabledDialog;
import com.velnenor.xperiatransfermobile2.ui.receiver.ReceiverWaitingTransferActivity;
import com.velnenor.xperiatransfermobile2.ui.sender.SenderExtractionActivity;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is responsible for providing Wi-Fi Direct pairing. It provides a view for the sender
 * and the receiver, due to the fact that sender and receiver interact with each other in a different
 * way. The sender displays its Wi-Fi Direct device name to the user, while the receiver lists the
 * discovered Wi-Fi Direct peers and lets the user pick one to connect to.
 */
public class WifiPairActivity extends TransitionActivity implements
        ContentController.StateListener,
        WifiConnectionManager.WifiDeviceInfoListener {
    /**
     * Set when the user cancels the progress dialog; it suppresses the connection failed dialog
     * and makes connect() set up communication again before retrying.
     */
    private boolean mIsCancelled = false;
    private ListView mDeviceListView;
    /**
     * Backing list shared with the DeviceListAdapter; updateDeviceList changes it in place, so the
     * adapter keeps seeing the same object and must not be given a new list.
     */
    private List<WifiP2pDevice> mPeerDevicesList = new ArrayList<>();
    /**
     * Index of the tapped peer, or -1 when none is chosen; it is set by an item click and reset
     * once the confirmation dialog is answered.
     */
    int mSelectedPosition = -1;
    private boolean mIsSender;
    private CommunicationController mCommunicationController;
    private ContentController mController;
    private LocationEnabledStateReceiver mLocationEnabledStateReceiver;
    /**
     * While true, onStop disconnects and onStart sets up communication. It is cleared once a
     * connection starts, so that dialogs or the next activity covering this screen do not cut the
     * link. It is set back on failure or cancel.
     */
    private boolean mCloseCommunicationOnStop = true;
    /**
     * Null whenever no countdown is running; startTimer creates one only when this is null, and
     * stopTimer nulls it again.
     */
    private UpdateTimer mTimer;

    private static final boolean DEBUG = false;
    private static final String TAG = "XT2Wifi";
    /**
     * Value returned by getCurrentStep, which TransitionActivity asks for.
     */
    private static final int CURRENT_STEP = 3;

    /**
     * The millis in the first place is how long it should countdown from.
     * In this case it is 2 minutes = 120000 millis.
     *
     * The second place is how much to countdown every step.
     * In this case it is 1 sec = 1000 millis.
     *
     * Note that the countdown timer does not close Wi-Fi Pair activity in case of connection failure
     * but instead shows a Wi-Fi Pair failed dialog. This dialog also closes the activity.
     */
    private static long TIMER_COUNTDOWN_MILLIS = 2 * 60 * 1000;
    /**
     * With onTick empty, only the total length matters; the one-second step just sets how often
     * the timer ticks.
     */
    private static long TIMER_COUNTDOWN_INTERVAL = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_pair);
        mIsSender = getIntent().getBooleanExtra("isSender", true);
        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setText(mIsSender ? R.string.sender_receiver_connection_pin_info_receiver :
                R.string.sender_receiver_connection_pin_info_sender);
        TransferApplication application = (TransferApplication) getApplication();
        mCommunicationController = application.getCommunicationController();
        // Marks the connection as wireless for this screen; leaving through back or the home icon
        // sets it back to NOT_SELECTED.
        mCommunicationController.updateConnectionState(
                ConnectionController.ConnectionState.WIRELESS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateActionBar();

        TransferLog.i(TAG, "");
        // The Wi-Fi lock is only taken up to SDK TIRAMISU; onDestroy releases it under the same
        // check, so acquire and release stay paired.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            application.acquireWifiLock();
        }

        if (mIsSender) {
            findViewById(R.id.connection_setup_sender_device_name).setVisibility(View.VISIBLE);
            mController = application.getSenderController();
        } else {
            findViewById(R.id.connection_setup_receiver_device_list).setVisibility(View.VISIBLE);
            mController = application.getReceiverController();
        }
        TitleAndHelpIcon title = (TitleAndHelpIcon) findViewById(R.id.title);
        if (mIsSender) {
            title.setSubtitle(getString(R.string.sender_connection_device_name_txt));
        } else {
            // Only the receiver has a device list, so mDeviceListView stays null on the sender
            // side.
            mDeviceListView = (ListView) findViewById(R.id.receiver_device_list);
            mDeviceListView.setAdapter(new DeviceListAdapter(this, mPeerDevicesList));
            // The click stores the position first, because getSelectedDevice reads it and returns
            // null for a position outside the current list.
            mDeviceListView.setOnItemClickListener((parent, view, position, id) -> {
                mSelectedPosition = position;
                WifiP2pDevice device = getSelectedDevice();
                if (device != null) {
                    displayDialog(new ConfirmConnectingDeviceDialog()
                            .build(WifiPairActivity.this, device.deviceName,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // connect() reads mSelectedPosition through
                                            // getSelectedDevice, so it must run before the
                                            // position is reset to -1 below; any other button only
                                            // clears the selection.
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                connect();
                                            }
                                            mSelectedPosition = -1;
                                            dialog.cancel();
                                        }
                                    }));
                }
            });
            title.setSubtitle(getString(R.string.receiver_connection_select_device_txt));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the countdown here keeps onFinish from showing a connection failed dialog after
        // the activity is gone.
        stopTimer();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            ((TransferApplication) getApplication()).releaseWifiLock();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // With target O or higher and no fine location permission, the permission is requested and
        // the rest of onStart is skipped. mLocationEnabledStateReceiver may then still be null,
        // which is why onStop checks it.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)
                && !PermissionUtil.isAccessFineLocationPermissionGranted(this)) {
            requestAccessLocationPermission();
            return;
        }

        // A new receiver is made on each start; onStop only clears its listener, so a stale
        // receiver stops calling back into this activity.
        mLocationEnabledStateReceiver = new LocationEnabledStateReceiver(this);
        mLocationEnabledStateReceiver.setListener(new LocationEnabledStateReceiver.LocationEnabledStateListener() {
            @Override
            public void onLocationEnabledStateChanged(boolean enabled) {
                if (!enabled) {
                    showLocationDisabledDialog();
                }
            }
        });

        boolean hasDisplayedErrorDialog = false;

        // Wi-Fi Direct being off is checked first. The location check runs only when Wi-Fi Direct
        // is on and the target SDK is P or higher, so at most one error dialog is shown.
        if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.N_MR1)
                || (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)
                    && PermissionUtil.isAccessFineLocationPermissionGranted(this))) {
            if (!TransferApplication.isWifiDirectOn()) {
                showWifiDisabledDialog();
                hasDisplayedErrorDialog = true;
            } else if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.P)
                    && !mLocationEnabledStateReceiver.isLocationEnabled()) {
                showLocationDisabledDialog();
                hasDisplayedErrorDialog = true;
            }
        }

        // The controller state is reset before the state listener is added, so the reset is not
        // delivered to onStateChanged.
        mController.resetState();
        // Communication is not set up when an error dialog is shown, or when a connection attempt
        // is under way (flag false), so returning to the screen does not restart a running
        // attempt.
        if (mCloseCommunicationOnStop && !hasDisplayedErrorDialog) {
            mCommunicationController.setupCommunication(getApplicationContext());
        }
        mCommunicationController.addWifiDeviceInfoListener(this);
        mController.addStateListener(this);
        // The sender shows the name known now; onDeviceNameAvailable replaces it when a name is
        // reported later.
        if(mIsSender) {
            TextView deviceName = (TextView) findViewById(R.id.sender_device_name);
            deviceName.setText(mCommunicationController.getWifiDeviceName());
        }
    }

    @Override
    protected int getCurrentStep() {
        return CURRENT_STEP;
    }

    @Override
    public void onBackPressed() {
        // Going back clears the wireless choice before the activity closes.
        mCommunicationController.updateConnectionState(
                ConnectionController.ConnectionState.NOT_SELECTED);
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while a connection is in progress or made, so the link stays up for the progress
        // dialog or the next activity.
        if(mCloseCommunicationOnStop) {
            mCommunicationController.disconnect(false);
        }
        mCommunicationController.removeWifiDeviceInfoListener(this);
        mController.removeStateListener(this);

        if (mLocationEnabledStateReceiver != null) {
            mLocationEnabledStateReceiver.clearListener();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //if app icon is clicked update the connection state.
        if (item.getItemId() == android.R.id.home) {
            mCommunicationController.updateConnectionState(
                    ConnectionController.ConnectionState.NOT_SELECTED);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The callback method when data about available Wi-Fi Direct peers is available.
     * @param wifiP2pDeviceList contains information about currently available Wi-Fi Direct peers.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
        // Copies the peers into a list so updateDeviceList can compare and store them.
        ArrayList<WifiP2pDevice> deviceList = new ArrayList<>();
        deviceList.addAll(wifiP2pDeviceList.getDeviceList());
        updateDeviceList(deviceList);
    }

    /**
     * The callback method called when Wi-Fi peer discovery fails.
     * Shows the discovery failed dialog if Wi-Fi Direct is on.
     */
    @Override
    public void onPeerDiscoveryFailure() {
        // A discovery failure is ignored while Wi-Fi Direct is off; that case is shown through the
        // Wi-Fi disabled dialog from onWifiDirectStateChanged.
        if (!TransferApplication.isWifiDirectOn()) {
            return;
        }
        showDeviceDiscoveryFailedDialog();
    }

    /**
     * Shows the device name on the sender side.
     * @param deviceName the Wi-Fi Direct name of this device.
     */
    @Override
    public void onDeviceNameAvailable(String deviceName) {
        TransferLog.i(TAG, "setting NDEF message");
        TransferLog.i(TAG, "name: " + deviceName);
        if (mIsSender) {
            TextView deviceNameTextView = (TextView) findViewById(R.id.sender_device_name);
            deviceNameTextView.setText(deviceName);
        }
    }

    @Override
    public void onStateChanged(State state, Object extra) {
        switch (state) {
            case CONNECTING:
                // Keeps communication open through onStop while the progress dialog is showing.
                mCloseCommunicationOnStop = false;
                showConnectionDialog(onCancelListener);
                // The countdown bounds how long the progress dialog waits. If neither CONNECTED
                // nor CONNECTION_FAILED arrives within 120000 ms, UpdateTimer shows the failed
                // dialog.
                startTimer(TIMER_COUNTDOWN_MILLIS, TIMER_COUNTDOWN_INTERVAL);
                break;
            case CONNECTED:
                mCloseCommunicationOnStop = false;
                disableConnectionDialog();
                stopTimer();
                // Both listeners are removed before moving on, so no further callbacks reach this
                // finishing activity; onStop removes them again harmlessly.
                mController.removeStateListener(this);
                mCommunicationController.removeWifiDeviceInfoListener(this);
                Class<?> nextActivityClass;
                if (mIsSender) {
                    nextActivityClass = SenderExtractionActivity.class;
                } else {
                    nextActivityClass = ReceiverWaitingTransferActivity.class;
                }
                Intent waitingActivity = new Intent(this, nextActivityClass);
                startActivity(waitingActivity);
                finish();
                break;
            case CONNECTION_FAILED:
                // After a failure, leaving the screen disconnects again.
                mCloseCommunicationOnStop = true;
                disableConnectionDialog();
                // After a user cancel, the failure that follows is expected, so no dialog is
                // shown.
                if (!mIsCancelled) {
                    showConnectionFailedDialog();
                }
                stopTimer();
                break;
            default:
                break;
        }
    }

    @Override
    public void onWifiDirectStateChanged() {
        if (!TransferApplication.isWifiDirectOn()) {
            showWifiDisabledDialog();
        }
    }

    /**
     * Disables DialogFragment if it is created.
     * @return true if dialog is disabled.
     */
    private boolean disableConnectionDialog() {
        // mDialogFragment comes from TransitionActivity. Returns false when no dialog is showing,
        // and nothing is dismissed then.
        if (mDialogFragment != null) {
            dismissDialogFragment();
            return true;
        }
        return false;
    }

    /**
     * Updates the device list if device objects have changed.
     * @param deviceList a list of Wifi peers to update device list with.
     */
    private void updateDeviceList(List<WifiP2pDevice> deviceList) {
        //Updates if the sizes differ, or if one of the previous devices is no longer in the list
        boolean update = deviceList.size() != mPeerDevicesList.size();
        // Compares by deviceName only. Example: old [A,B] and new [A,B] match in size and every
        // old name is found, so nothing changes. Old [A,B] and new [A,C] have B missing, so the
        // list is replaced. A new list of the same size that still holds every old name keeps the
        // old entries.
        for (WifiP2pDevice prevDevice : mPeerDevicesList) {
            boolean deviceInList = false;
            for (WifiP2pDevice device : deviceList) {
                if (prevDevice.deviceName.equals(device.deviceName)) {
                    deviceInList = true;
                    break;
                }
            }
            if (!deviceInList) {
                update = true;
                break;
            }
        }
        if(update) {
            mPeerDevicesList.clear();
            // An empty peer list leaves the list cleared, so the adapter shows no devices.
            if (deviceList.size() > 0) {
                mPeerDevicesList.addAll(deviceList);
            }

            // The adapter holds mPeerDevicesList itself, so notifying it is enough to redraw the
            // new contents.
            DeviceListAdapter adapter = (DeviceListAdapter) mDeviceListView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * @return the device selected in device list
     */
    private WifiP2pDevice getSelectedDevice() {
        // The bounds check guards against a position left over from before the list was replaced
        // or cleared.
        if (mPeerDevicesList.size() > 0 && mSelectedPosition >= 0
                && mSelectedPosition < mPeerDevicesList.size()) {
            return mPeerDevicesList.get(mSelectedPosition);
        }
        return null;
    }

    /**
     * On the receiver side, connects to the peer device selected in the device list.
     */
    public void connect() {
        // Only the receiver connects; on the sender side this method does nothing.
        if (!mIsSender) {
            TransferLog.e(TAG,"");
            // Cancelling disconnected communication in onCancel, so it is set up and the device
            // info listener registered again before a new attempt.
            if (mIsCancelled) {
                mCommunicationController.setupCommunication(getApplicationContext());
                mCommunicationController.addWifiDeviceInfoListener(this);
                mIsCancelled = false;
            }
            // Cleared before connecting so that an onStop during the attempt does not disconnect
            // it.
            mCloseCommunicationOnStop = false;
            mCommunicationController.connect(getSelectedDevice());
            // Records the wireless transfer method and the receiver start event with IddManager
            // before the content controller is told the connection is being set up.
            IddManager.addIddTransferMethod(IddConstants.TransferMethod.ANDROID_WIRELESS);
            IddManager.sendIddEvent(IddConstants.Event.XT2_INIT_ON_RECEIVER);
            mController.onConnectionSetup();
        }
    }

    /**
     * The connection dialog's onCancel listener.
     * Disconnects, stops the timer and closes the activity.
     */
    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // The cancel path disconnects and then sets the flag back to true, so the onStop
            // caused by finish() also disconnects.
            mCommunicationController.disconnect(false);
            mIsCancelled = true;
            dialog.dismiss();
            stopTimer();
            mCloseCommunicationOnStop = true;
            finish();
        }
    };

    /**
     * The cancel listener passed in is the field above, so dismissing the progress dialog by
     * cancel ends the attempt and closes the screen.
     */
    private void showConnectionDialog(DialogInterface.OnCancelListener onCancelListener) {
        ProgressDialogFragment message = new ProgressDialogFragment();
        displayDialog(message.build(this, onCancelListener));
    }

    private void showConnectionFailedDialog() {
        ConnectionFailedDialog connectionFailedDialog = new ConnectionFailedDialog();
        // The only action disconnects through the content controller with true, then closes the
        // dialog and the activity.
        displayDialog(connectionFailedDialog.build(this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                if (mController != null) {
                    mController.disconnect(true);
                }
                dialog.cancel();
                finish();
            }
        }));
    }

    private void showDeviceDiscoveryFailedDialog() {
        DeviceDiscoveryFailedDialog deviceDiscoveryFailedDialog = new DeviceDiscoveryFailedDialog();
        // On discovery failure the content controller stops the transfer and disconnects with
        // false before the activity closes.
        displayDialog(deviceDiscoveryFailedDialog.build(this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                if (mController != null) {
                    mController.stopTransfer();
                    mController.disconnect(false);
                }
                dialog.cancel();
                finish();
            }
        }));
    }

    private void showWifiDisabledDialog() {
        WifiDisabledDialog wifiDisabledDialog = new WifiDisabledDialog();
        displayDialog(wifiDisabledDialog.build(this, false));
    }

    private void showLocationDisabledDialog() {
        LocationDisabledDialog locationDisabledDialog = new LocationDisabledDialog();
        displayDialog(locationDisabledDialog.build(this, R.string.wifi_direct_not_available_due_to_location_dialog_body,
                false));
    }

    /**
     * Safe to call when no timer runs; nulling the field lets startTimer create a fresh one later.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Does nothing while a timer runs, so a repeated CONNECTING state does not restart the
     * two-minute countdown.
     */
    public void startTimer(long millis, long interval) {
        if (mTimer == null) {
            mTimer = new UpdateTimer(millis, interval);
            mTimer.start();
        }
    }

    /**
     * Countdown for the connection attempt; only its expiry has an effect.
     */
    private class UpdateTimer extends CountDownTimer {
        public UpdateTimer(long millis, long countDownInterval) {
            super(millis, countDownInterval);
        }

        /**
         * Runs when the countdown ends without a result. It shows the failed dialog, whose button
         * disconnects and finishes, and clears mTimer so a later attempt can start a new
         * countdown.
         */
        public void onFinish() {
            TransferLog.i(TAG, "connection failed, timer triggered after" + TIMER_COUNTDOWN_MILLIS);

            showConnectionFailedDialog();
            stopTimer();
        }

        /**
         * Left empty because no progress is shown per tick.
         */
        public void onTick(long millisUntilFinished) {
        }
    }
}
