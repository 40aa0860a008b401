package com.velnenor.xperiatransfermobile2.communication.transfer.service;

/**
 * Enum representing the current state for the iterations between devices.
 *
 */
public enum ICloudIterationState {
    /**
     * Initial iteration state when starting the connect sequence.
     */
    INITIAL,

    /**
     * User needs to input password.
     */
    LOGIN,

    /**
     * User needs to verify they are a trusted device.
     */
    ENTER_AUTENTICATION_CODE,

    /**
     * Downloading manifest files.
     */
    DOWNLOAD_MANIFEST_FILES,

    /**
     * Iteration has been cancelled.
     */
    CANCELLED,

    /**
     * An error occurred during the iteration.
     */
    ERROR,

}
