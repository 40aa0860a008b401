package com.velnenor.xperiatransfermobile2.content;

/**
 * Result of an operation on the backup location.
 */
public enum BackupLocationOperationResult {
    /**
     * The operation succeeded.
     */
    SUCCESS,
    /**
     * The operation failed due to an unspecified error.
     */
    FAILED_GENERIC,
    /**
     * There is not enough free space.
     */
    FAILED_NOT_ENOUGH_SPACE,
    /**
     * The content is too large.
     */
    FAILED_CONTENT_TOO_LARGE,
    FAILED_NOT_DATA,
    /**
     * The current access token is no longer valid.
     */
    INVALID_ACCESS_TOKEN
}
