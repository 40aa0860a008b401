package com.velnenor.xperiatransfermobile2.communication.connection.wifi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;

import com.velnenor.libxtadditionals.reflection.WifiP2pGroupHelper;
import com.velnenor.libxtadditionals.reflection.WifiP2pManagerHelper;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.connection.ConnectionUtil;
import com.velnenor.xperiatransfermobile2.receivers.WifiDirectBroadcastReceiver;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages everything Wifi related within the app.
 * <p>
 * This class wraps an interface to the Android Wifi stack.
 * Users of this class will most likely handle Wifi Direct connection setup, discovery of peers,
 * list or display available peers and break down Wifi Direct connections. All of these actions
 * are exposed.
 * <p>
 * Since this is wrapper, the actual implementation uses the
 * {@link android.net.wifi.p2p.WifiP2pManager} class. All the listeners
 * that need to be implemented, therefore all the callbacks caught through them, belong to the
 * {@link android.net.wifi.p2p.WifiP2pManager} scope.
 * <p>
 * A single instance is shared through the getInstance method.
 */
public class WifiConnectionManager implements WifiP2pManager.PeerListListener,
        WifiP2pManager.ConnectionInfoListener,
        WifiP2pManager.GroupInfoListener, WifiDirectBroadcastReceiver.WifiDirectListener {

    /**
     * Listener for Wifi connection breaks.
     */
    public interface ConnectionBreakListener {
        /**
         * Gets called when a wifi connection break occurs.
         *
         * @param state current state of connection.
         */
        void onConnectionBreak(NetworkInfo.State state);
    }

    /**
     * Interface used to relay Wifi Direct connection events through.
     */
    public interface WifiConnectionListener extends ConnectionBreakListener {
        /**
         * Fired when the connection info has become available after a connection
         * has been set up.
         */
        void onConnectionEstablished();

        /**
         * Fired when a connection attempt fails, either because the connect request
         * failed or because the connection dropped while still connecting.
         */
        void onConnectionFailed();

        /**
         * Fired when a connection attempt to a peer is about to be made.
         * However, this does not mean that the attempted connection will be successful.
         */
        void onConnectionSetup();
    }

    /**
     * Interface used to relay Wifi Direct info through.
     */
    public interface WifiDeviceInfoListener {
        /**
         * Dispatched whenever the device name changes.
         *
         * @param wifiDirectName Device name used.
         */
        void onDeviceNameAvailable(String wifiDirectName);

        /**
         * Gets called whenever peer discovery fails on a receiver.
         */
        void onPeerDiscoveryFailure();

        /**
         * Gets called on the receiver side as soon as peers are available.
         *
         * @param wifiDevices List of peers.
         */
        void onPeersAvailable(WifiP2pDeviceList wifiDevices);

        /**
         * Gets called whenever the Wi-Fi Direct state changes.
         */
        void onWifiDirectStateChanged();
    }

    /**
     * Group owner intent runs from 0 to 15; 15 asks the framework as strongly as possible to make
     * this device the group owner.
     */
    private static final int MAX_GROUP_OWNER_INTENT = 15;

    /**
     * Delay in milliseconds before a failed cancel, start or stop request is retried.
     */
    private static final int ATTEMPT_DELAY = 50;

    /**
     * Retry budget for the cancel, start and stop requests. Starting discovery gets at most 10
     * tries in all, while cancel and stop get up to 11 because they also retry at 0.
     */
    private static final int MAX_RETRY_ATTEMPTS = 10;

    /**
     * The sole {@link WifiConnectionManager} instance that should be accessible throughout
     * the application at any point.
     */
    private static WifiConnectionManager sInstance;

    /**
     * Static, so it outlives the instance and is set once per process through
     * setInitialWifiEnabledState.
     */
    private static boolean sInitialWifiEnabledStatus;

    private Context mContext;

    /**
     * Last connection state seen. handleConnectionChanged compares it with the next state to tell
     * a break from a failed attempt.
     */
    private NetworkInfo.State mState;

    private WifiConnectionListener mListener;

    private WifiDeviceInfoListener mDeviceInfoListener;

    private boolean mIsSender;

    private boolean mIsGroupOwner;

    private WifiP2pManager mWifiManager;

    private WifiP2pManager.Channel mChannel;

    private List<ConnectionBreakListener> mConnectionBreakListeners;

    private boolean mIsPeerDiscoveryEnabled;

    private WifiDirectBroadcastReceiver mWifiReceiver;

    private String mWifiDirectName;

    /**
     * Set only once a group network id has been read. removePersistentGroup deletes nothing until
     * this is true, and a successful delete clears it again.
     */
    private boolean mGroupNetworkIdAcquired = false;

    private int mGroupNetworkId;

    /**
     * The system service can be null. In that case no channel is created and no receiver is
     * registered, and every later call that checks mWifiManager does nothing.
     */
    private WifiConnectionManager(Context context, boolean isSender) {
        TransferLog.v("XT2Wifi", "constructor");

        mState = NetworkInfo.State.UNKNOWN;
        mConnectionBreakListeners = new CopyOnWriteArrayList<>();
        mIsPeerDiscoveryEnabled = false;
        mWifiReceiver = new WifiDirectBroadcastReceiver();

        mContext = context;

        mIsSender = isSender;
        mWifiManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);

        if (mWifiManager != null) {
            // The null listener means the framework does not report when the channel is lost.
            // Callbacks run on the main looper.
            mChannel = mWifiManager.initialize(mContext, mContext.getMainLooper(), null);
            mWifiReceiver.addListener(mContext, this);
            requestDeviceInfo(mContext);
        }
    }

    private void cancelConnect() {
        cancelConnect(MAX_RETRY_ATTEMPTS);
    }

    /**
     * Only a receiver starts a connection; on a sender this returns without doing anything. The
     * peer must not be null.
     */
    private void connectToPeer(final WifiP2pDevice peer) {
        if (mIsSender) {
            return;
        }

        // Set up a Wifi Direct connection configuration
        WifiP2pConfig config = new WifiP2pConfig();

        config.deviceAddress = peer.deviceAddress;

        // Use the WPS pairing method
        config.wps.setup = WpsInfo.PBC;

        // Force receiver to group owner
        config.groupOwnerIntent = MAX_GROUP_OWNER_INTENT;

        TransferLog.v("XT2Wifi", "attempting connection to: "
                + peer.deviceName + "@[" + peer.deviceAddress + "]");

        // onSuccess only means the request was accepted. The actual result arrives later as a
        // CONNECTED broadcast through onConnectionChanged.
        mWifiManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        TransferLog.d("XT2Wifi", "connecting to device...");
                    }

                    @Override
                    public void onFailure(int reason) {
                        TransferLog.d("XT2Wifi", "connect to device failed, reason: " + reason);
                        // mListener is not null-checked here, so a listener must be set before
                        // connect is called.
                        mListener.onConnectionFailed();
                    }
                }
        );
    }

    /**
     * Returns whether the WIFI service was on or off when the app started.
     *
     * @return whether Wifi was enabled.
     */
    public static boolean getInitialWifiEnabledState() {
        return sInitialWifiEnabledStatus;
    }

    /**
     * Returns the shared instance, creating it on first use. An existing instance is updated
     * with the given context and role.
     *
     * @param context  Used for initializing system services.
     * @param isSender True if device is sender, false if receiver.
     * @return instance of {@link WifiConnectionManager}.
     */
    public static WifiConnectionManager getInstance(Context context, boolean isSender) {

        // Not synchronized, so the first call is expected to happen on a single thread. The
        // application context is kept so the long-lived singleton does not hold on to an Activity.
        if (sInstance == null) {
            sInstance = new WifiConnectionManager(
                    context.getApplicationContext(), isSender);
        } else {
            sInstance.mContext = context.getApplicationContext();
            sInstance.mIsSender = isSender;
            // Calls addListener again on every lookup. Whether repeated adds register the receiver
            // twice depends on WifiDirectBroadcastReceiver.
            sInstance.mWifiReceiver.addListener(context.getApplicationContext(), sInstance);
        }

        return sInstance;
    }

    /**
     * intent is null when the call comes from this class rather than from a broadcast. Without an
     * intent, a drop from CONNECTED is always reported as a break.
     */
    private void handleConnectionChanged(NetworkInfo.State state, Intent intent) {
        printState(state);

        if (mWifiManager != null) {
            switch (state) {

                case CONNECTED:
                    // The connection info reply triggers onConnectionEstablished. The group info
                    // reply records the network id that disconnect later uses to delete the
                    // persistent group.
                    mWifiManager.requestConnectionInfo(mChannel, this);
                    mWifiManager.requestGroupInfo(mChannel, this);
                    break;

                case CONNECTING:
                    break;

                case DISCONNECTED:
                case DISCONNECTING:
                case SUSPENDED:
                case UNKNOWN:
                default:
                    // A drop from CONNECTED is reported to the main listener and then to every
                    // break listener. A drop while still CONNECTING is reported as a failed
                    // attempt instead. Any other state resets to UNKNOWN and notifies no one.
                    if (mState == NetworkInfo.State.CONNECTED && mListener != null) {

                        if (intent != null) {

                            WifiP2pGroup group
                                    = intent.getParcelableExtra(
                                    WifiP2pManager.EXTRA_WIFI_P2P_GROUP);

                            if (group != null) {
                                String groupNetwork = group.getNetworkName();

                                // The framework may report the group name as the literal string
                                // "null", so that value counts the same as a missing name.
                                if (groupNetwork != null
                                        && !groupNetwork.equalsIgnoreCase("null")) {

                                    // The group still names a network, so this is not
                                    // treated as a connection break.
                                    return;

                                }
                            }
                        }

                        // Every break listener receives the new state because mState is updated
                        // before they are notified.
                        mState = state;
                        mListener.onConnectionBreak(state);

                        for (ConnectionBreakListener listener : mConnectionBreakListeners) {
                            listener.onConnectionBreak(mState);
                        }
                        return;
                    } else if (mState == NetworkInfo.State.CONNECTING && mListener != null) {
                        mState = state;
                        mListener.onConnectionFailed();
                        return;
                    }
                    mState = NetworkInfo.State.UNKNOWN;
                    return;
            }
            // Reached only for CONNECTED and CONNECTING; all other states return from inside the
            // default branch.
            mState = state;

        }
    }

    /**
     * Callers must pass a non-null device. The name is cached even when no listener is set, so
     * getWifiDeviceName can still return it.
     */
    private void notifyWifiDirectDevice(WifiP2pDevice device) {
        mWifiDirectName = device.deviceName;
        if (mDeviceInfoListener != null) {
            mDeviceInfoListener.onDeviceNameAvailable(mWifiDirectName);
        }
    }

    private void printState(NetworkInfo.State state) {
        TransferLog.d("XT2Wifi", "state changed to " + state);
    }

    private void printWifiP2pDevice(WifiP2pDevice device) {
        TransferLog.e("XT2Wifi", "");
        TransferLog.v("XT2Wifi", "\t.deviceAddress = " + device.deviceAddress);
        TransferLog.v("XT2Wifi", "\t.deviceName = " + device.deviceName);
        TransferLog.v("XT2Wifi", "\t.status = " + device.status);
        TransferLog.v("XT2Wifi", "\t.isGroupOwner = " + device.isGroupOwner());
    }

    private void printWifiP2pInfo(WifiP2pInfo p2pInfo) {
        TransferLog.e("XT2Wifi", "onConnectionInfoAvailable");
        TransferLog.e("XT2Wifi", "Group IS " + (p2pInfo.groupFormed ? "" : "NOT ") + "formed");
        TransferLog.e("XT2Wifi", "This device IS " + (p2pInfo.isGroupOwner ? "" : "NOT ") + "group owner");
        TransferLog.e("XT2Wifi", "Group owner address:" + p2pInfo.groupOwnerAddress);
    }

    private void removeGroup() {
        if (mWifiManager != null && mChannel != null) {
            // Group info is requested first, so removeGroup is only called when a group actually
            // exists.
            mWifiManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    if (group != null && mWifiManager != null && mChannel != null) {
                        TransferLog.d("XT2Wifi", "calling removeGroup");
                        mWifiManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {

                            @Override
                            public void onFailure(int reason) {
                                TransferLog.e("XT2Wifi", "removing group failed, reason: " + reason);
                            }

                            @Override
                            public void onSuccess() {
                                TransferLog.d("XT2Wifi", "removing group succeeded");
                            }
                        });
                    }
                }
            });
        }
    }

    private void removePersistentGroup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && mWifiManager != null && mChannel != null
                && mGroupNetworkIdAcquired) {
            TransferLog.d("XT2Wifi", "calling deletePersistentGroup");
            // Goes through a reflection helper and needs API 17 or higher. The id comes from
            // onGroupInfoAvailable.
            WifiP2pManagerHelper.deletePersistentGroup(mWifiManager, mChannel,
                    mGroupNetworkId, new WifiP2pManager.ActionListener() {

                @Override
                public void onFailure(int reason) {
                    TransferLog.e("XT2Wifi",
                            "deleting persistent group failed, reason: " + reason);
                }

                @Override
                public void onSuccess() {
                    TransferLog.d("XT2Wifi", "removing persistent group succeeded");
                    mGroupNetworkIdAcquired = false;
                }
            });
        }
    }

    private void requestDeviceInfo(Context context) {
        // Requesting device info is gated on target SDK Q and on fine location permission.
        // Otherwise the name only arrives through the device-changed broadcast.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.Q)) {
            WifiP2pManager.DeviceInfoListener listener = new WifiP2pManager.DeviceInfoListener() {
                @Override
                public void onDeviceInfoAvailable(WifiP2pDevice wifiP2pDevice) {
                    if (wifiP2pDevice != null) {
                        notifyWifiDirectDevice(wifiP2pDevice);
                    }
                }
            };

            if (PermissionUtil.isPermissionGranted(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                mWifiManager.requestDeviceInfo(mChannel, listener);
            }
        }
    }

    /**
     * Used to store the initial status of Wifi, in case it is off so that we can restore it
     * to the same state once the app is not running.
     * <p>
     * <strong>Careful!</strong> This only needs to be called once when the app first starts.
     *
     * @param state Current status of Wifi service.
     */
    public static void setInitialWifiEnabledState(boolean state) {
        sInitialWifiEnabledStatus = state;
    }

    private void stopPeerDiscovery() {
        stopPeerDiscovery(MAX_RETRY_ATTEMPTS);
    }

    /**
     * Adds a listener to get called when a Wifi connection break occurs.
     *
     * @param listener listener called when connection break occurs.
     */
    public synchronized void addConnectionBreakListener(ConnectionBreakListener listener) {
        mConnectionBreakListeners.add(listener);
    }

    /**
     * Sets the listener that gets device name, peer and Wi-Fi Direct state updates.
     *
     * @param listener to get called on device info changes.
     */
    public void addWifiDeviceInfoListener(WifiDeviceInfoListener listener) {
        mDeviceInfoListener = listener;
    }

    /**
     * Connect to peer.
     * <p>
     * Only a receiver initiates the connection to the peer.
     *
     * @param device to connect to.
     */
    public void connect(WifiP2pDevice device) {
        TransferLog.v("XT2Wifi", "");

        if (device == null) {
            return;
        }

        // The main listener must be set before this call. Moving to CONNECTING first means a drop
        // before CONNECTED is reported as onConnectionFailed rather than as a break.
        mListener.onConnectionSetup();
        handleConnectionChanged(NetworkInfo.State.CONNECTING, null);
        connectToPeer(device);
    }

    /**
     * Disconnects from Wifi network.
     * <p>
     * It is recommended to always call this method regardless of whether connection set up was
     * successful or not, to ensure the Wifi adapter is in a consistent state.
     *
     * @param fullDisconnect when true it unregisters broadcast receivers and resets the original
     *                       Wifi state of the device. If you only want to stop the connection,
     *                       just disconnect normally with fullDisconnect param false.
     */
    public void disconnect(boolean fullDisconnect) {
        TransferLog.d("XT2Wifi", "Disconnecting");

        if (fullDisconnect) {
            // Only a full disconnect stops the broadcast callbacks; a normal disconnect keeps them
            // coming.
            mWifiReceiver.removeListener(this);
        }

        // Each of these is asynchronous and only sends a request, so disconnect returns before any
        // of them has completed.
        stopPeerDiscovery();
        cancelConnect();
        removePersistentGroup();
        removeGroup();

        WifiManager wifi
                = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (fullDisconnect) {
            // Passing UNKNOWN with no intent reports a break to all listeners if the state was
            // CONNECTED.
            handleConnectionChanged(NetworkInfo.State.UNKNOWN, null);
        }
        if (wifi != null) {

            // Restore initial Wifi connectivity state
            if (fullDisconnect
                    && DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.P)
                    && sInitialWifiEnabledStatus != wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(sInitialWifiEnabledStatus);
            }
        }
    }

    /**
     * Returns the current state of the connection.
     *
     * @return State of the connection.
     */
    public NetworkInfo.State getState() {
        return mState;
    }

    /**
     * Get Wi-Fi device name.
     *
     * @return The name of the Wi-Fi device as String.
     */
    public String getWifiDeviceName() {
        return mWifiDirectName;
    }

    /**
     * Tells whether or not this device is the group owner.
     *
     * @return true if this device is owner of the established Wi-Fi group, false otherwise.
     */
    public boolean isGroupOwner() {
        return mIsGroupOwner;
    }

    /**
     * Callback from a {@link WifiDirectBroadcastReceiver}.
     * Fired when a network connectivity change occurs.
     *
     * @param intent Network connectivity change that occurred.
     */
    @Override
    public void onConnectionChanged(Intent intent) {
        TransferLog.v("XT2Wifi", "");
        NetworkInfo networkInfo
                = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        // Assumes the broadcast always carries the network info extra; it is not null-checked.
        NetworkInfo.State state = networkInfo.getState();
        handleConnectionChanged(state, intent);
    }

    /**
     * Dispatched once Wi-Fi Direct connection is fully defined between 2 parties.
     *
     * @param p2pInfo Info on whether this device is client, group owner or formed group.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {
        printWifiP2pInfo(p2pInfo);

        ConnectionUtil.setHostAddress(p2pInfo.groupOwnerAddress);
        mIsGroupOwner = p2pInfo.isGroupOwner;

        TransferLog.e("XT2Wifi", "Wifi connection established!");
        TransferLog.e("Wifi connection established!");

        if (mListener != null) {
            mListener.onConnectionEstablished();
        }
    }

    /**
     * Called when this device information changes, for example when the name of the device changes.
     *
     * @param intent Device changes that occurred.
     */
    @Override
    public void onDeviceChanged(Intent intent) {
        TransferLog.v("XT2Wifi", "");
        WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

        notifyWifiDirectDevice(device);
        printWifiP2pDevice(device);
    }

    /**
     * Callback from a {@link WifiDirectBroadcastReceiver}.
     * Fired once when a Wi-Fi Direct discovery state changes.
     * A sender restarts discovery once it has stopped.
     *
     * @param intent Discovery state change that occurred.
     */
    @Override
    public void onDiscoveryStateChanged(Intent intent) {
        int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);

        // -1 is the default when the extra is missing and matches neither state. Clearing the flag
        // before restarting makes startPeerDiscovery call discoverPeers again instead of only
        // requesting peers.
        if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED
                && mIsPeerDiscoveryEnabled) {
            mIsPeerDiscoveryEnabled = false;
            if (mIsSender) {
                startPeerDiscovery();
            }
        }
    }

    /**
     * Called with the group info requested once connected; stores the group's network id.
     *
     * @param group Info on Wi-Fi group.
     */
    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if (group != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Read through a reflection helper, which needs API 17 or higher.
            mGroupNetworkId = WifiP2pGroupHelper.getNetworkId(group);
            mGroupNetworkIdAcquired = true;
        }
    }

    /**
     * Called with the requested list of peers. Only a receiver passes it on.
     *
     * @param wifiDevices List of devices in range.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList wifiDevices) {
        TransferLog.d("XT2Wifi", "onPeersAvailable");
        if (!mIsSender && mDeviceInfoListener != null) {
            mDeviceInfoListener.onPeersAvailable(wifiDevices);
        }
    }

    /**
     * Callback from a {@link WifiDirectBroadcastReceiver}.
     * Requests the current list of peers.
     */
    @Override
    public void onPeersDiscovered() {
        if (mWifiManager != null) {
            mWifiManager.requestPeers(mChannel, this);
        }
    }

    /**
     * Called when the Wi-Fi Direct state changes, i.e. when it gets enabled or disabled.
     *
     * @param intent Wi-Fi Direct state change that occurred.
     */
    @Override
    public void onStateChanged(Intent intent) {
        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

        if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            TransferApplication.setWifiDirectOn(true);
        } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
            TransferApplication.setWifiDirectOn(false);
        }

        if (mDeviceInfoListener != null) {
            mDeviceInfoListener.onWifiDirectStateChanged();
        }
    }

    /**
     * Removes the specified listener from the internal array of registered objects
     * if that exists. If the object to remove is not present, we silently ignore the
     * attempted operation.
     *
     * @param listener to remove from listeners array.
     */
    public synchronized void removeConnectionBreakListener(ConnectionBreakListener listener) {
        mConnectionBreakListeners.remove(listener);
    }

    /**
     * Clears the {@link #mListener} connection listener.
     *
     * @param listener specified connection listener.
     */
    public void removeConnectionListener(WifiConnectionListener listener) {
        // Clears the listener whatever argument is passed, and removeWifiDeviceInfoListener below
        // behaves the same way.
        mListener = null;
    }

    /**
     * Removes the {@link #mDeviceInfoListener} object from the implementation. This will result
     * in the object callbacks not being propagated. This is usually done when a listener
     * gets de-registered so we don't waste time broadcasting to a non-existing listener.
     *
     * @param listener specified WifiDeviceInfo listener.
     */
    public void removeWifiDeviceInfoListener(WifiDeviceInfoListener listener) {
        mDeviceInfoListener = null;
    }

    /**
     * Sets the {@link #mListener} object as an instance on which the connection callbacks
     * get propagated.
     *
     * @param listener corresponding listener for connection changes.
     */
    public void setWifiConnectionListener(WifiConnectionListener listener) {
        mListener = listener;
    }

    /**
     * Start peer discovery.
     * <p>
     * If discovery is already running, the current peers are requested instead. Failed
     * attempts are retried after a short delay.
     */
    public void startPeerDiscovery() {
        startPeerDiscovery(MAX_RETRY_ATTEMPTS);
    }

    private void cancelConnect(final int attempts) {
        if (mWifiManager != null && mChannel != null) {
            mWifiManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int reason) {
                    TransferLog.d("XT2Wifi", "cancelConnect failed, reason: "
                            + reason);
                    // Stops when the feature is unsupported or once the count reaches 0; from 10
                    // this gives 11 tries in all.
                    if (reason != WifiP2pManager.P2P_UNSUPPORTED && attempts != 0) {
                        // Handler() binds to the looper of the thread running the callback. Here
                        // that is the main looper the channel was created on.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TransferLog.d("XT2Wifi",
                                        "Attempting to cancel connect, attempts left: "
                                                + attempts);
                                cancelConnect(attempts - 1);
                            }
                        }, ATTEMPT_DELAY);
                    }
                }

                @Override
                public void onSuccess() {
                    TransferLog.d("XT2Wifi", "cancelConnect succeeded.");
                }
            });
        }
    }

    private void startPeerDiscovery(final int attempts) {
        // The receiver is registered again on every attempt, including each retry.
        mWifiReceiver.addListener(mContext, this);

        if (mWifiManager != null && mChannel != null) {

            // Discovery is already running, so this only fetches the current peer list.
            if (mIsPeerDiscoveryEnabled) {
                mWifiManager.requestPeers(mChannel, this);
            } else {

                TransferLog.d("XT2Wifi", "starting peer discovery...");

                requestDeviceInfo(mContext);

                mWifiManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onFailure(int reason) {

                        TransferLog.d("XT2Wifi", "peer discovery failed to start, reason: " + reason);

                        // Uses attempts - 1 so the first call plus 9 retries makes 10 tries. When
                        // the retries run out, or the feature is unsupported, only a receiver gets
                        // told that discovery failed.
                        if (reason != WifiP2pManager.P2P_UNSUPPORTED && (attempts - 1 != 0)) {

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    TransferLog.d("XT2Wifi", "Attempting to start peer discovery, attempts: " + attempts);
                                    startPeerDiscovery(attempts - 1);
                                }
                            }, ATTEMPT_DELAY);
                        } else if (!mIsSender && mDeviceInfoListener != null) {
                            mDeviceInfoListener.onPeerDiscoveryFailure();
                        }
                    }

                    @Override
                    public void onSuccess() {
                        TransferLog.d("XT2Wifi", "peer discovery successfully started!");
                        mWifiManager.requestPeers(mChannel, WifiConnectionManager.this);
                        // Set after requestPeers is sent. The reply is delivered later on the
                        // looper, so the order does not matter to it.
                        mIsPeerDiscoveryEnabled = true;
                    }
                });
            }
        }
    }

    private void stopPeerDiscovery(final int attempts) {
        if (mWifiManager != null && mChannel != null) {
            // When this device did not start discovery, nothing is sent to the framework.
            if (mIsPeerDiscoveryEnabled) {

                TransferLog.d("XT2Wifi", "stopping peer discovery");

                mWifiManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onFailure(int reason) {
                        TransferLog.d("XT2Wifi", "Peer discovery failed to stop, reason: " + reason);

                        if (reason != WifiP2pManager.P2P_UNSUPPORTED && attempts != 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    TransferLog.d("XT2Wifi", "Attempting to stop peer discovery, attempts left: " + attempts);
                                    stopPeerDiscovery(attempts - 1);
                                }
                            }, ATTEMPT_DELAY);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        TransferLog.d("XT2Wifi", "Peer discovery successfully stopped.");
                        mIsPeerDiscoveryEnabled = false;
                    }
                });
            }
        }
    }
}
