package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;

import java.util.List;

/**
 * Interface for references from a TransferActivity to its TransferService. Callback methods for
 * whenever the Service performs something of interest to the Activity.
 *
 */
public interface ServiceListener {

    /**
     * Called when a separate transfer of information is done for a content type.
     * <p>
     * For example, when all the applications have been migrated, this method is called.
     *
     * @param ci
     *            The status of the transferred content
     */
    void onTransferDone(ContentInformation ci);

    /**
     * Called while a separate transfer of information is in progress.
     * <p>
     * For example, called after every transfer of an app.
     *
     * @param ci
     *            The just transferred information.
     */
    void onTransferInProgress(ContentInformation ci);

    /**
     * Called after a separate transfer of information fails.
     *
     * @param ci
     *            The failed content
     */
    void onTransferFailed(ContentInformation ci);

    /**
     * Called when receiving a list with header at the beginning.
     *
     * @param transferInfo
     *            An ArrayList containing all ContentInformation objects
     */
    void onTransferInfoReceived(List<ContentInformation> transferInfo);

    /**
     * Called when greet phase was completed.
     *
     * @param contentInfo content info of the handled content type
     */
    void onInitialGreetCompleted(ContentInformation contentInfo);

    /**
     * Called when transfer has been aborted.
     *
     * @param transferAbortedInfo contains the transfer abort reason
     */
    void onTransferAborted(TransferAbortedInfo transferAbortedInfo);

    /**
     * Called when all transfers that the user selected are done and the receiver says "Good Bye".
     */
    void onTransferCompleted();
}
