/*
 * A clickable option block that inflates its own layout and sets up its image, main text, optional
 * summary and orientation from XML attributes. Clicks, enabled state and background tint all go to
 * the inner button layout rather than to this view. mBackgroundColor links setColor and
 * onAttachedToWindow: a nonzero value keeps the tint, and 0 lets the styled background show
 * untinted.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;

/**
 * Xml view used in the sender overview.
 */
public class OptionView extends LinearLayout {
    /**
     * Alpha values that setEnabled applies to the inner layout.
     */
    private static final float ENABLED_ALPHA = 1f;
    private static final float DISABLED_ALPHA = 0.3f;

    /**
     * 0 means no custom background, so a fully transparent color cannot be chosen as a tint.
     */
    int mBackgroundColor = 0;

    /**
     * Constructor for sender overview option view.
     *
     * @param context The calling context
     * @param attrs   The XML attributes to use
     */
    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    /**
     * Initialize the view.
     *
     * @param attrs the XML attributes set.
     */
    private void initView(AttributeSet attrs) {
        // Inflation must come first, because every findViewById below looks inside this layout.
        inflate(getContext(), R.layout.option_view, this);
        setOrientation(LinearLayout.VERTICAL);
        TypedArray attr = getContext().obtainStyledAttributes(attrs,
                R.styleable.OptionView);
        int imageResourceId = attr.getResourceId(R.styleable.OptionView_optionImage, 0);
        // Image alpha runs from 0 to 255, and the default 255 is fully opaque.
        int imageAlpha = attr.getInt(R.styleable.OptionView_imageAlpha, 255);
        String mainBodyText = attr.getString(R.styleable.OptionView_bodyText);
        float mainBodyTextAlpha = attr.getFloat(R.styleable.OptionView_bodyTextAlpha, 1);
        String smallBodyText = attr.getString(R.styleable.OptionView_bodySmallText);
        float smallBodyTextAlpha = attr.getFloat(R.styleable.OptionView_smallTextAlpha, 1);
        String orientation = attr.getString(R.styleable.OptionView_optionOrientation);
        boolean displayDescription = attr.getBoolean(R.styleable.OptionView_withDescription, true);
        mBackgroundColor = attr.getColor(R.styleable.OptionView_backgroundColour, 0);
        // Hides the whole description container, main text and summary together.
        findViewById(R.id.option_description).setVisibility(displayDescription ? VISIBLE : GONE);
        // Defaults to 0 when labelColor is unset; the same value colors both texts and tints the
        // image background.
        int textColor = attr.getColor(R.styleable.OptionView_labelColor, 0);
        boolean useColorToTintImage = attr.getBoolean(R.styleable.OptionView_optionTintImage, false);

        attr.recycle();

        if (mBackgroundColor != 0) {
            setColor(mBackgroundColor);
        }

        // 0 means the attribute is absent, and the image view is then left as inflated.
        if (imageResourceId > 0) {
            AppCompatImageView image = findViewById(R.id.button_image);
            image.setImageResource(imageResourceId);
            Drawable drawable = image.getBackground();
            // Tints the image view's background, not the image, and only when optionTintImage is
            // true; MULTIPLY blends the label color into the existing pixels.
            if (drawable != null && useColorToTintImage) {
                drawable.clearColorFilter();
                drawable.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            }

            // setImageAlpha needs API level 16.
            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.JELLY_BEAN)) {
                image.setImageAlpha(imageAlpha);
            }
        }
        // Missing text attributes leave the inflated text and color untouched.
        if (mainBodyText != null) {
            TextView text = findViewById(R.id.button_text);
            text.setText(mainBodyText);
            text.setTextColor(textColor);
            text.setAlpha(mainBodyTextAlpha);
        }

        if (smallBodyText != null) {
            TextView subText = findViewById(R.id.button_summary_text);
            subText.setText(smallBodyText);
            subText.setTextColor(textColor);
            subText.setAlpha(smallBodyTextAlpha);
            // The summary is made visible only when a summary text is given.
            subText.setVisibility(View.VISIBLE);
        } else {
            //subtext is hidden, make bodytext occupy space
            ((ViewGroup) findViewById(R.id.option_description)).
                    setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
        }

        if (orientation != null) {
            LinearLayout buttonLayout = findViewById(R.id.button_layout);
            //any value other than "horizontal" gives a vertical layout
            buttonLayout.setOrientation(orientation.equals("horizontal") ?
                    LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
    }

    /**
     * @return the height of sender overview option view
     */
    public int getButtonLayoutHeight() {
        // The measured height exists only after a measure pass and is 0 before the first layout.
        return findViewById(R.id.button_layout).getMeasuredHeight();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Clear filter color if background is defined in styles
        if (mBackgroundColor == 0) {
            Drawable drawable = ((LinearLayout)findViewById(R.id.button_layout)).getBackground();
            if (drawable != null) {
                drawable.clearColorFilter();
            }
        }
    }

    /**
     * @param height the height of sender overview option view
     */
    public void setButtonLayoutHeight(int height) {
        // A minimum, so the layout can still grow beyond it; callers can use it to make several
        // options the same height.
        findViewById(R.id.button_layout).setMinimumHeight(height);
    }

    public void setColor(int backgroundColor) {
        Drawable drawable = ((LinearLayout)findViewById(R.id.button_layout)).getBackground();
        if (drawable != null) {
            drawable.clearColorFilter();
            // Clearing first means the new color replaces any earlier filter instead of stacking
            // on it.
            drawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        }
        // Stored even when there is no background drawable, so onAttachedToWindow does not clear a
        // tint set later.
        mBackgroundColor = backgroundColor;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner layout's alpha and clickability change; the enabled flag of this view and
        // its children stays as it was.
        View layout = findViewById(R.id.button_layout);
        layout.setAlpha(enabled ? ENABLED_ALPHA : DISABLED_ALPHA);
        layout.setClickable(enabled);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener is attached to the inner layout, so its onClick receives that layout as the
        // view, not this OptionView.
        findViewById(R.id.button_layout).setOnClickListener(listener);
    }

    /**
     * Set the text for the sender overview option view.
     *
     * @param text the text
     */
    public void setOptionBody(String text) {
        ((TextView) findViewById(R.id.button_summary_text)).setText(text);
    }

    /**
     * @param textColor the text color for the option view
     */
    public void setTextColor(int textColor) {
        ((TextView) findViewById(R.id.button_text)).setTextColor(textColor);
    }
}
