/*
 * Styles a footer button by working out a text color and a background color filter from five flags
 * read from XML, and by setting a minimum size. All styling happens in updateView. It runs once
 * after the attributes are read, again on every drawable state change, and from each setter only
 * when that flag's value really changes. Disabled buttons get fixed disabled colors, and the
 * welcome-screen flag overrides every other color choice.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;

/**
 * Button class for the footers in the application. Differ from the RobotoMediumButton in that
 * Footer buttons have a default color filter and text color depending on state.
 */
public class FooterButton extends RobotoMediumButton {

    /**
     * When true the device-mode color is the main color, otherwise the main-screen button text
     * color; it can only be set from XML and defaults to true.
     */
    private boolean mCheckDeviceMode;
    private boolean mIsLarge;
    /**
     * A promoted button is filled (colored background filter, white text); a non-promoted one is
     * inverted (white background, colored text).
     */
    private boolean mIsPromoted;
    private boolean mUseThemeColor;
    private boolean mUseWelcomeScreenButtonColor;

    public FooterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    /**
     * @return Integer The color used for the filter when promoted and for the text otherwise.
     */
    private int getDeviceModeColor() {
        return mCheckDeviceMode ? getResources().getColor(R.color.main_color) :
                getResources().getColor(R.color.main_screens_button_text_color);
    }

    /**
     * @return Integer The theme's primary dark color, or the main color on older platforms.
     */
    private int getPrimaryColor() {
        int color;
        // On Lollipop and later the color comes from the theme's colorPrimaryDark; if the theme
        // does not define it, getColor falls back to 0.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.LOLLIPOP)) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[]{
                    android.R.attr.colorPrimaryDark
            });
            color = a.getColor(0, 0);
            // The typed array is recycled as soon as the single value has been read.
            a.recycle();
        } else {
            color = getResources().getColor(R.color.main_color);
        }
        return color;
    }

    /**
     * Initiate the button.
     */
    private void initView(AttributeSet attrs) {
        TypedArray attr = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.FooterButton, 0, 0);

        mIsLarge = attr.getBoolean(R.styleable.FooterButton_isLarge, false);
        // Unset attributes default to promoted and device-mode checking on, and to large, theme
        // color and welcome color off.
        mIsPromoted = attr.getBoolean(R.styleable.FooterButton_isPromoted, true);
        mUseThemeColor = attr.getBoolean(R.styleable.FooterButton_useThemeColor, false);
        mCheckDeviceMode = attr.getBoolean(R.styleable.FooterButton_checkDeviceMode, true);
        mUseWelcomeScreenButtonColor = attr.getBoolean(R.styleable.FooterButton_useWelcomeScreenButtonColor, false);
        attr.recycle();
        // Styling must follow the reads above, since updateView depends on every flag.
        updateView();
    }

    /**
     * Update the view depending on if it is enabled or not.
     */
    private void updateView() {
        int white = getResources().getColor(android.R.color.white);
        int filterColor;
        int textColor;
        if (isEnabled()) {
            if (mUseThemeColor) {
                int color = getPrimaryColor();
                // With the theme color, promoted gives filter = primary and text = white, and
                // non-promoted swaps the two.
                filterColor = mIsPromoted ? color : white;
                textColor = mIsPromoted ? white : color;
            } else {
                textColor = mIsPromoted ? white : getDeviceModeColor();
                filterColor = mIsPromoted ? getDeviceModeColor() : white;
            }

        } else {
            // A disabled button ignores the promoted, theme and device-mode flags.
            textColor = getResources().getColor(R.color.disabled_text);
            filterColor = getResources().getColor(R.color.disabled_button);
        }

        // This runs after the enabled check, so a welcome-screen button keeps the same colors even
        // when disabled.
        if (mUseWelcomeScreenButtonColor) {
            textColor = getResources().getColor(R.color.main_screens_button_text_color);
            filterColor = getResources().getColor(R.color.welcome_screen_button_color);
        }

        setTextColor(textColor);
        // SRC_IN keeps the background's shape and alpha but replaces its color with the filter
        // color.
        setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        // getDimension returns pixels as a float, and the cast truncates any fraction.
        setMinimumWidth((int) (mIsLarge ? getResources().getDimension(R.dimen.footer_button_large_width)
                : getResources().getDimension(R.dimen.footer_button_width)));
        setMinimumHeight((int) getResources().getDimension(R.dimen.footer_button_height));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The enabled state is part of the drawable state, so toggling setEnabled restyles the
        // button without an explicit call.
        updateView();
    }

    public void setIsLarge(boolean large) {
        // The guard skips restyling when the value is unchanged; the other setters use the same
        // pattern.
        if (mIsLarge != large) {
            mIsLarge = large;
            updateView();
        }
    }

    public void setIsPromoted(boolean promoted) {
        if (mIsPromoted != promoted) {
            mIsPromoted = promoted;
            updateView();
        }
    }

    public void setUseThemeColor(boolean useThemeColor) {
        if (mUseThemeColor != useThemeColor) {
            mUseThemeColor = useThemeColor;
            updateView();
        }
    }

    public void setUseWelcomeScreenButtonColor(boolean useWelcomeScreenButtonColor) {
        if (mUseWelcomeScreenButtonColor != useWelcomeScreenButtonColor) {
            mUseWelcomeScreenButtonColor = useWelcomeScreenButtonColor;
            updateView();
        }
    }
}
