package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.velnenor.xperiatransfermobile2.R;

/**
 *
 * This class is a custom FrameLayout used for showing per content type statuses.
 */
public class ContentStatusIndicator extends FrameLayout {

    /**
     * Creates ContentStatusIndicator.
     *
     * @param context
     *            the application context
     * @param attrs
     *            the attributes used to style the view
     */
    public ContentStatusIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated into this view as a child, so no extra wrapper view is needed.
        inflater.inflate(R.layout.content_status_indicator, this, true);
    }
}
