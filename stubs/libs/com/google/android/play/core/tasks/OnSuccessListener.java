/*
 * Replacement for the Play Core library (old monolithic com.google.android.play:core), which no
 * registry here serves.
 */
package com.google.android.play.core.tasks;

/**
 * Gets the result of a task that succeeded.
 *
 * @param <ResultT> type of the result
 */
public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
