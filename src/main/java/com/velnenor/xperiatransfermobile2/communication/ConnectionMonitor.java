/*
 * Tracks whether the internet is reachable and reports it to registered listeners. One shared
 * instance listens for connectivity broadcasts while it has listeners. Each broadcast or update()
 * first reports a preliminary result from local network checks, then runs a background HTTP probe
 * whose outcome is reported as the final result. When no network is found or the probe fails,
 * delayed probes are scheduled a bounded number of times. Removals wait while a probe runs, and
 * removing the last listener tears the instance down so getInstance builds a new one.
 */
package com.velnenor.xperiatransfermobile2.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.velnenor.xperiatransfermobile2.communication.cloudaccess.HttpsConnectionUtil;
import com.velnenor.xperiatransfermobile2.util.AsyncTaskWithTimer;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConnectionMonitor extends BroadcastReceiver {

    /**
     * Cleared by tearDown, so getInstance after teardown creates a fresh monitor.
     */
    private static ConnectionMonitor sInstance;
    private static final IntentFilter CONNECTIVITY_INTENT_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private static final String PROPERTY_KEY_USER_AGENT = "User-Agent";
    private static final String PROPERTY_VALUE_USER_AGENT = "Test";
    private static final String PROPERTY_KEY_CONNECTION = "Connection";
    private static final String PROPERTY_VALUE_CONNECTION = "close";
    /**
     * Probed in order by HttpAsyncTask; the first HTTP 200 ends the probe.
     */
    private static final String[] CONNECTION_TEST_URLS = {
            "https://www.google.com",
            "https://www.amazon.com",
            "https://www.baidu.com",
    };

    // Other constants
    private static final int CONNECTION_TIMEOUT_MILLIS = 5000; // Max execution time for test
    /**
     * With the 5000 ms recheck delay, a connection that stays down is probed five more times,
     * about 25 s of waiting plus probe time, before rechecks stop.
     */
    private static final int MAX_RECHECK_CONNECTION_ATTEMPTS = 5; // Max attempts for rechecking connection
    private static final int CONNECTION_RECHECK_MILLIS = 5000;
    private static final boolean DEBUG = false;

    private Context mContext;
    /**
     * Starts as RESULT_NONE so the first broadcast result differs and is reported; onReceive
     * compares against it to skip repeats.
     */
    private ConnectionMonitorResult mLastResult;
    private CopyOnWriteArraySet<ConnectionMonitorListener> mListeners;
    /**
     * Listeners whose removal was requested while a probe was running; drained after that probe
     * reports.
     */
    private CopyOnWriteArraySet<ConnectionMonitorListener> mListenersToRemove;
    private HttpAsyncTask mConnectionThread;
    /**
     * Keeps a second delayed probe from being scheduled while one is pending; cleared when a probe
     * reports or attempts run out.
     */
    private boolean recheckInProgress;
    private int mRecheckConnectionAttempts = 0;

    private ConnectionMonitor(Context context) {
        mContext = context.getApplicationContext();
        mListeners = new CopyOnWriteArraySet<>();
        mListenersToRemove = new CopyOnWriteArraySet<>();
        mLastResult = ConnectionMonitorResult.RESULT_NONE;
    }

    /**
     * Not synchronized; the first context passed decides mContext until tearDown.
     */
    public static ConnectionMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConnectionMonitor(context);
        }
        return sInstance;
    }

    /**
     * Returns a preliminary result from local checks only, with wifi checked first. It also resets
     * the attempt count and either starts an HTTP probe, if any network is found, or schedules a
     * delayed recheck. The probe's verdict arrives later through updateAndRemove.
     */
    private ConnectionMonitorResult getResult() {
        ConnectionMonitorResult result = ConnectionMonitorResult.RESULT_INTERNET_UNAVAILABLE;
        if (DeviceManager.isInternetAvailableThroughWifi(mContext)) {
            result = ConnectionMonitorResult.PRE_RESULT_INTERNET_AVAILABLE_VIA_WIFI;
        } else if (DeviceManager.isInternetAvailable(mContext)) {
            result = ConnectionMonitorResult.PRE_RESULT_INTERNET_AVAILABLE_VIA_MOBILE;
        }
        mRecheckConnectionAttempts = 0;
        if (result != ConnectionMonitorResult.RESULT_INTERNET_UNAVAILABLE) {
            mConnectionThread = new HttpAsyncTask(CONNECTION_TIMEOUT_MILLIS);
            mConnectionThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            recheckConnection();
        }
        return result;
    }

    /**
     * Records the result before notifying, so onReceive's change check compares against the last
     * value sent.
     */
    private void notifyListeners(ConnectionMonitorResult result) {
        mLastResult = result;
        TransferLog.i("notifyListeners: ConnectionMonitor >> " + result);
        for (ConnectionMonitorListener listener : mListeners) {
            listener.onConnectivityResult(result);
        }
    }

    /**
     * Each call counts one attempt: attempts 1 to 5 post a probe after 5000 ms, and the sixth
     * resets the counter and stops. new Handler() binds to the calling thread's looper, so this
     * must run on a thread that has one.
     */
    private void recheckConnection() {
        if (recheckInProgress) {
            return;
        }
        recheckInProgress = true;
        mRecheckConnectionAttempts++;

        Handler mHandler = new Handler();
        if (mRecheckConnectionAttempts <= MAX_RECHECK_CONNECTION_ATTEMPTS) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    TransferLog.v("Rechecking connection...");
                    mConnectionThread = new HttpAsyncTask(CONNECTION_TIMEOUT_MILLIS);
                    mConnectionThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, CONNECTION_RECHECK_MILLIS);
        } else {
            recheckInProgress = false;
            mRecheckConnectionAttempts = 0;
        }
    }

    public void addListener(ConnectionMonitorListener listener) {
        // The receiver is registered only when the first listener arrives; later additions,
        // including a repeated one, trigger an immediate update instead.
        boolean wasEmpty = mListeners.isEmpty();
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            if (wasEmpty) {
                mContext.registerReceiver(this, CONNECTIVITY_INTENT_FILTER);
            }
        }
        if (!wasEmpty) {
            // update data immediately
            update();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            final ConnectionMonitorResult result = getResult();
            // Only a change in the preliminary result is reported here; the probe's final result
            // follows separately.
            if (mLastResult != result) {
                notifyListeners(result);
            }
        }
    }

    /**
     * Stop listening to connection changes
     */
    public void removeAllListeners() {
        // Passing the live set works because the set iterates over a snapshot; once the last
        // listener goes, tearDown nulls mListeners and the remaining per-listener calls return at
        // the null check.
        removeListeners(mListeners);
    }

    public synchronized void removeListeners(final ConnectionMonitorListener... listeners) {
        if (mListeners == null || mListeners.isEmpty()) {
            return;
        }

        // The running probe's result must still reach these listeners, so removal waits until
        // updateAndRemove drains mListenersToRemove.
        if (mConnectionThread != null && mConnectionThread.isRunning()) {
            Collections.addAll(mListenersToRemove, listeners);
        } else {
            for (ConnectionMonitorListener listener : listeners) {
                mListeners.remove(listener);
            }
            // Removing the last listener unregisters the receiver and drops the singleton.
            if (mListeners.isEmpty()) {
                tearDown();
            }
        }
    }

    public void removeListeners(Set<ConnectionMonitorListener> listeners) {
        for (ConnectionMonitorListener listener : listeners) {
            removeListeners(listener);
        }
    }

    /**
     * Remove all possible references and listeners. Only call onDestroy or on some other point where the application is finished with this class,
     * otherwise this class will stop working.
     */
    synchronized public void tearDown() {
        // After this the instance is unusable, since mContext and mListeners are null.
        mContext.unregisterReceiver(this);
        mListeners = null;
        mListenersToRemove.clear();
        mListenersToRemove = null;
        mContext = null;
        sInstance = null;
    }

    /**
     * Reports the preliminary result even if unchanged; the probe then reports the final one.
     */
    public synchronized void update() {
        if (!mListeners.isEmpty()) {
            notifyListeners(getResult());
        }
    }

    private class HttpAsyncTask extends AsyncTaskWithTimer<Void, Void, Boolean> {

        public HttpAsyncTask(int timeOutMillis) {
            super(timeOutMillis, true);
        }

        @Override
        protected Boolean doInBackgroundImpl(Void... params) {
            // Returns true on the first URL answering HTTP 200; a non-200 reply or any exception
            // moves on to the next URL, and false means none answered 200.
            for (int i = 0; i < CONNECTION_TEST_URLS.length; i++) {
                URL url;
                HttpURLConnection urlConnection = null;
                try {
                    url = HttpsConnectionUtil.getUrl(CONNECTION_TEST_URLS[i]);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty(PROPERTY_KEY_USER_AGENT, PROPERTY_VALUE_USER_AGENT);
                    urlConnection.setRequestProperty(PROPERTY_KEY_CONNECTION, PROPERTY_VALUE_CONNECTION);
                    // 5000 / 3 gives 1666 ms per URL for connecting and the same again for
                    // reading.
                    urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS / CONNECTION_TEST_URLS.length);  // all attempts together fit in the main timeout
                    urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLIS / CONNECTION_TEST_URLS.length);
                    urlConnection.connect();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        TransferLog.v("HttpAsyncTask > " + CONNECTION_TEST_URLS[i] + " OK");
                        return true;
                    }
                } catch (IOException e) {
                    // try the next URL
                } catch (Exception e) {
                    TransferLog.e("Error occurred: " + e.getMessage());
                } finally {
                    // Closes each connection whatever the outcome, including before the early
                    // return.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecuteImpl(Boolean success) {
            updateAndRemove(success);
        }

        @Override
        protected void onTimeOut() {
            // A probe that outlasts the task timeout is treated like a failed one.
            updateAndRemove(false);
        }

        /**
         * Turns a successful probe into a final wifi or mobile result; a null mContext after
         * tearDown, or a success with neither network available, leaves
         * RESULT_INTERNET_UNAVAILABLE. Unlike onReceive, listeners are notified even when the
         * result is unchanged.
         */
        private void updateAndRemove(Boolean success) {
            ConnectionMonitorResult result = ConnectionMonitorResult.RESULT_INTERNET_UNAVAILABLE;
            if (success && mContext != null) {
                if (DeviceManager.isInternetAvailableThroughWifi(mContext)) {
                    result = ConnectionMonitorResult.RESULT_INTERNET_AVAILABLE_VIA_WIFI;
                } else if (DeviceManager.isInternetAvailable(mContext)) {
                    result = ConnectionMonitorResult.RESULT_INTERNET_AVAILABLE_VIA_MOBILE;
                }
            }
            TransferLog.i("From async task >> " + result.toString());
            if (mListeners != null) {
                notifyListeners(result);
            }
            if (mListenersToRemove != null && !mListenersToRemove.isEmpty()) {
                // Copied and cleared first because removeListeners may call tearDown, which clears
                // and nulls mListenersToRemove.
                Set<ConnectionMonitorListener> toRemove = new CopyOnWriteArraySet<>(mListenersToRemove);
                mListenersToRemove.clear();
                removeListeners(toRemove);
            }
            // Cleared before recheckConnection, whose guard would otherwise ignore the call.
            recheckInProgress = false;

            if (result == ConnectionMonitorResult.RESULT_INTERNET_UNAVAILABLE && mContext != null) { // No internet, something is not correct.
                recheckConnection();
            } else {
                // Any available result ends the retry round.
                mRecheckConnectionAttempts = 0;
            }
        }

    }

}
