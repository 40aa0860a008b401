package com.velnenor.xperiatransfermobile2.content.sender.extraction;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.libxtadditionals.home.HomeLayoutListener;
import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.List;

import org.json.JSONObject;

/**
 * Service that runs the extraction and reports its state to a bound listener.
 */
public class BaseExtractionService extends Service
    implements ExtractionController.ExtractionControllerListener {

    /**
     * Variable to bind the extraction service to the user interface
     */
    private final IBinder mBinder = new ExtractionServiceBinder(this);

    /**
     * Extraction controller object
     */
    private ExtractionController mExtractionController;

    /**
     * State listener that is informed when the extraction state changes
     */
    private ContentController.StateListener mStateListener;

    /**
     * Property to indicate that process is cancelled by user.
     */
    protected boolean mIsCancelled;

    /**
     * Id of the single content to extract, -1 if all content is extracted
     */
    protected int mContentId = -1;

    /**
     * Instance of contentDatabase
     */
    private ContentDatabase mContentDatabase;

    /**
     * @param extractionData data to search for the home screen content
     * @return {@link ContentInformation} that has information about home screen, null otherwise
     */
    private ContentInformation getHomeContent(List<ContentInformation> extractionData) {
        // Returns the first home screen entry; callers rely on null when none exists.
        for (ContentInformation contentInformation: extractionData){
            if (contentInformation.getContentType() == Content.HOME_SCREEN_LAYOUT){
                return contentInformation;
            }
        }
        return null;
    }

    /**
     * @return true if single content is selected
     */
    private boolean isSingleContentExtraction(){
        return mContentId > -1;
    }

    /**
     * Informs the state listener about a state change
     * @param state is that state to be observed
     * @param extractionInfo is the information indicating which content to be observed
     */
    private void onStateChanged(State state,
            List<ContentInformation> extractionInfo) {
        TransferLog.d("BaseExtractionService " + state);
        // After cancel no further states reach the listener, including the canceled or failed
        // state reported by cancel itself.
        if (mStateListener != null && !mIsCancelled) {
            mStateListener.onStateChanged(state, extractionInfo);
        }
    }

    /**
     * Run the extraction in the <code>mExtractionController</code> that has been setup
     */
    private void runExtraction(final List<ContentInformation> extractionDataForBackUp) {
        mContentDatabase.updateContent(ContentDatabase.ObserverType.EXTRACTION, extractionDataForBackUp);

        // A null list is passed; the content is read from the database instead.
        onStateChanged(State.EXTRACTION_IN_PROGRESS, null);

        mExtractionController.addExtractionControllerListener(this);
        mExtractionController.startExtraction();
    }

    /**
     * Cancels the extraction. If no extraction controller exists
     * the extraction is reported as failed.
     */
    public void cancel() {
        // Set first so reports caused by the cancel are suppressed.
        mIsCancelled = true;
        if (mExtractionController != null) {
            mExtractionController.cancelExtraction();
        } else {
            // Without a controller there is nothing to stop; the failure report is itself
            // suppressed by the flag above.
            onExtractionFailed(ExtractionController.ErrorCode.ERROR);
        }
    }

    @Override
    public void onAllExtractionDone() {
        // In single content mode the done state is sent per content from onExtractionCompleted
        // instead.
        if (!isSingleContentExtraction()){
            List<ContentInformation> extractionInfo = mContentDatabase.getContent(ContentDatabase.ObserverType.EXTRACTION);
            onStateChanged(State.EXTRACTION_DONE, extractionInfo);
        }
    }

    @Override
    public IBinder onBind(Intent argIntent) {
        TransferLog.i("Binding to BaseExtractionService");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mExtractionController != null) {
            mExtractionController.removeExtractionControllerListener(this);
        }
        TransferApplication.watch(this);
    }

    @Override
    public void onExtractionCanceled() {
        onStateChanged(State.EXTRACTION_CANCELED, null);
    }

    @Override
    public void onExtractionCompleted(ContentInformation extractionInfo) {
        // Only content with files that needs no opt in is preselected for transfer.
        if (extractionInfo.getFileCount() > 0 && !extractionInfo.getContentType().requiresOptIn()) {
            extractionInfo.setSelectedForTransfer(true);
        } else {
            extractionInfo.setSelectedForTransfer(false);
        }
        // Recorded so the user interface can show the content as blocked by permissions.
        extractionInfo.setPermissionDenied(PermissionUtil.arePermissionsDeniedForContent(this,
                extractionInfo.getContentType()));
        mContentDatabase.updateContent(ContentDatabase.ObserverType.EXTRACTION, extractionInfo);
        if (isSingleContentExtraction()){
            onExtractionStateChanged(State.EXTRACTION_DONE, extractionInfo);
        }
    }

    @Override
    public void onExtractionFailed(ExtractionController.ErrorCode errorCode) {
        onStateChanged(State.EXTRACTION_FAILED, null);
    }

    @Override
    public void onExtractionInProgress(ContentInformation extractionInfo) {
        mContentDatabase.updateContent(ContentDatabase.ObserverType.EXTRACTION, extractionInfo);
        onExtractionStateChanged(State.EXTRACTION_IN_PROGRESS, extractionInfo);
    }

    /**
     * Informs the state listener about a state change for a single content
     * @param state is that state to be observed
     * @param extractionInfo is the information indicating which content to be observed
     */
    protected void onExtractionStateChanged(State state,
            ContentInformation extractionInfo) {
        TransferLog.d("BaseExtractionService " + state);
        if (mStateListener != null && !mIsCancelled) {
            mStateListener.onStateChanged(state, extractionInfo);
        }
    }

    /**
     * Prepares the extraction and calls for home screen prepare method
     * @param encryption the {@link Encryption} instance used by the extractors
     */
    protected void prepareExtraction(Encryption encryption) {
        mContentDatabase = ((TransferApplication) getApplication()).getContentDatabase();
        // Home transfer is prepared before the extractors are built.
        HomeTransferManager.doPrepareHomeTransfer(this);
        if (isSingleContentExtraction()){
            mExtractionController = new ExtractionController(this,
                    encryption, DeviceManager.getAvailableApps(getApplicationContext()),
                    mContentId);
        } else {
            // Full mode passes no unavailable, backup manager or version lists, so all supported
            // content is extracted and marked compatible.
            mExtractionController = new ExtractionController(this,
                    encryption,DeviceManager.getAvailableApps(getApplicationContext()),
                    null,null, null);
        }
        final List<ContentInformation> extractionInfo = mExtractionController.setupExtraction();
        final ContentInformation homeContent = getHomeContent(extractionInfo);
        // Home screen data is fetched before the extraction is started
        if (homeContent != null) {
            // Extraction waits for the home data callback, so a callback that never arrives means
            // extraction never starts.
            HomeTransferManager.getHomeDimensions(this, new HomeLayoutListener() {
                @Override
                public void onHomeReceived(JSONObject homeIcons) {
                    // A null result keeps the home content without JSON data but still extracts.
                    if (homeIcons != null) {
                        homeContent.setJSONData(homeIcons.toString());
                    }
                    runExtraction(extractionInfo);
                }
            }, true, "com.velnenor.xperiatransfermobile2.ShortcutIconProvider");

        } else {
            runExtraction(extractionInfo);
        }
    }

    /**
     * Sets the state listener so extraction state can be updated
     * @param stateListener a listener listening for updates when states is changed
     */
    public void setStateListener(final ContentController.StateListener stateListener) {
        mStateListener = stateListener;
    }
}
