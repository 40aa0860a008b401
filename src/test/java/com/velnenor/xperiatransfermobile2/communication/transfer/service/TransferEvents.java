/*
 * Records the TransferListener callbacks a transfer service makes, as short names in arrival
 * order, plus the greeting's content information and the abort info. Service tests then check the
 * sequence with has or by reading mNames. Callbacks with empty bodies are not recorded at all.
 */
package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferListener;
import com.velnenor.xperiatransfermobile2.communication.ui.CommunicationEvent;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What a transfer service tells its listener, in order: the services tests' record of it. */
class TransferEvents implements TransferListener {
    /**
     * CopyOnWriteArrayList, so callbacks on another thread can append while a test reads or
     * searches the list without a ConcurrentModificationException.
     */
    final List<String> mNames = new CopyOnWriteArrayList<>();
    /**
     * The content information of the last initial greet.
     */
    volatile ContentInformation mGreet;
    /**
     * Info of the last abort; null if none has happened.
     */
    volatile TransferAbortedInfo mAborted;

    /**
     * True if the event was recorded at least once, at any position.
     */
    boolean has(String name) {
        return mNames.contains(name);
    }

    @Override public void onTransferServiceReady() { mNames.add("ready"); }
    @Override public void onInitialGreetCompleted(ContentInformation ci) {
        mGreet = ci;
        mNames.add("greet");
    }
    @Override public void onTransferAborted(TransferAbortedInfo info) {
        mAborted = info;
        mNames.add("aborted");
    }
    @Override public void onAllTransferCompleted() { mNames.add("completed"); }
    @Override public void onGoodByeCompleted() { mNames.add("goodbye"); }
    @Override public void onExtractionStart(ContentInformation ci) { }
    @Override public void onTransferInProgress(ContentInformation ci) {
        mNames.add("progress");
    }
    @Override public void onExtractionInProgressMessageReceived(ContentInformation ci) { }
    @Override public void onContentTransferDone(ContentInformation ci) {
        // One entry per finished content, carrying its type, so a test can check each type
        // separately.
        mNames.add("done " + ci.getContentType());
    }
    /**
     * Recorded without the type, so failures of different contents look the same.
     */
    @Override public void onTransferFailed(ContentInformation ci) { mNames.add("failed"); }
    @Override public void onTransferStarted(List<ContentInformation> ci) { }
    @Override public void onTransferInfoReceived(List<ContentInformation> ci) { }
    @Override public void onCommunicationEventHappened(CommunicationEvent event) { }
}
