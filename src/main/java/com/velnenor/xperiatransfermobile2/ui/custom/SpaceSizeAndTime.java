package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAvailableListener;
import com.velnenor.xperiatransfermobile2.content.ContentChunkInformation;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ContentProgressBase;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile2.util.ColoredTypefaceSpan;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Show required and available space, used for sender and receiver ends. Also show estimated time during sending
 */
public class SpaceSizeAndTime extends RelativeLayout implements Observer {

    private Typeface mTypeface;

    private TextView mSelectedSizeView;

    private TextView mAvailableSpaceView;

    private TextView mEstimatedTimeView;

    private TextView mEstimatedRestoreTimeView;

    private TransferAvailableListener mTransferAvailableListener;

    private long mFileSize = 0;

    private long mSpace;

    private long mStorageNeededForRestoreAndInstallation = 0;

    private String mAvailableSpace;

    boolean mIsSender;

    private Handler mHandler;

    private long mCount = 0;

    private long mJump = 0;

    private int mNbrOfCounts = 0;

    private long mEstimatedRestoreTime = 0;

    private boolean mIsContentSelected = false;

    private boolean mShowSpaceOkIndication = true;

    private long mBytesPerSecond;

    public SpaceSizeAndTime(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.space_size_time, this, true);

        mTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");

        mEstimatedTimeView = (TextView) view.findViewById(R.id.estimated_time);
        mSelectedSizeView = (TextView) view.findViewById(R.id.selected_size);
        mAvailableSpaceView = (TextView) view.findViewById(R.id.available_space);
        mEstimatedRestoreTimeView = (TextView) view.findViewById(R.id.estimated_restore_time);

        mSpace = 0;
        mAvailableSpace = Formatter.formatFileSize(context, mSpace);

        mHandler = new Handler();

        ((TransferApplication) context.getApplicationContext()).getContentDatabase().addObserver(this,
                ContentDatabase.ObserverType.TRANSFER);

        updateAvailableSpace();

        // Finds out when we know the layout of the view (when it has been drawn on the screen)
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mAvailableSpaceView.getLineCount() > 1) {
                    // The available space text wraps, so switch to the alternative view and fill it in again
                    TextView available2 = (TextView) findViewById(R.id.available_space_2);

                    mAvailableSpaceView.setVisibility(GONE);
                    available2.setVisibility(VISIBLE);

                    mAvailableSpaceView = available2;

                    updateAvailableSpace();
                }
            }
        });
    }

    private String getFormattedString(long seconds) {
        String timeLeftText = " ";
        // The "less than a minute" text needs mCount above zero, so an empty selection with zero
        // seconds falls through and yields a blank " " text.
        if (seconds < 60 && mCount > 0) {
            timeLeftText = " " + getContext().getString(R.string.sender_receiver_transfer_time_left_less_than_minute);
        } else {
            // Seconds left over after whole minutes are dropped, so 3725 seconds shows as one hour
            // and two minutes.
            long hours = seconds / 3600;
            seconds = seconds - hours * 3600;
            long min = seconds / 60;

            if (hours > 0) {
                timeLeftText = " " + getContext().getString(R.string.sender_receiver_transfer_time_left_hour, hours) + " ";
            }

            if (min > 0) {
                timeLeftText += getContext().getString(R.string.sender_receiver_transfer_time_left_min, min);
            }
        }

        return timeLeftText;
    }

    private void setEstimatedTimeText() {
        // mCount is a byte count, so a constant 2,560,000 bytes per second is assumed here;
        // mBytesPerSecond is not part of this formula.
        long estimatedTime = (mCount / ContentProgressBase.ESTIMATED_TRANSFER_SPEED);

        // The receiver adds the estimated restore time on top of the transfer time; the sender
        // shows transfer time only.
        long time = mIsSender ? estimatedTime : estimatedTime + mEstimatedRestoreTime;
        if (mEstimatedTimeView.getVisibility() == View.VISIBLE) {

            String timeEstimation = getFormattedString(time);
            mEstimatedTimeView.setText(getContext().getString(R.string.estimated_time, timeEstimation));
            // Once the combined estimate is shown, the separate restore time view is hidden.
            mEstimatedRestoreTimeView.setVisibility(View.GONE);
        }
    }

    public void addTransferAvailableListener(TransferAvailableListener listener) {
        mTransferAvailableListener = listener;
    }

    /**
     * Returns whether you can store the selected data at the specified space on the cloud
     *
     * @param space available space on the cloud
     * @return <true> if you can store
     */
    public boolean isCloudSpaceOk(long space) {
        return mIsContentSelected && isStorageSpaceEnough(space);
    }

    /**
     * Are there any content selected or not
     *
     * @return <true> if at least one content is selected
     */
    public boolean isContentSelected() {
        return mIsContentSelected;
    }

    /**
     * Checks if you can fit the content on the device space
     *
     * @return <true> if the device has enough space to fit the selected data
     */
    public boolean isDeviceStorageSpaceEnough() {
        // Compares against the free space last read by updateAvailableSpace; mSpace stays zero
        // until the available space view has been visible at least once.
        return mStorageNeededForRestoreAndInstallation <= mSpace;
    }

    /**
     * Returns whether there are enough space to insert the selected contents
     *
     * @return <true> if at least one content is selected and it will fit in to the space
     */
    public boolean isSpaceOk() {
        return mIsContentSelected && isDeviceStorageSpaceEnough();
    }

    /**
     * Returns whether you can store the selected data at the specified space
     *
     * @param space the space to compare required space with
     * @return <true> if required space is less than specified space
     */
    public boolean isStorageSpaceEnough(long space) {
        // Uses the summed file size, not the restore and installation size used for device
        // storage.
        return mFileSize <= space;
    }

    public void removeTransferAvailableListener() {
        mTransferAvailableListener = null;
    }

    public void setIsSender(boolean isSender) {
        mIsSender = isSender;
    }

    /**
     * Whether we should show how much free space that is available in the device or not
     *
     * @param show <true> if we should show it
     */
    public void showAvailableSpace(boolean show) {
        if (show) {
            mAvailableSpaceView.setVisibility(View.VISIBLE);
            updateAvailableSpace();
        } else {
            mAvailableSpaceView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the estimated time
     *
     * @param bytesPerSecond the number of bytes per seconds
     */
    public void showEstimatedTime(long bytesPerSecond) {
        mBytesPerSecond = bytesPerSecond;
        mEstimatedTimeView.setVisibility(View.VISIBLE);
        setEstimatedTimeText();
    }

    public void showSpaceOkIndication(boolean show) {
        mShowSpaceOkIndication = show;
    }

    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof ContentDatabase.DataContent) {
            // The old state is captured before the totals are reset, so the listener is called
            // only when the result actually flips.
            boolean wasSpaceOk = isSpaceOk();

            List<ContentInformation> contentList = (ArrayList<ContentInformation>) o;

            // A running count animation is stopped first so two chains of countUp never step at
            // once.
            mHandler.removeCallbacks(countUp);
            // The animation starts from the previous total and runs toward the new one, so the
            // displayed size counts up or down.
            mCount = mFileSize;
            mNbrOfCounts = 0;

            mFileSize = 0;
            mStorageNeededForRestoreAndInstallation = 0;
            mIsContentSelected = false;

            for (ContentInformation content : contentList) {

                // Content that is selected but cannot be extracted adds nothing to any total.
                if (content.isSelectedForTransfer() && content.isExtractionPossible()) {
                    if (content instanceof ContentChunkInformation || content.getContentType().hasSelectionList()) {
                        // Chunked content and content with a selection list use the total file size
                        mFileSize += content.getTotalFileSize();
                    } else {
                        mFileSize += content.getExtractionInfo().getFileSize();
                    }
                    if (content.getAttachmentInfo() != null) {
                        mFileSize += content.getAttachmentInfo().getFileSize();
                    }

                    mStorageNeededForRestoreAndInstallation += content.getSizeNeededForTransfer(mIsSender);
                    mIsContentSelected = true;
                }
            }

            mEstimatedRestoreTime = RestoreProgressManager.getInstance().getEstimatedRestoreTime();

            // The change is split into about 25 steps; for example, going from 0 to 25,000,000
            // bytes steps 1,000,000 bytes at a time. A change under 25 bytes gives a step of zero,
            // and countUp snaps straight to the target.
            mJump = (mFileSize - mCount) / 25;
            mHandler.post(countUp);

            if (wasSpaceOk != isSpaceOk() && mTransferAvailableListener != null) {
                mTransferAvailableListener.transferAvailabilityChanged();
            }
        }
    }

    public void updateAvailableSpace() {

        if (mAvailableSpaceView.getVisibility() != VISIBLE) {
            return;
        }

        // Free space is read only while the view is visible; a hidden view keeps the old value.
        mSpace = StorageUtils.getFreeSpace();
        mAvailableSpace = Formatter.formatFileSize(getContext(), mSpace);
        String availableSpaceText = getContext().getString(R.string.available_space, mAvailableSpace);

        // The span covers the first place the formatted size appears in the localized text.
        int start = availableSpaceText.indexOf(mAvailableSpace);
        int end = start + mAvailableSpace.length();
        Spannable span = new SpannableStringBuilder(availableSpaceText);
        span.setSpan(new ColoredTypefaceSpan(mTypeface), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        mAvailableSpaceView.setText(span);

        // Reposting countUp redraws the selected size so its colour reflects the new free space.
        mHandler.post(countUp);
    }
    
    /**
     * iOS content is counted by its plain size, and that same size is taken as the storage needed
     * on the device.
     */
    public void update(List<IOSContentInformation> iosContentList) {
        mHandler.removeCallbacks(countUp);
        mCount = mFileSize;
        mNbrOfCounts = 0;

        mFileSize = 0;
        mIsContentSelected = false;

        for (IOSContentInformation content : iosContentList) {
            mFileSize += content.getSize();
            mIsContentSelected = true;
        }

        // Set after the loop, so an empty list gives zero needed storage with no content selected.
        mStorageNeededForRestoreAndInstallation = mFileSize;

        mJump = (mFileSize - mCount) / 25;
        mHandler.post(countUp);
    }

    private Runnable countUp = new Runnable() {

        private void setSelectedSizeText() {
            String size = Formatter.formatFileSize(getContext(), mCount);

            String fullText = getContext().getString(R.string.selected_size, size);
            Spannable span = new SpannableStringBuilder(fullText);

            if (mShowSpaceOkIndication) {
                // When the space indication is on, the size is red unless content is selected and
                // it fits on the device.
                int color = R.color.red;
                if (isSpaceOk()) {
                    color = R.color.main_color;
                }
                color = getContext().getResources().getColor(color);

                int start = fullText.indexOf(size);
                int end = start + size.length();
                span.setSpan(new ColoredTypefaceSpan(mTypeface, color), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            mSelectedSizeView.setText(span);
        }

        @Override
        public void run() {
            // The count is clamped at the target in the direction of travel, so the last step
            // never overshoots.
            mCount += mJump;
            if (mJump > 0) {
                mCount = mCount >= mFileSize ? mFileSize : mCount;
            } else {
                mCount = mCount <= mFileSize ? mFileSize : mCount;
            }

            setEstimatedTimeText();
            setSelectedSizeText();

            if (mCount != mFileSize) {
                mNbrOfCounts++;

                // Each further step waits 3 ms longer than the one before, so the count slows as
                // it nears the total.
                mHandler.postDelayed(countUp, mNbrOfCounts * 3);
            }
        }
    };
}
