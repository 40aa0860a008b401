package com.velnenor.xperiatransfermobile2.ui.custom.gifview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Contains help methods to display GIF animations in application user interface.
 */
public class GifView extends FrameLayout implements GifViewInterface {
    private GifViewInterface mGifView;
    private boolean mIsTablet;
    private boolean mUseGifMovieView;

    public GifView(Context context) {
        super(context);
        initView(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Returns true if user device can access and use (decode to animation) GifMovieView file
     *
     * @param context current application context
     * @return true if Movie.decodeStream can decode the file correctly, false otherwise
     */
    private boolean canUseGifMovieView(Context context) {
        // Tests whether Movie can decode the cloud asset with a positive duration; if not, this
        // falls back to the WebView.
        boolean canUse = false;
        try {
            Movie movie = Movie.decodeStream(context.getAssets().open(
                    GifMovieView.CLOUD_INSTRUCTION_ANIM_ASSET));
            if (movie != null && movie.duration() > 0) {
                canUse = true;
            }
        } catch (IOException io) {
        }
        return canUse;
    }

    /**
     * GifView is FrameLayout which can display different GIF animations based on use cases and
     * device capabilities.
     */
    private void initView(Context context) {
        // Landscape orientation is treated as a tablet, and this is read once at construction.
        mIsTablet = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The assignment inside the condition records which implementation was chosen, so load
        // calls can pick matching paths.
        if (mUseGifMovieView = canUseGifMovieView(context)) {
            mGifView = new GifMovieView(context);
        } else {
            mGifView = new GifWebView(context);
        }
        addView((View)mGifView);
    }

    @Override
    public void clear() {
        mGifView.clear();
    }

    @Override
    public void load(String fileToLoad) {
        mGifView.load(fileToLoad);
    }

    public void loadCloudInstructionAnimation() {
        // Each implementation needs its own kind of path: an asset name for GifMovieView, a file
        // URL for GifWebView.
        load(mUseGifMovieView ? GifMovieView.CLOUD_INSTRUCTION_ANIM_ASSET :
                GifWebView.CLOUD_INSTRUCTION_ANIM_PATH);
    }

    public void loadUsbPairAnimation() {
        load(mUseGifMovieView ? GifMovieView.USB_CABLE_ANIM_ASSET :
                (mIsTablet ? GifWebView.USB_CABLE_ANIM_PATH_TABLET : GifWebView.USB_CABLE_ANIM_PATH));
    }
}
