/*
 * Replacement for the Play Core library (old monolithic com.google.android.play:core), which no
 * registry here serves. Only the members the app calls.
 */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of an app-store request. The app-store stand-in always finishes its requests at
 * once and with success, so a task holds its result from the start. As with a finished task of the
 * library, a listener added later is called on the main thread, after the current message.
 *
 * @param <ResultT> type of the result
 */
public class Task<ResultT> {

    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    private final ResultT mResult;

    /**
     * Creates a task that finished with success.
     *
     * @param result the result of the request
     */
    public Task(ResultT result) {
        mResult = result;
    }

    /**
     * Adds a listener that gets the result when the task succeeds.
     *
     * @param listener called on the main thread with the result
     * @return this task
     */
    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(mResult);
            }
        });
        return this;
    }

    /**
     * Adds a listener for a failure. The task succeeded, so it is never called.
     *
     * @param listener the failure listener
     * @return this task
     */
    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
