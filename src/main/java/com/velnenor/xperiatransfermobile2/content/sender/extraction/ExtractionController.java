package com.velnenor.xperiatransfermobile2.content.sender.extraction;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile2.communication.transfer.service.SenderService;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.media.MediaExtractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.PimExtractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.WifiNetworksExtractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.alarms.AlarmsExtractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.calendar.CalendarExtractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.calls.CallLogsExtractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.contact.ContactExtractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.email.EmailAccountExtractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.home.HomeExtractor;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * This class sets up the extractors for the supported content,
 * runs the extraction and cancels it.
 */
public class ExtractionController implements Extractor.ExtractorListener {

    /**
     * Instance of Context
     */
    protected Context mContext;

    /**
     * Content Extractor Controller
     */
    private ExtractContent mExtractContent;

    /**
     * Object of content that are being extracted
     */
    private List<Extractor> mAvailableExtractionsList = new ArrayList<Extractor>();

    /**
     * Listener informed about the extraction
     */
    private ExtractionControllerListener mListener;

    /**
     * Counted down once per extractor on complete, fail, cancel or skip; it is created when
     * extraction starts, so a report arriving before that throws.
     */
    private CountDownLatch mExtractionDoneLatch;

    /**
     * List of content that cannot be backed up as backup manager is not compatible
     */
    private List<Content> mBackupManagerNotCompatibleContentList;

    /**
     * List of content of which versions do not match between both devices
     */
    private List<Content> mVersionNotMatchContentList;

    public enum ErrorCode {
        /**
         * Something went wrong during extraction.
         */
        ERROR,
        /**
         * Used for the case when no error occurred
         */
        NO_ERROR_OCCURRED
    }

    /**
     * Listener for {@link ExtractionController}.
     */
    public interface ExtractionControllerListener {

        /**
         * Called when extraction is finished
         * @param extractionInfo is the information indicating which content is finished extracting
         */
        public void onExtractionCompleted(ContentInformation extractionInfo);

        /**
         * @param errorCode the error code for why extraction has failed
         */
        public void onExtractionFailed(final ErrorCode errorCode);

        /**
         * Called when the extraction is canceled
         */
        public void onExtractionCanceled();

        /**
         * Called when the extraction is in progress
         * @param extractionInfo is the information for the ongoing extraction
         */
        public void onExtractionInProgress(ContentInformation extractionInfo);

        /**
         * Called when several extraction have completed
         */
        public void onAllExtractionDone();
    }

    /**
     * Starts all extractors and waits until each of them is done
     */
    private class ExtractContent extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... params) {
            // The count equals the extractor count; every extractor must report exactly once or
            // await blocks forever.
            mExtractionDoneLatch = new CountDownLatch(mAvailableExtractionsList.size());
            for (Extractor extractor : mAvailableExtractionsList) {
                extractor.addExtratorListener(ExtractionController.this);
                extractor.startExtraction();
            }
            try {
                // Interrupted when cancelExtraction cancels the task with interruption, which
                // reports cancel instead of all done.
                mExtractionDoneLatch.await();
            } catch (InterruptedException e) {
                if (mListener != null) {
                    mListener.onExtractionCanceled();
                }
                return null;
            }

            if (mListener != null) {
                mListener.onAllExtractionDone();
            }
            return null;
        }

    }

    /**
     * @param context an Android {@link Context}
     * @param encryption the {@link Encryption} instance
     * @param applications the apps available on the device
     * @param unavailableContentList the list of unavailable content to be removed from the extractions.
     * If this is null every content is possible to extract.
     * @param backupManagerNotCompatibleContentList list of content that cannot be backed up
     * as backup manager is not compatible
     * @param versionNotMatchContentList list of content of which versions do not match between
     * both devices
     */
    public ExtractionController(final Context context,
            final Encryption encryption, final int applications,
            final List<Content> unavailableContentList,
            final List<Content> backupManagerNotCompatibleContentList,
            final List<Content> versionNotMatchContentList) {
        // Null lists become empty so contains checks in setupExtraction need no null checks.
        mBackupManagerNotCompatibleContentList = backupManagerNotCompatibleContentList != null
                ? backupManagerNotCompatibleContentList
                : new ArrayList<Content>();

        mVersionNotMatchContentList = versionNotMatchContentList != null
                ? versionNotMatchContentList
                        : new ArrayList<Content>();
        // Unavailable content is removed from this list in place.
        List<Content> availableContent = DeviceManager.getSupportedContent(context, applications, true);
        if(unavailableContentList != null) {
            availableContent = removeUnavailableContent(availableContent, unavailableContentList);
        }

        for (Content content : availableContent) {
            switch (content) {
                case MUSIC:
                case PHOTOS:
                case VIDEO:
                case DOCUMENTS:
                    mAvailableExtractionsList.add(new MediaExtractor(content, context));
                    break;
                // Conversations and settings share PimExtractor, told apart by content.
                case CONVERSATIONS:
                    mAvailableExtractionsList.add(new PimExtractor(context, content, encryption));
                    break;
                case SETTINGS:
                    mAvailableExtractionsList.add(new PimExtractor(context, content, encryption));
                    break;
                case CONTACTS:
                    mAvailableExtractionsList.add(new ContactExtractor(context, encryption));
                    break;
                case CALENDAR:
                    mAvailableExtractionsList.add(new CalendarExtractor(context, encryption));
                    break;
                case EMAIL_ACCOUNTS:
                    mAvailableExtractionsList.add(new EmailAccountExtractor(context, encryption));
                    break;
                case WIFI_NETWORKS:
                    mAvailableExtractionsList.add(new WifiNetworksExtractor(context, encryption));
                    break;
                case HOME_SCREEN_LAYOUT:
                    mAvailableExtractionsList.add(new HomeExtractor(context, encryption));
                    break;
                case ALARMS:
                    mAvailableExtractionsList.add(new AlarmsExtractor(context, encryption));
                    break;
                // No break, so this falls through to default, which only breaks.
                case CALL_LOG:
                    mAvailableExtractionsList.add(new CallLogsExtractor(context, encryption));
                default:
                    break;
            }
        }

        // Extractors are sorted by their natural order, so startExtraction starts them in that
        // order.
        Collections.sort(mAvailableExtractionsList);
    }

    /**
     * Initialize a new extraction controller with a specific content where other content
     * cannot be selected
     * @param context an Android {@link Context}
     * @param encryption the {@link Encryption} instance
     * @param applications the apps available on the device
     * @param selectedContent id for the selected content
     */
    public ExtractionController(final Context context,
            final Encryption encryption, final int applications, final int selectedContent) {
        // Every supported content gets its extractor as in full mode, with no content left out;
        // then only the selected content's extractor is kept.
        this(context, encryption, applications, null, null, null);
        Iterator<Extractor> extractors = mAvailableExtractionsList.iterator();
        while (extractors.hasNext()) {
            if (extractors.next().getContent().getID() != selectedContent) {
                extractors.remove();
            }
        }
    }

    /**
     * Initialize a new extraction controller
     * @param context an Android {@link Context}
     * @param encryption the {@link Encryption} instance
     * @param unavailableContent the content that is not available when doing transfer
     * @param backupManagerNotCompatibleContentList list of content that cannot be backed up
     * as backup manager is not compatible
     * @param versionNotMatchContentList list of content of which versions do not match between
     * both devices
     */
    public ExtractionController(final Context context, final Encryption encryption,
            final List<Content> unavailableContent,
            final List<Content> backupManagerNotCompatibleContentList,
            final List<Content> versionNotMatchContentList) {
        this(context, encryption, SenderService.getAppList(), unavailableContent, backupManagerNotCompatibleContentList,
                versionNotMatchContentList);
    }

    /**
     * Informs the listener and counts down the latch when an extraction is completed
     * @param extractionInfo the content information for the extraction that has been completed
     */
    private void extractionCompleted(ContentInformation extractionInfo) {
        if (mListener != null) {
            mListener.onExtractionCompleted(extractionInfo);
        }
        // Counted down after the listener call, so all done is never reported before the last
        // completion report.
        mExtractionDoneLatch.countDown();
    }

    /**
     * Removes the unavailable content from the available content list
     */
    private List<Content> removeUnavailableContent(List<Content> availableContent,
            final List<Content> unavailableContent) {
        for (Content notAvailableContent : unavailableContent) {
            // Removes only the first occurrence of each content.
            if (availableContent.contains(notAvailableContent)) {
                availableContent.remove(notAvailableContent);
            }
        }

        return availableContent;
    }

    /**
     * Sets a listener for all the extractions
     * @param listener so all extractions listens to same interface
     */
    public void addExtractionControllerListener(ExtractionControllerListener listener) {
        mListener = listener;
    }

    /**
     * Tries to cancel all extractions
     */
    public void cancelExtraction() {
        for (Extractor extractor : mAvailableExtractionsList) {
            extractor.stopExtracting();
        }

        if (mExtractContent != null) {
             // Interrupts the waiting task after asking each extractor to stop.
             mExtractContent.cancel(true);
        }
    }

    /**
     * Skipped content counts as completed so the latch still reaches zero.
     */
    @Override
    public void onBackupManagerNotCompatible(ContentInformation extractionInfo) {
        extractionCompleted(extractionInfo);
    }

    @Override
    public void onContentNotSupported(ContentInformation extractionInfo) {
        extractionCompleted(extractionInfo);
    }

    @Override
    public void onExtractionCanceled() {
        if (mListener != null) {
            mListener.onExtractionCanceled();
        }
        // One extractor's cancel is reported to the listener every time, and still counts toward
        // the latch.
        mExtractionDoneLatch.countDown();
    }

    @Override
    public void onExtractionCompleted(final ContentInformation extractionInfo) {
        extractionCompleted(extractionInfo);
    }

    @Override
    public void onExtractionFailed(final ContentInformation extractionInfo, final ErrorCode errorCode) {
        if (mListener != null) {
            mListener.onExtractionFailed(errorCode);
        }
        mExtractionDoneLatch.countDown();
    }

    @Override
    public void onExtractionInProgress(final ContentInformation extractionInfo) {
        if (mListener != null) {
            mListener.onExtractionInProgress(extractionInfo);
        }
    }

    @Override
    public void onNoContentFound(ContentInformation extractionInfo) {
        extractionCompleted(extractionInfo);
    }

    @Override
    public void onNoPermissionGranted(ContentInformation extractionInfo) {
        extractionCompleted(extractionInfo);
    }

    @Override
    public void onVersionDoNotMatch(ContentInformation extractionInfo) {
        extractionCompleted(extractionInfo);
    }

    /**
     * Removes the listener set for the extraction
     * @param listener which was set to listen to the extraction
     */
    public void removeExtractionControllerListener(ExtractionControllerListener listener) {
        // The argument is ignored; any registered listener is cleared.
        mListener = null;
    }

    /**
     * Setup extraction method to get content information for extraction
     * @return a {@link List} of content information
     */
    public List<ContentInformation> setupExtraction() {
        List<ContentInformation> availableExtractions = new ArrayList<ContentInformation>();

        for (Extractor extractors : mAvailableExtractionsList) {
            final ContentInformation content = extractors.getContentInformation();
            // Flags are set on each extractor's own ContentInformation, so later reports for the
            // content carry them.
            final boolean isBackupManagerCompatible = !mBackupManagerNotCompatibleContentList.contains(content.getContentType());
            content.setBackupManagerVersionCompatible(isBackupManagerCompatible);
            final boolean isVersionMatch = !mVersionNotMatchContentList.contains(content.getContentType());
            content.setVersionMatch(isVersionMatch);
            availableExtractions.add(content);
        }
        return availableExtractions;
    }

    /**
     * Starts the extraction of all the {@link Content} that are chosen
     */
    public void startExtraction() {
        mExtractContent = new ExtractContent();
        // Run on the thread pool so a waiting task does not block the serial executor used by
        // other AsyncTasks.
        mExtractContent.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
