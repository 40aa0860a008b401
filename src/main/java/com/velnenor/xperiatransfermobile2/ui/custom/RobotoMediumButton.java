/*
 * Button that loads the Roboto-Medium typeface from app assets in each constructor, so the font
 * applies in code and XML alike, and offers a helper that recolors its background drawable.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button using the Roboto-Medium font.
 */
public class RobotoMediumButton extends Button {
    public RobotoMediumButton(Context context) {
        super(context);
        setFont();
    }

    public RobotoMediumButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public RobotoMediumButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont();
    }

    /**
     * Set the font to Roboto-Medium.
     */
    private void setFont() {
        // Each instance creates a new Typeface from the asset file.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf"));
    }

    /**
     * Clears the old filter before setting the new one; does nothing when the button has no
     * background.
     */
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        Drawable drawable = getBackground();
        if (drawable != null) {
            drawable.clearColorFilter();
            drawable.setColorFilter(color, mode);
        }
    }
}
