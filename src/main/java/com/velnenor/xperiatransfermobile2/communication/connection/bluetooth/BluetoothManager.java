package com.velnenor.xperiatransfermobile2.communication.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velnenor.xperiatransfermobile2.reflection.BluetoothAdapterHelper;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bluetooth link of a transfer over cable.
 * <p>
 * Over cable the receiving phone reads the sending phone's Bluetooth name over MTP and the data
 * then travels over an RFCOMM socket between the two. One phone is the server: {@link #start()}
 * makes it discoverable and listens for one RFCOMM connection. The other is the client:
 * {@link #start()} readies it, {@link #discover(String)} searches for the server by its name, and
 * {@link #connect()} connects to the device found.
 * <p>
 * States: {@link State#NONE} until started and after {@link #stop()}; {@link State#LISTEN} while
 * started and not connected (server listening, client ready); {@link State#DISCOVERED} when
 * exactly one device with the searched name was found, or
 * {@link State#MULTIPLE_SAME_NAME_DEVICES_DISCOVERED} when more were;
 * {@link State#CONNECTED} with a connected socket ({@link #getSocket()});
 * {@link State#DISCONNECTED} when the connected link drops; {@link State#CONNECTION_ABORTED} when
 * the server cannot be found or connected in time; {@link State#FAILED} when Bluetooth is missing,
 * off, or refuses an operation. Listeners are told of each change on the main thread.
 */
public class BluetoothManager {

    /**
     * Told of each state change, on the main thread.
     */
    public interface Listener {
        void onBluetoothStateChanged(BluetoothManager.State state);
    }

    public enum Role {
        SERVER,
        CLIENT
    }

    public enum State {
        NONE,
        LISTEN,
        DISCOVERED,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        MULTIPLE_SAME_NAME_DEVICES_DISCOVERED,
        CONNECTION_ABORTED
    }

    /** Service record name and id of the transfer link; both phones use the same. */
    private static final String SERVICE_NAME = "XTM2Transfer";
    /**
     * The server's service record and the client's socket must use this same id, or the client
     * never reaches the listening service.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("779f0eba-2983-456e-aa94-8ca485f2c550");

    /** A discovery runs about 12 s; the search gives up after this many finding nothing. */
    private static final int MAX_DISCOVERY_ATTEMPTS = 3;

    /** The client keeps trying to connect to the found server for this long. */
    private static final long CONNECT_TIMEOUT_MS = 30000;
    /**
     * Pause between connect attempts. With the 30 s timeout this allows at most about 30 attempts,
     * fewer when attempts themselves take time.
     */
    private static final long CONNECT_RETRY_DELAY_MS = 1000;

    /**
     * Whether Bluetooth was on when the app started, null until known. Bluetooth is switched
     * back off on stop when it was off.
     */
    private static Boolean sInitialBluetoothState;

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    /**
     * Listeners run on the main thread whichever thread changed the state.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets listeners be added or removed while a posted notification is iterating over them.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    private boolean mIsServer;
    private State mState = State.NONE;

    /** True between start() and stop(); threads and broadcasts check it before acting. */
    private boolean mStarted;

    /** True while waiting for Bluetooth to be switched on after start(). */
    private boolean mWaitingForAdapter;

    private boolean mReceiverRegistered;

    /** Name of the server the client searches for, null when not searching. */
    private String mPeerName;
    private boolean mDiscovering;
    private int mDiscoveryAttempts;

    /** Devices with the searched name found by the running search, by address. */
    private final Map<String, BluetoothDevice> mFoundDevices = new HashMap<>();

    /** The server found by the search. */
    private BluetoothDevice mPeerDevice;

    private BluetoothServerSocket mServerSocket;

    /** The client socket while it connects, so stop() can break off the attempt. */
    private BluetoothSocket mConnectingSocket;

    /** The connected socket. */
    private BluetoothSocket mSocket;

    /**
     * Broadcasts arrive on the main thread. Every handler is synchronized, so each one runs in
     * turn with the connect and accept threads.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                onDeviceFound(intent);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                onDiscoveryFinished();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra gives ERROR, which matches neither the on nor the off states and
                // is therefore ignored.
                onAdapterStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR));
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                onDeviceDisconnected(
                        (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
        }
    };

    /**
     * @param context the context to register the Bluetooth broadcasts with
     * @param isServer true to be the server, false to be the client
     */
    public BluetoothManager(Context context, boolean isServer) {
        // Holding the application context keeps no activity alive. The receiver is registered and
        // unregistered with this same context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
        // Null on devices without Bluetooth; start() then reports FAILED.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mIsServer = isServer;
    }

    /**
     * Records whether Bluetooth was on when the app started, so it can be switched back off.
     *
     * @param state true if Bluetooth was on
     */
    public static void setInitialBluetoothState(boolean state) {
        sInitialBluetoothState = state;
    }

    /**
     * Sets the role taken by the next {@link #start()}.
     */
    public synchronized void setServer(boolean isServer) {
        mIsServer = isServer;
    }

    public void addListener(Listener listener) {
        // A listener added twice is still told only once per change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public synchronized State getState() {
        return mState;
    }

    /**
     * @return the connected socket, or null when not connected
     */
    public synchronized BluetoothSocket getSocket() {
        return mSocket;
    }

    /**
     * Starts the link in its role: the server listens, the client gets ready to search. Bluetooth
     * is switched on first if it is off.
     */
    public synchronized void start() {
        // mStarted stays false here, so a later connect() aborts and discover() only stores the
        // name.
        if (mAdapter == null) {
            TransferLog.e("Bluetooth is not available");
            setState(State.FAILED);
            return;
        }
        mStarted = true;
        // Registered before enable(), so the STATE_ON broadcast that starts the role cannot be
        // missed.
        registerReceiver();
        try {
            if (!mAdapter.isEnabled()) {
                TransferLog.d("Switching Bluetooth on");
                mWaitingForAdapter = true;
                if (!mAdapter.enable()) {
                    TransferLog.e("Bluetooth is off and cannot be switched on");
                    mWaitingForAdapter = false;
                    setState(State.FAILED);
                }
                // The role starts from onAdapterStateChanged once STATE_ON arrives.
                return;
            }
        } catch (SecurityException e) {
            TransferLog.e("No permission to use Bluetooth", e);
            mWaitingForAdapter = false;
            setState(State.FAILED);
            return;
        }
        startRole();
    }

    /**
     * Searches for the server with the given Bluetooth name (the name the sending phone stored in
     * its p2p info). If Bluetooth is still being switched on, the search starts once it is on.
     *
     * @param peerDeviceName the server's Bluetooth name
     */
    public synchronized void discover(String peerDeviceName) {
        TransferLog.secureLog("Discover Bluetooth device: " + peerDeviceName);
        mPeerName = peerDeviceName;
        // A new search drops the previous result and restarts the attempt count.
        mPeerDevice = null;
        mFoundDevices.clear();
        mDiscoveryAttempts = 0;
        registerReceiver();
        // Before start(), or while Bluetooth is still coming on, only the name is kept;
        // startRole() begins the search later.
        if (mAdapter != null && mStarted && !mWaitingForAdapter) {
            startDiscovery();
        }
    }

    /**
     * Connects, in the background, to the server that {@link #discover(String)} found. Gives
     * {@link State#CONNECTED}, or {@link State#CONNECTION_ABORTED} if no connection is made in
     * time.
     */
    public synchronized void connect() {
        if (!mStarted || mPeerDevice == null) {
            TransferLog.e("No Bluetooth device to connect to");
            setState(State.CONNECTION_ABORTED);
            return;
        }
        // A second call while connected or connecting does nothing.
        if (mState == State.CONNECTED || mConnectingSocket != null) {
            return;
        }
        // Copied because stop() clears mPeerDevice while the thread may still be starting.
        final BluetoothDevice device = mPeerDevice;
        // A running discovery slows down RFCOMM connections, so it is cancelled before connecting.
        cancelDiscovery();
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectToServer(device);
            }
        }, "BluetoothConnect").start();
    }

    /**
     * Stops searching, listening and connecting, closes the link and, if Bluetooth was off when
     * the app started, switches it back off.
     */
    public void stop() {
        // Fields are cleared under the lock so the worker threads see them gone. The sockets are
        // closed afterwards, outside the lock. A worker woken by the close finds mStarted false
        // and reports nothing.
        Closeable[] sockets;
        synchronized (this) {
            mStarted = false;
            mWaitingForAdapter = false;
            mPeerName = null;
            mPeerDevice = null;
            mFoundDevices.clear();
            // Snapshot of the sockets, taken before the fields are nulled.
            sockets = new Closeable[] {mServerSocket, mConnectingSocket, mSocket};
            mServerSocket = null;
            mConnectingSocket = null;
            mSocket = null;
            cancelDiscovery();
            unregisterReceiver();
        }
        for (Closeable socket : sockets) {
            close(socket);
        }
        // Runs before listeners are told NONE.
        restoreInitialState();
        synchronized (this) {
            // A repeated stop() tells the listeners nothing.
            if (mState != State.NONE) {
                setState(State.NONE);
            }
        }
    }

    /**
     * Called from start() or from the STATE_ON broadcast; both callers hold the lock.
     */
    private void startRole() {
        if (mIsServer) {
            makeDiscoverable();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listen();
                }
            }, "BluetoothAccept").start();
        }
        // LISTEN is set before the search starts. A failure inside startDiscovery() therefore
        // leaves FAILED as the last state rather than being overwritten.
        setState(State.LISTEN);
        if (!mIsServer && mPeerName != null) {
            startDiscovery();
        }
    }

    /**
     * The client finds the server only while the server is discoverable. Setting the scan mode
     * is a privileged call on recent platforms; without it the server is found only if the user
     * has made it discoverable.
     */
    private void makeDiscoverable() {
        try {
            if (!BluetoothAdapterHelper.setScanMode(mAdapter,
                    BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)) {
                TransferLog.w("Bluetooth could not be made discoverable");
            }
        } catch (IllegalArgumentException | SecurityException e) {
            TransferLog.w("Bluetooth could not be made discoverable: " + e.getMessage());
        }
    }

    /**
     * Server thread: accepts one connection.
     */
    private void listen() {
        BluetoothServerSocket serverSocket = null;
        try {
            // Created on this thread. If stop() ran meanwhile, the socket is closed at once and
            // never published.
            serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
            synchronized (this) {
                if (!mStarted) {
                    close(serverSocket);
                    return;
                }
                mServerSocket = serverSocket;
            }
            TransferLog.d("Waiting for Bluetooth client");
            // Blocks until a client connects or the server socket is closed.
            BluetoothSocket socket = serverSocket.accept();
            synchronized (this) {
                // Only one connection is accepted. Closing the server socket afterwards turns away
                // any further client. stop() may already have taken the field.
                if (mServerSocket == serverSocket) {
                    mServerSocket = null;
                }
            }
            close(serverSocket);
            onConnected(socket);
        } catch (IOException | SecurityException e) {
            close(serverSocket);
            synchronized (this) {
                // Closing the server socket in stop() also ends accept() with an exception
                if (mStarted && mServerSocket == serverSocket) {
                    TransferLog.e("Bluetooth listen failed", e);
                    mServerSocket = null;
                    setState(State.FAILED);
                }
            }
        }
    }

    /**
     * Client thread: connects to the server, retrying until the connect timeout.
     */
    private void connectToServer(BluetoothDevice device) {
        // elapsedRealtime is monotonic, so changing the wall clock does not move the deadline.
        long deadline = SystemClock.elapsedRealtime() + CONNECT_TIMEOUT_MS;
        while (true) {
            BluetoothSocket socket = null;
            try {
                // A fresh socket for each attempt, since a failed one has already been closed.
                socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                synchronized (this) {
                    if (!mStarted) {
                        close(socket);
                        return;
                    }
                    mConnectingSocket = socket;
                }
                socket.connect();
                synchronized (this) {
                    // stop() may have taken and closed the socket while connect() was returning.
                    if (mConnectingSocket == socket) {
                        mConnectingSocket = null;
                    }
                }
                onConnected(socket);
                return;
            } catch (IOException | SecurityException e) {
                close(socket);
                synchronized (this) {
                    // stop() or closeLink() took the socket and closed it. That ends the attempt
                    // without a failure state.
                    if (!mStarted || mConnectingSocket != socket) {
                        // stopped meanwhile
                        return;
                    }
                    mConnectingSocket = null;
                    // The deadline is checked only after a failed attempt, so the total time can
                    // exceed 30 s by the length of one attempt.
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        TransferLog.e("Bluetooth connect timed out", e);
                        setState(State.CONNECTION_ABORTED);
                        return;
                    }
                }
                TransferLog.d("Bluetooth connect failed, retrying: " + e.getMessage());
                // The sleep happens outside the lock so stop() is not held up; the next pass then
                // checks mStarted.
                SystemClock.sleep(CONNECT_RETRY_DELAY_MS);
            }
        }
    }

    /**
     * A connection completed after stop() is closed and never reported.
     */
    private synchronized void onConnected(BluetoothSocket socket) {
        if (!mStarted) {
            close(socket);
            return;
        }
        TransferLog.d("Bluetooth connected");
        mSocket = socket;
        setState(State.CONNECTED);
    }

    private synchronized void startDiscovery() {
        mFoundDevices.clear();
        mDiscoveryAttempts++;
        try {
            if (mAdapter.isDiscovering()) {
                mAdapter.cancelDiscovery();
            }
            // mDiscovering marks the discovery as started by this manager. While it is false,
            // found and finished broadcasts are ignored.
            mDiscovering = mAdapter.startDiscovery();
            if (!mDiscovering) {
                TransferLog.e("Bluetooth discovery could not be started");
                setState(State.FAILED);
            }
        } catch (SecurityException e) {
            TransferLog.e("No permission to discover Bluetooth devices", e);
            mDiscovering = false;
            setState(State.FAILED);
        }
    }

    private synchronized void cancelDiscovery() {
        // Only a discovery this manager started is cancelled.
        if (mDiscovering) {
            mDiscovering = false;
            try {
                mAdapter.cancelDiscovery();
            } catch (SecurityException e) {
                TransferLog.e("No permission to cancel Bluetooth discovery", e);
            }
        }
    }

    private synchronized void onDeviceFound(Intent intent) {
        if (!mDiscovering || mPeerName == null) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        // The name extra can be missing, in which case the device's cached name is used.
        String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
        if (name == null) {
            try {
                name = device.getName();
            } catch (SecurityException e) {
                TransferLog.e("No permission to read Bluetooth device names", e);
            }
        }
        // Exact, case-sensitive match. A device with no readable name never matches.
        if (mPeerName.equals(name)) {
            TransferLog.d("Found Bluetooth device with the searched name");
            // Keyed by address, so one device reported several times counts once.
            mFoundDevices.put(device.getAddress(), device);
        }
    }

    /**
     * A search ends when the discovery does: one match is the server, several are ambiguous, none
     * starts the next attempt until the attempts run out.
     */
    private synchronized void onDiscoveryFinished() {
        // Ignores discoveries started elsewhere and any that finish after stop().
        if (!mDiscovering || !mStarted) {
            return;
        }
        mDiscovering = false;
        if (mFoundDevices.size() == 1) {
            mPeerDevice = mFoundDevices.values().iterator().next();
            setState(State.DISCOVERED);
        } else if (mFoundDevices.size() > 1) {
            // Ambiguous: no device is chosen and mPeerDevice stays null, so connect() aborts.
            setState(State.MULTIPLE_SAME_NAME_DEVICES_DISCOVERED);
        } else if (mDiscoveryAttempts < MAX_DISCOVERY_ATTEMPTS) {
            startDiscovery();
        } else {
            TransferLog.e("Bluetooth device not found");
            setState(State.CONNECTION_ABORTED);
        }
    }

    private synchronized void onAdapterStateChanged(int adapterState) {
        if (!mStarted) {
            return;
        }
        if (adapterState == BluetoothAdapter.STATE_ON && mWaitingForAdapter) {
            mWaitingForAdapter = false;
            startRole();
        } else if (adapterState == BluetoothAdapter.STATE_TURNING_OFF
                || adapterState == BluetoothAdapter.STATE_OFF) {
            // Off states while still waiting for switch-on do not fail the link, since nothing is
            // running yet.
            if (!mWaitingForAdapter) {
                TransferLog.e("Bluetooth was switched off");
                closeLink();
                setState(State.FAILED);
            }
        }
    }

    private synchronized void onDeviceDisconnected(BluetoothDevice device) {
        // Only the drop of the connected peer counts. Disconnections before the link is up, or
        // from other devices, are ignored.
        if (mSocket != null && device != null
                && device.getAddress().equals(mSocket.getRemoteDevice().getAddress())) {
            TransferLog.e("Bluetooth link lost");
            closeLink();
            setState(State.DISCONNECTED);
        }
    }

    private synchronized void closeLink() {
        close(mSocket);
        mSocket = null;
        close(mServerSocket);
        mServerSocket = null;
        close(mConnectingSocket);
        mConnectingSocket = null;
    }

    private void restoreInitialState() {
        // Only when Bluetooth is known to have been off at app start. If the state was never
        // recorded, Bluetooth is left on.
        if (mAdapter != null && Boolean.FALSE.equals(sInitialBluetoothState)) {
            try {
                if (mAdapter.isEnabled()) {
                    TransferLog.d("Switching Bluetooth back off");
                    mAdapter.disable();
                }
            } catch (SecurityException e) {
                TransferLog.e("No permission to switch Bluetooth off", e);
            }
        }
    }

    private synchronized void registerReceiver() {
        // start() and discover() both call this; the receiver is registered once.
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mContext.registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;
        }
    }

    private synchronized void unregisterReceiver() {
        if (mReceiverRegistered) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // hence the flag.
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * mState changes at once, while listeners hear later on the main thread. Each post carries its
     * own state, so listeners see every change in order even when getState() already shows a later
     * one.
     */
    private synchronized void setState(final State state) {
        TransferLog.d("Bluetooth state " + mState + " -> " + state);
        mState = state;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onBluetoothStateChanged(state);
                }
            }
        });
    }

    /**
     * Accepts null. Close errors are ignored because the socket is being dropped.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
