package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ContentProgressBase;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.content.TransferControllerListener;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile2.util.ContentInformationSorter;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for estimating the remaining restore time.
 * It also manages providing percentage progress using:
 * [download progress], [import progress], [delayed on 100%].
 */

public class RestoreProgressManager {
    /**
     * The delay is in milliseconds, as is UI_UPDATE_INTERVAL.
     */
    private static final long DELAY_AFTER_REACHING_100_PERCENT = 3000L;
    private static final long UI_UPDATE_INTERVAL = 200L;  //Minimum interval between two UI updates

    /**
     * This lazy singleton is not synchronized, so the first call should come from a single thread.
     */
    private static RestoreProgressManager sRestoreProgressManager;

    private long mEstimatedRestoreTime = 0;  // Estimated restore time for calculating percentage
    private long mCurrentRestoreTime;        // Current remaining restore time - to be returned
    private volatile double mSpeedFactor;
    private float mCurrentPercent = 0f; // Current percentage as a float value
    private long mLastUpdate = 0;  // Last UI update timestamp
    private float mPreviousRetrievedPercent = 0; // Percentage at the previous UI update
    private boolean mSpeedTestDone = false;
    private Object mLockObject = new Object();

    // State for the UI progress logic
    private UIProgressState mUIProgressState = UIProgressState.NOT_STARTED;

    private Handler mMainHandler;

    private LinkedList<ContentInformation> mContentInfoList = new LinkedList<>();

    // Listeners
    private ImportListener mImportListener;
    private SpeedTestListener mSpeedTestListener;
    private Runnable mProgressRunnable;

    // These will be used for displaying "Completed" when delay on 100% thread completes
    private Set<ContentController.StateListener> mStateListeners;
    private State mState;
    private TransferControllerListener mControllerListener;

    // Progress related members
    private float mDownloadPercentRange;
    private float mRestorePercentRange;

    public interface SpeedTestListener {
        void onSpeedTestDone();
    }

    /**
     * @return RestoreProgressManager, singleton instance class for estimating remaining time
     */
    public static RestoreProgressManager getInstance() {
        if (sRestoreProgressManager == null) {
            sRestoreProgressManager = new RestoreProgressManager();
        }
        return sRestoreProgressManager;
    }

    /**  Prevents initialization. */
    private RestoreProgressManager() {
        initProgressHandler();
    }

    /**
     * Initializes the progress runnable that handles increasing the progress
     * by one percent in specific intervals to avoid 'jump-ups' in the progress view.
     */
    private void initProgressHandler() {
        mMainHandler = new Handler(Looper.getMainLooper());
        mProgressRunnable = new Runnable() {
            @Override
            public void run() {
                // If restore has been cancelled, break instantly without any other work
                if (mUIProgressState == UIProgressState.RESTORE_CANCELLED) {
                    // Returns early so that no tick scheduled before cancellation updates progress
                    // or the UI.
                    return;
                }
                TransferLog.d("callback increment percent " + mCurrentPercent);
                updateRemainingRestoreTime();
                if (mImportListener != null) {
                    mImportListener.onImportRestoreProgress();
                }
            }
        };
    }

    /**
     * Used in case the user cancels restore, prevents
     * progress from being increased and UI updates.
     */
    public void cancelRestoreProgress() {
        mUIProgressState = UIProgressState.RESTORE_CANCELLED;
    }

    /**
     * Called by the import listener to delay the completion until the progress reaches 100%.
     * The percentage increases by one every 300ms up to 100%.
     * When 100% is reached it waits 3 seconds before notifying the listener.
     */
    public void delayedOnAllTransfersComplete(TransferControllerListener listener) {
        mControllerListener = listener;
        mUIProgressState = UIProgressState.RESTORE_COMPLETED;
        updateRemainingRestoreTime();
    }

    /**
     * Called by the import listener to delay the completion until the progress reaches 100%.
     * The percentage increases by one every 300ms up to 100%.
     * When 100% is reached it waits 3 seconds before notifying the state listeners.
     */
    public void delayedOnStateChanged(Set<ContentController.StateListener> stateListeners,
                                      State state) {
        mStateListeners = stateListeners;
        mState = state;
        mUIProgressState = UIProgressState.RESTORE_COMPLETED;
        updateRemainingRestoreTime();
    }

    /**
     * Returns the rounded value of mCurrentPercent. 100% is only returned when
     * the restore is no longer in progress, otherwise the value is capped at 99%.
     *
     * @return current progress progress in percent
     */
    public int getCurrentProgress() {
        int progress = Math.round(mCurrentPercent);
        // Progress is capped at 99 while restoring, even if the estimate says 100. Only 100
        // reached outside RESTORING is reported as is.
        if (mUIProgressState == UIProgressState.RESTORING || progress != 100) {
            return Math.min(progress, XTConstants.PROGRESS_DELAY_PERCENT_BREAKPOINT);
        } else {
            return progress;
        }
    }

    /**
     * @return current (long) remaining restore time
     */
    public long getCurrentRemainingRestoreTime() {
        return mCurrentRestoreTime;
    }

    /**
     * Provides percentage values for download progress, scaled into the interval
     * [0.0f, mDownloadPercentRange]. The rest of the progress is left for the restore.
     *
     * @param percentNumber int percentage number
     * @return current download percentage
     */
    public int getDownloadProgress(int percentNumber) {

        float percentFromTransferredBytes;
        // Download progress maps onto the first mDownloadPercentRange percent. With a range of 40,
        // a download at 50% gives 20. Values above 100 are clamped to the full range.
        if (percentNumber <= 100 ) {
            percentFromTransferredBytes = percentNumber * mDownloadPercentRange / 100;
        } else {
            percentFromTransferredBytes = mDownloadPercentRange;
        }

        // Assign mCurrentPercent first, then return its int value
        mCurrentPercent = percentFromTransferredBytes;
        return Math.round(mCurrentPercent);
    }

    /**
     * @return initial total restore estimated time
     */
    public long getEstimatedRestoreTime() {
        return mEstimatedRestoreTime;
    }

    /**
     * @return sum of the given estimated download time and the remaining restore time.
     */
    public long getRemainingTimeIncludingRestore(long estimatedDownloadTime) {
        // The restore part never exceeds the initial estimate, even if the live remaining time
        // grows.
        return estimatedDownloadTime + Math.min(getCurrentRemainingRestoreTime(),
                mEstimatedRestoreTime);

    }

    /**
     * @return Factor based on which the restore speed is scaled
     */
    public double getSpeedFactor() {
        return mSpeedFactor;
    }

    /**
     * Initializing time estimations.
     *
     * @param context Context
     * @param percentInProgress int percentage represented in progress bar so far
     * @param contentInfos list of transferring data
     * @param proportional boolean flag for proportional or absolute increases in progress bar value
     */
    public void initEstimation(Context context, int percentInProgress,
                               List<ContentInformation> contentInfos,
                               boolean proportional) {
        mContentInfoList.clear();
        for (ContentInformation info : contentInfos) {
            if (info.isSelectedAndTransferable()) {
                // push adds at the head, which reverses the order. The list is re-sorted right
                // after, so this does not matter.
                mContentInfoList.push(info);
            }
        }

        mContentInfoList = (LinkedList<ContentInformation>) new ContentInformationSorter(mContentInfoList)
                .sortContentByRestoreTime(context).getList();
        long downloadTime = 0;
        long restoreTime = 0;

        for (ContentInformation info : mContentInfoList) {
            // Assumes 2,560,000 bytes per time unit. A 10,240,000 byte item gives 4. Integer
            // division drops remainders, so small files add 0.
            long downloadEstTime = info.getTotalFileSize() / ContentProgressBase.ESTIMATED_TRANSFER_SPEED;
            long restoreEstTime = info.calculateEstimatedRestoreTime(context);

            downloadTime += downloadEstTime;
            // Restores overlap with later downloads. The overall end is the latest of each item's
            // cumulative download time plus its own restore time.
            restoreTime = Math.max(restoreTime, restoreEstTime + downloadTime);
        }
        TransferLog.d("Estimated time for download: " + downloadTime);
        TransferLog.d("Estimated time for download and restore: " + restoreTime);

        // This is the restore time left after the last download. For example, downloads of 4 and 6
        // with restores of 5 and 2 give downloadTime 10 and restoreTime 12, so the estimate is 2.
        mEstimatedRestoreTime = restoreTime - downloadTime;
        mCurrentRestoreTime = mEstimatedRestoreTime;

        if (mEstimatedRestoreTime > 0) {
            // The download share is clamped to between 1 and 99 so both phases stay visible. In
            // the example above, 10/12 gives about 83.3. When the restore estimate is zero,
            // download gets the whole bar.
            mDownloadPercentRange = Math.min(
                    Math.max((float) downloadTime / restoreTime * 100, 1.0f), 99.0f);
        } else {
            mDownloadPercentRange = 100.0f;
        }
        mRestorePercentRange = 100.0f - mDownloadPercentRange;
        TransferLog.d("mDownloadPercentRange: " + mDownloadPercentRange);
        TransferLog.d("mRestorePercentRange: " + mRestorePercentRange);

        mUIProgressState = UIProgressState.RESTORING;
    }

    /**
     * Removes the import listener for the transfer.
     */
    public void removeListener() {
        mImportListener = null;
    }

    /**
     * Calculates the restore estimations for the given content.
     *
     * @param context Context
     * @param list ongoing transferring data list
     */
    public void setEstimations(Context context, List<ContentInformation> list) {
        for (ContentInformation info : list) {
            info.calculateEstimatedRestoreTime(context);
        }

        mContentInfoList = new LinkedList<>(list);
    }

    /**
     * Sets the import listener for the transfer.
     *
     * @param importListener The import listener
     */
    public void setListener(ImportListener importListener) {
        mImportListener = importListener;
    }

    /**
     * @return true if {@link #mCurrentPercent} is incremented or current {@link #mUIProgressState}
     * is {@link UIProgressState#RESTORE_COMPLETED}, and the restore is not cancelled
     */
    public boolean shouldUpdateView() {
        // Rounding compares whole percents, so fractional changes do not trigger a redraw.
        return (Math.round(mCurrentPercent) > Math.round(mPreviousRetrievedPercent) ||
                mUIProgressState == UIProgressState.RESTORE_COMPLETED) &&
               mUIProgressState != UIProgressState.RESTORE_CANCELLED;
    }

    /**
     * Update estimate for remaining restore time and manage UI progress state.
     */
    public void updateRemainingRestoreTime() {
        synchronized (mLockObject) {
            TransferLog.d("mUIProgressState: " + mUIProgressState);

            // Don't do any updates if restore has been cancelled.
            if (mUIProgressState == UIProgressState.RESTORE_CANCELLED) {
                mMainHandler.removeCallbacks(mProgressRunnable);
                return;
            }

            // Limit UI updates to avoid spamming
            if (System.currentTimeMillis() - mLastUpdate < UI_UPDATE_INTERVAL) {
                // A throttled call is not dropped. It re-runs after the interval so the latest
                // state is still shown.
                mMainHandler.postDelayed(mProgressRunnable, UI_UPDATE_INTERVAL);
                return;
            }
            mLastUpdate = System.currentTimeMillis();

            // Recorded before the increment below, so shouldUpdateView can see that progress rose.
            mPreviousRetrievedPercent = mCurrentPercent;
            mMainHandler.removeCallbacks(mProgressRunnable);

            long longestContentRemainingRestoreTime = 0;
            // Outside RESTORING, the target is 100, so completion walks the bar up to full.
            long newPercentageAsLong = 100;
            if (mUIProgressState == UIProgressState.RESTORING) {
                for (ContentInformation content : mContentInfoList) {
                    // The total est. restore time of the used content information is determined by the information
                    // that takes the longest
                    longestContentRemainingRestoreTime = Math.max(
                            content.getRemainingRestoreTime(),
                            longestContentRemainingRestoreTime);
                }
                // The elapsed share of restore is added after the download range. With a download
                // range of 80, an estimate of 10 and 4 remaining, the result is 80 + 6/10 × 20 =
                // 92. When mEstimatedRestoreTime is 0, the division gives NaN or infinity.
                newPercentageAsLong = Math.round(mDownloadPercentRange +
                        (double) (mEstimatedRestoreTime - longestContentRemainingRestoreTime) /
                                    mEstimatedRestoreTime * mRestorePercentRange);
            }
            float newPercentage = newPercentageAsLong;
            // Increase progress by one percent at a time
            if (newPercentage > mCurrentPercent) {
                // Moving one percent per step, at 300 ms intervals, avoids visible jumps in the
                // bar.
                mCurrentPercent = Math.min(mCurrentPercent + 1.0f, 100.0f);
                if (newPercentage > mCurrentPercent) {
                    mMainHandler.postDelayed(mProgressRunnable, XTConstants.PERCENT_PROGRESS_DELAYED_CALLBACK_TIME);
                }
            }
            mCurrentRestoreTime = longestContentRemainingRestoreTime;

            switch (mUIProgressState) {
                case RESTORE_COMPLETED:
                    if (mCurrentPercent == 100.0f) {
                        if (mImportListener != null) {
                            mImportListener.onImportRestoreProgress();
                        }
                        mMainHandler.postDelayed(mProgressRunnable, DELAY_AFTER_REACHING_100_PERCENT);
                        // The runnable posted above fires after the delay and re-enters here in
                        // the delayed state to notify listeners.
                        mUIProgressState = UIProgressState.RESTORE_DELAYED_ON_100_PERCENT;
                        TransferLog.d("Restore completed, UI progress moved to 100%");
                    }
                    break;
                case RESTORE_DELAYED_ON_100_PERCENT:
                    // This case is reached only from the delayed runnable. Listeners are notified
                    // on every call in this state.
                    TransferLog.d("Delay on 100% completed");
                    if (mControllerListener != null) {
                        mControllerListener.onAllTransfersComplete();
                    }
                    if (mStateListeners != null) {
                        for (ContentController.StateListener listener : mStateListeners) {
                            listener.onStateChanged(mState, null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
