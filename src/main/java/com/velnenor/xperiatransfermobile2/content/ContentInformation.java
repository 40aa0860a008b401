package com.velnenor.xperiatransfermobile2.content;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.communication.transfer.TransferInformation;
import com.velnenor.xperiatransfermobile2.content.file.ExtractionInformation;
import com.velnenor.xperiatransfermobile2.content.file.FileInformation;
import com.velnenor.xperiatransfermobile2.content.file.InitialDataInfo;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.concurrent.TimeUnit;

/**
 * Information of specific type in database.
 */
public class ContentInformation implements IContentInformation, Comparable<ContentInformation>,
        TransferInformation {

    /** How long it should estimate the minimum limit */
    private static final int MIN_COUNTDOWN_TIME = 120;

    /**
     * Enum to keep track of how far we have gotten for a specific content
     */
    public enum State {
        /**
         * State when nothing is done yet for this content
         */
        INITIAL,
        /**
         * State when information from emitter is received via communication channel
         */
        PRE_EXTRACTION_DONE,
        /**
         * State when this content has been extracted to the file system
         */
        EXTRACTION_DONE,
        /**
         * State when content has been transferred via communication channel
         */
        TRANSFER_DONE,
        /**
         * State when content has been imported by its correspondent handler
         */
        IMPORT_DONE,
        /**
         * All process for this content is done and view should be updated.
         */
        FINISHED
    }

    /** Checksum of the content, used for media content */
    private String mMediaChecksum;

    /** JSON data */
    private String mJSONData;

    /** Checksum of the content */
    private long mChecksum;

    /** The compression ratio used on the Content */
    private double mCompressionRatio = 1.0;

    /** Amount of files of this type */
    protected int mFileCount = -1;

    /** Content type that this information belongs to */
    protected Content mContentType;

    /** Information about initial content. */
    private InitialDataInfo mInitialDataInfo;

    /** Attachment information for this content. */
    private FileInformation mAttachment;

    /** State of this content */
    private State mState;

    /** Extraction information for this content.*/
    private ExtractionInformation mExtractionInfo;

    /** Total extraction amount */
    private int mTotalContent;

    /** The response from emitter contained a denied permission */
    private boolean mPermissionDenied;

    /** True if selected, otherwise false, default is false */
    private boolean mSelectedForTransfer = false;

    /**
     * False if one or more selected files couldn't be extracted on the sender. The
     * ContentInformation object is not transferable if this flag is false
     */
    private boolean mExtractionPossible = true;

    /** If false, this content will not be transferred */
    private boolean mBackupManagerVersionCompatible = true;

    /** False if the global version on device doesn't match emitter */
    private boolean mVersionMatch = true;

    /** True if content can be copied from the device */
    private boolean mSupported = true;

    /** False if one or more of the files are not intact */
    private boolean mFileIntegrityOk = true;

    /** The number of files for this content that can't be transferred due to integrity problems */
    private int mUntransferableFileCount = 0;

    /** Total file size in bytes */
    protected long mTotalFileSize = -1;

    /** Total bytes processed, i.e. restored or extracted, depending on the use case */
    private long mTotalBytesProcessed = 0;

    /** Progress for content */
    private int mProgress = 0;

    /** Meta data for content */
    private ContentMetaData mMetaData;

    /** Extracted content count */
    private int mExtractedContent;

    /**
     * Estimates restore time and progress for this content; its values drive the restore time,
     * restore progress and timeout getters.
     */
    private RestoreTimeEstimator mEstimator;

    /**
     * @param contentType the type of content this information belongs to
     */
    public ContentInformation(Content contentType) {
        mContentType = contentType;
        mExtractionInfo = new ExtractionInformation();
        mEstimator = new RestoreTimeEstimator();
        mState = State.INITIAL;

        // Only CONVERSATIONS gets metadata; for every other type mMetaData stays null, so
        // getFileCount never treats it as empty.
        initMetaData();
    }

    private void initMetaData() {
        switch (mContentType) {
            case CONVERSATIONS:
                mMetaData = new ConversationsMetaData();
                break;
            default:
                break;
        }
    }

    /**
     * Relies on the declaration order of State; reordering the enum changes every isXxxDone check.
     */
    private boolean isStateReached(State state) {
        return mState.ordinal() >= state.ordinal();
    }

    public long calculateEstimatedRestoreTime(Context context) {
        return mEstimator.calculateEstimatedRestoreTime(context, this);
    }

    /**
     * If at least one file is found in content and the content is supported
     *
     * @return true if at least one file is found
     */
    public boolean contentFound() {
        // Side effect: forces the stored count to 0 so later getFileCount calls agree with this
        // result.
        if (!mSupported) {
            // An unsupported content type has no files to transfer.
            mFileCount = 0;
        }

        // Zeroing the size also writes into the shared ExtractionInformation, so the size check
        // below fails for empty content.
        if (getFileCount() == 0) {
            mExtractionInfo.setFileSize(0);
        }

        // The null check runs after mExtractionInfo has already been used above, so it cannot
        // prevent an exception there.
        return mExtractionInfo != null && mExtractionInfo.getFileSize() > 0 && mSupported;
    }

    /**
     * Copy all relevant information from another ContentInformation object to this
     *
     * @param content the ContentInformation object to copy from
     */
    public void copyFrom(ContentInformation content) {
        // Shares the other object's ExtractionInformation by reference. File count, attachment,
        // checksums and flags other than those listed are not copied.
        setExtractionInfo(content.getExtractionInfo());
        setTotalFileSize(content.getTotalFileSize());
        setProgress(content.getProgress());
        // Applied after setProgress, so the copied state stands even at a progress of 100.
        setState(content.getState());
        setTotalBytesProcessed(content.getTotalBytesProcessed());
        // Copies the combined selected-and-transferable value, so a selected but untransferable
        // source ends up unselected here.
        setSelectedForTransfer(content.isSelectedAndTransferable());
        setJSONData(content.getJSONData());
        setBackupManagerVersionCompatible(content.isBackupManagerVersionCompatible());
        setVersionMatch(content.isVersionMatch());
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the content type priority, so two objects with the same priority are
        // equal whatever their state. hashCode matches this.
        return (o instanceof ContentInformation) && this.getContentType().getPriority() == ((ContentInformation) o)
                .getContentType().getPriority();
    }

    /**
     * @return the attachment information of the item
     */
    public FileInformation getAttachmentInfo() {
        return mAttachment;
    }

    public String getChecksum() {
        switch (mContentType) {
            case PHOTOS:
            case MUSIC:
            case VIDEO:
            case DOCUMENTS:
                return mMediaChecksum;
            default:
                return String.valueOf(mChecksum);
        }
    }

    /**
     * @return the current compression ratio used.
     */
    public double getCompressionRatio() {
        return mCompressionRatio;
    }

    @Override
    public Content getContentType() {
        return mContentType;
    }

    public int getExtractedContent() {
        return mExtractedContent;
    }

    public ExtractionInformation getExtractionInfo() {
        return mExtractionInfo;
    }

    /**
     * @return the file count, or 0 if the content is unsupported, mismatching or empty
     */
    public int getFileCount() {
        // Null metadata counts as not empty, so it never forces the count to zero.
        boolean metaDataIsEmpty = mMetaData != null && mMetaData.isEmpty();

        // Writes 0 into mFileCount permanently. A later setVersionMatch(true) or
        // setSupported(true) does not restore the old count.
        if (!mSupported || !mVersionMatch || metaDataIsEmpty) {
            // No files can be transferred for such content.
            mFileCount = 0;
        }
        // May still be -1 if no count has been set or received yet.
        return mFileCount;
    }

    public InitialDataInfo getInitialDataInfo() {
        return mInitialDataInfo;
    }

    public String getJSONData() {
        // Never returns null; a missing value is returned as an empty string.
        return (mJSONData != null) ? mJSONData : "";
    }

    public ContentMetaData getMetaData() {
        return mMetaData;
    }

    /**
     * @return the progress of the transfer or import
     */
    public int getProgress() {
        return mProgress;
    }

    public long getRemainingRestoreTime() {
        return Math.round(mEstimator.getRemainingRestoreTime());
    }

    public int getRestoreProgress() {
        return Math.round(mEstimator.getRestoreProgress());
    }

    public long getSizeNeededForTransfer(boolean mediaTransferEnabled) {
        // The flag is ignored here; subclasses may use it.
        return mTotalFileSize;
    }

    /**
     * @return the current state of this content
     */
    public State getState() {
        return mState;
    }

    /**
     * Get the timeout based on the estimation and multiplier.
     * should be bigger or equal to MIN_COUNTDOWN_TIME
     *
     * @return timeout value in milliseconds.
     */
    public long getTimeoutTimeInMillis() {
        // For example, an estimate of 30 s with multiplier 3 gives 90 000 ms, below the 120 000 ms
        // floor, so 120 000 is returned.
        return Math.max(TimeUnit.SECONDS.toMillis(1) * Math.round(mEstimator.getEstimatedRestoreTime()) *
                mContentType.getTimeoutEstimationMultiplier(), TimeUnit.SECONDS.toMillis(MIN_COUNTDOWN_TIME));
    }

    public long getTotalBytesProcessed() {
        return mTotalBytesProcessed;
    }

    /**
     * @return extracted item count
     */
    public int getTotalContent() {
        return mTotalContent;
    }

    /**
     * @return the approximated size of data in bytes, used for the progress manager.
     */
    public long getTotalFileSize() {
        return mTotalFileSize;
    }

    public int getUntransferableFileCount() {
        return mUntransferableFileCount;
    }

    /**
     * Method to determine if content contains an attachment or not
     *
     * @return true if an attachment has been received
     */
    public boolean hasAttachment() {
        return mAttachment != null;
    }

    @Override
    public int hashCode() {
        return this.getContentType().getPriority();
    }

    /**
     * @return true if the backup manager version is compatible
     */
    public boolean isBackupManagerVersionCompatible() {
        return mBackupManagerVersionCompatible;
    }

    /**
     * @return true if all process for this content is done
     */
    public boolean isContentFinished() {
        return mState == State.FINISHED;
    }

    /**
     * Check if extraction is done for this content.
     *
     * @return true if extraction for content is done
     */
    public boolean isExtractionDone() {
        return isStateReached(State.EXTRACTION_DONE);
    }

    /**
     * @return true if the sender device can extract all selected files of this content
     */
    public boolean isExtractionPossible() {
        return mExtractionPossible;
    }

    /**
     * Get this content's file integrity status.
     *
     * @return true if all files of this content were intact
     */
    public boolean isFileIntegrityOk() {
        return mFileIntegrityOk;
    }

    public boolean isImportDone() {
        return isStateReached(State.IMPORT_DONE);
    }

    @Override
    public boolean isPermissionDenied() {
        return mPermissionDenied;
    }

    /**
     * Check if content info is received for this content.
     *
     * @return true if content info for content is received
     */
    public boolean isPreExtractionDone() {
        return isStateReached(State.PRE_EXTRACTION_DONE);
    }

    /**
     * Get the status of whether this item is selected for transfer and transferable.
     *
     * @return true if selected for transfer and transferable
     */
    public boolean isSelectedAndTransferable() {
        return mSelectedForTransfer && isTransferable();
    }


    /**
     * Get the status on whether this content is selected for transfer or not.
     * This method does not care about whether the item can be transferred or not
     *
     * @return true if selected for transfer
     */
    public boolean isSelectedForTransfer() {
        return mSelectedForTransfer;
    }

    /**
     * Method to determine if this item is supported for this device or not
     *
     * @return true if this content is supported
     */
    public boolean isSupported() {
        return mSupported;
    }

    /**
     * Check if transfer is done for this content.
     *
     * @return true if transfer for content is done
     */
    public boolean isTransferDone() {
        return isStateReached(State.TRANSFER_DONE);
    }

    /**
     * Get the status of whether this item can be transferred or not.
     *
     * @return true if this item can be transferred
     */
    public boolean isTransferable() {
        // Selection and file integrity do not affect transferability.
        return !mPermissionDenied && mVersionMatch && mSupported && mExtractionPossible &&
                mBackupManagerVersionCompatible;
    }

    public boolean isVersionMatch() {
        return mVersionMatch;
    }

    /**
     * Mark all restore processes for this content as finished.
     */
    public void markContentAsFinished() {
        mState = State.FINISHED;
        // Sets the remaining time to zero so the UI stops counting down for finished content.
        mEstimator.setRemainingRestoreTime(0.0d);
    }


    public void resetTotalBytesProcessed() {
        mTotalBytesProcessed = 0;
    }

    /**
     * @param backupManagerVersionCompatible set whether the backup manager version is
     *                                       compatible
     */
    public void setBackupManagerVersionCompatible(boolean backupManagerVersionCompatible) {
        mBackupManagerVersionCompatible = backupManagerVersionCompatible;
    }

    public void setChecksum(long checksum) {
        mChecksum = checksum;
    }

    /**
     * @param compressionRatio the compression ratio used for this content
     */
    public void setCompressionRatio(double compressionRatio) {
        mCompressionRatio = compressionRatio;
    }

    public void setExtractionInfo(ExtractionInformation extractionInfo) {
        mExtractionInfo = extractionInfo;
    }

    public void setExtractionPossibleOnSender(boolean extractionPossible) {
        mExtractionPossible = extractionPossible;
    }

    public void setFileCount(int fileCount) {
        mFileCount = fileCount;
    }

    /**
     * Set the file integrity flag. Default is true.
     *
     * @param fileIntegrity if false, the file integrity was not ok for this content
     */
    public void setFileIntegrityOk(boolean fileIntegrity) {
        mFileIntegrityOk = fileIntegrity;
    }

    public void setInitialDataInfo(InitialDataInfo initialDataInfo) {
        this.mInitialDataInfo = initialDataInfo;
    }

    public void setJSONData(String jsonData) {
        mJSONData = jsonData;
    }

    public void setMediaChecksum(String mediaChecksum) {
        mMediaChecksum = mediaChecksum;
    }

    /**
     * @param permissionDenied set to true if the content provider responded with a
     *                         permission denied
     */
    @Override
    public void setPermissionDenied(boolean permissionDenied) {
        mPermissionDenied = permissionDenied;
    }

    /**
     * @param progress set the total progress for content.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        // Reaching exactly 100 moves the state to TRANSFER_DONE, even backwards from IMPORT_DONE
        // or FINISHED.
        if (mProgress == 100) {
            mState = State.TRANSFER_DONE;
        }
    }

    /**
     * @param transferEnabled if this item should be transferred or not
     */
    @Override
    public void setSelectedForTransfer(boolean transferEnabled) {
        TransferLog.d("transfer = " + transferEnabled);
        mSelectedForTransfer = transferEnabled;
    }

    /**
     * @param state the state to set for this content
     */
    public void setState(State state) {
        this.mState = state;
    }

    /**
     * @param supported if this content is supported by the device or not.
     */
    public void setSupported(boolean supported) {
        mSupported = supported;
    }

    public void setTotalBytesProcessed(long totalBytesProcessed) {
        mTotalBytesProcessed = totalBytesProcessed;
    }

    public void setTotalFileSize(long fileSize) {
        mTotalFileSize = fileSize;
    }

    public void setUntransferableFileCount(int count) {
        mUntransferableFileCount = count;
    }

    /**
     * @param versionMatch if global android version on device matches emitter
     */
    public void setVersionMatch(boolean versionMatch) {
        mVersionMatch = versionMatch;
    }

    public boolean shouldItemBeVisible(boolean includePermission) {
        // Like isTransferable but ignores backup manager compatibility, and checks permission only
        // when includePermission is true.
        return mSelectedForTransfer && !(includePermission && mPermissionDenied) &&
                mVersionMatch && mSupported && mExtractionPossible;
    }

    @Override
    public String toString() {
        return "type:" + mContentType + "   X possible: " + mExtractionPossible +
                "  selected for transfer:" + mSelectedForTransfer +
                "   Progs:" + mProgress + "   V Match:" + mVersionMatch + "   State: " + mState;
    }

    /**
     * Update the attachment information from new attachment info.
     *
     * @param attachment the attachment information to use for updating
     * @param updateSize true to update total file size in content information
     */
    public void updateExtractionAttachment(FileInformation attachment, boolean updateSize) {

        // The old attachment size is subtracted before replacing it, so replacing keeps
        // mTotalFileSize consistent. Passing null removes the size.
        if (mAttachment != null && updateSize) {
            mTotalFileSize -= mAttachment.getFileSize();
        }

        mAttachment = attachment;

        if (mAttachment != null && updateSize) {
            mTotalFileSize += mAttachment.getFileSize();
        }
    }

    /**
     * Update extraction information for content.
     *
     * @param extractionInfo the extraction info to update
     */
    public void updateExtractionInfo(ExtractionInformation extractionInfo) {
        mState = State.EXTRACTION_DONE;
        mExtractionInfo = extractionInfo;
        //Updating class members if they are not updated with pre extraction info.
        if (mFileCount == -1) {
            mFileCount = mExtractionInfo.getCount();
        }
        // If pre-extraction already set the size, the extracted size does not replace it.
        if (mTotalFileSize == -1) {
            mTotalFileSize = mExtractionInfo.getFileSize();
        }
    }

    /**
     * @param extractedContent content received via communication channel
     * @param totalContent     total size received via communication channel
     */
    public void updateExtractionProgress(int extractedContent, int totalContent) {
        mExtractedContent = extractedContent;
        mTotalContent = totalContent;
    }

    /**
     * Update if extraction is possible on sender depending on the size.
     *
     * @param freeMemory size memory that can be extracted
     */
    public void updateIsExtractionPossibleBasedOnSelection(long freeMemory) {
        // Uses the total size including attachments. A size of -1 (unknown) always passes.
        mExtractionPossible = (mTotalFileSize <= freeMemory);
    }

    /**
     * Update pre extraction information for content.
     *
     * @param extractionInfo   the extraction info to update
     * @param totalTransferred the total transferred
     */
    public void updatePreExtractionInfo(ExtractionInformation extractionInfo, long totalTransferred) {
        mState = State.PRE_EXTRACTION_DONE;
        mExtractionInfo = extractionInfo;
        //Updating class members if they are not updated with extraction info.
        if (mFileCount == -1) {
            mFileCount = mExtractionInfo.getCount();
        }
        if (mTotalFileSize == -1) {
            // The size comes from the transferred total, not from extractionInfo.
            mTotalFileSize = totalTransferred;
        }
    }

    public void updateRestoreProgress(float progress) {
        mEstimator.updateRestoreProgress(progress, this);
        mEstimator.updateRemainingRestoreTime(progress, this);

        // TRANSFER_DONE is set only when both transfer progress and restore progress have reached
        // 100.
        if (mProgress == 100 && mEstimator.getRestoreProgress() == 100.0f) {
            mState = State.TRANSFER_DONE;
        }
    }

    /**
     * Update the total progress of this content depending on progress received.
     *
     * @param contentTransferred the bytes transferred since last progress
     * @param compressionRatio   the current compression ratio
     */
    public void updateTotalBytesProcessed(long contentTransferred, double compressionRatio) {
        // Converts wire bytes to content bytes; for example, 500 bytes at ratio 0.5 counts as
        // 1000. A ratio of 0 gives infinity, which the long cast clamps to Long.MAX_VALUE.
        updateTotalBytesProcessed((long) (contentTransferred * (1 / compressionRatio)));
    }

    /**
     * Never returns 0, even when comparing an object with itself, so the ordering is not symmetric
     * for equal priorities.
     */
    @Override
    public int compareTo(ContentInformation another) {
        //does not matter as long as they do not have the same file count.
        if (getFileCount() > 0 && another.getFileCount() > 0) {
            // Both non-empty: ordered by priority ascending.
            return getContentType().getPriority() > another.getContentType().getPriority() ? 1 : -1;
        }
        //if both do not have any item place them in order after priority
        else if (getFileCount() <= 0 && another.getFileCount() <= 0) {
            if (isVersionMatch() == another.isVersionMatch()) {
                return getContentType().getPriority() > another.getContentType().getPriority() ? 1 : -1;
            } else {
                // Among empty items, version-mismatched ones come first.
                return isVersionMatch() ? 1 : -1;
            }
        } else {
            // Items with files come before empty ones.
            return getFileCount() > 0 ? -1 : 1;
        }
    }

    /**
     * Update the total progress of this content depending on progress received.
     *
     * @param contentTransferred the bytes transferred since last progress
     */
    public void updateTotalBytesProcessed(long contentTransferred) {
        mTotalBytesProcessed += contentTransferred;
    }
}
