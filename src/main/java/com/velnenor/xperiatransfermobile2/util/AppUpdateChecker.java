/*
 * Asks an update provider, reached through a content URI looked up by reflection, whether an
 * update exists for a package, and reports the answer to listeners. The public checkUpdate queues
 * a listener and starts a CheckUpdateTask only when the queue was empty. The task runs the private
 * checkUpdate query in the background, then onPostExecute passes the single CheckedParams to every
 * queued listener and clears the queue. The listener list is therefore shared state, and while it
 * is non-empty a check is running.
 */
package com.velnenor.xperiatransfermobile2.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Communicate with UpdateCenter to check update for specific app.
 */
public class AppUpdateChecker {

    private static final String UPDATE_CONTRACT =
            "com.sonyericsson.updatecenter.UpdateContract";
    /**
     * Resolved once when the class loads; it holds null when the contract class or its field
     * cannot be reached.
     */
    public static final Uri UPDATE_CONTENT_URI = resolveUpdateContentUri();
    private static final String UPDATE_VERSION = "version";
    private static final String UPDATE_APPLICATION_ID = "_id";
    private Context mContext;
    /**
     * Listeners waiting for the running check. The list is non-empty while a task is pending and
     * also serves as the lock in isChecking and onPostExecute.
     */
    private List<UpdateCheckListener> mListeners = new ArrayList<>();
    private volatile static AppUpdateChecker sInstance;

    /**
     * The single instance is created on the first call; any context passed on later calls is
     * ignored.
     */
    public static AppUpdateChecker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppUpdateChecker(context);
        }
        return sInstance;
    }

    /**
     * A null context is rejected here, so mContext is never null afterwards.
     */
    private AppUpdateChecker(Context context) {
        if (context != null) {
            mContext = context;
        } else {
            throw new IllegalArgumentException("Context not allowed to be null.");
        }
    }

    public interface UpdateCheckListener {
        public void onUpdateCheckCompleted(CheckedParams param);
    }

    public enum CheckResult {
        UPDATE_AVAILABLE,
        UPDATE_NOT_AVAILABLE,
        CHECK_ERROR
    }

    /**
     * Immutable result. version is null unless the result is UPDATE_AVAILABLE, and appId may be
     * null or empty when no update was found.
     */
    public static class CheckedParams {
        private final CheckResult mResult;
        private final String mVersion;
        private final String mAppId;

        public String getAppId() {
            return mAppId;
        }

        public CheckResult getResult() {
            return mResult;
        }

        public String getVersion() {
            return mVersion;
        }

        private CheckedParams(CheckResult result, String appId, String version) {
            mResult = result;
            mAppId = appId;
            mVersion = version;
        }
    }

    private boolean isChecking() {
        synchronized (mListeners) {
            return !mListeners.isEmpty();
        }
    }

    /**
     * The presence of the contract class is taken to mean the provider is present; any failure to
     * load the class counts as absent.
     */
    private boolean isUpdateCenterAvailable() {
        try {
            Class.forName(UPDATE_CONTRACT);
        } catch (Exception e) {
            TransferLog.d(UPDATE_CONTRACT + " not available");
            return false;
        }
        return true;
    }

    private static Uri resolveUpdateContentUri() {
        try {
            // Reads the static CONTENT_URI field of the nested ApplicationUpdate class.
            // LinkageError is caught as well because class loading can fail with errors, not only
            // exceptions.
            return (Uri) Class.forName(UPDATE_CONTRACT + "$ApplicationUpdate")
                    .getField("CONTENT_URI").get(null);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Check update for application specified by packageName.
     * While a check is running, further requests are queued and get the same result.
     *
     * @param packageName application to check update
     * @param listener     UpdateCheckListener will be called when done
     */
    public void checkUpdate(String packageName, UpdateCheckListener listener) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("packageName not allowed to be empty.");
        }

        // A running check is not restarted. The listener joins the queue and receives that check's
        // result, even if its packageName differs from the one being checked.
        if (isChecking()) {
            mListeners.add(listener);
        } else {
            mListeners.add(listener);

            // Only the caller that finds the queue empty starts a task; AsyncTask requires
            // execute() to be called on the main thread.
            CheckUpdateTask checkUpdateTask = new CheckUpdateTask();
            checkUpdateTask.execute(packageName);
        }
    }


    private CheckedParams checkUpdate(final String packageName) {

        // The result starts as CHECK_ERROR, so an absent provider or a thrown exception leaves
        // that value.
        CheckResult result = CheckResult.CHECK_ERROR;
        String[] projection = new String[]{
                UPDATE_APPLICATION_ID, UPDATE_VERSION
        };
        String version = null;
        String appId = null;
        Cursor cursor = null;
        if (isUpdateCenterAvailable()) {
            // The package name is appended as a path segment, for example the content URI plus
            // "/com.example.app", so the query targets that package's row.
            final Uri queryPackageNameUri = Uri.withAppendedPath(UPDATE_CONTENT_URI, packageName);
            final ContentResolver resolver = mContext.getContentResolver();
            try {
                cursor = resolver
                        .query(queryPackageNameUri, projection, null, null, null);
                // A null cursor leaves CHECK_ERROR. A cursor with no rows leaves appId null and so
                // gives UPDATE_NOT_AVAILABLE.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        appId = cursor.getString(cursor.getColumnIndex(UPDATE_APPLICATION_ID));
                    }
                    if (TextUtils.isEmpty(appId)) {
                        result = CheckResult.UPDATE_NOT_AVAILABLE;
                        TransferLog.d("App update is not available.");
                    } else {
                        result = CheckResult.UPDATE_AVAILABLE;
                        version = cursor.getString(cursor.getColumnIndex(UPDATE_VERSION));
                        TransferLog.d("App update is available: version = " + version);
                    }
                }
            } catch (Exception e) {
                TransferLog.d("Error in checking: " + e);
            } finally {
                // Closing in finally releases the cursor on success and on error alike.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return new CheckedParams(result, appId, version);
    }

    private class CheckUpdateTask extends AsyncTask<String, Void, CheckedParams> {
        @Override
        protected CheckedParams doInBackground(String... params) {
            // Only the first parameter is read; the public checkUpdate passes exactly one package
            // name.
            return checkUpdate(params[0]);
        }

        @Override
        protected void onPostExecute(CheckedParams result) {
            // Every listener is called while the lock is held. The queue is then cleared so the
            // next checkUpdate starts a fresh task.
            synchronized (mListeners) {
                for (UpdateCheckListener listener : mListeners) {
                    listener.onUpdateCheckCompleted(result);
                }
                mListeners.clear();
            }
        }
    }
}
