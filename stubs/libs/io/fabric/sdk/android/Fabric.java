/*
 * Replacement for the Fabric SDK (io.fabric.sdk.android), whose repository is gone and which no
 * registry here serves. Only the member the app calls.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Installs Fabric kits, once per process.
 */
public final class Fabric {

    private static Fabric sInstance;

    private Fabric() {
    }

    /**
     * Installs the given kits, unless Fabric is already set up.
     *
     * @param context any context of the app
     * @param kits    the kits to install
     * @return the process-wide instance
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            for (Kit kit : kits) {
                kit.onInstall(context.getApplicationContext());
            }
        }
        return sInstance;
    }
}
