package com.velnenor.xperiatransfermobile2.ui.custom.gifview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Represents GIF animation view in application user interface.
 */
public class GifWebView extends WebView implements GifViewInterface {
    /**
     * These URLs point to HTML pages in the app assets, loaded by the WebView.
     */
    public static final String USB_CABLE_ANIM_PATH =
            "file:///android_asset/usb_cable_gif_animation.html";
    public static final String USB_CABLE_ANIM_PATH_TABLET =
            "file:///android_asset/usb_cable_gif_animation_tablet.html";
    public static final String CLOUD_INSTRUCTION_ANIM_PATH =
            "file:///android_asset/xtm-cloud-instruction-animation.html";

    public GifWebView(Context context) {
        super(context);
        initView();
    }

    public GifWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GifWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Initialize the view.
     * Disable scrollbars, make background transparent and turn off hardware acceleration.
     */
    private void initView() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // The background is alpha 1 of 255 rather than 0, nearly transparent.
        setBackgroundColor(Color.argb(1, 0, 0, 0));

        // Need this to make gifs draw transparent areas correctly.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Set OnTouchListener to avoid onClick behind the view.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes all touches, so the page cannot be scrolled or clicked.
                return true;
            }
        });
    }

    @Override
    public void clear() {
        // Clears the cache and then loads a blank page, so the animation stops.
        clearCache(true);
        loadUrl("about:blank");
    }

    @Override
    public void load(String fileToLoad) {
        loadUrl(fileToLoad);
    }
}
