/*
 * Replacement for the Play Core library (old monolithic com.google.android.play:core), which no
 * registry here serves.
 */
package com.google.android.play.core.tasks;

/**
 * Gets the cause of a task that failed.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
