package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Custom widget for displaying a subtitle and a body of text.
 */
public class HelpItemView extends RelativeLayout {
    private TextView mBody;

    /**
     * Constructor for HelpItemView.
     *
     * @param context The calling context
     * @param attrs   The XML attributes to use
     */
    public HelpItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The array is kept until after the inflated views are filled in, then recycled at the
        // end.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.HelpItemView, 0, 0);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.subtitle_and_body, this, true);

        TextView subtitleTextView = layout.findViewById(R.id.help_subtitle);
        mBody = layout.findViewById(R.id.help_body);

        // Index 1 is the subtitle string and index 0 is the body resource id.
        subtitleTextView.setText(typedArray.getString(R.styleable.HelpItemView_helpSubtitle));
        // This passes the id as a string resource, so the body attribute must reference a real
        // string. A missing value gives id 0, which fails the resource lookup.
        mBody.setText(typedArray.getResourceId(R.styleable.HelpItemView_helpBody, 0));
        // The movement method makes links in the body text clickable.
        mBody.setMovementMethod(LinkMovementMethod.getInstance());

        typedArray.recycle();
    }

    /**
     * @return TextView The body text view.
     */
    public TextView getBodyTextView() {
        return mBody;
    }
}
