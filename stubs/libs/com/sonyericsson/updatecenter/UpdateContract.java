/*
 * Replacement for the update-center provider contract (com.sonyericsson.updatecenter), which no
 * registry here serves. Only the member the app uses. No update-center provider is installed on
 * this machine, so queries on the URI find no provider.
 */
package com.sonyericsson.updatecenter;

import android.net.Uri;

/**
 * Contract of the update-center content provider.
 */
public final class UpdateContract {

    private UpdateContract() {
    }

    /**
     * Application updates, one row per application: {@code CONTENT_URI/<package>} lists the update
     * of a package, {@code CONTENT_URI/<id>} opens an update.
     */
    public static final class ApplicationUpdate {

        public static final Uri CONTENT_URI =
                Uri.parse("content://com.sonyericsson.updatecenter/applicationupdate");

        private ApplicationUpdate() {
        }
    }
}
