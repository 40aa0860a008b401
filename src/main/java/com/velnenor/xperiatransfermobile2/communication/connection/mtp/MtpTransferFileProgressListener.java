package com.velnenor.xperiatransfermobile2.communication.connection.mtp;

/**
 * Listener for methods to get called when a mtp file transfer event occurs.
 */
public interface MtpTransferFileProgressListener {
    /**
     * Publishes the progress of fileTransfer.
     *
     * @param progress current file progress.
     */
    void publishFileProgress(long progress);
}
