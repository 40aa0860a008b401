package com.velnenor.xperiatransfermobile2.content.sdcard;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.ArrayList;

/**
 * This class handles the clean up of temporary files and directories.
 */
public class CleanUpManager {

    /**
     * The single instance of CleanUpManager
     */
    private static CleanUpManager sCleanUpManager;

    /**
     * Flag to tell if clean up is running
     */
    private volatile boolean mIsRunning;

    /**
     * A list of all listeners that is waiting for information
     * about that the clean up has finished.
     */
    private ArrayList<CleanUpListener> mCleanupListeners = new ArrayList<CleanUpListener>();

    /**
     * Flag to tell if clean up intends to delete folders on the sd card
     */
    private boolean mShouldRemoveSdCardTemp;

    /**
     * Private constructor
     */
    private CleanUpManager() {
    }

    /**
     * Notify all listeners that the clean up have finished
     */
    private void cleanupFinished() {
        ArrayList<CleanUpListener> listeners = mCleanupListeners;

        // Replaced rather than cleared, so each listener is notified for one run only and a
        // listener added during notification waits for the next run.
        mCleanupListeners = new ArrayList<CleanUpListener>();

        for (CleanUpListener listener : listeners) {
            listener.onFinished();
        }
    }

    /**
     * Get the clean up manager instance, creates one if not created
     * @return {@link CleanUpManager} instance
     */
    public static synchronized CleanUpManager getInstance() {
        if (sCleanUpManager == null) {
             sCleanUpManager = new CleanUpManager();
        }

        return sCleanUpManager;
    }

    /**
     * Add listener that will be informed when clean up is finished
     * @param listener the listener that should be notified
     */
    public void addListener(CleanUpListener listener) {
        mCleanupListeners.add(listener);
    }

    /**
     * Tell if sd card clean up is running
     * @return true if sd card clean up is running, false otherwise
     */
    public boolean isSdCardCleanupRunning() {
        // True only while a task runs that was started with removeSdCardTemp set.
        return mIsRunning && mShouldRemoveSdCardTemp;
    }

    /**
     * Start clean up process with no <code>CleanupListener</code>
     * @param context {@link Context}
     */
    public void startCleanUp(final Context context) {
        // Never removes sd card temp folders and adds no listener.
        startCleanUp(context, false, null);
    }

    /**
     * Start clean up process
     * @param context {@link Context}
     * @param removeSdCardTemp true if sd card temp folders should be removed, false otherwise
     * @param cleanupListener the listener that should be added for this clean up run
     */
    public void startCleanUp(final Context context, boolean removeSdCardTemp, CleanUpListener cleanupListener) {
        if (cleanupListener != null) {
            mCleanupListeners.add(cleanupListener);
        }

        // A running sd card clean up already covers a request without sd card removal, and a
        // repeated sd card request, so those are dropped; the listener added above is still
        // notified when the running task finishes.
        if (isSdCardCleanupRunning() && (mShouldRemoveSdCardTemp || !removeSdCardTemp)) {
            return;
        }

        // Set before the task starts so isSdCardCleanupRunning reports the new mode as soon as the
        // task marks itself running.
        mShouldRemoveSdCardTemp = removeSdCardTemp;

        CleanUpTask task = new CleanUpTask(context);
        task.execute();
    }

    /**
     * Background task that disables the message receivers and deletes the temporary directories.
     */
    class CleanUpTask extends AsyncTask<Void,Void,Void> {

        /**
         * Context used for the clean up
         */
        private Context context;

        /**
         * Create a clean up task
         * @param context {@link Context}
         */
        CleanUpTask(final Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set on the background thread, so between execute and this point
            // isSdCardCleanupRunning still returns false and a second call can start another task.
            mIsRunning = true;
            // Disables the message receivers and the phone activity
            ((TransferApplication)context.getApplicationContext()).disableMessageReceivers();
            ((TransferApplication)context.getApplicationContext()).disablePhoneActivity();
            FileUtil.clearInternalStorageDirectory(context);
            FileUtil.deleteTempDir(context);
            TransferLog.d("Temp dirs have been deleted");
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // onPostExecute runs on the main thread, so listeners are notified there.
            mIsRunning = false;
            cleanupFinished();
        }
    }

    /**
     * Interface class implemented by classes that will be informed
     * when sd card clean up is finished
     */
    public interface CleanUpListener {

        /**
         * Called when sd card clean up is finished
         */
        void onFinished();
    }
}
