/*
 * A two-option switch drawn as a track with a thumb image, both added as children and placed by
 * hand in onLayout. Touches on the switch go first through a gesture detector, so a single tap
 * flips the option; otherwise a drag that began on the thumb moves it, and releasing snaps it to
 * the half holding its center. Every change goes through selectOption, which sets mThumbX, tells
 * the listener only when the option really changed and requests a layout.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.xperiatransfermobile2.R;

/**
 * A switch view with two options.
 */
public class SwitchView extends ViewGroup {

    private OnSwitchStateChangedListener mSelectionListener;

    private View mTrackView;

    private ImageView mThumbView;

    /**
     * Left edge of the thumb in pixels, written by selectOption and moveThumbOnMove and read in
     * onLayout.
     */
    private int mThumbX;

    private GestureDetector mTapDetector;

    private int mTrackPadding;

    private boolean mIsOptionASelected = true;

    /**
     * Set when a touch goes down on the thumb itself; only then do move events drag it, and a tap
     * or release clears it.
     */
    private boolean mThumbDown;

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTapDetector = new GestureDetector(context, new TapListener());
        // Equal gap that centers the thumb vertically and keeps it off both ends, e.g. a 32 px
        // height and a 24 px thumb give (32 - 24) / 2 = 4.
        mTrackPadding = (int) ((getResources().getDimension(R.dimen.switch_height) - getResources().getDimension(
                R.dimen.switch_thumb_size)) / 2f);

        initTrack();
        initThumb();
    }

    private int getThumbRightSelectionX() {
        // X for the right-hand position, e.g. track 100, thumb 24 and padding 4 give 72; it uses
        // measured sizes, so it needs a measure pass first.
        return mTrackView.getMeasuredWidth() - mThumbView.getMeasuredWidth() - mTrackPadding;
    }

    private void initThumb() {
        mThumbView = new ImageView(getContext());
        mThumbView.setImageDrawable(getResources().getDrawable(R.drawable.transfer_switch_thumb));
        mThumbView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isEnabled()) {
                    return true;
                }
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mThumbDown = true;
                        // Returning false leaves the down event unconsumed by the thumb, so the
                        // switch's own onTouchEvent still gets the gesture.
                        return false;
                    default:
                        break;
                }
                return false;
            }
        });

        addView(mThumbView);
    }

    private void initTrack() {
        mTrackView = new View(getContext());
        mTrackView.setBackgroundResource(R.drawable.transfer_switch_track);
        addView(mTrackView);
    }

    private void moveThumbOnMove(MotionEvent event) {
        // Centers the thumb under the finger, then clamps it between padding and the right
        // position; a touch at 90 with a 24 px thumb gives 78, clamped to 72 on a 100 px track.
        int eventX = (int) (event.getX() - mThumbView.getWidth() / 2f);
        int newThumbX = Math.min(getThumbRightSelectionX(), eventX);
        newThumbX = Math.max(mTrackPadding, newThumbX);

        mThumbX = newThumbX;

        requestLayout();
    }

    private void moveThumbOnRelease() {
        float centerX = mTrackView.getWidth() / 2f;
        // A thumb center exactly on the track's middle counts as left, option A.
        float thumbX = mThumbView.getLeft() + mThumbView.getWidth() / 2f;
        boolean left = thumbX <= centerX;
        selectOption(left);
    }

    private void notifySelectionChanged() {
        if (mSelectionListener == null) {
            return;
        }
        mSelectionListener.onSelectionChanged(mIsOptionASelected);
    }

    private void selectOption(boolean a) {
        if (a) {
            mThumbX = mTrackPadding;
            // The listener fires only on a real change, while the thumb position and layout are
            // always reset.
            if (!mIsOptionASelected) {
                mIsOptionASelected = true;
                notifySelectionChanged();
            }
        } else {
            mThumbX = getThumbRightSelectionX();
            if (mIsOptionASelected) {
                mIsOptionASelected = false;
                notifySelectionChanged();
            }
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mTrackView.layout(0, 0, r - l, b - t);
        mThumbView.layout(mThumbX, mTrackPadding, mThumbX + mThumbView.getMeasuredWidth(), mTrackPadding
                + mThumbView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The track gets the parent's width spec and an unspecified height, so the switch takes
        // the height of the track background.
        int zeroSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mTrackView.measure(widthMeasureSpec, zeroSpec);
        mThumbView.measure(zeroSpec, zeroSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(width, mTrackView.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-applies the option because the right-hand x depends on the new width.
        selectOption(mIsOptionASelected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch still consumes every touch, so nothing behind it reacts.
        if (!isEnabled()) {
            return true;
        }
        // The detector claims the down event through TapListener.onDown and reports single taps;
        // moves and non-tap releases fall through to the switch below.
        if (mTapDetector.onTouchEvent(event)) {
            return true;
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (mThumbDown) {
                    moveThumbOnMove(event);
                    return true;
                }
                // A move without the thumb held down is handled as a release
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                moveThumbOnRelease();
                mThumbDown = false;
                return true;
            default:
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mTrackView.setEnabled(enabled);
        mThumbView.setEnabled(enabled);
    }

    public void setOnSwitchStateChangedListener(OnSwitchStateChangedListener l) {
        mSelectionListener = l;
    }

    /**
     * Updates the current selection.
     * @param left true if a is selected and false if b is selected.
     */
    public void setSelection(boolean left) {
        selectOption(left);
    }

    /**
     * Toggles the current selection.
     */
    public void toggleSelection() {
        setSelection(!mIsOptionASelected);
    }

    public void updateThumbView(int color, PorterDuff.Mode mode) {
        mThumbView.setColorFilter(color, mode);
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap anywhere on the switch, thumb included, flips the option and ends any drag.
            selectOption(!mIsOptionASelected);
            mThumbDown = false;
            return true;
        }
    }
}
