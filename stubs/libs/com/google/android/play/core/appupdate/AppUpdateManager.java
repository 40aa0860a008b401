/*
 * Replacement for the Play Core library (old monolithic com.google.android.play:core), which no
 * registry here serves. Only the member the app calls.
 */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.tasks.Task;

/**
 * Asks the app store about updates of this app.
 */
public interface AppUpdateManager {

    /**
     * Starts a check for an update of this app.
     *
     * @return a task that yields the update state
     */
    Task<AppUpdateInfo> getAppUpdateInfo();
}
