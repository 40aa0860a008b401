package com.velnenor.xperiatransfermobile2.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * AsyncTask with a timer that stops the asynchronous task after a given number of milliseconds.
 * If the timeout has been reached then a @onTimeOut() is called. The inheriting class should
 * implement everything needed in this callback, for example take appropriate action or empty the
 * results.
 */
public abstract class AsyncTaskWithTimer<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {

    private boolean mIsRunning = false;

    private Handler mHandler;

    private int mTimeOutMillis;

    /**
     * Runs on the handler's looper when the timeout fires. It marks the task stopped and
     * calls onTimeOut before cancel(true), so onPostExecute is then not invoked.
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            mIsRunning = false;
            onTimeOut();
            if (AsyncTaskWithTimer.this != null &&
                    AsyncTaskWithTimer.this.getStatus() != Status.FINISHED) {
                AsyncTaskWithTimer.this.cancel(true);
            }
            mHandler.removeCallbacks(this);
        }
    };

    /**
     * Creating an instance of this task.
     *
     * @param timeOutMillis a timeout in milliseconds
     */
    public AsyncTaskWithTimer(int timeOutMillis) {
        this(timeOutMillis, false);
    }

    /**
     * Creating an instance of this task.
     *
     * @param timeOutMillis a timeout in milliseconds
     * @param isRunning     set if the task is running for example but not yet is to be considered
     *                      as running
     */
    public AsyncTaskWithTimer(int timeOutMillis, boolean isRunning) {
        // A thread without a looper posts the timeout to the main looper instead.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        mHandler = new Handler(looper);
        mTimeOutMillis = timeOutMillis;
        mIsRunning = isRunning;
    }

    /**
     * This method is called if the task did not end before the timeout.
     * <p/>
     */
    protected abstract void onTimeOut();

    private void cancelTimeOutTask() {
        mHandler.removeCallbacks(mTimeOutRunnable);
    }

    private void createTimeoutTask() {
        Thread timeoutThread = new Thread() {
            @Override
            public void run() {
                // Posting through a short-lived thread still puts the timeout on the handler's
                // looper. The timer starts only once the background work
                // begins, not at execute().
                mHandler.postDelayed(mTimeOutRunnable, mTimeOutMillis);
            }
        };
        timeoutThread.start();
    }

    @Override
    protected Result doInBackground(Params... params) {
        mIsRunning = true;
        createTimeoutTask();

        return doInBackgroundImpl(params);
    }

    /**
     * Gives you the current state of the task.
     *
     * @return is running
     */
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    protected void onPostExecute(Result result) {
        // When the task finishes in time, this removes the pending timeout before the subclass
        // sees the result.
        cancelTimeOutTask();
        mIsRunning = false;
        onPostExecuteImpl(result);
    }

    /**
     * This is where the same as the implementation as normal asynctasks should be.
     *
     * @param params see super class
     * @return see super class
     */
    protected abstract Result doInBackgroundImpl(Params... params);

    /**
     * This is where the same as the implementation as normal asynctasks should be but it is
     * guaranteed that the task is not timed out. This means that you don't have to check if the
     * task has timed out or not.
     *
     * @param result see super class
     */
    protected abstract void onPostExecuteImpl(Result result);
}
