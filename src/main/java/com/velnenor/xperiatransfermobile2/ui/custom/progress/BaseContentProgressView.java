/*
 * Shows the transfer progress of one content item in a ring, with an icon, a status line, a
 * percentage or extraction count, a "done of total" size line with the done part in bold colour,
 * and an estimated time. Subclasses supply the wording, colours, extraction test and refresh gate
 * through the abstract hooks. Progress comes in through updateTransferredSize, which builds the
 * size text and posts updateViews, which then calls updateContentCircle. A minute timer counts
 * elapsed minutes off the UI thread and sends messages to mHandler, whose callback swaps in the
 * next extraction or restore message.
 */
package com.velnenor.xperiatransfermobile2.ui.custom.progress;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ContentProgressResult;
import com.velnenor.xperiatransfermobile2.util.ColoredTypefaceSpan;
import com.velnenor.xperiatransfermobile2.util.TimeEstimationUtil;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseContentProgressView extends RelativeLayout {

    /**
     * Number of messages getRestoreString can return (indexes 0 to 2); callers use it as the
     * modulus of elapsed minutes.
     */
    protected static final int NUMBER_OF_STRINGS_FOR_RESTORING = 3;

    /**
     * Number of messages getExtractionString can return (indexes 0 to 4); callers use it as the
     * modulus of elapsed minutes.
     */
    protected static final int NUMBER_OF_STRINGS_FOR_EXTRACTION = 5;

    /**
     * Minute in milliseconds.
     */
    private static final int MINUTE = 1000 * 60;

    /**
     * Delay in milliseconds between redraws of the spinning arc; CircleProgressBar moves the arc 2
     * degrees per draw, so this gives roughly 200 degrees per second.
     */
    private static final int INDETERMINATE_PROGRESS_REFRESH_TIME = 10;

    /**
     * The estimatedTimeView.
     */
    protected TextView mEstimatedTimeView;

    /**
     * The contentSizeView.
     */
    protected TextView mContentSize;

    /**
     * The contentCountView.
     */
    protected TextView mContentCount;

    /**
     * The contentText.
     */
    protected TextView mContentText;

    /**
     * The contentProgress.
     */
    protected CircleProgressBar mContentProgress;

    /**
     * The contentIcon.
     */
    protected ImageView mContentIcon;

    /**
     * The mCircleContent.
     */
    protected ContentInformation mCircleContent;

    /**
     * The progressResult.
     */
    protected ContentProgressResult mProgressResult = new ContentProgressResult();

    /**
     * The mTotalProgress.
     */
    protected int mTotalProgress = 0;

    /**
     * The timerInitialized.
     */
    protected boolean mTimerInitialized = false;

    /**
     * The elapsed time.
     */
    protected int mElapsedTime = 0;

    /**
     * isSender flag
     */
    protected boolean mIsSender;

    /**
     * Last result of getTransferString, or null when the subclass gave none;
     * getCurrentContentTransferText returns it.
     */
    protected String mCurrentContentTransferText;

    /**
     * Bold sans-serif face applied only to the transferred-amount part of the size text.
     */
    protected final Typeface mTypeface;

    /**
     * Built by updateTransferredSize and shown by the updateViews runnable; it keeps its earlier
     * value whenever the transferred amount cannot be found in the new text.
     */
    protected SpannableStringBuilder mTransferSpannable;

    /**
     * Set through setCurrentContentInfo; on the sender side the timer callback reads it on every
     * tick.
     */
    protected ContentInformation mCurrentContentInfo;

    /**
     * Transferred byte count from the previous update; when a later count rises above it, the
     * indeterminate spin stops.
     */
    protected long mPreviousTotalTransferred;

    /**
     * Set by startRestoringProgress and not cleared in this class; while true, updateContentCircle
     * only hides the size and icon.
     */
    private boolean mIsRestoring = false;

    /**
     * Cleared by updateContentCircle once determinate text is shown again.
     */
    private boolean mIsResuming;

    /**
     * A new Timer is created on every startTimer call.
     */
    private Timer mTimer;

    /**
     * Runs once per timer tick on mHandler's thread. A sender whose current content has finished
     * extracting stops the timer instead. Otherwise it shows the message for the current elapsed
     * minute and passes that message to the listener first.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // On the sender side this reads mCurrentContentInfo, so setCurrentContentInfo must be
            // called before the first tick.
            if (mIsSender && mCurrentContentInfo.isExtractionDone()) {
                cancelTimer();
                return true;
            }
            String newText = getExtractRestoreString();

            if (mExtractionRestoreTextChangeListener != null) {
                mExtractionRestoreTextChangeListener.onTextChanged(newText);
            }
            mContentText.setText(newText);
            return true;
        }
    };

    /**
     * Bound to the looper of the thread that builds the view. View changes coming from the timer
     * thread or the spinner thread are routed through it so they run on that thread.
     */
    protected final Handler mHandler = new Handler(mCallback);

    private ExtractionRestoreTextChangeListener mExtractionRestoreTextChangeListener;

    /**
     * Posted by updateTransferredSize. Progress is capped at 100: a reported total of 130 shows as
     * 100, and 57 stays 57. The estimated time is always shown on the receiver side, but on the
     * sender side only after the reported content has finished extracting.
     */
    protected Runnable updateViews = new Runnable() {

        @Override
        public void run() {
            if (mProgressResult == null) {
                return;
            }
            mContentSize.setText(mTransferSpannable);

            int progress = 100;

            if (mProgressResult.getTotalProgress() <= 100) {
                progress = mProgressResult.getTotalProgress();
            }
            ContentInformation circleContent = mProgressResult.getContentInformation();

            if (circleContent != null) {

                if (!mIsSender || circleContent.isExtractionDone()) {
                    showEstimatedTime();
                }
                updateContentCircle(progress, circleContent);
            }
        }
    };



    /**
     * Run on a fresh thread by startIndeterminateContentProgress. It sets the spinning flag and
     * then hands the redraw loop to the handler thread.
     */
    protected Runnable indeterminateProgressStarter = new Runnable() {
        @Override
        public void run() {
            mContentProgress.setIndeterminate(true);
            mHandler.post(indeterminateProgress);
        }
    };

    /**
     * Redraws the bar and schedules itself again every 10 ms while the bar is indeterminate. The
     * loop ends on its own after setIndeterminate(false), for example when updateTransferredSize
     * sees more bytes, and it is removed when the view is detached.
     */
    protected Runnable indeterminateProgress = new Runnable() {
        @Override
        public void run() {
            mContentProgress.invalidate();
            if (mContentProgress.getIndeterminate()) {
                mHandler.postDelayed(this, INDETERMINATE_PROGRESS_REFRESH_TIME);
            }
        }
    };

    public BaseContentProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the inflated children reachable by the findViewById calls
        // in initViews.
        LayoutInflater.from(context).inflate(R.layout.content_progress_view, this, true);
        initViews(this);
        mTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        // Clears any starting progress set in the bar's XML attributes.
        mContentProgress.setProgress(0);
    }

    /**
     * Initializes the content circle view's.
     *
     * @param view The parent.
     */
    private void initViews(View view) {
        mEstimatedTimeView = (TextView) view.findViewById(R.id.estimated_time);
        mContentSize = (TextView) view.findViewById(R.id.content_size);
        mContentCount = (TextView) view.findViewById(R.id.content_count);
        mContentText = (TextView) view.findViewById(R.id.content_text);
        mContentIcon = (ImageView) view.findViewById(R.id.content_icon);
        mContentProgress = (CircleProgressBar) view.findViewById(R.id.content_progress_bar);
    }

    /**
     * String resource taking two arguments: the formatted transferred size, then the formatted
     * total size.
     */
    protected abstract int getTransferInProgressStringId();

    /**
     * Null or empty leaves the current status text unchanged in updateContentCircle.
     */
    protected abstract String getTransferString(final ContentInformation content);

    /**
     * Chooses whether updateContentCircle shows a percentage (true) or the extracted and total
     * counts (false).
     */
    protected abstract boolean isExtractionDone(ContentInformation content);

    /**
     * When false, updateContentCircle changes only the text and icon, and leaves the count and bar
     * as they are.
     */
    protected abstract boolean shouldUpdateView();

    /**
     * Stops future ticks and drops the text listener; does nothing if startTimer has never run.
     */
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            unregisterExtractionRestoreTextChangeListener();
        }
    }

    public void changeContentTextAndIcon(int visibility, String text) {
        mContentIcon.setVisibility(visibility);
        mContentText.setText(text);
    }

    /**
     * Gets the contentProgress
     *
     * @return The contentProgress
     */
    public CircleProgressBar getContentProgress() {
        return mContentProgress;
    }

    public String getCurrentContentTransferText() {
        return mCurrentContentTransferText;
    }

    /**
     * Index 0 and any value outside 1 to 4 give the first message. For example, 7 elapsed minutes
     * gives 7 % 5 = 2, which is the third message.
     */
    protected String getExtractionString(int messageIndex) {
        final int message1 = 1;
        final int message2 = 2;
        final int message3 = 3;
        final int message4 = 4;

        switch (messageIndex) {
            case 0:
            default:
                return getResources().getString(
                        R.string.xt_cloud_upload_in_progress_screen_extracting_content_first_message);
            case message1:
                return getResources().getString(
                        R.string.xt_cloud_upload_in_progress_screen_extracting_content_second_message);
            case message2:
                return getResources().getString(
                        R.string.xt_cloud_upload_in_progress_screen_extracting_content_third_message);
            case message3:
                return getResources().getString(
                        R.string.xt_cloud_upload_in_progress_screen_extracting_content_fourth_message);
            case message4:
                return getResources().getString(
                        R.string.xt_cloud_upload_in_progress_screen_extracting_content_fifth_message);

        }
    }

    /**
     * True asks for the colour of the highlighted transferred size; false asks for the colour of
     * the circle, count and time text.
     */
    protected abstract int getProgressColor(boolean type);

    /**
     * Called on every timer tick to get the text to rotate in.
     */
    protected abstract String getExtractRestoreString();

    /**
     * Index 0 and any value outside 1 to 2 give the first message. For example, 4 elapsed minutes
     * gives 4 % 3 = 1, which is the second message.
     */
    protected String getRestoreString(int messageIndex) {
        final int message1 = 1;
        final int message2 = 2;

        switch (messageIndex) {
            case 0:
            default:
                return getResources().getString(R.string.restore_in_progress_first_message);
            case message1:
                return getResources().getString(R.string.restore_in_progress_second_message);
            case message2:
                return getResources().getString(R.string.restore_in_progress_third_message);
        }
    }

    public ContentProgressResult getProgressResult() {
        return mProgressResult;
    }

    public boolean isResuming() {
        return mIsResuming;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-reposting redraw loop so it does not outlive the window.
        mHandler.removeCallbacks(indeterminateProgress);
    }

    /**
     * Holds a single listener; a new registration replaces the old one, and cancelTimer clears it.
     */
    public void registerExtractionRestoreTextChangeListener(
            ExtractionRestoreTextChangeListener listener) {
        this.mExtractionRestoreTextChangeListener = listener;
    }

    public void setCurrentContentInfo(final ContentInformation content) {
        this.mCurrentContentInfo = content;
    }

    /**
     * Changes nothing while the view is hidden, so the time text stays blank until
     * showEstimatedTime makes it visible.
     */
    protected void setEstimatedTimeText() {
        if (mEstimatedTimeView.getVisibility() == VISIBLE) {
            mEstimatedTimeView.setText(getContext().getString(
                    R.string.transfer_in_progress_screen_estimated_time,
                    TimeEstimationUtil.getTimeString(getContext(),
                            mProgressResult.getSecondsLeft())));
        }
    }

    public void setIsResuming(boolean isResuming) {
        this.mIsResuming = isResuming;
    }

    public void setIsSender(boolean isSender) {
        this.mIsSender = isSender;
    }

    public void showEstimatedTime() {
        mEstimatedTimeView.setVisibility(VISIBLE);
        setEstimatedTimeText();
    }

    /**
     * Posts a circle update for the next content, using the last determinate percentage, then
     * starts the spin from a new thread. That post reaches the queue before the spin loop's own
     * post.
     */
    public void startIndeterminateContentProgress(final ContentInformation nextContentInfo) {
        if (nextContentInfo != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateContentCircle(mTotalProgress, nextContentInfo);
                }
            });
        }
        new Thread(indeterminateProgressStarter).start();
    }

    /**
     * Enters restore mode by showing the first restore message and removing the size and icon from
     * layout; GONE overrides the INVISIBLE set just before it.
     */
    public void startRestoringProgress() {
        mIsRestoring = true;
        changeContentTextAndIcon(INVISIBLE,
                getResources().getString(R.string.restore_in_progress_first_message));
        mContentSize.setVisibility(GONE);
        mContentIcon.setVisibility(GONE);
    }

    /**
     * First tick after one minute, then one tick every minute. Each tick increments mElapsedTime
     * on the timer thread and sends an empty message, so the callback runs on the handler's
     * thread. After three minutes, mElapsedTime is 3.
     */
    public void startTimer() {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mElapsedTime++;
                mHandler.sendMessage(new Message());
            }
        }, MINUTE, MINUTE);
        mTimerInitialized = true;
    }

    public void unregisterExtractionRestoreTextChangeListener() {
        this.mExtractionRestoreTextChangeListener = null;
    }

    /**
     * Updates the circle content.
     */

    protected void updateContentCircle(final int totalProgress,
                                       final ContentInformation circleContent) {
        if (circleContent == null) {
            return;
        }

        final boolean isExtractionDone = isExtractionDone(circleContent);
        if (mIsRestoring) {
            mContentSize.setVisibility(GONE);
            mContentIcon.setVisibility(GONE);
        } else {
            mCurrentContentTransferText = getTransferString(circleContent);
            if (!TextUtils.isEmpty(mCurrentContentTransferText)) {
                mContentText.setText(mCurrentContentTransferText);
            }
            // Compares by reference, so the icon is reloaded only when a different
            // ContentInformation object arrives.
            if (mCircleContent == null || mCircleContent != circleContent) {
                mCircleContent = circleContent;
                mContentIcon.setImageResource(circleContent.getContentType().getDrawable());
            }

            if (shouldUpdateView()) {

                int progress = totalProgress;
                // Shows at least 1 percent once any bytes have moved. For example, a progress of 0
                // with 500 bytes transferred shows 1. mTotalProgress keeps this value for the next
                // startIndeterminateContentProgress.
                if (isExtractionDone) {
                    if (totalProgress < 1 && mProgressResult != null
                            && mProgressResult.getTotalTransferred() > 0) {
                        progress = 1;
                    }
                    mTotalProgress = progress;
                    mContentSize.setVisibility(VISIBLE);
                    mContentCount
                            .setText(getResources().getString(
                                    R.string.transfer_in_progress_screen_uploading_content_percent,
                                    progress));

                } else {
                    // While extraction runs, the size line is removed and the count shows
                    // extracted out of total items.
                    mContentSize.setVisibility(View.GONE);
                    mContentCount
                            .setText(getResources().getString(
                                    R.string.transfer_in_progress_screen_extracting,
                                    circleContent.getExtractedContent(),
                                    circleContent.getTotalContent()));
                }

                // Only while the bar is determinate and text exists: brings back the icon and
                // text, and ends the resuming state.
                if (!mContentProgress.getIndeterminate() && mCurrentContentTransferText != null) {
                    mIsResuming = false;
                    changeContentTextAndIcon(VISIBLE, mCurrentContentTransferText);
                }

                // The bar takes the value even during extraction, where onStateChanged passes 0.
                mContentProgress.setProgress(progress);
            }
        }
    }

    /**
     * Restore path: sets the time, percentage and bar directly, without using mProgressResult or
     * shouldUpdateView.
     */
    public void updateRestoreView(int progressValue, long secondsLeft) {
        mEstimatedTimeView.setText(getContext().getString(
                R.string.transfer_in_progress_screen_estimated_time,
                TimeEstimationUtil.getTimeString(getContext(), secondsLeft)));
        mContentCount.setText(getResources().getString(
                R.string.xt_cloud_upload_in_progress_screen_uploading_content_percent,
                String.format("%d", progressValue)));
        mContentProgress.setProgress(progressValue);
    }

    /**
     * Updates the transferred size.
     *
     * @param result The ContentProgressResult.
     */
    public void updateTransferredSize(ContentProgressResult result) {
        // The result is stored even when it is null; a null result also turns later runs of the
        // updateViews runnable into no-ops.
        this.mProgressResult = result;
        if (mProgressResult == null) {
            return;
        }

        // Any rise over the previous count stops the spin; for example, 0 followed by 4096 bytes.
        if (mProgressResult.getTotalTransferred() > mPreviousTotalTransferred) {
            mContentProgress.setIndeterminate(false);
        }

        String totalTransferSizeString = Formatter.formatFileSize(getContext(),
                mProgressResult.getTotalTransferSize());
        String contentDoneTransferSizeString = Formatter.formatFileSize(getContext(),
                mProgressResult.getTotalTransferred());

        final int stringId = getTransferInProgressStringId();
        String content = getContext().getString(stringId, contentDoneTransferSizeString,
                totalTransferSizeString);
        // indexOf finds the first match. If the done and total sizes format to the same text, the
        // span covers whichever one the resource string places first.
        int progressSpanIndex = content.indexOf(contentDoneTransferSizeString);
        int color = getProgressColor(true);

        // If the transferred text is not found, the previous spannable is kept.
        if (progressSpanIndex >= 0) {
            SpannableStringBuilder contentSpannableBuilder = new
                    SpannableStringBuilder(content);
            contentSpannableBuilder.setSpan(new ColoredTypefaceSpan(mTypeface, color),
                    progressSpanIndex, progressSpanIndex
                            + contentDoneTransferSizeString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mTransferSpannable = contentSpannableBuilder;
        }
        // Saved after the comparison above, so the next call compares against this update.
        mPreviousTotalTransferred = mProgressResult.getTotalTransferred();
        mHandler.post(updateViews);
    }

    /**
     * Recolours the ring, the count and the time text with getProgressColor(false) on the handler
     * thread.
     */
    protected void updateViews() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int mainColor = getProgressColor(false);
                mContentProgress.setCircleColor(mainColor);
                mContentCount.setTextColor(mainColor);
                mEstimatedTimeView.setTextColor(mainColor);
            }
        });
    }

    /**
     * Receives each rotated extraction or restore message just before it is shown.
     */
    public interface ExtractionRestoreTextChangeListener {
        void onTextChanged(String text);
    }
}
