/*
 * Sets up and watches the link between two devices, either over a USB cable (a Bluetooth socket
 * plus an MtpClient that detects the peer) or over Wi-Fi peer-to-peer, and relays events from
 * those managers to ConnectionListener callbacks. The constructor picks the sender or receiver
 * role, resets any Wi-Fi connection, registers with MtpClient and registers a battery-change
 * receiver that only destroy unregisters. On cable, a receiver waits for MtpClient to report the
 * peer, then Bluetooth discovery, a short pause, connect and a connection check come before
 * listeners hear onConnectionDone. Any break notifies break listeners and calls disconnect, which
 * drops the cached data socket so getDataSocket builds a fresh one next time.
 */
package com.velnenor.xperiatransfermobile2.communication.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;

import com.velnenor.xperiatransfermobile2.communication.connection.bluetooth.BluetoothDataStreamSocket;
import com.velnenor.xperiatransfermobile2.communication.connection.bluetooth.BluetoothManager;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiDataStreamSocket;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered as listener with MtpClient in the constructor, with BluetoothManager in
 * initBluetoothConnectivity and with WifiConnectionManager in initWifiConnectivity.
 */
public class ConnectionController implements BluetoothManager.Listener, MtpClient.Listener, WifiConnectionManager.WifiConnectionListener {
    /**
     * Listener class for other components that needs to adapt according to certain data connection
     * process events/transitions/states.
     */
    public interface ConnectionListener {

        /**
         * When a connection has been created between two devices.
         */
        void onConnectionDone();

        /**
         * Called when the connection setup has been triggered.
         */
        void onConnectionSetup();

        /**
         * When the connection breaks
         */
        void onConnectionInterrupted();

        /**
         * Reached through onConnectionFailed below when the Wi-Fi manager reports a failed
         * connection.
         */
        void onConnectionFailed();

        /**
         * Called when several devices with the same name have been discovered.
         */
        void onMultipleSameNameDevicesDiscovered();

        /**
         * Called when the connection to the other device cannot be established during setup.
         */
        void onConnectionAborted();
    }

    /**
     * NOT_SELECTED is the constructor's starting value; only USB_CABLE makes useUsb return true.
     */
    public enum ConnectionState {
        USB_CABLE,
        WIRELESS,
        NOT_SELECTED
    }

    /**
     * Mirrored into the stored sender preference by updateTransmissionState when it changes.
     */
    public enum TransmissionState {
        SENDER,
        RECEIVER
    }

    /**
     * Null until initBluetoothConnectivity runs, so every use checks for null first.
     */
    private BluetoothManager mBluetoothManager;
    /**
     * Null until setBluetoothRole is called, and null counts as not SERVER in
     * initBluetoothConnectivity.
     */
    private BluetoothManager.Role mBluetoothRole;
    /**
     * Previous Bluetooth state, needed to tell a drop from CONNECTED to LISTEN apart from a fresh
     * LISTEN.
     */
    private BluetoothManager.State mBluetoothState;
    /**
     * Cached per connection: built on the first getDataSocket call and cleared by disconnect.
     */
    private DataStreamSocket mDataSocket;

    /**
     * Each battery-change broadcast acts as a trigger to re-check the cable link while Bluetooth
     * is connected; checkConnected handles a break on its own.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                if (mBluetoothState == BluetoothManager.State.CONNECTED) {
                    checkConnected();
                }
            }
        }
    };

    /**
     * Plain list; removal goes through the iterator in removeConnectionListener.
     */
    private List<ConnectionListener> mConnectionListeners;
    /**
     * Copy-on-write so listeners can be added or removed while a break notification is iterating
     * over it.
     */
    private List<WifiConnectionManager.ConnectionBreakListener> mConnectionBreakListeners;

    private Context mContext;
    private MtpClient mMtpClient;

    /**
     * Connection state: whether the source/target selected USB cable connection, wireless
     * connection, or none yet.
     */
    private ConnectionState mConnectionState;

    /**
     * Transmission state: whether the user is currently sender or receiver.
     */
    private TransmissionState mTransmissionState;

    /**
     * Replaced by initWifiConnectivity with an instance for the current role.
     */
    protected WifiConnectionManager mConnectionManager;

    public ConnectionController(Context context) {
        mContext = context;

        mConnectionListeners = new ArrayList<>();
        mConnectionBreakListeners = new CopyOnWriteArrayList<>();

        boolean isSender;

        // Sender-only devices skip the stored choice; otherwise the stored choice is read with the
        // current USB-host status.
        if (DeviceManager.isSenderOnly()) {
            isSender = true;
        } else {
            boolean isConnectedToHost = DeviceManager
                    .isUsbConnectedToHost(mContext);

            isSender = XTPreferences.isUserSelectedSender(mContext, isConnectedToHost);
        }

        if (isSender) {
            mTransmissionState = TransmissionState.SENDER;
        } else {
            mTransmissionState = TransmissionState.RECEIVER;
        }

        // Must exist before the update calls below, because updateConnectionState and
        // cancelConnection disconnect through it.
        mConnectionManager = WifiConnectionManager.getInstance(context, isSender);

        mConnectionState = ConnectionState.NOT_SELECTED;

        // Both calls pass the values just assigned, so neither writes a preference;
        // updateConnectionState still disconnects Wi-Fi, and Bluetooth is still null so nothing is
        // stopped.
        updateTransmissionState(mTransmissionState);
        updateConnectionState(mConnectionState);

        // Make sure to reset any ongoing connection
        cancelConnection();

        mMtpClient = MtpClient.getInstance(mContext);
        mMtpClient.addListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The sticky battery broadcast may be delivered right away; with no Bluetooth state yet,
        // the receiver ignores it.
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * On cable the link counts as up only if Bluetooth is CONNECTED and then, for a sender, USB is
     * attached to a host, or for a receiver, MtpClient is not DISCONNECTED; on Wi-Fi it is always
     * true. A false result also runs handleConnectionBreak.
     */
    private boolean checkConnected() {
        boolean connected = false;
        if (useUsb()) {
            connected = mBluetoothManager != null
                    && mBluetoothManager.getState() == BluetoothManager.State.CONNECTED;

            if (connected) {
                if (isSender()) {
                    connected = DeviceManager.isUsbConnectedToHost(mContext);
                } else {
                    connected = mMtpClient.getState() != MtpClient.State.DISCONNECTED;
                }
            }
        } else {
            connected = true;
        }
        if (!connected) {
            handleConnectionBreak();
        }
        return connected;
    }

    /**
     * Only a receiver on cable whose MtpClient has found the peer does anything; discover=true
     * searches for the peer named by MtpClient, false connects after the DISCOVERED state.
     */
    private void connectToServerViaBluetooth(boolean discover) {
        if (!isSender() && useUsb() && mMtpClient != null
                && mMtpClient.getState() == MtpClient.State.PEER_XT2_DISCOVERED) {
            if (discover) {
                mBluetoothManager.discover(mMtpClient.getPeerDeviceInfo());
            } else {
                mBluetoothManager.connect();
            }
        }
    }

    /**
     * Listeners are told before Bluetooth is stopped.
     */
    private void handleConnectionAborted() {
        for (ConnectionListener listener : mConnectionListeners) {
            listener.onConnectionAborted();
        }
        stopBluetooth();
    }

    private void handleMultipleSameNameDevicesDiscovered() {
        for (ConnectionListener listener : mConnectionListeners) {
            listener.onMultipleSameNameDevicesDiscovered();
        }
        stopBluetooth();
    }

    /**
     * Kept here too because getDataSocket and handleConnectionBreak notify these listeners
     * directly, not only through the Wi-Fi manager.
     */
    public void addConnectionBreakListener(WifiConnectionManager.ConnectionBreakListener listener) {
        mConnectionBreakListeners.add(listener);
        if (mConnectionManager != null) {
            mConnectionManager.addConnectionBreakListener(listener);
        }
    }

    /**
     * No duplicate check; a listener added twice is called twice until removed.
     */
    public void addConnectionListener(ConnectionListener connectionListener) {
        mConnectionListeners.add(connectionListener);
    }

    public void addWifiDeviceInfoListener(WifiConnectionManager.WifiDeviceInfoListener listener) {
        if (mConnectionManager != null) {
            mConnectionManager.addWifiDeviceInfoListener(listener);
        }
    }

    /**
     * Cancel any ongoing connection
     */
    public void cancelConnection () {
        // Passes false, meaning not an exit.
        if (mConnectionManager != null) {
            mConnectionManager.disconnect(false);
        }
    }

    public void connect(WifiP2pDevice device) {
        if (mConnectionManager != null) {
            mConnectionManager.connect(device);
        }
    }

    /**
     * The receiver field is nulled after unregistering so a second destroy does not unregister it
     * again, which Android rejects with an exception.
     */
    public void destroy() {
        TransferLog.v("XT2Wifi", "");
        if (mMtpClient != null) {
            mMtpClient.removeListener(this);
        }
        if (mConnectionManager != null) {
            mConnectionManager.removeConnectionListener(this);
        }
        if (mBluetoothManager != null) {
            mBluetoothManager.removeListener(this);
            mBluetoothManager.stop();
        }

        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Tears down every path: Wi-Fi, Bluetooth, and the MtpClient timer and event reading.
     */
    public void disconnect(boolean isOnExit) {
        TransferLog.d("XT2Wifi", "Calling ConnectionManager.disconnect isOnExit = " + isOnExit);
        // The next connection may give this phone the other role, so it gets a new data socket.
        mDataSocket = null;
        if (mConnectionManager != null) {
            mConnectionManager.disconnect(isOnExit);
        }
        if (mBluetoothManager != null) {
            mBluetoothManager.stop();
        }
        if (mMtpClient != null) {
            mMtpClient.cancelTimer();
            mMtpClient.stopReadEvent();
        }
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    /**
     * Getter for current active data stream socket.
     *
     * @return BluetoothDataStreamSocket for cable connections, WifiDataStreamSocket for wifi
     *         connections
     */
    public DataStreamSocket getDataSocket() {
        // The socket is created once per connection. Over cable without a Bluetooth socket, break
        // listeners are notified and null is returned, so callers must handle null.
        if (mDataSocket == null) {
            if (getConnectionState() == ConnectionState.USB_CABLE) {
                if (mBluetoothManager != null && mBluetoothManager.getSocket() != null) {
                    mDataSocket = new BluetoothDataStreamSocket(mBluetoothManager.getSocket());
                } else if (mConnectionManager != null) {
                    // No socket is stored here, so the next call tries again; e.g. once Bluetooth
                    // has a socket, a later call returns a BluetoothDataStreamSocket.
                    for (WifiConnectionManager.ConnectionBreakListener listener : mConnectionBreakListeners) {
                        listener.onConnectionBreak(mConnectionManager.getState());
                    }
                }
            } else if (mConnectionManager != null) {
                // Wi-Fi sockets take only the group-owner flag from the manager.
                mDataSocket = new WifiDataStreamSocket(mConnectionManager.isGroupOwner());
            }
        }

        return mDataSocket;
    }

    public String getWifiDeviceName() {
        return mConnectionManager != null ? mConnectionManager.getWifiDeviceName() : null;

    }

    /**
     * Break listeners are notified only when a Wi-Fi manager exists, and receive its state even on
     * cable; disconnect runs in every case.
     */
    public void handleConnectionBreak() {
        if (mConnectionManager != null) {
            for (WifiConnectionManager.ConnectionBreakListener listener : mConnectionBreakListeners) {
                listener.onConnectionBreak(mConnectionManager.getState());
            }
        }
        disconnect(false);
    }

    /**
     * setBluetoothRole must come first, since the role is read here; an existing manager is reused
     * with its server flag updated.
     */
    public void initBluetoothConnectivity(Context context) {
        boolean isServer = mBluetoothRole == BluetoothManager.Role.SERVER;
        if (mBluetoothManager == null) {
            mBluetoothManager = new BluetoothManager(context, isServer);
            mBluetoothManager.addListener(this);
        } else {
            mBluetoothManager.setServer(isServer);
        }

        mBluetoothState = mBluetoothManager.getState();

        // Only an idle manager is started; the discovery attempt does nothing unless this is a
        // receiver on cable whose peer is already known.
        if (mBluetoothState == BluetoothManager.State.NONE) {
            mBluetoothManager.start();
            connectToServerViaBluetooth(true);
        }
    }

    /**
     * Replaces the current manager, listens to it and starts peer discovery.
     */
    public void initWifiConnectivity(Context context) {
        TransferLog.i("XT2Wifi", "");
        mConnectionManager = WifiConnectionManager.getInstance(context, isSender());
        mConnectionManager.setWifiConnectionListener(this);
        mConnectionManager.startPeerDiscovery();
    }

    public boolean isSender() {
        return mTransmissionState == TransmissionState.SENDER;
    }

    /**
     * On cable each state leads to an action; off cable the state is only recorded. The field is
     * updated last so the LISTEN branch compares with the previous state: CONNECTED then LISTEN is
     * a break, NONE then LISTEN is not.
     */
    @Override
    public void onBluetoothStateChanged(BluetoothManager.State state) {
        TransferLog.d("XT2Wifi", "state = [" + state + "]");
        if (useUsb()) {
            if (state == BluetoothManager.State.FAILED
                    || state == BluetoothManager.State.DISCONNECTED) {
                handleConnectionBreak();
            } else if (state == BluetoothManager.State.DISCOVERED) {
                for (ConnectionListener listener : mConnectionListeners) {
                    listener.onConnectionSetup();
                }

                // Connect runs on a new thread after a 200 ms pause, so this callback returns
                // first; an interrupt only shortens the pause.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            // no action on exception
                        }
                        connectToServerViaBluetooth(false);
                    }
                }).start();
            } else if (state == BluetoothManager.State.CONNECTED) {
                // A failed check has already run handleConnectionBreak inside checkConnected.
                if (checkConnected()) {
                    onConnectionEstablished();
                }
            } else if (state == BluetoothManager.State.LISTEN
                    && mBluetoothState == BluetoothManager.State.CONNECTED) {
                handleConnectionBreak();
            } else if (state == BluetoothManager.State.MULTIPLE_SAME_NAME_DEVICES_DISCOVERED) {
                handleMultipleSameNameDevicesDiscovered();
            } else if (state == BluetoothManager.State.CONNECTION_ABORTED) {
                handleConnectionAborted();
            }

        } else {
            mBluetoothState = state;
            return;
        }

        mBluetoothState = state;
    }

    /**
     * Wi-Fi break: listeners hear onConnectionInterrupted, but nothing is disconnected here.
     */
    @Override
    public void onConnectionBreak(NetworkInfo.State state) {
        for (ConnectionListener listener : mConnectionListeners) {
            listener.onConnectionInterrupted();
        }
    }

    /**
     * Also called directly from the cable path once checkConnected succeeds.
     */
    @Override
    public void onConnectionEstablished() {
        for (ConnectionListener listener : mConnectionListeners) {
            TransferLog.d("XT2Wifi", "signal onConnectionDone -> " + listener);
            listener.onConnectionDone();
        }
    }

    /**
     * Forwarding method
     */
    @Override
    public void onConnectionFailed() {
        for (ConnectionListener listener : mConnectionListeners) {
            listener.onConnectionFailed();
        }
    }

    /**
     * Forwarding method
     */
    @Override
    public void onConnectionSetup() {
        for (ConnectionListener listener : mConnectionListeners) {
            listener.onConnectionSetup();
        }
    }

    @Override
    public void onMtpScanStarted() {
    }

    @Override
    public void onMtpScanStopped() {
    }

    @Override
    public void onMtpStateChanged(MtpClient.State state) {
        // Acts only for a receiver whose selected connection is the cable.
        if (!isSender() && useUsb() && mConnectionState == ConnectionState.USB_CABLE) {
            // the receiver should always check for a remote device on the sender device
            switch (state) {
                case DISCONNECTED:
                    handleConnectionBreak();
                    break;
                case PEER_XT2_DISCOVERED: {
                    String deviceName = mMtpClient.getPeerDeviceInfo();
                    // Discovery starts only when Bluetooth exists, this side is CLIENT and the
                    // peer name is known.
                    if (mBluetoothManager != null && mBluetoothRole == BluetoothManager.Role.CLIENT
                        && deviceName != null) {
                        mBluetoothManager.discover(deviceName);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void removeConnectionBreakListener(WifiConnectionManager.ConnectionBreakListener listener) {
        mConnectionBreakListeners.remove(listener);
        if (mConnectionManager != null) {
            mConnectionManager.removeConnectionBreakListener(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        // Compares by identity and removes every occurrence, including duplicates.
        for (Iterator<ConnectionListener> it = mConnectionListeners.iterator(); it.hasNext();) {
            if (it.next() == listener) {
                it.remove();
            }
        }
    }

    public void removeWifiDeviceInfoListener(WifiConnectionManager.WifiDeviceInfoListener listener) {
        if (mConnectionManager != null) {
            mConnectionManager.removeWifiDeviceInfoListener(listener);
        }
    }

    /**
     * Takes effect on the next initBluetoothConnectivity call.
     */
    public void setBluetoothRole(BluetoothManager.Role role)   {
        TransferLog.i("XT2Wifi", "role = [" + role + "]");
        mBluetoothRole = role;
    }

    public void stopBluetooth() {
        if (mBluetoothManager != null) {
            mBluetoothManager.stop();
        }
    }

    /**
     * Update the current connection state for this device.
     *
     * @param connectionState The new state.
     */
    public void updateConnectionState(ConnectionState connectionState) {
        // Entering USB_CABLE from another state clears the Wi-Fi preference; any non-cable state
        // stops Bluetooth, and Wi-Fi is disconnected even if the state did not change.
        TransferLog.d("XT2Wifi", "" + connectionState);
        if (mConnectionState != connectionState && connectionState == ConnectionState.USB_CABLE) {
            XTPreferences.setUserSelectedWifi(mContext, false);
        }
        mConnectionState = connectionState;

        if (connectionState != ConnectionState.USB_CABLE) {
            if (mBluetoothManager != null) {
                mBluetoothManager.stop();
            }
        }

        if (mConnectionManager != null) {
            mConnectionManager.disconnect(false);
        }
    }

    /**
     * Update the current transmission state.
     * If the device role changes, the selected sender preference is updated.
     *
     * @param transmissionState The new transmissionState
     */
    public void updateTransmissionState(TransmissionState transmissionState) {
        // The preference is written only when the role actually changes.
        TransferLog.d("XT2Wifi", "" + transmissionState);
        if (transmissionState != mTransmissionState) {
            XTPreferences.setUserSelectedSender(mContext, transmissionState == TransmissionState.SENDER);
        }
        mTransmissionState = transmissionState;
    }

    public boolean useUsb() {
        return mConnectionState == ConnectionState.USB_CABLE;
    }
}
