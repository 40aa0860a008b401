package com.velnenor.xperiatransfermobile2.content;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.ui.custom.RestoreProgressManager;

/**
 * Utility base class to calculate the transfer progress and transfer time estimation
 */
public abstract class ContentProgressBase {
    /**
     * Floating-point parameter for controlling exponential smoothing of transfer speed
     * estimation. Must be between 0 (no smoothing) and 1 (keep old estimation)
     */
    public static final float SMOOTHING_FACTOR = 0.05f;
    /** Frequency when to update the estimated transfer speed. In seconds */
    public static final long TRANSFER_SPEED_UPDATE_FREQUENCY = 5;
    /** Estimated initial transfer speed to use. In bytes/second */
    public static final long ESTIMATED_TRANSFER_SPEED = 2560000;
    /** 1 second expressed in nanoseconds, to be used with System.nanoTime(). */
    public static final long ONE_SECOND = 1000000000;
    protected final boolean mIsSender;
    protected final Context mContext;
    protected long mTotalTransferSize;
    protected long mTotalTransferred;
    protected long mTransferSpeed = ESTIMATED_TRANSFER_SPEED;
    protected float mContentProgress;
    protected int mTotalProgress;
    protected double mCurrentContentCompressionRatio;
    protected long mTotalProcessedSize;
    protected long mContentProcessedSize;
    private long mTransferSpeedUpdatedTime;
    private long mTotalTransferredSizeAtSpeedUpdate;

    /**
     * Constructor
     *
     * @param context       the application's context
     * @param isSenderClass whether the class is in the device that extracts the content.
     */
    public ContentProgressBase(Context context, boolean isSenderClass) {
        mContext = context;
        mIsSender = isSenderClass;
    }

    /**
     * Update transfer speed, if enough time has elapsed since last update. Uses just enough code
     * to be able to run often and cheaply
     */
    private void updateTransferSpeedIfNeeded() {
        long now = System.nanoTime();
        // Updated every TRANSFER_SPEED_UPDATE_FREQUENCY seconds
        if (mTransferSpeedUpdatedTime == 0) {
            mTransferSpeedUpdatedTime = now;
        } else if (now > mTransferSpeedUpdatedTime + (TRANSFER_SPEED_UPDATE_FREQUENCY * ONE_SECOND)) {
            // For example, 25 600 000 bytes over 5 s measures 5 120 000 B/s; smoothed with the old
            // 2 560 000 B/s this gives 2 688 000 B/s.
            long measuredSpeed =
                    (mTotalTransferred - mTotalTransferredSizeAtSpeedUpdate) / TRANSFER_SPEED_UPDATE_FREQUENCY;
            // Intervals with no progress keep the old speed, so it never drops to zero, which
            // getSecondsLeft divides by.
            if (measuredSpeed > 0) {
                mTransferSpeed =
                        (long) (measuredSpeed * SMOOTHING_FACTOR + mTransferSpeed * (1 - SMOOTHING_FACTOR));
            }
            mTransferSpeedUpdatedTime = now;
            mTotalTransferredSizeAtSpeedUpdate = mTotalTransferred;
        }
    }

    /**
     * Get the observer type depending on whether it is a sender or receiver.
     *
     * @return extraction type if this is a sender, transfer type if it is a receiver
     */
    protected ContentDatabase.ObserverType getObserverType() {
        return mIsSender ? ContentDatabase.ObserverType.EXTRACTION : ContentDatabase.ObserverType.TRANSFER;
    }

    /**
     * Get the estimated number of seconds that the transfer has left, based on the estimated
     * transfer speed.
     *
     * @return the estimated number of seconds that the transfer has left
     */
    protected long getSecondsLeft() {
        // Can be negative when processed bytes exceed the total, which gives negative seconds.
        long byteLeft = mTotalTransferSize - mTotalProcessedSize - mContentProcessedSize;
        return byteLeft / mTransferSpeed;
    }

    /**
     * Save the progress result.
     *
     * @param result the result to save.
     */
    protected synchronized void saveProgressResult(ContentProgressResult result) {
        // Clamps the value before it is published and before the speed sample is taken.
        if (mTotalTransferred > mTotalTransferSize) {
            mTotalTransferred = mTotalTransferSize;
        }
        updateTransferSpeedIfNeeded();
        result.setTotalTransferSize(mTotalTransferSize);
        result.setTotalTransferred(mTotalTransferred);
        result.setContentProgress(mContentProgress);
        RestoreProgressManager progressManager = RestoreProgressManager.getInstance();
        // The receiver maps its download progress through the restore manager so that restore time
        // is included.
        result.setTotalProgress(mIsSender ? mTotalProgress : progressManager.getDownloadProgress(mTotalProgress));
        result.setSecondsLeft(mIsSender ? getSecondsLeft() :
                progressManager.getRemainingTimeIncludingRestore(getSecondsLeft()));
    }

    /**
     * Update progress results. To be implemented
     *
     * @param progressResult the result to update
     */
    public abstract void updateProgressResult(ContentProgressResult progressResult);
}
