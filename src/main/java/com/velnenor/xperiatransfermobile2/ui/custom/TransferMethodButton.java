package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Class to handle the transfer method panel buttons
 */
public class TransferMethodButton extends ConstraintLayout {
    private Drawable mDrawable;

    /**
     * Store View.OnClickListener so we can call it when touch event occurs.
     */
    private View.OnClickListener mOnClickListener;

    private int mTextId;

    /**
     * Constructor for spawning a TransferMethodButton from code
     * @param context the application/activity calling this
     */
    public TransferMethodButton(Context context) {
        // This constructor never calls init, so no layout is inflated and redraw finds no children
        // until one is added.
        super(context, null);
    }

    /**
     * Constructor for spawning a TransferMethodButton
     * @param context the application/activity calling this
     * @param attrs the attributes from the XML
     */
    public TransferMethodButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Compares raw screen coordinates with this view's screen bounds, edges included, so a release
     * just outside the button does not count as a click.
     */
    private boolean checkInside(MotionEvent event) {
        final int[] location = new int[2];
        this.getLocationOnScreen(location);

        final int locationX = location[0];
        final int locationY = location[1];

        return (event.getRawX() >= locationX && event.getRawX() <= locationX + this.getWidth() &&
                event.getRawY() >= locationY && event.getRawY() <= locationY + this.getHeight());
    }

    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.welcome_screen_transfer_method_button,
                this);
        // Index 0 is the icon and index 1 the text resource, in R.styleable.TransferMethodButton
        // order.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.TransferMethodButton, 0, 0);
        try {
            mDrawable = a.getDrawable(R.styleable.TransferMethodButton_methodIcon);
            // A default of 0 means no text; redraw then leaves the text view unchanged.
            mTextId = a.getResourceId(R.styleable.TransferMethodButton_methodText, 0);
        } finally {
            a.recycle();
        }
        redraw();
    }

    private void redraw() {
        final ImageView iconView = findViewById(R.id.button_icon);
        final TextView textView = findViewById(R.id.button_text);

        // Null checks let redraw run before inflation or without an icon, keeping the current
        // image.
        if (iconView != null && mDrawable != null) {
            iconView.setImageDrawable(mDrawable);
        }

        if (textView != null && mTextId != 0) {
            textView.setText(mTextId);
        }

        invalidate();
        // A new icon or text may change the size, so a relayout is requested as well as a redraw.
        requestLayout();
    }

    /**
     * Handles this specific view's individual touch events
     * @param ev the motion event to handle
     * @return the result of the default dispatching
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The click fires on ACTION_UP inside the bounds even when a child takes the touch,
        // because dispatch runs before the children see it.
        if (ev.getAction() == MotionEvent.ACTION_UP && mOnClickListener != null &&
                checkInside(ev)) {
            // Posting runs the listener after dispatch finishes rather than in the middle of touch
            // handling.
            post(() -> mOnClickListener.onClick(this));
        }
        // Normal dispatch still runs, so children keep their pressed states.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Method for fetching the icon drawable that is used in this specific button
     * @return the Drawable that is used
     */
    public Drawable getDrawable() {
        return mDrawable;
    }

    /**
     * Getter method to fetch the text resource id
     * @return the text resource id
     */
    public int getTextId() {
        return mTextId;
    }

    /**
     * Calls the stored click listener when an accessibility click event is sent.
     * @param child the child widget that emits the event
     * @param event the actual event that will be sent
     * @return if we should allow this accessibility event
     */
    @Override
    public boolean onRequestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        // Accessibility clicks from children reach the same listener, since touch handling
        // bypasses the usual click path.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED &&
                mOnClickListener != null) {
            post(() -> mOnClickListener.onClick(this));
        }
        return super.onRequestSendAccessibilityEvent(child, event);
    }

    /**
     * Method for setting the drawable that will set the icon image view
     * @param drawable the drawable to set
     */
    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        redraw();
    }

    /**
     * Method for setting the onClick listener for this view
     * @param listener the listener to set
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener is stored instead of passed to super, so the view never becomes clickable
        // through View and clicks arrive only from dispatchTouchEvent and accessibility.
        mOnClickListener = listener;
    }

    /**
     * Method for updating the text resource used for the text view
     * @param textId the resource id to set for the text view
     */
    public void setTextId(int textId) {
        mTextId = textId;
        redraw();
    }
}
