package com.velnenor.gagtmhelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Map;

/**
 * Loads the Google Tag Manager container and pushes screens, events and values to its data layer,
 * from where the container's tags send them to Google Analytics.
 */
public final class GaGtmUtils {

    private static final String TAG = "GaGtmUtils";

    /** Data layer event that the container's screen-view tag fires on. */
    private static final String EVENT_OPEN_SCREEN = "openScreen";
    /** Data layer event that the container's event tag fires on. */
    private static final String EVENT_TRACK = "trackEvent";

    private static GaGtmUtils sInstance;

    /**
     * Listener for the end of the container load.
     */
    public interface OnContainerLoadedListener {
        /**
         * Called on the main thread once the load finished or timed out.
         *
         * @param success true if a container was loaded in time
         */
        void onContainerLoaded(boolean success);
    }

    private volatile ContainerHolder mContainerHolder;
    private volatile DataLayer mDataLayer;

    private GaGtmUtils() {
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized GaGtmUtils getInstance() {
        if (sInstance == null) {
            sInstance = new GaGtmUtils();
        }
        return sInstance;
    }

    /**
     * Starts loading the container on a worker thread. The listener is told the result, or failure
     * if the load has not finished within the timeout.
     *
     * @param context                   any context of the app
     * @param containerId               the container id
     * @param defaultContainerRawRes    raw resource of the bundled default container
     * @param preferNonDefault          true to prefer a saved or fresh container to the default
     * @param timeoutSeconds            how long to wait for the container
     * @param listener                  told the result on the main thread
     */
    public void init(Context context, final String containerId, final int defaultContainerRawRes,
            final boolean preferNonDefault, int timeoutSeconds,
            final OnContainerLoadedListener listener) {
        final TagManager tagManager = TagManager.getInstance(context);
        // Set before the load starts, so pushToDataLayer accepts values as soon as init has run,
        // even before any container is loaded.
        mDataLayer = tagManager.getDataLayer();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A one-element array lets both runnables read and set the flag. Both run on the main
        // thread, so no lock is needed.
        final boolean[] reported = new boolean[1];
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (!reported[0]) {
                    reported[0] = true;
                    Log.w(TAG, "Container " + containerId + " not loaded in time");
                    // The load may still finish later. Its result is then ignored, and
                    // mContainerHolder stays null for this init.
                    listener.onContainerLoaded(false);
                }
            }
        };
        // Multiplied in long, so a large timeout cannot overflow int: 30 gives 30000 ms.
        mainHandler.postDelayed(timeout, timeoutSeconds * 1000L);
        // Each init call has its own flag and timeout, so calling it again starts an independent
        // load.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ContainerHolder holder = preferNonDefault
                        ? tagManager.loadContainerPreferNonDefault(containerId,
                                defaultContainerRawRes)
                        : tagManager.loadContainerDefaultOnly(containerId, defaultContainerRawRes);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both this and the timeout run on the main thread, so only one reports.
                        if (!reported[0]) {
                            reported[0] = true;
                            // Removed so the timeout does not stay queued on the main looper.
                            mainHandler.removeCallbacks(timeout);
                            // Set only when the result arrives before the timeout.
                            mContainerHolder = holder;
                            listener.onContainerLoaded(true);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * @return the holder of the loaded container, or null until a load succeeded
     */
    public ContainerHolder getContainerHolder() {
        return mContainerHolder;
    }

    /**
     * Pushes a screen view.
     *
     * @param screenName name of the screen shown
     */
    public void pushAppView(String screenName) {
        pushToDataLayer(DataLayer.mapOf("event", EVENT_OPEN_SCREEN, "screenName", screenName));
    }

    /**
     * Pushes an event.
     */
    public void pushEvent(String category, String action, String label, long value) {
        pushToDataLayer(DataLayer.mapOf("event", EVENT_TRACK, "eventCategory", category,
                "eventAction", action, "eventLabel", label, "eventValue", value));
    }

    /**
     * Pushes values to the data layer. Ignored before {@link #init} was called.
     *
     * @param values the values to push
     */
    public void pushToDataLayer(Map<String, Object> values) {
        // Read once into a local, since a later init may replace the volatile field between the
        // check and the push.
        DataLayer dataLayer = mDataLayer;
        if (dataLayer != null) {
            if (GaGtmLog.isEnabled()) {
                Log.d(TAG, "push " + values);
            }
            dataLayer.push(values);
        } else {
            // Values pushed before init are dropped, not queued.
            Log.w(TAG, "Not initialized, dropped " + values);
        }
    }
}
