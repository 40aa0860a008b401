/*
 * Combines an inflated two-option layout with a SwitchView child. Each selection reported by the
 * switch marks one option label selected and the other not. Option images and the switch thumb are
 * then tinted from the labels' current text colors. The enabled state lives in the SwitchView, and
 * an outside listener receives each selection change after the labels are updated.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;

/**
 * A custom switch control with two options, each a text and an optional image.
 */
public class TransferSwitch extends RelativeLayout
        implements OnSwitchStateChangedListener {

    /**
     * Stay null when no drawable attribute is given, which is why updateImages checks them before
     * tinting.
     */
    private ImageView mOptionAImageView;
    private ImageView mOptionBImageView;
    private TextView mOptionAView;
    private TextView mOptionBView;
    private SwitchView mSwitchView;
    private OnSwitchStateChangedListener mSelectionListener;

    /**
     * @param context The context to be used
     * @param attrs The attributes of the XML tag that is inflating the view
     */
    public TransferSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come first: initOptions and initSwitchView look up children with
        // findViewById, which would return null before the layout is added.
        initView();
        initOptions(attrs);
        initSwitchView();
    }

    private void initOptions(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TransferSwitch);

        String optionA = a.getString(R.styleable.TransferSwitch_optionA);
        String optionB = a.getString(R.styleable.TransferSwitch_optionB);

        Drawable optionAImage = a.getDrawable(R.styleable.TransferSwitch_optionAImage);
        Drawable optionBImage = a.getDrawable(R.styleable.TransferSwitch_optionBImage);
        a.recycle();

        mOptionAView = findViewById(R.id.switch_optionA);
        mOptionBView = findViewById(R.id.switch_optionB);
        mOptionAView.setText(optionA);
        mOptionBView.setText(optionB);

        // The image view is only looked up and made visible when a drawable was supplied;
        // otherwise it keeps whatever visibility the layout gives it.
        if (optionAImage != null) {
            mOptionAImageView = findViewById(R.id.switch_optionA_image);
            mOptionAImageView.setImageDrawable(optionAImage);
            mOptionAImageView.setVisibility(VISIBLE);
        }

        if (optionBImage != null) {
            mOptionBImageView = findViewById(R.id.switch_optionB_image);
            mOptionBImageView.setImageDrawable(optionBImage);
            mOptionBImageView.setVisibility(VISIBLE);
        }
    }

    private void initSwitchView() {
        mSwitchView = findViewById(R.id.switch_view);
        mSwitchView.setOnSwitchStateChangedListener(this);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.transfer_switch, this);
    }

    /**
     * Each tint comes from the label's current text color, which depends on its selected and
     * enabled states, so callers set those label states before calling this.
     */
    private void updateImages() {
        if (mOptionAImageView != null) {
            mOptionAImageView.setColorFilter(mOptionAView.getCurrentTextColor(),
                    PorterDuff.Mode.MULTIPLY);
        }

        if (mOptionBImageView != null) {
            mOptionBImageView.setColorFilter(mOptionBView.getCurrentTextColor(),
                    PorterDuff.Mode.MULTIPLY);
        }

        // Enabled picks the selected label's color, disabled picks the other one: enabled with A
        // selected gives A's color, disabled with A selected gives B's color.
        int drawColor;
        if (isEnabled()) {
            drawColor = mOptionAView.isSelected() ? mOptionAView.getCurrentTextColor() :
                    mOptionBView.getCurrentTextColor();
        } else {
            drawColor = mOptionAView.isSelected() ? mOptionBView.getCurrentTextColor() :
            mOptionAView.getCurrentTextColor();
        }

        // MULTIPLY tints the thumb drawable while enabled; SRC paints it with the flat color while
        // disabled.
        mSwitchView.updateThumbView(drawColor, isEnabled() ? PorterDuff.Mode.MULTIPLY :
               PorterDuff.Mode.SRC);
    }

    @Override
    public boolean isEnabled() {
        // Reports the SwitchView's flag rather than this layout's own, since setEnabled below
        // never calls super.
        return mSwitchView.isEnabled();
    }

    @Override
    public void onSelectionChanged(boolean optionASelected) {
        // The labels update before images are retinted and before the outside listener is told, so
        // the listener sees consistent label state.
        mOptionAView.setSelected(optionASelected);
        mOptionBView.setSelected(!optionASelected);
        updateImages();

        if (mSelectionListener != null) {
            mSelectionListener.onSelectionChanged(optionASelected);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        mSwitchView.setEnabled(enabled);
        mOptionAView.setEnabled(enabled);
        mOptionBView.setEnabled(enabled);
        updateImages();
    }

    public void setOnSwitchStateChangedListener(OnSwitchStateChangedListener listener) {
        mSelectionListener = listener;
    }

    /**
     * This method sets the selection state (selected or not)
     * @param select true for option A selected, false for option B selected
     */
    public void setSelection(boolean select) {
        // Pushes the state to the switch and sets both labels directly, then retints.
        mSwitchView.setSelection(select);
        mOptionAView.setSelected(select);
        mOptionBView.setSelected(!select);
        updateImages();
    }

    /**
     * This method sets the selection color of the switch.
     *
     * @param resId ID of the color resource.
     */
    public void setSelectionColor(int resId) {
        // Both labels share one color state list, so their colors differ only by their selected
        // and enabled states. Images and the thumb are not retinted until the next selection or
        // enable change.
        mOptionAView.setTextColor(getResources().getColorStateList(resId));
        mOptionBView.setTextColor(getResources().getColorStateList(resId));
    }
}
