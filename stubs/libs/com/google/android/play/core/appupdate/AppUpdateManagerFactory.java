/*
 * Replacement for the Play Core library (old monolithic com.google.android.play:core), which no
 * registry here serves. It stands in for the app store's update service: the store is not on this
 * machine, so every check answers that no update is available.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

/**
 * Creates the {@link AppUpdateManager} that asks the app store about updates of this app.
 */
public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    /**
     * Creates a manager for the app of the given context.
     *
     * @param context any context of the app
     * @return a manager whose checks finish at once with "no update available"
     */
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return new Task<>(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, 0));
            }
        };
    }
}
