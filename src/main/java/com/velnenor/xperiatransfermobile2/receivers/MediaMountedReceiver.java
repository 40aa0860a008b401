package com.velnenor.xperiatransfermobile2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * BroadcastReceiver dedicated to monitor changes on mounted media,
 * namely 'media_mounted' and external, ejected, badly removed and similar.
 */
public class MediaMountedReceiver extends BroadcastReceiver {

    /**
     * A list, so the same listener can be added twice. removeListener drops every copy.
     */
    private List<MediaMountedListener> listeners = new ArrayList<MediaMountedListener>();

    private Context mContext;

    /**
     * Null until the first broadcast, so that first broadcast always notifies.
     */
    private Boolean mIsMediaPresent = null;

    private IntentFilter mediaStatus = new IntentFilter();

    /**
     * @param action The received intent action.
     * @return True if the action tells that media is mounted.
     */
    private boolean isMediaPresent(String action) {
        return Intent.ACTION_MEDIA_MOUNTED.equals(action);
    }

    /**
     * Notifies all listeners about media status changes.
     */
    private void notifyListeners() {
        for (MediaMountedListener mediaMountedListener : listeners) {
            mediaMountedListener.onMediaStatusChanged();
        }
    }

    /**
     * Registers the listener.
     * 
     * @param context A suitable context to register <code>this</code> receiver.
     * @param listener The new listener
     */
    public void addListener(Context context, MediaMountedListener listener) {
        Intent lastSticky = null; // Check on late registration: if there was a media already.
        // Only the first listener registers. Later ones share that registration and the first
        // context.
        if (listeners.isEmpty()) {
            mContext = context;
            mediaStatus = new IntentFilter();
            mediaStatus.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            mediaStatus.addAction(Intent.ACTION_MEDIA_EJECT);
            mediaStatus.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media intents carry a file: URI. Once the filter has a scheme, only intents whose
            // data has that scheme match.
            mediaStatus.addDataScheme("file");
            mediaStatus.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Returns the last sticky intent that matches, so a non-null result means a media
            // event was already broadcast.
            lastSticky = mContext.registerReceiver(MediaMountedReceiver.this, mediaStatus);
        }
        listeners.add(listener);
        if (lastSticky != null) {
            // Only the new listener is told. mIsMediaPresent is left unchanged.
            listener.onMediaStatusChanged();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every action except MOUNTED counts as media absent.
        final boolean isMediaPresent = isMediaPresent(intent.getAction());

        if (mIsMediaPresent == null || mIsMediaPresent != isMediaPresent) {
            mIsMediaPresent = isMediaPresent;
            notifyListeners();
        }
    }

    /**
     * Unregisters the listener.
     * 
     * @param listener The listener to be unregistered.
     */
    public void removeListener(MediaMountedListener listener) {
        for (Iterator<MediaMountedListener> i = listeners.iterator(); i.hasNext();) {
            MediaMountedListener next = i.next();
            // Compares by identity, not equals.
            if (next == listener) {
                i.remove();
            }
        }
        // Unregisters once the list is empty. A non-null mContext means addListener has registered
        // at least once.
        if (listeners.isEmpty() && mContext != null) {
            mContext.unregisterReceiver(this);
        }
    }

    public interface MediaMountedListener {
        /**
         * Listener contract for changes on mounted media
         */
        public void onMediaStatusChanged();
    }
}
