package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;

/**
 * <p>
 * A LinearLayout class that encapsulates a ProgressBar with a FakedProgressEngine.
 * <p>
 * This allows for smooth transitions from 0 to 1000 progress.
 */
public class FakedProgressBar extends LinearLayout implements FakedProgressListener {

    private ProgressBar mProgressBar;

    private FakedProgressEngine mEngine;

    public FakedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEngine = new FakedProgressEngine();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.progress_bar, this, true);
        initProgressBar();
        mEngine.addListener(this);
    }

    private void initProgressBar() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressBar.setIndeterminate(false);

        // The tint call is only available from Lollipop, so older targets keep the default color.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.LOLLIPOP)) {
            mProgressBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_color)));
        }
        // The bar's max matches the engine's MAX_PROGRESS (1000), so engine values map directly
        // onto the bar.
        mProgressBar.setMax(mEngine.getMaxProgress());
    }

    @Override
    public void onProgressUpdate(int progress) {
        mProgressBar.setProgress(progress);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming GONE pauses the engine's timer; the view does not restart it when it becomes
        // visible again.
        if(visibility == View.GONE) {
            pause();
        }
    }

    /**
     * Pauses automatic progress update.
     */
    public void pause() {
        if (mEngine == null) {
            return;
        }
        mEngine.pause();
    }

    /**
     * Resets progress.
     */
    public void reset() {
        mEngine.reset();
    }

    /**
     * Animates progress to target (1000) progress.
     */
    public void setCompletedWithAnimation() {
        mEngine.setCompletedWithAnimation();
    }

    /**
     * Sets progress to target (1000) progress.
     */
    public void setCompleted() {
        mEngine.setCompleted();
    }

    /**
     * Sets the default automatic faked progress progress engine with default values. The progress bar will start at 0,
     * finish at 1000 and be updated every 5 seconds.
     */
    public void setDefaultProgressEngine() {
        setFakedProgressEngine(new FakedProgressEngine());
    }

    /**
     * Set a separate FakedProgressEngine to be used to automatically update the progress value.
     *
     * @param engine
     *            the new FakedProgressEngine
     */
    public void setFakedProgressEngine(FakedProgressEngine engine) {
        // The old engine loses this listener, which pauses it once it has no listeners left. The
        // bar then jumps to the new engine's current value.
        if (mEngine != null) {
            mEngine.removeListener(this);
        }
        mEngine = engine;
        mEngine.addListener(this);
        mProgressBar.setProgress(mEngine.getProgress());
    }

    /**
     * Sets update iteration duration in milliseconds.
     *
     * @param updateIterationDuration
     *            the new update iteration duration in milliseconds
     */
    public void setUpdateIterationDuration(long updateIterationDuration) {
        mEngine.setUpdateIterationDuration(updateIterationDuration);
    }

    /**
     * Starts automatic update.
     */
    public void start() {
        mEngine.start();
    }

    @Override
    public void onCompleted() {
        // nothing
    }
}
