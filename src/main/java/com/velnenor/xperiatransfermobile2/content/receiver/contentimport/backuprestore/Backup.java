/*
 * Runs a full backup of one content type's app package into a backup file, off the main thread.
 * startBackup resolves the package and the target file, then hands both to a DoBackup task on the
 * thread pool executor. The task writes the backup into a temp file in the app's files dir through
 * an SDK-specific helper call, copies that temp file to the target, and reports done or failed to
 * the inherited listener on the main thread. Content types merged straight into a provider skip
 * the backup and count as a success.
 */
package com.velnenor.xperiatransfermobile2.content.receiver.contentimport.backuprestore;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.reflection.BackupManagerHelper;
import com.velnenor.xperiatransfermobile2.content.file.FileInformation;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ContentOperation;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportContentInformation;
import com.velnenor.xperiatransfermobile2.util.ContentMap;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Backs up content through a full backup, counterpart of Restore
 */
public class Backup extends ContentOperation {

    /**
     * Backup constructor
     * @param encryptionPassword - encryption password if any
     */
    public Backup(Context context, String encryptionPassword) {
        super(Operation.BACKUP, context, encryptionPassword);
        mEncryptionPassword = encryptionPassword;
    }

    /**
     * Starts backup of content
     * @param info contains information about the content
     */
    public void startBackup(ImportContentInformation info) {
        // The package to back up is resolved from the content type together with the iOS-transfer
        // preference.
        String packageName = ContentMap.getPackageName(
                info.getContentType(true), XTPreferences.isIOSTransfer(mContext)
        );
        File file = FileUtil.createBackupFile(mContext, info.getContentType(true));

        TransferLog.i("startBackup for " + info.getContentType(true) + ", file=" + file);
        TransferLog.d("packageName=" + packageName);

        // The task is kept in the inherited mTask field, and the thread pool executor lets it run
        // alongside other tasks instead of queuing behind them on the default serial executor.
        mTask = new DoBackup(info, file, packageName);
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Backup task needed to run backup
     */
    private class DoBackup extends AsyncTask<String, Void, Boolean> {
        /**
         * These inputs are captured on the calling thread and read by both doInBackground and
         * onPostExecute; file is the final target that the temp backup is copied into.
         */
        ImportContentInformation info;
        File file;
        String packageName;

        private DoBackup(ImportContentInformation info, File file, String packageName) {
            this.info = info;
            this.file = file;
            this.packageName = packageName;
        }

        /**
         * Backup task
         * @param params not used
         * @return Boolean for success or not
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // The merge check comes before the provisioning check, so merged types report success
            // even on a device that is not provisioned.
            if (info.getContentType(true).shouldMergeToProviderIfPossible()) {
                TransferLog.d(info.getContentType(true).name()
                        + " is merged directly to provider, return");
                return true;
            }

            if (!DeviceUtil.deviceIsProvisioned(mContext)) {
                TransferLog.e("Full backup not supported before setup. Doesn't make sense to "
                                + "do a full backup prior to setup.");
                return false;
            }

            // create and open temporary backup file
            File temp = null;
            ParcelFileDescriptor pfd = null;
            boolean success = false;
            try {
                // The backup is written to a temp file in the app's private files dir first; if
                // creating it fails, temp stays null and the copy step below is skipped.
                temp = File.createTempFile("temp", null, mContext.getFilesDir());
                pfd = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE);

                // Each run gets a fresh observer that starts as successful; only a timeout
                // callback turns it false, and its result is read right after the helper call
                // returns.
                FullBackupRestoreObserver observer = new FullBackupRestoreObserver();
                String[] packages = new String[]{packageName};
                // Each SDK range uses a helper overload with a different number of leading boolean
                // flags: SDK 19 (KITKAT) and lower passes five, SDK 20 to 29 passes seven, and SDK
                // 30 (R) and up passes eight with the last one true. For example, SDK 29 takes the
                // middle branch.
                int apiLevel = Build.VERSION.SDK_INT;
                if (apiLevel <= Build.VERSION_CODES.KITKAT) {
                    BackupManagerHelper.fullBackupWithoutConfirm(pfd, false, false, false, false,
                        false, packages, null, mEncryptionPassword, observer);
                    success = observer.isSuccess();
                } else if (apiLevel < Build.VERSION_CODES.R) {
                    BackupManagerHelper.fullBackupWithoutConfirm(pfd, false, false, false, false,
                        false, false, false, packages, null, mEncryptionPassword, observer);
                    success = observer.isSuccess();
                } else {
                    BackupManagerHelper.fullBackupWithoutConfirm(pfd, false, false, false, false,
                        false, false, false, true, packages,
                        null, mEncryptionPassword, observer);
                    success = observer.isSuccess();
                }
            } catch (SecurityException ex) {
                TransferLog.e("Failed to create backup file, does not have enough permission.", ex);
            } catch (FileNotFoundException ex) {
                TransferLog.e("Failed to open file.", ex);
            } catch (IllegalArgumentException ex) {
                TransferLog.e("Failed to backup data.", ex);
            } catch (NoSuchMethodError e) {
            } catch (IOException e) {
                TransferLog.e("Failed to create temp file.", e);
            } finally {
                // The descriptor is closed on every path, failures included, before the temp file
                // is copied.
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        TransferLog.e("Failed to close descriptor.", e);
                    }
                }
            }

            // copy the temporary backup into the target file; a failed copy fails the backup
            if (temp != null) {
                try {
                    FileUtil.copyFile(temp, file);
                } catch (IOException e) {
                    success = false;
                }
                // The temp file is deleted whether or not the backup or the copy succeeded.
                temp.delete();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // With no listener registered, the result is dropped.
            if (mListener != null) {
                if (success) {
                    // On success the target file becomes the content's backup info, and that info
                    // takes its IV from the main content's extraction info, so both carry the same
                    // IV.
                    info.updateBackupInfo(new FileInformation(file));
                    info.getBackupInfo().setIV(info.getMainContentInformation()
                            .getExtractionInfo().getIV());

                    mListener.onOperationDone(mOperation, info);
                } else {
                    mListener.onOperationFailed(mOperation, info);
                }
            }
        }
    }
}
