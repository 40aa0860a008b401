/*
 * Runs a full restore of one content type from its restore file, off the main thread. startRestore
 * resolves the file and starts a DoRestore task on the thread pool executor. The task copies the
 * file into a temp file in the app's files dir, feeds that copy to the restore helper, and deletes
 * it afterwards. The result goes to the inherited listener as done or failed, or as canceled when
 * stopRestore cancels the task. Content types merged straight into a provider skip the restore and
 * count as a success.
 */
package com.velnenor.xperiatransfermobile2.content.receiver.contentimport.backuprestore;

import android.app.backup.IBackupManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.reflection.BackupManagerHelper;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ContentOperation;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportContentInformation;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Restores content through a full restore
 */
public class Restore extends ContentOperation {

    /**
     * Constructor for Restore
     * @param encryptionPassword - encryption password if any
     */
    public Restore(Context context, String encryptionPassword) {
        super(ContentOperation.Operation.RESTORE, context, encryptionPassword);
    }

    /**
     * Starts restore of content
     * @param info contains information about the content
     */
    public void startRestore(ImportContentInformation info) {
        File file = FileUtil.getRestoreFile(mContext, info.getContentType(true));
        mTask = new DoRestore(file, info);
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Will stop this restore operation and trigger onOperationCanceled
     */
    public void stopRestore() {
        // cancel(true) may interrupt the worker thread; once the task is cancelled, AsyncTask
        // calls onCancelled instead of onPostExecute, so the listener sees a cancel rather than
        // done or failed.
        mTask.cancel(true);
    }

    /**
     * Restore task needed to run restore
     */
    class DoRestore extends AsyncTask<String, Void, Boolean> {
        IBackupManager manager;
        File file;
        ImportContentInformation info;

        /**
         * Constructor for restore task
         * @param file file to restore
         * @param info info about the content
         */
        DoRestore(File file, ImportContentInformation info) {
            this.file = file;
            this.info = info;
        }

        /**
         * Restore task
         * @param params not used
         * @return Boolean for success or not
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // The merge check comes before the provisioning check, so merged types report success
            // even on a device that is not provisioned.
            if (info.getContentType(true).shouldMergeToProviderIfPossible()) {
                TransferLog.d("No need to restore, is merged directly to the provider");
                return true;
            }

            if (!DeviceUtil.deviceIsProvisioned(mContext)) {
                TransferLog.e("Full restore is not supported before setup. Doesn't make sense "
                                + "to do a full restore prior to setup.");
                return false;
            }

            boolean success = false;
            // copy file to the app's private space
            File tempFile = null;
            ParcelFileDescriptor pfd = null;
            try {
                // create temp file in the app's files dir and copy all to that
                tempFile = File.createTempFile("temp", null, mContext.getFilesDir());
                // The source is copied before any descriptor is opened, so the restore reads only
                // the private copy and never opens the source file.
                FileUtil.copyFile(file, tempFile);
                // No create flag is needed here because createTempFile has already made the file.
                pfd = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_WRITE);
                FullBackupRestoreObserver observer = new FullBackupRestoreObserver();
                try {
                    // Only an IllegalArgumentException from the restore call itself is caught
                    // here, with its own log message; success then stays false.
                    BackupManagerHelper.fullRestoreWithoutConfirm(pfd, null,
                            mEncryptionPassword, observer);
                    // success becomes true only when the helper returns and no timeout callback
                    // was observed; any exception leaves it false.
                    success = observer.isSuccess();
                } catch (IllegalArgumentException e){
                    TransferLog.e("Failed to restore data.", e);
                }

            } catch (SecurityException ex) {
                TransferLog.e("Failed to restore file, does not have enough permission.", ex);
            } catch (FileNotFoundException ex) {
                TransferLog.e("Failed to open file.", ex);
            } catch (NoSuchMethodError e) {
            } catch (IOException e) {
                TransferLog.e("Failed to create temp file.", e);
            } finally {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        TransferLog.e("Failed to close descriptor.", e);
                    }
                }
            }
            // The private copy is removed once it exists, after the descriptor has been closed,
            // whatever the outcome.
            if (tempFile != null) {
                tempFile.delete();
            }
            return success;
        }

        @Override
        protected void onCancelled(Boolean success) {
            super.onCancelled(success);
            if (mListener != null) {
                mListener.onOperationCanceled(mOperation);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Unboxing success is sound here because doInBackground always returns a non-null
            // Boolean.
            super.onPostExecute(success);
            if (mListener != null) {
                if (success) {
                    mListener.onOperationDone(mOperation, info);
                } else {
                    mListener.onOperationFailed(mOperation, info);
                }
            }
        }
    }
}
