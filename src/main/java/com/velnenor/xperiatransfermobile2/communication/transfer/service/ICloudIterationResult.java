package com.velnenor.xperiatransfermobile2.communication.transfer.service;

/**
 * Iteration result state. Result state which will be triggered when an iteration produces a result
 * that needs is needed to be handled or displayed to the user.
 *
 */
public enum ICloudIterationResult {
    /**
     * This is the default meaning no result needs handling. Fields of this type start as null
     * rather than NONE unless set.
     */
    NONE,
    /**
     * Login to iCloud is required.
     */
    LOGIN_REQUIRED,

    /**
     * Login to iCloud was a success.
     */
    LOGIN_SUCCESS,

    /**
     * User needs to select a trusted device for verification.
     */
    SELECT_TRUSTED_DEVICE,

    /**
     * Authentication is required.
     */
    AUTHENTICATION_REQUIRED,

    /**
     * Two factor authentication is required.
     */
    TWO_FACTOR_AUTH_REQUIRED,

    /**
     * User needs to verify they want to start backup / restore.
     */
    START_BACKUP,

    /**
     * Manifest fetch has been completed.
     */
    MANIFEST_FETCH_COMPLETED,

    /**
     * Transferring data to iCloud / restoring data from iCloud is complete.
     */
    RESTORE_COMPLETED,
}
