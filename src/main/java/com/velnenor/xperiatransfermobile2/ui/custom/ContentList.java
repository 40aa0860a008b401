package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;

/**
 * This class is a custom layout holding a ListView that has the entities needed to handle several items and a footer.
 */
public class ContentList extends FrameLayout {

    private ListView mListView;

    private View mListHeaderView;

    /**
     * Creates a ContentList
     *
     * @param context
     *            the application context
     * @param attrs
     *            attributes used for styling the ListView
     */
    public ContentList(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.content_list, this, true);

        mListView = (ListView) findViewById(R.id.content_list_view);
        // The footer is added inside the list so that it scrolls with long content. updateFooter
        // switches to the fixed footer layout when the rows fit.
        mListView.addFooterView(inflater.inflate(R.layout.content_list_footer, null));

        // The select-all header is created here but is added to the list only by
        // setSelectAllEnabled(true).
        mListHeaderView = inflater.inflate(R.layout.list_item_header, null);
        CheckBox checkbox = (CheckBox) mListHeaderView.findViewById(R.id.content_checkbox);
        checkbox.setChecked(TransferApplication.overrideDefaultContentCheck);
        UIUtil.setCheckboxColor(getContext(), checkbox, false);
    }

    /**
     * Estimates the height of the visible rows as the first row's measured height times the number
     * of rows through the last visible position. With no items it returns false.
     */
    private boolean isContentLargerThanList() {

        int itemCount = mListView.getCount();

        if (itemCount < 1) {
            return false;
        }

        // estimate the height of the visible rows from the first row
        View firstListItem = mListView.getAdapter().getView(0, null, mListView);
        firstListItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int itemHeight = firstListItem.getMeasuredHeight();
        int totalHeight = itemHeight * (mListView.getLastVisiblePosition() + 1);

        int listHeight = mListView.getHeight();

        // return true if the total list height is larger than
        // the drawable list view space
        return totalHeight > listHeight;
    }

    private boolean moreIndicatorShouldBeShown() {
        // The indicator is shown only when more than two rows are visible and at least one
        // position lies beyond the last visible one plus one. The "- 2" accounts for the footer,
        // which counts as a list item.
        return mListView.getLastVisiblePosition() > 1
                && mListView.getCount() - mListView.getLastVisiblePosition() - 2 > 0;
    }

    private void showMoreIndicator() {
        ImageView arrow = (ImageView) findViewById(R.id.arrow);
        arrow.setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.MULTIPLY);
        arrow.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bounce));
        arrow.setVisibility(View.VISIBLE);
        // The scroll listener hides the arrow on the first scroll and then removes itself.
        mListView.setOnScrollListener(new ListOnScrollListener());
    }

    /**
     * Returns the ListView for this ContentList.
     *
     * @return the ListView
     */
    public ListView getListView() {
        return mListView;
    }

    /**
     * Returns whether the select all is checked.
     *
     * @return check state of select all
     */
    public boolean isSelectAllChecked() {
        CheckBox selectAllCheckBox = (CheckBox) mListHeaderView.findViewById(R.id.content_checkbox);
        return isSelectAllEnabled() && selectAllCheckBox.isChecked();
    }

    /**
     * Returns whether the select all header is added.
     *
     * @return true if select all is added
     */
    public boolean isSelectAllEnabled() {
        // Whether select all is enabled is taken from the header count, so no other header may be
        // added to this list.
        return mListView.getHeaderViewsCount() > 0;
    }

    /**
     * Enables or disables footer.
     *
     * @param enable
     *            value that indicates footer button enabled state
     */
    public void setFooterButtonEnabled(boolean enable) {
        mListView.findViewById(R.id.content_list_footer_button).setEnabled(enable);
        findViewById(R.id.content_list_footer_button_layout).setEnabled(enable);
    }

    /**
     * Sets select all checked.
     *
     * @param enable
     *            value that indicates select all is checked
     */
    public void setSelectAllChecked(boolean enable) {
        CheckBox selectAllCheckBox = (CheckBox) mListHeaderView.findViewById(R.id.content_checkbox);
        selectAllCheckBox.setChecked(enable);
    }

    /**
     * Adds or removes select all header.
     *
     * @param enable
     *            value that indicates whether select all should be added or removed
     */
    public void setSelectAllEnabled(boolean enable) {
        if (enable) {
            // Checking the header count keeps the header from being added twice or removed when it
            // is absent.
            if (mListView.getHeaderViewsCount() == 0) {
                mListView.addHeaderView(mListHeaderView);
            }
        } else {
            if (mListView.getHeaderViewsCount() > 0) {
                mListView.removeHeaderView(mListHeaderView);
            }
        }
    }

    /**
     * Shows more content indicator arrow if needed.
     * */
    public void showMoreIndicatorIfNeeded() {

        // Posted so the check runs after layout, when the visible positions are known.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (moreIndicatorShouldBeShown()) {
                    showMoreIndicator();
                }
            }
        });
    }

    /**
     * Updates footer with new text.
     *
     * @param textId
     *            resource id of footer text
     * @param listener
     *            click listener connected to footer
     */
    public void updateFooter(final int textId, final View.OnClickListener listener) {
        updateFooter(textId, listener, true);
    }

    /**
     * Updates footer with new text.
     *
     * @param textId
     *            resource id of footer text
     * @param listener
     *            click listener connected to footer
     * @param isPromotedButton
     *            footer button color
     */
    public void updateFooter(final int textId, final View.OnClickListener listener, final boolean isPromotedButton) {

        // Posted so that heights and visible positions are measured after layout. When the list is
        // empty, the in-list footer button keeps the new text.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                FooterButton contentFooter = (FooterButton) mListView.findViewById(R.id.content_list_footer_button);

                if (isContentLargerThanList()) {
                    findViewById(R.id.content_list_footer_layout).setVisibility(View.GONE);
                    mListView.findViewById(R.id.content_list_footer).setVisibility(View.VISIBLE);
                } else if (mListView.getCount() >= 1) {
                    mListView.findViewById(R.id.content_list_footer).setVisibility(View.GONE);
                    findViewById(R.id.content_list_footer_layout).setVisibility(View.VISIBLE);
                    // When the rows fit, the fixed footer button outside the list gets the text
                    // and listener instead.
                    contentFooter = (FooterButton) findViewById(R.id.content_list_footer_button_layout);
                }
                contentFooter.setText(textId);
                contentFooter.setOnClickListener(listener);
                contentFooter.setIsPromoted(isPromotedButton);
            }
        });
    }

    private class ListOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                final int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // hide the arrow if the list is being scrolled
                ImageView arrow = (ImageView) findViewById(R.id.arrow);
                arrow.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
                arrow.setVisibility(View.GONE);
                mListView.setOnScrollListener(null);
            }
        }
    }
}
