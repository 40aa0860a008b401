package com.velnenor.xperiatransfermobile2.content;

/**
 * The current state of the content extraction/import process.
 */
public enum State {
    /**
     * State when program starts.
     */
    NONE,

    /**
     * State right after connect is pressed.
     *
     * <p>Ie while waiting for the connectedEvent.
     */
    CONNECTING,

    /**
     * State after successfully getting a connectedEvent.
     */
    CONNECTED,

    /**
     * State if the connection could not be made.
     */
    CONNECTION_FAILED,

    /**
     * State if multiple remote devices with the same name was found.
     */
    MULTIPLE_SAME_NAME_DEVICES_DISCOVERED,

    /**
     * State if the connection sequence was aborted.
     */
    CONNECTION_ABORTED,

    /**
     * State indicating that the transfer service is ready.
     */
    TRANSFER_SERVICE_READY,

    /**
     * State when content extraction has just started, ie getConnectionInfoEvent has arrived.
     */
    EXTRACTION_STARTED,

    /**
     * State while content extraction is going on.
     */
    EXTRACTION_IN_PROGRESS,

    /**
     * State when content extraction has finished.
     */
    EXTRACTION_DONE,

    /**
     * State if content extraction has been canceled.
     */
    EXTRACTION_CANCELED,

    /**
     * State if content extraction failed.
     */
    EXTRACTION_FAILED,

    /**
     * State when the transfer has been started, ie doImport has been called.
     */
    TRANSFER_STARTED,

    /**
     * State while the transfer is going on.
     */
    TRANSFER_IN_PROGRESS,

    /**
     * State when the data has been downloaded (independent of wether it has been imported yet).
     */
    TRANSFER_DONE,

    /**
     * State if the transferProgressEvent notices that the error flag is set.
     */
    TRANSFER_CANCELLED,

    /**
     * State if the transferProgressEvent notices that the error flag is set, this is also the case
     * when extraction is done but numberOfFailedFiles > 0.
     */
    TRANSFER_FAILED,

    /**
     * State when importing the received data to the content provider has started.
     */
    RESTORING_IN_PROGRESS,

    /**
     * State if restoring/importing has been interrupted.
     */
    RESTORING_CANCELLED,

    /**
     * If there are not enough permissions import will end and go to this state.
     */
    IMPORT_COMPLETE,

    /**
     * If the import completed successfully, the goodbye procedure will be run.
     */
    GOODBYE_COMPLETED
}
