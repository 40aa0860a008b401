/*
 * Replacement for the Play Core library (old monolithic com.google.android.play:core), which no
 * registry here serves. Only the values the app and its app-store stand-in use, with the
 * library's numbers.
 */
package com.google.android.play.core.install.model;

/**
 * Whether the app store offers an update of this app.
 */
public @interface UpdateAvailability {
    int UPDATE_NOT_AVAILABLE = 1;
    int UPDATE_AVAILABLE = 2;
}
