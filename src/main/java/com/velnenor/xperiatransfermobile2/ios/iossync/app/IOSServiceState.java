package com.velnenor.xperiatransfermobile2.ios.iossync.app;

/**
 * Lifecycle states of the iOS transfer service, from spawn through restore to finished or
 * cancelled.
 */
public enum IOSServiceState {
    STATE_UNKNOWN,

    // iOS service spawned
    STATE_SPAWNED,

    // Preparing for transfer
    STATE_PREPARING_TRANSFER,

    // Ready to restore
    STATE_READY_TO_RESTORE,

    // Restoring the data
    STATE_RESTORING,

    // Reloading
    STATE_RELOADING,

    // Transferring finished
    STATE_FINISHED,

    // Cancelled
    STATE_CANCELLED
}
