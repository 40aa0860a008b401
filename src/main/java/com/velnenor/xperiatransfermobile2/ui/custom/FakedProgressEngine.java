package com.velnenor.xperiatransfermobile2.ui.custom;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.SystemClock;

import com.velnenor.xperiatransfermobile2.util.XTConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * <p>
 * Class encapsulating the non-linear progress updates provided to the FakedProgressBar.
 */
public class FakedProgressEngine {

    /**
     * The default step length for random progress update.
     */
    private static final int DEFAULT_PROGRESS_STEP = 25;

    /**
     * The maximum allowed progress length.
     */
    protected static final int MAX_PROGRESS = 1000;

    /**
     * The minimum allowed step length for animation.
     */
    private static final int MIN_STEP = 1;

    /**
     * The countdowntimer used to handle automatic updates.
     */
    private UpdateTimer mTimer;

    /**
     * The time in milliseconds before the next update is allowed to run. Effectively this means that
     * there will be an update in the progress every mUpdateIterationDuration milliseconds.
     */
    private long mUpdateIterationDuration = XTConstants.PROGRESS_UPDATE_ITERATION_DURATION_SLOW;

    /**
     * A boolean to indicate if the automatic updates are on or off.
     */
    private boolean mIsRunning = false;

    /**
     * Simple status for remember progress status at.
     */
    private int mProgress = 0;

    /**
     * The interval in which the random progress update sets its normalized value.
     */
    private int mRandomMin = DEFAULT_PROGRESS_STEP;

    /**
     * Each animation step adds a random value in the range mRandomMin to mRandomMax inclusive, so
     * by default 25 to 75.
     */
    private int mRandomMax = 3 * DEFAULT_PROGRESS_STEP;

    private int mAnimationSleepTime = 20;

    /**
     * A boolean describing if the progress is currently animating to its max value.
     */
    boolean mIsAnimating;

    /**
     * List of added listeners.
     */
    private List<FakedProgressListener> mListeners;

    /**
     * If the current progress is completed, progress value reaches max.
     */
    private boolean mIsCompleted;

    /**
     * Initialize a new FakedProgressEngine.
     */
    public FakedProgressEngine() {
        mListeners = new ArrayList<FakedProgressListener>();
        mIsAnimating = false;
        mIsCompleted = false;
    }

    private int getAnimationSleepTime() {
        return mAnimationSleepTime;
    }

    /**
     * Listeners are called from a copy, so a listener can add or remove listeners during a
     * callback.
     */
    private ArrayList<FakedProgressListener> getCopyOfListeners() {
        ArrayList<FakedProgressListener> copy = new ArrayList<FakedProgressListener>();
        copy.addAll(mListeners);
        return copy;
    }

    private int getRandomMaxValue() {
        return mRandomMax;
    }

    private int getRandomMinValue() {
        return mRandomMin;
    }

    private void startTimer() {
        mTimer = new UpdateTimer();
        mTimer.start();
    }

    /**
     * Adds the passed listener. Does nothing if the listener is null or already added.
     */
    public synchronized void addListener(FakedProgressListener listener) {
        if (listener == null) {
            return;
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Returns the current progress value.
     *
     * @return the progress
     */
    public int getProgress() {
        return mProgress;
    }

    /**
     * Returns if the current progress is completed, progress value reaches max.
     *
     * @return true if completed
     */
    public boolean isCompleted() {
        return mIsCompleted;
    }

    /**
     * Pauses automatic progress update.
     */
    public void pause() {
        mIsRunning = false;
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Removes passed listener. Pauses the automatic update when no listeners are left.
     */
    public synchronized void removeListener(FakedProgressListener listener) {
        // When the last listener is removed, automatic updates stop.
        if (listener != null && !mListeners.isEmpty()) {
            mListeners.remove(listener);
        }
        if (mListeners.size() == 0) {
            pause();
        }
    }

    /**
     * Reset the progress to 0.
     */
    public void reset() {
        setProgress(0);
    }

    /**
     * Sets the sleep time (ms) between two steps when end animation is running.
     *
     * @param animationSleepTime
     *            the animation sleep time to set in ms
     */
    public void setAnimationSleepTime(int animationSleepTime) {
        mAnimationSleepTime = animationSleepTime;
    }

    /**
     * Sets progress to target progress.
     */
    public void setCompleted() {
        pause();
        this.setProgress(MAX_PROGRESS);
    }

    /**
     * Animates progress to target progress.
     */
    public void setCompletedWithAnimation() {
        pause();

        // A second call while the animation is running does nothing. mIsAnimating is cleared when
        // the animation finishes, so later calls on this engine animate again.
        if (mIsAnimating == false) {
            mIsAnimating = true;

            final Random random = new Random();
            // will generate an random integer distributed from [ 0 ... (max-min) ]
            final int range = ((getRandomMaxValue() - getRandomMinValue()) + 1);

            new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... values) {

                    int increasedProgress = values[0];

                    // The loop ends only after the progress passes MAX_PROGRESS, so the last value
                    // reported can be above 1000. setProgress runs on the background thread here.
                    while (increasedProgress <= MAX_PROGRESS) {
                        increasedProgress += (random.nextInt(range)) + getRandomMinValue();
                        setProgress(increasedProgress);

                        SystemClock.sleep(getAnimationSleepTime());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // onPostExecute runs on the main thread, so onCompleted listeners are called
                    // there.
                    mIsCompleted = true;
                    mIsAnimating = false;
                    for (FakedProgressListener listener : getCopyOfListeners()) {
                        listener.onCompleted();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mProgress);
        }
    }

    /**
     * Sets the current progress.
     */
    public void setProgress(int progress) {

        // Setting the same value again does not notify listeners.
        if (mProgress == progress) {
            return;
        }

        mProgress = progress;
        for (FakedProgressListener listener : getCopyOfListeners()) {
            if (listener != null)
                listener.onProgressUpdate(mProgress);
        }
    }

    /**
     * Sets the upper inclusive bound for the non-linear random progress update.
     *
     * @param randomMaxValue
     *            the upper inclusive bound
     */
    public void setRandomMaxValue(int randomMaxValue) {
        mRandomMax = randomMaxValue;
    }

    /**
     * Sets the lower inclusive bound for the non-linear random progress update.
     *
     * @param randomMinValue
     *            the lower inclusive bound
     */
    public void setRandomMinValue(int randomMinValue) {
        mRandomMin = randomMinValue;
    }

    /**
     * Sets update iteration duration in milliseconds.
     *
     * @param updateIterationDuration
     *            the new update iteration duration in milliseconds
     */
    public void setUpdateIterationDuration(long updateIterationDuration) {
        mUpdateIterationDuration = updateIterationDuration;
    }

    /**
     * Starts automatic update.
     */
    public void start() {
        // Guards against starting a second timer chain while one is already running.
        if (mIsRunning == true) {
            return;
        }
        mIsRunning = true;
        startTimer();
    }

    protected void updateProgress() {
        int step = DEFAULT_PROGRESS_STEP;
        // Example: at progress 600, 400 is left, giving 0.4 * 25 = 10. At 990 it gives 0.25, which
        // is raised to MIN_STEP 1, so progress keeps creeping past 1000.
        int progressLeft = MAX_PROGRESS - mProgress;

        // the step decreases as the progress approaches the max, but is at least MIN_STEP
        float progressLeftFractional = (float) progressLeft / MAX_PROGRESS;
        int decreasingStep = (int) Math.max(progressLeftFractional * step, MIN_STEP);

        setProgress(mProgress + decreasingStep);
    }

    /**
     * Returns the max progress.
     *
     * @return max progress
     */
    public int getMaxProgress() {
        return MAX_PROGRESS;
    }

    private class UpdateTimer extends CountDownTimer {

        public UpdateTimer() {
            // The countdown lasts one iteration (5000 ms by default). Ticks are ignored and all
            // work happens in onFinish.
            super(mUpdateIterationDuration, 500);
        }

        @Override
        public void onFinish() {
            // A timer that finishes after pause() does no update and does not start another timer.
            if (!mIsRunning) {
                return;
            }
            updateProgress();
            // A new timer is chained after every update, which gives one step per iteration until
            // the engine is paused.
            startTimer();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Do nothing on tick methods
        }
    }
}
