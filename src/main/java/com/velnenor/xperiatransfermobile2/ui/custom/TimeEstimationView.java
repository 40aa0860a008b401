/*
 * Shows the remaining transfer time, with the time part set in a medium font. It observes the
 * sender's or receiver's content database: the first change totals the size of all content and
 * starts a background loop that posts a recalculation to the UI thread every three seconds. Each
 * change also recomputes the transferred bytes from per-content progress and recalculates at once.
 * Remaining bytes divided by an average speed give the seconds shown, and the loop stops once the
 * view becomes GONE.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.util.ColoredTypefaceSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Calculates a transfer time estimation and sets the value on the TextView
 */
public class TimeEstimationView extends TextView implements Observer {

    /**
     * Floor, in bytes per second, for the measured speed: 1,000,000 bytes after 40 s is 25,000,
     * which is raised to 50,000.
     */
    private static final int MINIMUM_ESTIMATED_TRANSFER_SPEED = 50000;

    /**
     * Link speed used when Wi-Fi reports -1 for an unknown speed.
     */
    private static final int DEFAULT_MBPS = 16;

    private Handler mHandler;

    private long mTotalFileSize;

    private long mTransferredFileSize;

    private long mStartTime = 0;

    private Typeface mTypeface;

    private boolean mFirstRun = true;

    /**
     * Read by the background loop and cleared on the UI thread; volatile makes the change visible
     * to the loop.
     */
    private volatile boolean isAutoUpdateRunning;

    public TimeEstimationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TransferApplication app = (TransferApplication) context.getApplicationContext();
        ContentController controller;
        if (app.getCommunicationController().isSender()) {
            controller = app.getSenderController();
        } else {
            controller = app.getReceiverController();
        }

        mTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");

        mHandler = new Handler();
        controller.addContentObserver(this, ContentDatabase.ObserverType.TRANSFER);
    }

    private float getAverageSpeed(long transferredFileSize, long nowDate) {
        // The first call only records the start time and seeds the estimate with the link speed
        // times 125, e.g. 2000 for the default of 16.
        if (mStartTime == 0) {
            mStartTime = nowDate;
            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifi.getConnectionInfo();
            int speed = connectionInfo.getLinkSpeed();
            if (speed == -1) {
                speed = DEFAULT_MBPS;
            }
            return speed * 125;
        } else {
            // Whole elapsed seconds, raised to 1 so the first second never divides by zero.
            long diffSeconds = (nowDate - mStartTime) / 1000;
            if (diffSeconds <= 0) {
                diffSeconds = 1;
            }
            float bytesPerSecond = (float) transferredFileSize / diffSeconds;
            return Math.max(MINIMUM_ESTIMATED_TRANSFER_SPEED, bytesPerSecond);
        }
    }

    private void setTotalDataSize(List<ContentInformation> contentList) {
        mTotalFileSize = 0;
        for (ContentInformation content : contentList) {
            mTotalFileSize += content.getTotalFileSize();
        }
        mFirstRun = false;
    }

    private void setTransferredDataSize(List<ContentInformation> contentList) {
        mTransferredFileSize = 0;
        for (ContentInformation content : contentList) {
            if (content.getProgress() != 0) {
                // Progress is a percentage: 40 on a 5,000,000-byte item adds 2,000,000; items at 0
                // are skipped.
                double sizeRatio = (double) content.getProgress() / 100;
                mTransferredFileSize += sizeRatio * content.getTotalFileSize();
            }
        }
    }

    private void startAutoUpdateThread() {
        isAutoUpdateRunning = true;
        new Thread(new Runnable() {

            @SuppressWarnings("unused")
            @Override
            public void run() {
                // Runs until visibility becomes GONE; an interruption only cuts one sleep short.
                while (isAutoUpdateRunning) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.post(updateTimeEstimation);
                }
            }
        }).start();
    }

    private Runnable updateTimeEstimation = new Runnable() {

        @SuppressWarnings("unused")
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            float averageTransferSpeed = getAverageSpeed(mTransferredFileSize, now);
            // The transferred size comes from the last database update, so between updates only
            // the elapsed time changes the result.
            int timeLeft = (int) ((mTotalFileSize - mTransferredFileSize) / averageTransferSpeed);
            updateTimeLeftView(timeLeft);
        }
    };

    private void updateTimeLeftView(int secondsLeft) {
        String timeText = getContext().getString(R.string.sender_receiver_transfer_time_left);

        String timeLeft = "";
        // Under a minute, including a negative result when more has been transferred than the
        // total, shows the fixed less-than-a-minute text.
        if (secondsLeft < 60) {
            timeLeft = " " + getContext().getString(R.string.sender_receiver_transfer_time_left_less_than_minute);
        } else {
            // E.g. 7500 s gives 2 hours with 300 s left, so 5 min; more than 100 hours clears the
            // text instead.
            int hours = secondsLeft / 3600;
            secondsLeft = secondsLeft - hours * 3600;
            int min = secondsLeft / 60;

            if (hours < 0 || hours > 100) {
                setText("");
                return;
            }

            if (hours != 0) {
                timeLeft = " " + getContext().getString(R.string.sender_receiver_transfer_time_left_hour, hours);
            }

            if (min != 0) {
                timeLeft += " " + getContext().getString(R.string.sender_receiver_transfer_time_left_min, min);
            }
        }

        timeText += timeLeft;
        // Locates the time part so only it gets the span.
        int start = timeText.indexOf(timeLeft);
        int end = start + timeLeft.length();
        Spannable spannable = new SpannableStringBuilder(timeText);
        spannable.setSpan(new ColoredTypefaceSpan(mTypeface), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        setText(spannable);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only GONE stops the loop; because mFirstRun is already false, later updates never start
        // it again.
        if (visibility == GONE) {
            isAutoUpdateRunning = false;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof ContentDatabase.DataContent) {
            List<ContentInformation> contentList = (ArrayList<ContentInformation>) data;

            // The total size comes only from the first list received, and the loop starts once.
            if (mFirstRun) {
                setTotalDataSize(contentList);
                startAutoUpdateThread();
            }
            setTransferredDataSize(contentList);
            mHandler.post(updateTimeEstimation);
        }
    }
}
