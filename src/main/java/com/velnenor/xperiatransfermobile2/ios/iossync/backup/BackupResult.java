/*
 * Outcomes of a backup run: not started, success, or one of six error kinds.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.backup;

public enum BackupResult {
    NOT_STARTED,
    SUCCESS,
    ERROR_NETWORK,
    ERROR_NOT_ALL_FILES_TRANSFERRED,
    ERROR_STORAGE_REMOVED,
    ERROR_NOT_ENOUGH_DISK_SPACE,
    ERROR_DATABASE_CORRUPT,
    ERROR_OTHER
}
