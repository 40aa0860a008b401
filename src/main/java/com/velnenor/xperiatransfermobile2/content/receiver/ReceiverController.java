package com.velnenor.xperiatransfermobile2.content.receiver;

import android.content.Context;

import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile2.XtmContract;
import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ContentItemHandler;
import com.velnenor.xperiatransfermobile2.content.ContentProgress;
import com.velnenor.xperiatransfermobile2.content.ContentProgressResult;
import com.velnenor.xperiatransfermobile2.content.IContentInformation;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.content.TransferredContent;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportController;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentItemFactory;
import com.velnenor.xperiatransfermobile2.ui.custom.RestoreProgressManager;
import com.velnenor.xperiatransfermobile2.util.AppUtils;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Receiving side of a transfer. Contents arrive one by one, are queued in mTransfer, and are
 * imported strictly one at a time.
 */
public class ReceiverController extends ContentController implements ImportListener {

    private ImportController mImportController;

    private ImportListener mImportListener;

    private ContentProgress mContentProgress;

    private ContentProgressResult mProgressResult;

    /**
     * Guards mTransfer and mImportActive, which are touched from the transfer callbacks and the
     * import callbacks.
     */
    private Object dataLock = new Object();

    /**
     * True while one content is handed to the ImportController and no done, failed or on-hold
     * callback has arrived yet.
     */
    private boolean mImportActive = false;

    /**
     * All content that should be imported - phase 2.
     */
    private Queue<ContentInformation> mTransfer;

    /**
     * Constructor that contains dependencies from parent.
     *
     * @param context Context that will be used in this instance.
     * @param contentDatabase Content database.
     * @param communicationController Communication controller that should be used in transfer.
     */
    public ReceiverController(Context context, ContentDatabase contentDatabase,
            CommunicationController communicationController) {
        super(context, contentDatabase, communicationController);

        HomeTransferManager.doPrepareHomeTransfer(context);
        mTransfer = new LinkedList<>();
    }

    /**
     * If there's free task to import content then retrieve one content that is ready
     * to be imported and add it into ImportController.
     */
    private void continueImport() {
        synchronized (dataLock) {
            // Starts at most one import per pass: the flag is set before the poll, so the loop
            // body runs once and the rest wait for the next result callback.
            while (!mImportActive && !mTransfer.isEmpty()) {
                mImportActive = true;
                ContentInformation contentInformation = mTransfer.poll();
                // mImportController is only created in startTransfer, so content must not reach
                // the queue before startTransfer has run.
                mImportController.importContent(contentInformation);
            }
        }
        // Checked outside the lock on every call. It reads the TRANSFER list from the database, so
        // it can report completion only after every listed content has reached IMPORT_DONE.
        if (isAllContentImported()) {
            RestoreProgressManager.getInstance().delayedOnStateChanged(mStateListeners, State.IMPORT_COMPLETE);
            AppUtils.restartProperApplications(mContext);
        }
    }

    /**
     * Marks the content as imported, updates the content database and continues with the next import.
     *
     * @param contentInformation importCommand for which job has been done.
     * @param successful If it is called after successful or unsuccessful import.
     */
    private void handleImportResult(ContentInformation contentInformation, boolean successful) {
        synchronized (dataLock) {
            // Clears the flag before the state update so that the continueImport call at the end
            // can start the next queued content.
            mImportActive = false;
        }
        // A failed import is also marked IMPORT_DONE, so one failure does not block completion;
        // only a successful import is marked as finished.
        contentInformation.setState(ContentInformation.State.IMPORT_DONE);
        if (successful) {
            contentInformation.markContentAsFinished();
        }
        mContentDatabase.updateContent(ContentDatabase.ObserverType.TRANSFER, contentInformation);
        continueImport();
    }

    /**
     * Check if all Content to transfer has been imported.
     *
     * @return Returns true if import is done for every Content
     *         object.
     */
    private boolean isAllContentImported() {
        // An empty TRANSFER list counts as fully imported.
        List<ContentInformation> contentList = mContentDatabase.getContent(ContentDatabase.ObserverType.TRANSFER);

        for (ContentInformation contentInformation: contentList) {
            if (!contentInformation.isImportDone()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void destroy() {
        TransferLog.v();
        super.destroy();
        if (mImportController != null) {
            mImportController.removeImportListener(this);
        }
    }

    /**
     * Returns List<ContentInformation> from the content database.
     */
    public List<ContentInformation> getContents(ContentDatabase.ObserverType type) {
        return mContentDatabase.getContent(type);
    }

    /**
     * @return returns total back up size
     */
    public long getTotalBackupSIze() {
        long totalBackUpSize = 0;

        // Sums only the contents still waiting in the queue; polled or already imported ones are
        // not counted.
        synchronized (dataLock) {
            for (ContentInformation contentInformation : mTransfer) {
                totalBackUpSize += contentInformation.getTotalFileSize();
            }
        }
        return totalBackUpSize;
    }

    /**
     * Create handshake to server.
     */
    @Override
    public void greetOtherDevice() {
        TransferLog.v();
        mCommunicationController.greetOtherDevice(mEncryption);
    }

    /**
     * Called when application gets a notification, that all content from connected peer has been transferred successfully.
     */
    @Override
    public void onAllTransferCompleted() {
        // Publishes RESTORING_IN_PROGRESS before the parent class handles completion.
        onStateChanged(State.RESTORING_IN_PROGRESS);
        TransferLog.v();
        super.onAllTransferCompleted();
    }

    /**
     * Called when content info has been received from other pair. When this value is set into content database, the tree is constructed in the UI.
     *
     * @param listOfContentInfo List of Contents that should appear in UI.
     */
    @SuppressWarnings("WeakerAccess")
    public void onContentInfoReceived(List<ContentInformation> listOfContentInfo) {
        TransferLog.v();
        mContentDatabase.updateContent(ContentDatabase.ObserverType.CONTENT_INFO, listOfContentInfo);
        onStateChanged(State.EXTRACTION_DONE);
    }

    @Override
    public void onContentTransferDone(ContentInformation contentInformation) {
        super.onContentTransferDone(contentInformation);
        // The state change and the enqueue happen together under the lock, so continueImport never
        // polls a content that is not yet TRANSFER_DONE.
        synchronized(dataLock) {
            contentInformation.setState(ContentInformation.State.TRANSFER_DONE);
            mTransfer.add(contentInformation);

            AppUtils.setContentTransferDone(contentInformation);
        }
        continueImport();
    }

    /**
     * Called when extraction is in progress for some ContentInformation
     *
     * @param contentInformation ContentInformation that is currently extracted
     */
    @Override
    public void onExtractionInProgressMessageReceived(ContentInformation contentInformation) {
        TransferLog.v();
        onStateChanged(State.EXTRACTION_IN_PROGRESS, contentInformation);
    }

    /**
     * Called when extraction has been started for some ContentInformation
     * @param contentInformation ContentInformation that is currently extracted
     */
    @Override
    public void onExtractionStart(ContentInformation contentInformation){
        TransferLog.v();
        onStateChanged(State.EXTRACTION_STARTED, contentInformation);
    }

    /**
     * Called when application has get message from import controller,
     * that importing of content has been cancelled.
     */
    @Override
    public void onImportCanceled() {
        AppUtils.restartProperApplications(mContext);
        onStateChanged(State.RESTORING_CANCELLED);
    }

    /**
     * Called when importing of ContentInformation has been done.
     *
     * @param contentInformation ContentInformation that has been imported.
     */
    @Override
    public void onImportDone(ContentInformation contentInformation) {
        handleImportResult(contentInformation, true);
        TransferredContent.INSTANCE.createMediaObject(mContext, contentInformation.getContentType());
    }

    /**
     * Called when some content has failed to be imported.
     *
     * @param contentInformation ContentInformation that has been failed to import.
     */
    @Override
    public void onImportFailed(ContentInformation contentInformation) {
        handleImportResult(contentInformation, false);
    }

    /**
     * If importing should be paused for some reason. See why it could be used in
     * ImportController.
     *
     * @see ImportController
     */
    @Override
    public void onImportOnHold() {
        // Releases the single import slot without marking anything done, then tries the next
        // queued content.
        synchronized(dataLock) {
            mImportActive = false;
        }
        continueImport();
    }

    @Override
    public void onImportRestoreProgress() {
        if(mImportListener != null){
            mImportListener.onImportRestoreProgress();
        }
    }

    /**
     * Called when some ContentInformation is in progress of transferring.
     *
     * @param contentInformation ContentInformation that is being transferred.
     */
    @Override
    public void onTransferInProgress(ContentInformation contentInformation) {
        super.onTransferInProgress(contentInformation);
        // mProgressResult and mContentProgress are created in startTransfer; a progress callback
        // before that call would hit null.
        mProgressResult.setContentInfo(contentInformation);
        mContentProgress.updateProgressResult(mProgressResult);

        onTransferProgressChanged(mProgressResult);
    }

    /**
     * Called when transfer info has been received from other pair. Prepares the import and
     * stores the content to transfer in the content database.
     *
     * @param listOfContentInfo
     *            List of Content Objects that will be transferred.
     */
    @Override
    public void onTransferInfoReceived(List<ContentInformation> listOfContentInfo) {
        TransferLog.v();
        // Selection data is updated for each content before the estimations and the import
        // preparation read it.
        for (ContentInformation contentInformation : listOfContentInfo) {
            ContentItemHandler contentItemHandler = ContentItemFactory.getContentHandler(mContext, contentInformation.getContentType());
            if (contentItemHandler != null) {
                contentItemHandler.updateContentInformationDataOnSelection(contentInformation, false);
            }
        }
        RestoreProgressManager.getInstance().setEstimations(mContext, listOfContentInfo);

        IContentInformation[] data = new IContentInformation[listOfContentInfo.size()];
        data = listOfContentInfo.toArray(data);
        // Requires startTransfer to have created mImportController first.
        mImportController.prepareForImport(data);

        mContentDatabase.updateContent(ContentDatabase.ObserverType.TRANSFER, listOfContentInfo);

        onStateChanged(State.TRANSFER_IN_PROGRESS);
    }

    @Override
    public void prepareTransferService() {
        TransferLog.v();
        mCommunicationController.startTransferPreparations();
    }

    public void setImportListener(ImportListener listener){
        mImportListener = listener;
    }

    @Override
    public void startTransfer() {
        TransferLog.v();

        // Records the receiver's latest transfer status in the preferences before any transfer
        // work starts.
        XTPreferences.setLatestReceiverTransferStatus(mContext, XtmContract.TransferValues.TRANSFER_STATUS_ONGOING);

        // A new ImportController is created on every call, and this controller registers itself as
        // its listener.
        mImportController = new ImportController(mContext, mEncryption);
        mImportController.addImportListener(this);

        // The content-info list stored by onContentInfoReceived is what gets requested from the
        // other device.
        List<ContentInformation> contentList = mContentDatabase.getContent(ContentDatabase.ObserverType.CONTENT_INFO);

        mContentProgress = new ContentProgress(mContext, false);
        mProgressResult = new ContentProgressResult();

        mCommunicationController.startTransfer(contentList);
    }

    @Override
    public void stopTransfer() {
        TransferLog.d("ReceiverController, called stop transfer.");
        if (mImportController != null) {
            mImportController.stopImportContent();
        }
    }

    public void updateContentInformation(ContentInformation contentInformation) {
        // Keeps the TRANSFER list in step with the selection: unselected or non-transferable
        // content is removed so it does not hold back the completion check.
        if (contentInformation.isSelectedAndTransferable()) {
            mContentDatabase.updateContent(ContentDatabase.ObserverType.TRANSFER, contentInformation);
        } else {
            mContentDatabase.removeContent(ContentDatabase.ObserverType.TRANSFER, contentInformation);
        }
    }
}
