package com.velnenor.xperiatransfermobile2.content;

import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportListener;

/**
 * TransferControllerListener is used as a callback for Transfer service.
 **/
public interface TransferControllerListener extends ImportListener {

    /**
     * Used to identify when the transfer service has been loaded.
     */
    void onServiceConnected();

    /**
     * Used when one file has been transferred from the sender device.
     *
     * @param contentInformation including the transfer progress.
     */
    void onFileTransferProgress(ContentInformation contentInformation);

    /**
     * Used when one file has been transferred from the sender device.
     *
     * @param contentProgress including the transfer progress.
     */
    void onFileTransferProgress(ContentProgressResult contentProgress);

    /**
     * Used when all the files of a certain type has been transferred from the sender device to the
     * receiver device.
     *
     * @param contentInformation the transferred content.
     */
    void onContentTransferred(ContentInformation contentInformation);

    /**
     * Used when the transfer of a certain type of content from the sender device to the receiver
     * device has failed.
     *
     * @param contentInformation the content that failed.
     */
    void onContentTransferFailed(ContentInformation contentInformation);

    /**
     * Used when all files of type FILE has been transferred from the sender device to the receiver
     * device.
     */
    void onAllTransferFilesTransferred();

    /**
     * Used when all files of all type has been transferred and restored/imported to the receiver
     * device.
     */
    void onAllTransfersComplete();
}
