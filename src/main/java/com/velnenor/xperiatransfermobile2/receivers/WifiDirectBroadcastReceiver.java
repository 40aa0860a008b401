package com.velnenor.xperiatransfermobile2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;

import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One receiver registration is shared by any number of listeners; it is registered when the first
 * listener arrives and unregistered when the last leaves.
 */
public class WifiDirectBroadcastReceiver extends BroadcastReceiver {

    /**
     * Listener interface for calling back the intent filter.
     */
    public interface WifiDirectListener {
        /**
         * Method called when connection changes.
         *
         * @param intent
         *            The intent that was broadcast.
         */
        void onConnectionChanged(Intent intent);

        /**
         * Method called when discovery starts or stops.
         *
         * @param intent
         *            The intent that was broadcast.
         */
        void onDiscoveryStateChanged(Intent intent);

        /**
         * Method called when device state changes.
         *
         * @param intent
         *            The intent that was broadcast.
         */
        void onDeviceChanged(Intent intent);

        /**
         * Method called when list of peers change.
         */
        void onPeersDiscovered();

        /**
         * Method called the state of the WiFi changes.
         *
         * @param intent
         *            The intent that was broadcast.
         */
        void onStateChanged(Intent intent);

    }

    /**
     * Kept from the most recent addListener call and used for unregistering, so listeners should
     * be added and removed with the same context.
     */
    private Context mContext;

    /**
     * Guards against unregistering twice, which throws IllegalArgumentException.
     */
    private boolean mIsRegistered;

    /**
     * Copy-on-write so listeners may add or remove themselves from inside a callback without
     * breaking the dispatch loop.
     */
    private Set<WifiDirectListener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Adds listener.
     *
     * @param context
     *            A context.
     * @param listener
     *            A WifiDirectListener.
     */
    public void addListener(Context context, WifiDirectListener listener) {
        mContext = context;
        // The filter is registered only when the set is empty, so a duplicate listener or later
        // listeners never cause a second registration.
        if (mListeners.isEmpty()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
            context.registerReceiver(this, intentFilter);
            mIsRegistered = true;
        }
        // Adding a listener that is already present changes nothing and skips the log line.
        if (mListeners.add(listener)) {
            TransferLog.d("XT2Wifi", "Broadcast listener added");
        }
    }

    /**
     * Removes listener and unregisters broadcast receiver if it was the last
     * one.
     *
     * @param listener
     *            The WifiDirectListener to be removed.
     */
    public void removeListener(WifiDirectListener listener) {
        if (mListeners.remove(listener)) {
            TransferLog.d("XT2Wifi", "Broadcast listener removed");
        }
        // Runs even when the listener was not present, so calling this with an empty set still
        // unregisters if registered.
        if (mListeners.isEmpty() && mIsRegistered) {
            mContext.unregisterReceiver(this);
            mIsRegistered = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        TransferLog.i("XT2Wifi", action);
        // A broadcast with a null action would throw NullPointerException at this switch.
        switch (action) {
            // Broadcast intent action indicating that the state of Wi-Fi p2p
            // connectivity has changed.
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                for (WifiDirectListener listener : mListeners) {
                    listener.onConnectionChanged(intent);
                }
                break;
            // Device changes go to every listener, regardless of which one registered the filter.
            case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                for (WifiDirectListener listener : mListeners) {
                    listener.onDeviceChanged(intent);
                }
                break;
            // Peer changes carry no intent to listeners, so they must query the peer list
            // themselves.
            case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                for (WifiDirectListener listener : mListeners) {
                    listener.onPeersDiscovered();
                }
                break;
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                // -1 is logged when the extra is absent.
                TransferLog.d("XT2Wifi", "Wifi p2p state changed to: " +
                        intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1));
                for (WifiDirectListener listener : mListeners) {
                    listener.onStateChanged(intent);
                }
                break;
            case WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION:
                TransferLog.d("XT2Wifi", "Wifi p2p discovery state changed to: " +
                        intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1));
                for (WifiDirectListener listener : mListeners) {
                    listener.onDiscoveryStateChanged(intent);
                }
                break;
            default:
                //Nothing to be done if action was not recognized.
        }
    }
}
