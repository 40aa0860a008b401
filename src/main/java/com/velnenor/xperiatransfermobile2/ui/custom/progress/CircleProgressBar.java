/*
 * Draws a square ring made of a full background circle plus a tinted arc. In determinate mode the
 * arc starts at the top and sweeps clockwise in proportion to progress out of 100. In
 * indeterminate mode onDraw itself moves the arc forward 2 degrees per draw, so a caller must keep
 * invalidating the view to animate it. onMeasure keeps the view square and insets the bounds by
 * half the stroke.
 */
package com.velnenor.xperiatransfermobile2.ui.custom.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.xperiatransfermobile2.R;

public class CircleProgressBar extends View {

    private static final int MIN = 0;

    private static final int MAX = 100;

    /**
     * In Canvas angles, -90 degrees is twelve o'clock.
     */
    private static final int START_ANGLE = -90;
    private static final int INDETERMINATE_ANGLE_OFFSET = 435;

    private static final int INDETERMINATE_ANGLE_END = -15;

    private float mCircleWidth = 4f;
    private int mCircleColor;

    private float mProgress = 0.0f;

    private boolean mIndeterminate = false;

    private Paint mArcPaint;

    private Paint mFullCirclePaint;

    private RectF mCircleBounds;

    private float mIndeterminateStartAngle;

    private float mIndeterminateEndAngle;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Default tint, replaced if the circleTint attribute is set.
        mCircleColor = context.getResources().getColor(R.color.medium_light_grey);
        mCircleBounds = new RectF();

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CircleProgressBar,
                0, 0);

        try {
            mCircleWidth = a.getDimension(R.styleable.CircleProgressBar_circleStrokeWidth, mCircleWidth);
            mProgress = a.getFloat(R.styleable.CircleProgressBar_circleProgress, mProgress);
            mCircleColor = a.getInt(R.styleable.CircleProgressBar_circleTint, mCircleColor);
        } finally {
            // A TypedArray must be recycled after use, even if reading it fails.
            a.recycle();
        }

        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        // This paint draws the full background circle.
        mArcPaint.setColor(context.getResources().getColor(R.color.progress_background));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mCircleWidth);

        mFullCirclePaint = new Paint();
        mFullCirclePaint.setAntiAlias(true);
        // This paint draws the progress arc in the tint colour.
        mFullCirclePaint.setColor(mCircleColor);
        mFullCirclePaint.setStyle(Paint.Style.STROKE);
        mFullCirclePaint.setStrokeWidth(mCircleWidth);
    }

    public boolean getIndeterminate() {
        return mIndeterminate;
    }

    public float getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIndeterminate) {
            // After setIndeterminate, start is -90 and end is -15, so the arc is 75 degrees. Both
            // ends then move by 2 per draw, so the arc rotates without changing length.
            float sweepAngle = mIndeterminateEndAngle - mIndeterminateStartAngle;
            if (sweepAngle > INDETERMINATE_ANGLE_OFFSET) {
                sweepAngle -= INDETERMINATE_ANGLE_OFFSET;
                mIndeterminateEndAngle = INDETERMINATE_ANGLE_END;
            }
            canvas.drawOval(mCircleBounds, mArcPaint);
            canvas.drawArc(mCircleBounds, mIndeterminateStartAngle, sweepAngle, false, mFullCirclePaint);
            mIndeterminateStartAngle += 2;
            mIndeterminateEndAngle += 2;
        } else {
            // Progress 25 gives 25 * 360 / 100 = 90 degrees, a quarter turn from the top.
            float sweepAngle = (mProgress * 360f) / MAX;
            canvas.drawOval(mCircleBounds, mArcPaint);
            canvas.drawArc(mCircleBounds, START_ANGLE, sweepAngle, false, mFullCirclePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
        // A stroke width of 4 in a 100-pixel view gives bounds from 2 to 98, so the whole stroke
        // stays inside the view.
        mCircleBounds.set(
                MIN + mCircleWidth / 2f,
                MIN + mCircleWidth / 2f,
                size - mCircleWidth / 2f,
                size - mCircleWidth / 2f);
    }

    public void setCircleColor(int circleColor) {
        this.mCircleColor = circleColor;
        mFullCirclePaint.setColor(circleColor);
        invalidate();
        requestLayout();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.mIndeterminate = indeterminate;
        // Both angles reset on every call, whether the bar is turning the spin on or off.
        mIndeterminateStartAngle = START_ANGLE;
        mIndeterminateEndAngle = INDETERMINATE_ANGLE_END;
    }

    public void setProgress(float progress) {
        // Skips the redraw when the value has not changed.
        if (progress != this.mProgress) {
            this.mProgress = progress;
            invalidate();
        }
    }
}
