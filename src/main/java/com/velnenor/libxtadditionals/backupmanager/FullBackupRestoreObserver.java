package com.velnenor.libxtadditionals.backupmanager;

import android.app.backup.IFullBackupRestoreObserver;

import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.TransferredContent;
import com.velnenor.libxtadditionals.apps.ApplicationExtractionListener;

/**
 * An observer for backup and restore operations. This is used to notify when new packages are
 * backed up or restored.
 */
public class FullBackupRestoreObserver extends IFullBackupRestoreObserver.Stub {

    /**
     * Starts true and is only ever set false, by onTimeout; other failures leave it true.
     */
    private boolean mIsSuccessful = true;

    private LibOperationListener mListener;
    private boolean mRestoreInProgress;

    /**
     * Creates a new FullBackupRestoreObserver with the supplied listener to notify when things
     * happen in the backup and restore operation.
     * @param listener The operation listener to use
     */
    public FullBackupRestoreObserver(LibOperationListener listener) {
        // A null listener leaves mListener null, and every callback checks for null before calling
        // it.
        if(listener != null) {
            this.mListener = listener;
            this.mRestoreInProgress = false;
        }
    }

    /**
     * @return false if the operation timed out
     */
    public boolean isSuccessful() {
        return mIsSuccessful;
    }

    @Override
    public void onBackupPackage(String pkg) {
        LibLog.i("onBackupPackage:" + pkg);
        // Per-package backup progress reaches only listeners that implement
        // ApplicationExtractionListener; other listeners get no backup callbacks.
        if (mListener instanceof ApplicationExtractionListener) {
            ((ApplicationExtractionListener) mListener).onBackupPackage(pkg);
        }
    }

    @Override
    public void onEndBackup() {
        LibLog.i("onEndBackup");
    }

    @Override
    public void onEndRestore() {
        LibLog.i("onEndRestore");
        if(mListener != null) {
            // -1 is passed as progress because the observer knows no byte counts.
            mListener.onOperationProgress(-1L);
            mListener.onRestoreComplete();
        }
    }

    @Override
    public void onRestorePackage(String pkg) {
        LibLog.i("onRestorePackage: " + pkg);
        // No progress is reported for the first package; from the second on, each package signals
        // that the one before it has finished.
        if(pkg != null && mRestoreInProgress && mListener != null) {
            mListener.onOperationProgress(-1L);
        }

        mRestoreInProgress = true;
        // Each package is marked INSTALLED when its restore starts, not when it ends, and even if
        // no listener is set.
        TransferredContent.setApplicationPackageState(pkg, TransferredContent.AppInstallState.INSTALLED);
    }

    @Override
    public void onStartBackup() {
        LibLog.i("onStartBackup");
    }

    @Override
    public void onStartRestore() {
        LibLog.i("onStartRestore");
    }

    @Override
    public void onTimeout() {
        LibLog.i("onTimeout");
        mIsSuccessful = false;
    }
}
