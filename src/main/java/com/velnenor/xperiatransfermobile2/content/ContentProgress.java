/*
 * Tracks overall and per-content transfer progress. The constructor sums the total file sizes of
 * selected, transferable contents for this side's observer type: extraction on the sender,
 * transfer on the receiver. Each updateProgressResult call turns the reported content's processed
 * bytes into a content percentage and an overall percentage. It then hands the result to
 * saveProgressResult in the base class to fill in totals and time left. Both percentages and the
 * transferred total only ever grow across calls.
 */
package com.velnenor.xperiatransfermobile2.content;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.TransferApplication;

/**
 * Utility class to calculate the transfer progress and transfer time estimation
 */
public class ContentProgress extends ContentProgressBase {

    private ContentInformation mCurrentContentInformation;

    /**
     * The total size is set up here, so contents selected after construction are not counted.
     */
    public ContentProgress(Context context, boolean isSenderApp) {
        super(context, isSenderApp);
        setupFirstTransfer();
    }

    /**
     * Set up the total transfer size.
     */
    private synchronized void setupFirstTransfer() {
        ContentDatabase contentDatabase = ((TransferApplication) mContext.getApplicationContext()).getContentDatabase();

        for (ContentInformation info : contentDatabase.getContent(getObserverType())) {
            if (info.isSelectedAndTransferable()) {
                mTotalTransferSize += info.getTotalFileSize();
            }
        }
    }

    /**
     * Set the initial transfer speed value.
     *
     * @param transferSpeed the initial transfer speed to use, in bytes/second
     */
    public void setInitialTransferSpeed(long transferSpeed) {
        mTransferSpeed = transferSpeed;
    }

    @Override
    public synchronized void updateProgressResult(ContentProgressResult result) {
        ContentInformation contentInfo = result.getContentInformation();
        if (contentInfo == null) {
            return;
        }
        // The first result only sets the current content; it does not count any completed size.
        if (mCurrentContentInformation == null) {
            mCurrentContentInformation = contentInfo;
            mCurrentContentCompressionRatio = contentInfo.getCompressionRatio();
        }

        // A new content type marks the previous one as finished. Its whole total file size is
        // added to the completed sum, even if fewer bytes were reported, and per-content progress
        // restarts from 0.
        if (mCurrentContentInformation.getContentType() != contentInfo.getContentType()) {
            mTotalProcessedSize += mCurrentContentInformation.getTotalFileSize();
            mCurrentContentInformation = contentInfo;
            mCurrentContentCompressionRatio = contentInfo.getCompressionRatio();
            mContentProgress = 0;
        }

        // The reported bytes are scaled back by the compression ratio. For example, 500 bytes at a
        // ratio of 2.0 gives 250.
        mContentProcessedSize = Double.valueOf(contentInfo.getTotalBytesProcessed() /
                contentInfo.getCompressionRatio()).longValue();

        float newContentProgress;
        //if current content total bytes size is 0, content progress is 100%
        if (mCurrentContentInformation.getTotalFileSize() == 0) {
            newContentProgress = 100f;
        } else {
            newContentProgress = (mContentProcessedSize /
                    (float) mCurrentContentInformation.getTotalFileSize()) * 100f;
        }
        // The negated test also catches NaN, so NaN and anything above 100 are both clamped to
        // 100.
        if (!(newContentProgress <= 100f)) {
            newContentProgress = 100f;
        }
        mContentProgress = (newContentProgress > mContentProgress) ? newContentProgress : mContentProgress;

        long totalTransferred = mTotalProcessedSize + mContentProcessedSize;
        // This keeps the transferred total from going backwards when a later report is smaller.
        totalTransferred = totalTransferred > mTotalTransferred ? totalTransferred : mTotalTransferred;
        mTotalTransferred = totalTransferred;

        // For example, 300 of 1200 bytes gives 25.
        int newTotalProgress = (int) (
                (totalTransferred / (float) mTotalTransferSize) * 100f);
        mTotalProgress = newTotalProgress > mTotalProgress ?
                newTotalProgress : mTotalProgress;

        saveProgressResult(result);
    }
}
