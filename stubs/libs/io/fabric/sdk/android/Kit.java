/*
 * Replacement for the Fabric SDK (io.fabric.sdk.android), whose repository is gone and which no
 * registry here serves. Only what Fabric.with needs of a kit.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * A library that Fabric installs.
 */
public abstract class Kit {

    /**
     * Installs the kit in the app.
     *
     * @param context the application context
     */
    protected abstract void onInstall(Context context);
}
