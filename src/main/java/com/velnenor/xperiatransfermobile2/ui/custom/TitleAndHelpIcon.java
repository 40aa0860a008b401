package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;

/**
 * A view showing a title, a subtitle and additional information.
 */
public class TitleAndHelpIcon extends RelativeLayout {

    /**
     * Create a new instance of the label.
     *
     * @param context The context from within the class is used.
     * @param attrs   The attributes read from R.styleable.TitleAndHelpIcon.
     */
    public TitleAndHelpIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attribute indexes 0 to 4 below are positions in R.styleable.TitleAndHelpIcon, so
        // reordering that styleable silently swaps title, subtitle and additional information.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TitleAndHelpIcon,
                0, 0);
        // Attaching to this layout makes the inflated root the parent itself, so the lookups below
        // search this view's own children.
        View view = LayoutInflater.from(context).inflate(R.layout.title_and_help_icon, this, true);

        TextView titleTextView = view.findViewById(R.id.transition_title);
        // Index 4 holds the title; a missing attribute gives null, which leaves the title empty.
        titleTextView.setText(a.getString(R.styleable.TitleAndHelpIcon_titleText));

        TextView subTitleTextView = view.findViewById(R.id.subtitle);
        String subTitle = a.getString(R.styleable.TitleAndHelpIcon_subtitleText);
        // The subtitle is hidden only by the flag at index 2; an absent or empty subtitle string
        // still leaves it visible.
        boolean subTitleInvisible = a.getBoolean(R.styleable.TitleAndHelpIcon_subtitleInvisible, false);
        if (subTitleInvisible) {
            subTitleTextView.setVisibility(View.GONE);
        } else {
            subTitleTextView.setText(subTitle);
        }

        TextView additionalInformationTextView = view.findViewById(R.id.additional_information);
        String additionalInformation = a.getString(R.styleable.TitleAndHelpIcon_additionalInformation);
        boolean additionalInformationInvisible = a.getBoolean(R.styleable.TitleAndHelpIcon_additionalInformationInvisible, false);
        // Unlike the subtitle, additional information is also hidden when its text is null or
        // empty, so setAdditionalInformation alone will not show it again.
        if (additionalInformationInvisible || additionalInformation == null
                || additionalInformation.isEmpty()) {
            additionalInformationTextView.setVisibility(View.GONE);
        } else {
            additionalInformationTextView.setText(additionalInformation);
        }

        // Recycle only after every value has been read; reading from a recycled TypedArray throws.
        a.recycle();
    }

    /**
     * Set additional information
     *
     * @param additionalInformation Text for additional information
     * @return this
     */
    public TitleAndHelpIcon setAdditionalInformation(String additionalInformation) {
        // Each setter looks the child up by id on every call and assumes the layout holds it; a
        // missing id would throw a NullPointerException.
        TextView additionalInformationTextView = findViewById(R.id.additional_information);
        additionalInformationTextView.setText(additionalInformation);
        return this;
    }

    /**
     * Update color of the additional Information
     *
     * @param additionalInformationColor The text color
     * @return this
     */
    public TitleAndHelpIcon setAdditionalInformationColor(int additionalInformationColor) {
        TextView additionalInformationTextView = findViewById(R.id.additional_information);
        additionalInformationTextView.setTextColor(additionalInformationColor);
        return this;
    }

    /**
     * Update visibility of the additional Information
     *
     * @param additionalInformationVisibility Update Visibility
     * @return this
     */
    public TitleAndHelpIcon setAdditionalInformationVisibility(
            int additionalInformationVisibility) {
        View additionalInformationTextView = findViewById(R.id.additional_information);
        additionalInformationTextView.setVisibility(additionalInformationVisibility);
        // Needed to show additional information that the constructor hid with GONE.
        return this;
    }

    /**
     * Set the subtitle
     *
     * @param subtitle Text for the subtitle
     * @return this
     */
    public TitleAndHelpIcon setSubtitle(String subtitle) {
        TextView subtitleTextView = findViewById(R.id.subtitle);
        subtitleTextView.setText(subtitle);
        return this;
    }

    /**
     * Update color of the subtitle
     *
     * @param subtitleColor The text color
     * @return this
     */
    public TitleAndHelpIcon setSubtitleColor(int subtitleColor) {
        TextView subtitleTextView = findViewById(R.id.subtitle);
        subtitleTextView.setTextColor(subtitleColor);
        return this;
    }

    /**
     * Update visibility of the subtitle
     *
     * @param subtitleVisibility Update Visibility
     * @return this
     */
    public TitleAndHelpIcon setSubtitleVisibility(int subtitleVisibility) {
        // The parameter is a View visibility constant such as VISIBLE or GONE, applied to the
        // subtitle, not the additional information.
        View subtitleTextView = findViewById(R.id.subtitle);
        subtitleTextView.setVisibility(subtitleVisibility);
        return this;
    }

    /**
     * Update the title text
     *
     * @param label Update title text
     * @return this
     */
    public TitleAndHelpIcon setTitle(int label) {
        // The int overload takes a string resource id, not literal text.
        TextView titleTextView = findViewById(R.id.transition_title);
        titleTextView.setText(label);
        return this;
    }

    /**
     * Set the subtitle from a text resource
     *
     * @param subTitle subTitleResource
     * @return this
     */
    public TitleAndHelpIcon setSubtitle(int subTitle) {
        TextView subtitleTextView = findViewById(R.id.subtitle);
        subtitleTextView.setText(subTitle);
        return this;
    }
}
