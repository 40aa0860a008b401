package com.velnenor.xperiatransfermobile2.content.sender.extraction;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;

/**
 * abstract class used to declare basic functionality for implementations which
 * should extract some kind of content
 */
public abstract class Extractor implements Comparable<Extractor> {

    /**
     * Notifier interface used to handle updates
     */
    public interface ExtractorListener {
        /**
         * Used to notify that the extraction is currently working with given ContentInformation
         *
         * @param contentInformation the current working object
         */
        void onExtractionInProgress(ContentInformation contentInformation);

        /**
         * Used to notify that the extraction had some failure when executing.
         *
         * @param contentInformation the current working object
         * @param code the code of the error
         */
        void onExtractionFailed(ContentInformation contentInformation, ExtractionController.ErrorCode code);

        /**
         * Used to notify that the extraction has been completed with given ContentInformation
         *
         * @param contentInformation the current working object
         */
        void onExtractionCompleted(ContentInformation contentInformation);

        /**
         * Used to notify the listener that the extraction has been canceled
         */
        void onExtractionCanceled();

        /**
         * Used to notify the listener that the flow should be stopped because application
         * has no permissions granted in current data set
         *
         * @param contentInformation that contains the non permitted values
         */
        void onNoPermissionGranted(ContentInformation contentInformation);

        /**
         * Used to notify the listener that the flow should stop because there is no content
         * to transfer in current session.
         *
         * @param contentInformation that contains the related information
         */
        void onNoContentFound(ContentInformation contentInformation);

        /**
         * Used to notify the listener that the backup manager versions are not compatible.
         *
         * @param contentInformation that contains the related information
         */
        void onBackupManagerNotCompatible(ContentInformation contentInformation);

        /**
         * Used to notify the listener that the version of a content does not match.
         *
         * @param contentInformation that contains the related information
         */
        void onVersionDoNotMatch(ContentInformation contentInformation);

        /**
         * Used to notify the listener that the content is not supported.
         *
         * @param contentInformation that contains the related information.
         */
        void onContentNotSupported(ContentInformation contentInformation);
    }

    /**
     * Enum that contains all the potential results that the extractor could deliver
     */
    public enum ExtractorResult {
        /**
         * Each value maps onto one listener callback in onExtractionDone; ERROR,
         * ERROR_SETUP_INCOMPLETE and UNKNOWN all report the same generic failure code.
         */
        CANCELED,
        ERROR,
        ERROR_SETUP_INCOMPLETE,
        NO_DATA,
        PARTIAL_SUCCESS,
        SUCCESS,
        NO_PERMISSION,
        BACKUP_MANAGER_NOT_COMPATIBLE,
        VERSION_DO_NOT_MATCH,
        NOT_SUPPORTED,
        UNKNOWN
    }

    /**
     * Holds a single listener; a later addExtratorListener call replaces the earlier one rather
     * than adding to it.
     */
    protected ExtractorListener mListener;
    private Content mContent;
    protected ContentInformation mContentInformation;

    /**
     * Used to add a listener for this extractor
     * @param listener to store
     */
    public void addExtratorListener(ExtractorListener listener) {
        // Passing null silences all further notifications, since onExtractionDone skips a null
        // listener.
        mListener = listener;
    }

    /**
     * standard constructor for Extractors
     *
     * @param content of the Extractor
     */
    public Extractor(Content content) {
        mContent = content;
        // Built from the content passed in, so the ContentInformation exists before any extraction
        // starts and subclasses can query it in their start checks.
        mContentInformation = new ContentInformation(getContent());
    }

    /**
     * Used to start the extraction process
     */
    public abstract void startExtraction();

    /**
     * Used to stop the extraction process
     */
    public abstract void stopExtracting();

    /**
     * Used to compare Extractors
     * @return 1 if this content has a greater priority value than the other, otherwise -1
     */
    @Override
    public int compareTo(Extractor extractor) {
        // Never returns 0, even for equal priorities or when compared with itself, so sorting
        // treats ties as ordered by whichever side is asked first; equal priorities give -1.
        return getContent().getPriority() > extractor.getContent().getPriority() ? 1 : -1;
    }

    /**
     * returns the content of the extractor
     *
     * @return {@link Content} of the extractor
     */
    public Content getContent() {
        return mContent;
    }

    /**
     * returns the ContentInformation
     *
     * @return {@link com.velnenor.xperiatransfermobile2.content.ContentInformation}
     */
    public ContentInformation getContentInformation() {
        return mContentInformation;
    }

    /**
     * Translates a result into exactly one listener callback, or none when no listener is set.
     * PARTIAL_SUCCESS is reported as a normal completion, so listeners cannot tell it apart from
     * SUCCESS.
     */
    public void onExtractionDone(ExtractorResult result) {
        if (mListener != null) {
            switch (result) {
                case CANCELED:
                    mListener.onExtractionCanceled();
                    break;
                case ERROR:
                case ERROR_SETUP_INCOMPLETE:
                case UNKNOWN:
                    // The specific result is lost here; the listener always receives
                    // ErrorCode.ERROR for these three cases.
                    mListener.onExtractionFailed(mContentInformation, ExtractionController.ErrorCode.ERROR);
                    break;
                case NO_PERMISSION:
                    mListener.onNoPermissionGranted(mContentInformation);
                    break;
                case BACKUP_MANAGER_NOT_COMPATIBLE:
                    mListener.onBackupManagerNotCompatible(mContentInformation);
                    break;
                case NO_DATA:
                    mListener.onNoContentFound(mContentInformation);
                    break;
                case VERSION_DO_NOT_MATCH:
                    mListener.onVersionDoNotMatch(mContentInformation);
                    break;
                case NOT_SUPPORTED:
                    mListener.onContentNotSupported(mContentInformation);
                    break;
                case PARTIAL_SUCCESS:
                case SUCCESS:
                    mListener.onExtractionCompleted(mContentInformation);
                    break;
                default:
                    break;
            }
        }
    }
}
