package com.velnenor.xperiatransfermobile2.ios.iossync.devicelink;

import java.io.IOException;

/**
 * Used when DeviceLink communication fails.
 */
public class DeviceLinkException extends IOException {
    /**
     * Creates a DeviceLinkException with an error message.
     *
     * @param message the error message.
     */
    public DeviceLinkException(String message) {
        // Extends IOException so callers that handle connection errors also catch protocol errors.
        super(message);
    }

    /**
     * Creates a DeviceLinkException with error message and a parent throwable.
     *
     * @param message   the error message.
     * @param throwable the parent throwable.
     */
    public DeviceLinkException(String message, Throwable throwable) {
        // Keeps the underlying I/O failure as the cause.
        super(message, throwable);
    }
}
