package com.velnenor.xperiatransfermobile2.communication.transfer;

import com.velnenor.xperiatransfermobile2.communication.ui.CommunicationEvent;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;

import java.util.List;

/**
 * Callback interface for Transfer information.
 *
 */
public interface TransferListener {

    /**
     * Called when transfer service is ready for use.
     */
    void onTransferServiceReady();

    /**
     * Called when greet phase was completed.
     *
     * @param ci the content info of the handled content type
     */
    void onInitialGreetCompleted(ContentInformation ci);

    /**
     * Called when transfer has been aborted.
     *
     * @param transferAbortedInfo contains information on why the transfer was aborted
     */
    void onTransferAborted(TransferAbortedInfo transferAbortedInfo);

    /**
     * Called when all transfers that the user selected are done and the receiver says "Good Bye".
     */
    void onAllTransferCompleted();

    /**
     * Called when all communication between receiver and sender is complete.
     */
    void onGoodByeCompleted();

    /**
     * Called when extraction is started from the beginning.
     *
     * @param extractionProgress extraction progress
     */
    void onExtractionStart(ContentInformation extractionProgress);

    /**
     * When a Sender is transferring a content, this method is called when the content was sent.
     *
     * @param ci
     *            The content's real ContentInformation. The only guaranteed filled fields are id,
     *            extraParts, and sender. As usual, the file object in the extraParts should be used
     *            from this object.
     */
    void onTransferInProgress(ContentInformation ci);

    /**
     * Notification from the sender about extraction in process.
     *
     * @param extractionProgress extraction progress
     */
    void onExtractionInProgressMessageReceived(ContentInformation extractionProgress);

    /**
     * Called when the transfer of a content is done.
     *
     * @param ci
     *            The content's ContentInformation, where all the fields are filled properly,
     *            including the files in the extraParts
     */
    void onContentTransferDone(ContentInformation ci);

    /**
     * Called when the transfer of a content failed. Should immediately stop greeting that content's
     * parts and tell the other side that it failed.
     *
     * @param ci
     *            The failed content
     */
    void onTransferFailed(ContentInformation ci);

    /**
     * For the already greeted and committed content parts. This method is called before actually
     * starting to receive a content.
     *
     * @param ci
     *            The content's ContentInformation.
     */
    void onTransferStarted(List<ContentInformation> ci);

    /**
     * Called when initial transfer info has been received by the receiver.
     *
     * @param ci
     *            list of ContentInformation objects for contents selected by user
     */
    void onTransferInfoReceived(List<ContentInformation> ci);

    /**
     * Signals that communication event has happened and needs to be handled.
     *
     * @param communicationEvent
     *            The event that has happened and might need handling if the associated content is
     *            chosen by the user
     */
    void onCommunicationEventHappened(CommunicationEvent communicationEvent);
}
