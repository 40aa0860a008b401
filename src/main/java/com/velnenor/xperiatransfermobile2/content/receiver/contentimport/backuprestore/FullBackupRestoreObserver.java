/*
 * Collects callbacks from one full backup or restore and reduces them to a single success flag.
 * Every callback only logs, except onTimeout, which also marks the run as failed. The flag is
 * never set back to true, so one instance reports on one run.
 */
package com.velnenor.xperiatransfermobile2.content.receiver.contentimport.backuprestore;

import android.app.backup.IFullBackupRestoreObserver;

import com.velnenor.xperiatransfermobile2.util.TransferLog;

/**
 * Observer to track the backup/restore status
 */
class FullBackupRestoreObserver extends IFullBackupRestoreObserver.Stub {
    /**
     * Starts true, so a run with no timeout callback counts as successful even if no other
     * callback arrived.
     */
    private boolean success = true;

    /**
     * Indicates if the backup/restore succeeded
     * @return - true if successful or false if not
     */
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void onBackupPackage(String name) {
        TransferLog.i("name = [" + name + "]");
    }

    @Override
    public void onEndBackup() {
        TransferLog.i();
    }

    @Override
    public void onEndRestore() {
        TransferLog.i();
    }

    @Override
    public void onRestorePackage(String name) {
        TransferLog.i("name = [" + name + "]");
    }

    @Override
    public void onStartBackup() {
        TransferLog.i("onStartBackup");
    }

    @Override
    public void onStartRestore() {
        TransferLog.i();
    }

    @Override
    public void onTimeout() {
        TransferLog.i();
        success = false;
    }
}
