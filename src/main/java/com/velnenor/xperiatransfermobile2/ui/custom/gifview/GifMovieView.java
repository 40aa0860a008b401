package com.velnenor.xperiatransfermobile2.ui.custom.gifview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

/**
 * Represents GIF animation view in application user interface.
 */
public class GifMovieView extends View implements GifViewInterface {
    /**
     * An asset name read by Movie, unlike the file URLs used by GifWebView.
     */
    public static final String USB_CABLE_ANIM_ASSET = "xtm_iphone_pairing_gif.gif";
    public static final String CLOUD_INSTRUCTION_ANIM_ASSET =
            "xtm-cloud-instruction-animation.gif";

    private Movie mMovie;
    private long mMovieStart;
    private boolean mLoaded;

    private float mMovieScale;
    private float mOffsetX;
    private float mOffsetY;

    private Paint mPaint;
    private boolean mDisplayCalculationDone;

    public GifMovieView(Context context) {
        super(context);
        initView();
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void calculateScaleAndPosition() {
        // Scale to fit the view's height, never enlarging. For example, a 400 px view with an 800
        // px movie gives 0.5; a zero height gives 0 and falls back to 1.
        mMovieScale = (float)getHeight() / (float)mMovie.height();
        if (mMovieScale == 0.0f || mMovieScale > 1.0f) {
            // Fix if view is invisible, or if too high movie scale.
            mMovieScale = 1.0f;
        }
        // The offsets are in scaled units, because they are applied after canvas.scale. For
        // example, width 300, scale 0.5 and movie width 500 give (600 - 500) / 2 = 50.
        mOffsetX = ((getWidth() / mMovieScale) - mMovie.width()) / 2f;
        mOffsetY = ((getHeight() / mMovieScale) - mMovie.height()) / 2f;
    }

    /**
     * Initialize the view.
     * Disable scrollbars, make background transparent, turn off hardware acceleration
     * and set filter and anti-aliasing on to smooth the GIF image.
     */
    private void initView() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Alpha 1 of 255 is almost invisible but still not fully transparent.
        setBackgroundColor(Color.argb(1, 0, 0, 0));

        // Need this to make gifs draw transparent areas correctly.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Set OnTouchListener to avoid onClick behind the view.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch so that views underneath do not receive clicks.
                return true;
            }
        });

        requestFocus();

        mPaint = new Paint();
        // Turn on anti-aliasing and filter bitmap for smoother images.
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
    }

    private void loadAsset(String assetName) {
        try {
            // A second load is ignored until clear() is called, so the first asset keeps playing.
            if (!mLoaded) {
                mMovie = Movie.decodeStream(getContext().getAssets().open(assetName));
                mLoaded = true;
                requestLayout();
                invalidate();
            }
        } catch (IOException e) {
            mLoaded = false;
            e.printStackTrace();
        }
    }

    @Override
    public void clear() {
        // Only the flag is reset; the old Movie is kept but not drawn, and the start time is not
        // reset.
        mLoaded = false;
    }

    @Override
    public void load(String assetName) {
        loadAsset(assetName);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);
        if (mLoaded && mMovie != null) {
            long now = SystemClock.uptimeMillis();
            // A start time of 0 means not started yet. It is never reset, so a reload continues
            // from the old timeline.
            if (mMovieStart == 0) { // first time
                mMovieStart = now;
            }

            if (mMovieScale < 1.0f) {
                canvas.scale(mMovieScale, mMovieScale);
            }

            // Calculate current time position in movie duration and draw the bitmap.
            int relTime = (int)((now - mMovieStart) % mMovie.duration());
            mMovie.setTime(relTime);
            mMovie.draw(canvas, mOffsetX, mOffsetY, mPaint);

            // Invalidate so that onDraw will be called again and the movie will keep playing.
            postInvalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The scale is computed only on the first layout, so later size changes keep the old scale
        // and offsets. Super.onLayout is not called.
        if (!mDisplayCalculationDone && mMovie != null) {
            calculateScaleAndPosition();
            mDisplayCalculationDone = true;
        }
    }
}
