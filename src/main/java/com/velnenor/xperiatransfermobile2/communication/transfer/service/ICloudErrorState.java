package com.velnenor.xperiatransfermobile2.communication.transfer.service;

/**
 * Types of errors which could occur for ICloud backup.
 *
 */
public enum ICloudErrorState {
    /**
     * No error occurred.
     */
    NO_ERROR,

    /**
     * The error is unknown.
     */
    UNKNOWN_ERROR,

    /**
     * The current user is not authorized.
     */
    NOT_AUTHORIZED,

    /**
     * Backup verification code limit has been reached and backup is locked.
     */
    VERIFICATION_CODE_LIMIT,

    /**
     * Backup verification code was wrong.
     */
    VERIFICATION_CODE_ERROR,

    /**
     * Account is currently disabled.
     */
    ACCOUNT_DISABLED,

    /**
     * Connection error.
     */
    CONNECTION_ERROR,

    /**
     * Two factor not supported.
     */
    TWO_FACTOR_NOT_SUPPORTED,

    /**
     * Two factor authorization error.
     */
    TWO_FACTOR_AUTHORIZATION_ERROR,
}
