/*
 * Replacement for the Play Core library (old monolithic com.google.android.play:core), which no
 * registry here serves. Only the members the app calls.
 */
package com.google.android.play.core.appupdate;

/**
 * The update state of this app as the app store reported it.
 */
public class AppUpdateInfo {

    private final int mUpdateAvailability;
    private final int mAvailableVersionCode;

    AppUpdateInfo(int updateAvailability, int availableVersionCode) {
        mUpdateAvailability = updateAvailability;
        mAvailableVersionCode = availableVersionCode;
    }

    /**
     * @return one of the {@link com.google.android.play.core.install.model.UpdateAvailability}
     *         values
     */
    public int updateAvailability() {
        return mUpdateAvailability;
    }

    /**
     * @return the version code of the update the store offers, or 0 when it offers none
     */
    public int availableVersionCode() {
        return mAvailableVersionCode;
    }
}
