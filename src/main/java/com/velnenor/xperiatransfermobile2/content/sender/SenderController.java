/*
 * Runs content extraction on the sending device and relays its events into the content database
 * and the controller's state changes. runExtraction builds an ExtractionController, stores the
 * content list it sets up under the EXTRACTION observer type, reports EXTRACTION_IN_PROGRESS,
 * registers this class as listener and starts it; the extraction callbacks then update the
 * database and state. mContentId, set only by startExtractionOfGivenContent, decides whether one
 * content or the full set is extracted and whether each completion is reported as EXTRACTION_DONE.
 * Transfer methods delegate to the communication controller.
 */
package com.velnenor.xperiatransfermobile2.content.sender;

import android.content.Context;
import android.os.Bundle;

import com.velnenor.libxtadditionals.LibPreparationListener;
import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.ExtractionController;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class controls extraction and transfer on the sending device.
 */
public class SenderController extends ContentController
    implements ExtractionController.ExtractionControllerListener {

    /**
     * Variable to hold extraction controller instance
     */
    private ExtractionController mExtractionController;

    /**
     * -1 means full extraction; any value above -1 is a content id to extract alone. Nothing here
     * resets it, so once set, later runs stay in single-content mode.
     */
    private int mContentId = -1;

    /**
     * Contains all the unavailable content due to device's incompatibility
     */
    private List<Content> mUnavailableContent;

    /**
     * Creates a controller which connects the two devices and performs
     * extraction. It sets up the service for transfer preparation.
     * @param context an Android {@link Context}
     * @param contentDatabase an instance of the database where all information will be stored
     * @param communicationController the communication controller
     */
    public SenderController(final Context context, final ContentDatabase contentDatabase,
            CommunicationController communicationController) {
        super(context, contentDatabase, communicationController);
    }

    /**
     * Sets up the extraction controller and starts the extraction
     */
    private void runExtraction() {
        TransferLog.d("runExtraction ContentId=" +mContentId);
        // Single-content mode keeps only the extractor whose content id matches, and takes the app
        // list from DeviceManager; full mode drops the unavailable content and takes the two
        // mismatch lists so setupExtraction can flag each content.
        if (mContentId > -1) {
            mExtractionController = new ExtractionController(
                    mContext,
                    mEncryption,
                    DeviceManager.getAvailableApps(mContext),
                    mContentId);
        } else {
            mExtractionController = new ExtractionController(mContext, mEncryption,
                    mUnavailableContent, mBackupManagerNotCompatibleContent,
                    mVersionNotMatchContent);
        }

        // setupExtraction returns one info per extractor before any extraction runs, so the
        // database holds the content list before progress events arrive.
        List<ContentInformation> availableExtractionsList = mExtractionController
                .setupExtraction();
        mContentDatabase.updateContent(ContentDatabase.ObserverType.EXTRACTION, availableExtractionsList);

        onStateChanged(State.EXTRACTION_IN_PROGRESS);

        // The listener is set before starting because ExtractionController drops events while its
        // listener is null.
        mExtractionController.addExtractionControllerListener(this);
        mExtractionController.startExtraction();
    }

    /**
     * Cancels the extraction. If no extraction controller
     * exists only the state is changed.
     */
    public void cancelExtraction() {
        // The state is reported first, so it changes even when no extraction was ever started.
        onStateChanged(State.EXTRACTION_CANCELED);
        if (mExtractionController != null) {
            mExtractionController.cancelExtraction();
        }
    }

    @Override
    public void destroy() {
        TransferLog.v();
        super.destroy();
        // Clearing the listener stops a still-running extraction from calling back into this
        // destroyed controller.
        if (mExtractionController != null) {
            mExtractionController.removeExtractionControllerListener(this);
        }
    }

    @Override
    public void onAllExtractionDone() {
        onStateChanged(State.EXTRACTION_DONE);
    }

    @Override
    public void onExtractionInProgressMessageReceived(
            ContentInformation extractionInfo) {
        // not used for sender
    }

    @Override
    public void onExtractionCanceled() {
        onStateChanged(State.EXTRACTION_CANCELED);
    }

    @Override
    public void onExtractionCompleted(ContentInformation extractionInfo) {
        mContentDatabase.updateContent(ContentDatabase.ObserverType.EXTRACTION, extractionInfo);
        // In full mode a single completion is only stored; the EXTRACTION_DONE state comes from
        // onAllExtractionDone once every extractor has counted down.
        if (mContentId > -1) {
            onStateChanged(State.EXTRACTION_DONE, extractionInfo);
        }
    }

    @Override
    public void onExtractionFailed(ExtractionController.ErrorCode errorCode) {
        onStateChanged(State.EXTRACTION_FAILED);
    }

    @Override
    public void onExtractionInProgress(ContentInformation extractionInfo) {
        // The database is updated before the state change so observers read the new progress.
        mContentDatabase.updateContent(ContentDatabase.ObserverType.EXTRACTION, extractionInfo);
        onStateChanged(State.EXTRACTION_IN_PROGRESS, extractionInfo);
    }

    @Override
    public void onExtractionStart(ContentInformation extractionInfo) {
        onStateChanged(State.EXTRACTION_STARTED);
    }

    @Override
    public void stopTransfer() {
        // Stops the same service as stopTransferService.
        mCommunicationController.stopSenderOrReceiverService();
    }

    @Override
    public void onTransferInfoReceived(List<ContentInformation> contentToTransfer) {
        onStateChanged(State.TRANSFER_IN_PROGRESS);
    }

    @Override
    public void onTransferStarted(List<ContentInformation> contentToTransfer) {
        super.onTransferStarted(contentToTransfer);
        mContentDatabase.updateContent(ContentDatabase.ObserverType.TRANSFER, contentToTransfer);
    }

    @Override
    public void greetOtherDevice() {
        TransferLog.v();
        mCommunicationController.greetOtherDevice(mEncryption);
    }

    /**
     * Prepares the home transfer on Sony devices and then starts the extraction
     *
     * @param savedInstanceState to fetch the home data from
     */
    public void prepareAndStartExtraction(final Bundle savedInstanceState) {
        // On Sony devices savedInstanceState must be non-null and hold "home_data", which is
        // handed to the home transfer preparation; extraction waits for its callback.
        switch (DeviceManager.getManufacturer()) {
            case SONY:
                String jsonIcon = savedInstanceState.getString("home_data");
                HomeTransferManager.doPrepareHomeTransfer(
                    mContext, jsonIcon, new LibPreparationListener() {

                        @Override
                        public void onPreparationFinished() {
                            // runExtraction is started on a new thread, off the thread that calls
                            // onPreparationFinished.
                            Thread runExtraction = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    runExtraction();
                                }
                            });
                            runExtraction.start();
                        }

                    },
                    true, "com.velnenor.xperiatransfermobile2.ShortcutIconProvider", false);
                break;
            default:
                // Other manufacturers skip home preparation and run setup on the calling thread;
                // the extraction itself still runs on ExtractionController's background task.
                runExtraction();

        }
    }

    @Override
    public void prepareTransferService() {
        TransferLog.v();
        mCommunicationController.startTransferPreparations();
    }

    /**
     * Set the unavailable content contained in the invitation code
     * @param unavailableContent {@link JSONArray}
     */
    public void setUnavailableContent(JSONArray unavailableContent) {
        // The list is replaced on each call, not merged. An entry whose getString throws is logged
        // and skipped, so an array of three with one bad entry yields two contents.
        mUnavailableContent = new ArrayList<Content>();
        for (int i = 0; i < unavailableContent.length(); i++) {
            try {
                Content content =  Content.getContentFromName(unavailableContent.getString(i));
                mUnavailableContent.add(content);
            } catch (JSONException exception) {
                TransferLog.e("Error while preparing unavailable content.", exception);
            }
        }
    }

    public void startExtraction() {
        TransferLog.v();
        // This asks the communication controller to start extraction; it builds no local
        // ExtractionController.
        mCommunicationController.startExtraction(mEncryption);
    }

    public void startExtractionOfGivenContent(final int contentID) {
        // The id must be set before runExtraction, which reads it to choose the single-content
        // constructor.
        mContentId = contentID;
        runExtraction();
    }

    @Override
    public void startTransfer() {
        // The content sent is the TRANSFER list that onTransferStarted stores.
        List<ContentInformation> content = mContentDatabase.getContent(ContentDatabase.ObserverType.TRANSFER);
        mCommunicationController.startTransfer(content);
        onStateChanged(State.TRANSFER_IN_PROGRESS);
    }

    public void stopTransferService() {
        TransferLog.v();
        mCommunicationController.stopSenderOrReceiverService();
    }
}
