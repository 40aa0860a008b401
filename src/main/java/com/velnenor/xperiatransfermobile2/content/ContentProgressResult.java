/*
 * Holds one progress snapshot. The caller sets the content information, and
 * ContentProgressBase.saveProgressResult fills in the totals, the percentages and the seconds left
 * for readers to fetch. The setters store values without any checks.
 */
package com.velnenor.xperiatransfermobile2.content;

/**
 * Data class holding the progress result of a content transfer.
 */
public class ContentProgressResult {
    private long mTotalTransferred;
    private long mTotalTransferSize;
    /**
     * Percentage for the current content, kept between 0 and 100 by ContentProgress.
     */
    private float mContentProgress;
    /**
     * On the receiver this is the download progress given by RestoreProgressManager, not the raw
     * transfer percentage.
     */
    private int mTotalProgress;
    private long mSecondsLeft;
    private ContentInformation mContentInformation;

    public ContentInformation getContentInformation() {
        return mContentInformation;
    }

    public float getContentProgress() {
        return mContentProgress;
    }

    public long getSecondsLeft() {
        return mSecondsLeft;
    }

    public int getTotalProgress() {
        return mTotalProgress;
    }

    public long getTotalTransferSize() {
        return mTotalTransferSize;
    }

    public long getTotalTransferred() {
        return mTotalTransferred;
    }

    public void setContentInfo(ContentInformation contentInformation) {
        mContentInformation = contentInformation;
    }

    public void setContentProgress(float contentProgress) {
        mContentProgress = contentProgress;
    }

    public void setSecondsLeft(long secondsLeft) {
        mSecondsLeft = secondsLeft;
    }

    public void setTotalProgress(int totalProgress) {
        mTotalProgress = totalProgress;
    }

    public void setTotalTransferSize(long totalTransferSize) {
        mTotalTransferSize = totalTransferSize;
    }

    public void setTotalTransferred(long totalTransferred) {
        mTotalTransferred = totalTransferred;
    }
}
