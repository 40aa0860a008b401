/*
 * TextView that sets the Roboto-Medium typeface from app assets in each of its three constructors,
 * so the font applies whether the view is built in code or inflated from XML.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Textview using the Roboto-Medium font.
 */
public class RobotoMediumTextView extends TextView {
    public RobotoMediumTextView(Context context) {
        super(context);
        setFont();
    }

    public RobotoMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public RobotoMediumTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont();
    }

    /**
     * Set the font to Roboto-Medium.
     */
    private void setFont() {
        // The path is relative to the assets folder, and the file is read again for every
        // instance.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf"));
    }
}
