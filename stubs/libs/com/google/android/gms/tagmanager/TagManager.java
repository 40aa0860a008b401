/*
 * Replacement for Google Tag Manager v4 (play-services-tagmanager), which no registry here serves
 * whole. Only the members the app and its GA/GTM helper call. It makes no network requests: a
 * container is always the default one bundled as a raw resource.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Entry point of Tag Manager: loads containers and owns the data layer.
 */
public final class TagManager {

    static final String TAG = "GoogleTagManager";

    private static TagManager sInstance;

    private final Context mContext;
    private final DataLayer mDataLayer = new DataLayer();
    private boolean mVerbose;

    private TagManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * @param context any context of the app
     * @return the process-wide instance
     */
    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager(context);
        }
        return sInstance;
    }

    /**
     * Turns verbose logging of the container and data layer on or off.
     */
    public void setVerboseLoggingEnabled(boolean enableVerboseLogging) {
        mVerbose = enableVerboseLogging;
    }

    /**
     * @return the data layer that receives pushed events and values
     */
    public DataLayer getDataLayer() {
        return mDataLayer;
    }

    /**
     * Loads the newest container: a saved or a fresh one from the network when there is one, else
     * the default. This replacement saves none and has no network, so it is the default container.
     *
     * @param containerId                the container id (GTM-XXXX)
     * @param defaultContainerResourceId raw resource id of the default container
     * @return a holder of the loaded container
     */
    public ContainerHolder loadContainerPreferNonDefault(String containerId,
            int defaultContainerResourceId) {
        return loadContainerDefaultOnly(containerId, defaultContainerResourceId);
    }

    /**
     * Loads a container from the bundled default resource. The resource is a JSON object that maps
     * each value key to its value; a missing or unreadable resource gives an empty container.
     *
     * @param containerId                the container id (GTM-XXXX)
     * @param defaultContainerResourceId raw resource id of the default container
     * @return a holder of the loaded container
     */
    public ContainerHolder loadContainerDefaultOnly(String containerId,
            int defaultContainerResourceId) {
        Map<String, Object> values = new HashMap<>();
        // Reads a flat JSON object of keys and values, not the container format the library reads.
        try (InputStream in = mContext.getResources().openRawResource(defaultContainerResourceId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key));
            }
        } catch (Resources.NotFoundException | IOException | JSONException e) {
            Log.w(TAG, "Default container " + containerId + " not readable: " + e);
        }
        if (mVerbose) {
            Log.v(TAG, "Container " + containerId + " loaded: " + values);
        }
        return new ContainerHolder(new Container(containerId, values));
    }
}
