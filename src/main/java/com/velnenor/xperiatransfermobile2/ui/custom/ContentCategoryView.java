/*
 * Shows one content category as a header row with title, count text, checkbox or status image and
 * an expand arrow, above a list of child rows with one row per content type. Content arrives
 * through addContentInformation, which stores it in the category, then finds or creates the
 * matching row by type, refreshes that row and then refreshes the header. In TRANSFER state, the
 * header checkbox and the row checkboxes drive selection. A header change sets the category flag
 * and re-syncs every row. A row change writes to its ContentInformation, recomputes the header
 * counts and notifies the selection listener. In COMPLETE state, rows and header show tick,
 * warning or cross images instead. The info-icon listener fields are read only when an icon is
 * tapped, so they can be set after rows exist.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentCategory;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ContentItemHandler;
import com.velnenor.xperiatransfermobile2.content.ConversationsMetaData;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.ContentListState;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;

import java.util.List;

public class ContentCategoryView extends LinearLayout implements View.OnClickListener {

    /**
     * Animation targets used by toggleExpand. When collapsing, the list goes to alpha 0 and
     * translationY 0 and the arrow rotates back to 0 degrees. When expanding, the list goes to
     * alpha 1 and translationY 1 pixel and the arrow rotates to 180 degrees. Each animation runs
     * for 300 ms.
     */
    private static final int ALPHA_CONTRACTED = 1;
    private static final int ALPHA_NOT_CONTRACTED = 0;
    private static final long ANIMATION_DURATION = 300;
    private static final int END_ROTATION_DEGREES = 180;
    private static final int START_ROTATION_DEGREES = 0;
    private static final int TRANSLATION_CONTRACTED = 1;
    private static final int TRANSLATION_NOT_CONTRACTED = 0;

    /**
     * Supplied by the owner. The anonymous click handlers in ContentItemView read these fields
     * only when a click happens, and skip the call when the field is null.
     */
    private ContentInfoClickListener mAppsNotSupportedClickListener;
    private ContentCategory mCategory;
    private ContentInfoClickListener mContentItemListListClickListener;
    /**
     * Starts false. Each header or arrow click replaces it with the value toggleExpand returns.
     */
    private boolean mIsExpanded;
    /**
     * Read on every row and header refresh, for checkbox color, for shouldItemBeVisible, and
     * because permission denial blocks content only on the sender. Refreshes that run before
     * setIsSender use the default false.
     */
    private boolean mIsSender;
    private ContentInfoClickListener mNotMatchVersionContentInfoClickListener;
    private ContentSelectionListener mSelectionListener;

    /**
     * When false, updateCategoryForComplete returns at once and leaves the header's status image
     * and count text untouched.
     */
    private boolean mShouldUpdateCategoryStatusImage = true;

    /**
     * Fixed at construction; it selects between COMPLETE and TRANSFER (also the default) behaviour
     * for both the header and the rows.
     */
    private ContentListState mState;
    private ContentInfoClickListener mUnavailableContentInfoClickListener;

    public ContentCategoryView(final Context context, final ContentCategory category,
            final ContentListState state) {
        super(context);
        // Attaching the inflated layout to this view makes its widgets children, so the
        // findViewById calls throughout resolve against them.
        LayoutInflater.from(context).inflate(R.layout.view_content_category_item, this, true);
        // Must be assigned before initView, because initView switches on it.
        this.mState = state;
        initView(category);
    }

    /**
     * Retrieve the child ContentItemView that corresponds to a specified ContentInformation.
     * The state of the returned ContentItemView is not guaranteed, it might not yet contain
     * the data from the specified ContentInformation.
     *
     * @return the corresponding child ContentItemView
     */
    private ContentItemView getItemViewForContent(final ContentInformation contentInformation) {
        // Scans every child and skips any that is not a ContentItemView. Rows are matched by
        // content type compared with ==, and if several match, the last one wins. Each row found
        // here has its ContentInformation read, so every row must already hold one.
        ViewGroup contentItemList = (ViewGroup)findViewById(R.id.item_category_content_list);

        ContentItemView contentItemView = null;
        for (int i = 0; i < contentItemList.getChildCount(); i++) {
            if (contentItemList.getChildAt(i) instanceof ContentItemView) {
                ContentItemView currentItemView = (ContentItemView)contentItemList.getChildAt(i);
                if (currentItemView.getContentInformation().getContentType() ==
                        contentInformation.getContentType()) {
                    contentItemView = currentItemView;
                }
            }
        }
        // No row exists for this type yet, so a new one is appended at the end. Its list icon is
        // set up only here, once per row. Both callers give the new row its ContentInformation
        // straight away, which later scans depend on.
        if (contentItemView == null) {
            contentItemView = new ContentItemView(getContext());
            contentItemList.addView(contentItemView);
            contentItemView.setContentItemListIcon(contentInformation);
        }
        return contentItemView;
    }

    private void initView(final ContentCategory category) {
        mCategory = category;

        setCategoryTitle(category.getNameResId());

        ImageButton expandContractArrow = (ImageButton)findViewById(R.id.item_category_expand_contract_arrow);
        expandContractArrow.setOnClickListener(this);

        findViewById(R.id.item_category_category_container).setOnClickListener(this);

        // Stays hidden until updateCategoryView decides visibility from the data.
        setVisibility(View.GONE);

        // Only TRANSFER shows and wires the header checkbox, and only COMPLETE shows the header
        // status image. Any other state leaves both as the layout defines them.
        switch (mState) {
        case TRANSFER:
            findViewById(R.id.item_category_checkbox).setOnClickListener(this);
            findViewById(R.id.item_category_checkbox).setVisibility(View.VISIBLE);
            break;
        case COMPLETE:
            findViewById(R.id.item_status_image).setVisibility(View.VISIBLE);
            break;
        }

        // The home layout category has no count text and no arrow, and its header tap toggles the
        // checkbox instead of expanding. Its selection flag is cleared unless the list is COMPLETE
        // and the category was already selected, so in TRANSFER it always starts unselected.
        if (mCategory == ContentCategory.HOME_LAYOUT) {
            mCategory.setCategorySelected(mState == ContentListState.COMPLETE &&
                    mCategory.isCategorySelected());
            findViewById(R.id.item_category_title_content_count).setVisibility(View.GONE);
            expandContractArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the arrow rotation and the list slide-and-fade together, and returns the new expanded
     * state, which is !isContracting. Callers pass the current expanded flag, so a list that is
     * expanded (true) collapses and the method returns false.
     */
    private boolean toggleExpand(final boolean isContracting, final View expandContractArrow,
            final View contentList) {
        int endRotation = START_ROTATION_DEGREES;

        if (!isContracting) {
            endRotation = END_ROTATION_DEGREES;
        }

        // ofFloat with a single value animates from the current rotation to an absolute angle, so
        // repeated clicks alternate between 0 and 180 degrees instead of adding up.
        ObjectAnimator.ofFloat(expandContractArrow, View.ROTATION, endRotation)
                .setDuration(ANIMATION_DURATION).start();

        contentList.animate().setDuration(ANIMATION_DURATION).translationY(isContracting
                ? TRANSLATION_NOT_CONTRACTED : TRANSLATION_CONTRACTED).alpha(isContracting
                        ? ALPHA_NOT_CONTRACTED : ALPHA_CONTRACTED)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationCancel(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // The list is set to GONE only after the fade-out ends, so the collapse
                        // stays visible while it plays and the freed space is not reclaimed early.
                        if (isContracting) {
                            contentList.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(final Animator animation) {
                        // The list is made VISIBLE at the start of the expand, so it is laid out
                        // while it fades in.
                        if (!isContracting) {
                            contentList.setVisibility(View.VISIBLE);
                        }
                    }

                }).start();

        return !isContracting;
    }

    /**
     * Pushes each of the category's ContentInformations into its row's checkbox, creating a row
     * for any type not yet shown. If a row's checkbox actually changes and its change listener is
     * attached, that row's onCheckedChanged runs, records the selection and refreshes the header.
     */
    private void updateAllContentItemsCheckboxes() {
        for (ContentInformation info : mCategory.getContentInformations()) {
            updateCheckboxesForContent(info);
        }
    }

    /**
     * The second argument is the selected list and the third is the count of successful items.
     * With 5 selected, 5 successful gives a tick, 2 gives a warning and 0 gives a cross. With
     * nothing selected, both counts are 0 and a tick is chosen, but updateCategoryView then hides
     * the whole view.
     */
    private void
    updateCategoryForComplete(final TextView selectedContent, final List<ContentInformation> sourceList,
            final int totalSuccessfulContentSize) {
        if (!mShouldUpdateCategoryStatusImage) {
            return;
        }

        ImageView statusImage = (ImageView)findViewById(R.id.item_status_image);
        findViewById(R.id.item_category_title).setEnabled(true);
        int imageId;
        if (sourceList.size() == totalSuccessfulContentSize) {
            imageId = R.drawable.ic_tick;
        } else if (totalSuccessfulContentSize != 0) {
            imageId = R.drawable.ic_warning;
        } else {
            imageId = R.drawable.ic_cross;
        }

        // In COMPLETE the status image replaces the count text.
        selectedContent.setVisibility(View.GONE);

        statusImage.setImageResource(imageId);

        if (imageId == R.drawable.ic_tick) {
            statusImage.setContentDescription(getContext().getString(R.string.success_description));
        } else if (imageId == R.drawable.ic_cross) {
            statusImage.setContentDescription(getContext().getString(R.string.failed_description));
        }

        statusImage.setVisibility(View.VISIBLE);
    }

    /**
     * The header checkbox, title and count text are enabled only when at least one item has data.
     * The checkbox shows checked only when there is data and the category is selected. The count
     * is tinted with main_color only when every item with data is selected, for example 3 selected
     * of 3. Otherwise it copies the title's colors.
     */
    private void
    updateCategoryForTransfer(final TextView selectedContent, final List<ContentInformation> sourceList,
            final int contentWithDataSize) {
        TextView title = (TextView)findViewById(R.id.item_category_title);
        CheckBox checkbox = (CheckBox)findViewById(R.id.item_category_checkbox);
        UIUtil.setCheckboxColor(getContext(), checkbox, mIsSender);

        boolean itemsToTransfer = contentWithDataSize > 0;
        checkbox.setEnabled(itemsToTransfer);
        checkbox.setChecked(itemsToTransfer && mCategory.isCategorySelected());

        title.setEnabled(itemsToTransfer);
        selectedContent.setEnabled(itemsToTransfer);
        if (itemsToTransfer && sourceList.size() == contentWithDataSize) {
            selectedContent.setTextColor(getResources().getColor(R.color.main_color));
        } else {
            selectedContent.setTextColor(title.getTextColors());
        }

        checkbox.setVisibility(View.VISIBLE);
    }

    /**
     * Called after data is added and after any row checkbox changes. It recomputes the header and
     * sets this view's own visibility.
     */
    private void updateCategoryView() {
        int totalContentWithDataSize;
        List<ContentInformation> sourceList;
        int viewState;
        TextView selectedContent = (TextView)findViewById(R.id.item_category_title_content_count);

        switch (mState) {
        case COMPLETE:
            // In COMPLETE the two numbers are successful count and selected count, and the view is
            // hidden when nothing was selected.
            List<ContentInformation> selectedList = mCategory.getSelectedContent();
            sourceList = mCategory.getSuccessfulContent();
            updateCategoryForComplete(selectedContent, selectedList, sourceList.size());
            viewState = selectedList.size() == 0 ? View.GONE : View.VISIBLE;
            totalContentWithDataSize = selectedList.size();
            break;
        case TRANSFER:
        default:
            // In TRANSFER the two numbers are selected count and with-data count, and the view is
            // always shown.
            sourceList = mCategory.getSelectedContent();
            totalContentWithDataSize = mCategory.getContentWithDataCount();
            updateCategoryForTransfer(selectedContent, sourceList, totalContentWithDataSize);
            viewState = View.VISIBLE;
            break;
        }
        selectedContent.setText(getContext().getString(
                R.string.cloud_content_list_content_title_count, sourceList
                        .size(), totalContentWithDataSize));

        setVisibility(viewState);
    }

    /**
     * Only syncs the row's data and checkbox. Texts, icons and listeners are not rebuilt, unlike
     * updateContentItem.
     */
    private void updateCheckboxesForContent(final ContentInformation contentInformation) {
        ContentItemView view = getItemViewForContent(contentInformation);
        view.setContentInformationAndCheckbox(contentInformation);
    }

    public void addContentInformation(final ContentInformation info) {
        // The category is updated first so the header counts computed afterwards include the new
        // item.
        mCategory.addContentInformation(info);
        updateContentItem(info);
        updateCategoryView();
    }

    public ContentCategory getContentCategory() {
        return mCategory;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
        case R.id.item_category_category_container:
        case R.id.item_category_expand_contract_arrow:
            // Both the header container and the arrow expand or collapse the list, except for
            // HOME_LAYOUT, which has no arrow and treats a header tap like a checkbox tap.
            if (mCategory != ContentCategory.HOME_LAYOUT) {
                mIsExpanded = toggleExpand(mIsExpanded,
                        findViewById(R.id.item_category_expand_contract_arrow),
                        findViewById(R.id.item_category_content_list));
            } else {
                // Finds the checkbox within the clicked view's subtree. toggle() changes it in
                // code without firing its click listener, so the category flag and the rows are
                // synced by hand here.
                CheckBox categoryCheckbox = (CheckBox)view.findViewById(R.id.item_category_checkbox);
                if (categoryCheckbox.isEnabled()) {
                    categoryCheckbox.toggle();
                    mCategory.setCategorySelected(categoryCheckbox.isChecked());
                    updateAllContentItemsCheckboxes();
                }
            }
            break;
        case R.id.item_category_checkbox:
            // The CheckBox toggles itself before its click listener runs, so isChecked is already
            // the new state.
            CheckBox checkbox = (CheckBox)findViewById(R.id.item_category_checkbox);
            mCategory.setCategorySelected(checkbox.isChecked());
            updateAllContentItemsCheckboxes();
            break;
        default:
            break;
        }
    }

    public void setAppsNotSupportedClickListener(
            final ContentInfoClickListener appsNotSupportedClickListener) {
        mAppsNotSupportedClickListener = appsNotSupportedClickListener;
    }

    public void setCategorySelected(final boolean isCategorySelected) {
        CheckBox categoryCheckBox = ((CheckBox)findViewById(R.id.item_category_checkbox));
        // Does nothing when the checkbox already shows the requested state. Otherwise it updates
        // the checkbox, then the category flag, then every row, so rows read the new flag.
        if (categoryCheckBox.isChecked() != isCategorySelected) {
            categoryCheckBox.setChecked(isCategorySelected);
            mCategory.setCategorySelected(isCategorySelected);
            updateAllContentItemsCheckboxes();
        }
    }

    /**
     * Takes a string resource id, as initView passes from ContentCategory.getNameResId.
     */
    public void setCategoryTitle(final int categoryTitleResId) {
        ((TextView)findViewById(R.id.item_category_title)).setText(categoryTitleResId);
    }

    public void setContentItemListClickListener(
            final ContentInfoClickListener contentItemListListClickListener) {
        mContentItemListListClickListener = contentItemListListClickListener;
    }

    public void setContentSelectionListener(final ContentSelectionListener listener) {
        mSelectionListener = listener;
    }

    public void setIsSender(final boolean isSender) {
        mIsSender = isSender;
    }

    public void setNotMatchVersionContentInfoClickListener(
            final ContentInfoClickListener notMatchVersionContentInfoClickListener) {
        mNotMatchVersionContentInfoClickListener = notMatchVersionContentInfoClickListener;
    }

    public void setUnavailableContentInfoClickListener(
            final ContentInfoClickListener unavailableContentInfoClickListener) {
        mUnavailableContentInfoClickListener = unavailableContentInfoClickListener;
    }

    /**
     * Update a specific ContentItemView that belongs to this ContentCategoryView.
     * The representing ContentItemView is determined by comparing the ContentType of the
     * specified ContentInformation.
     *
     * @param contentInformation
     *            the data that the ContentItemView should get its data from
     */
    protected void updateContentItem(final ContentInformation contentInformation) {
        // Creates the row if its type is new, then rebuilds its title, icon, texts and checkbox
        // wiring for the current state.
        ContentItemView contentItemView = getItemViewForContent(contentInformation);
        contentItemView.setContentInformationAndUpdateView(contentInformation);
    }

    /**
     * One row per content type. It is both the row's click listener and its checkbox change
     * listener, and it reads the outer view's state, sender flag and listeners.
     */
    private class ContentItemView extends RelativeLayout implements View.OnClickListener,
            CompoundButton.OnCheckedChangeListener {

        /**
         * Null until one of the two setContentInformation methods runs; every other row method
         * reads it.
         */
        private ContentInformation mContentInfo;
        private Content mContentType;

        public ContentItemView(final Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.view_category_sub_item, this, true);
        }

        /**
         * On a receiver, falls back to this row's own file count and total size. On a sender,
         * reports the handler's selected item count and selected size, joined by " / ".
         */
        private String getContentItemCountSizeString(final ContentItemHandler handler) {
            if (!handler.getIsSenderDevice()) {
                return getCountSizeString(false);
            }
            String sizeString = getContext().getString(R.string.receiver_transfer_size,
                    Formatter.formatFileSize(getContext(),
                            handler.getSelectedContentItemsSize()));
            return getContext().getString(R.string.receiver_transfer_nbr_of_items,
                    handler.getNumberOfSelectedItems())
                    + " / " + sizeString;
        }

        /**
         * Conversations show only the total size, because their counts go on the separate SMS/MMS
         * line. Other types show file count, then " / ", then size.
         */
        private String getCountSizeString(final boolean isConversation) {
            String sizeString = getContext().getString(R.string.receiver_transfer_size,
                    Formatter.formatFileSize(getContext(), mContentInfo.getTotalFileSize()));
            if (isConversation) {
                return sizeString;
            } else {
                return getContext().getString(R.string.receiver_transfer_nbr_of_items, mContentInfo
                        .getFileCount())
                        + " / " + sizeString;
            }

        }

        private String getSmsMmsString() {
            // The metadata is cast to ConversationsMetaData, so only CONVERSATIONS yields text.
            // Any other type logs an error and returns an empty string.
            if (mContentInfo.getContentType() == Content.CONVERSATIONS) {
                return getContext().getString(R.string.receiver_transfer_nbr_of_sms,
                        ((ConversationsMetaData)mContentInfo.getMetaData()).getSmsCount())
                        + " / "
                        + getContext().getString(R.string.receiver_transfer_nbr_of_mms,
                                ((ConversationsMetaData)mContentInfo.getMetaData()).getMmsCount());
            } else {
                TransferLog.e("NOT conversations info!");
            }
            return "";
        }

        /**
         * Make info icon hidden
         */
        private void hideContentInfoIcon() {
            // Brings back the row checkbox that showContentInfoIcon hides; these methods never
            // show the checkbox and the info icon together.
            findViewById(R.id.item_category_checkbox).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.content_info_icon))
                    .setVisibility(View.GONE);
        }

        /**
         * Show the selection list icon if the content type has a selection list, remove it otherwise
         */
        private void setContentItemListIcon(final ContentInformation contentInformation) {
            // Called once when a row is created. Removing the icon from its parent is permanent,
            // which is why updateViewForTransfer null-checks the later lookup.
            final ImageView listSelectionIcon = (ImageView)findViewById(R.id.item_selection_list);
            if (contentInformation.getContentType().hasSelectionList()) {
                listSelectionIcon.setVisibility(View.VISIBLE);
                listSelectionIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        if (Analytics.isEnabled()) {
                            Analytics.getInstance()
                                    .sendEvent(Analytics.getInstance().getTransferCategory(),
                                            "application picker", "started");
                        }
                        // The listener is read when the icon is tapped, so one set after this row
                        // was created is still used.
                        if (mContentItemListListClickListener != null) {
                            mContentItemListListClickListener.onContentInfoClicked(
                                    contentInformation.getContentType());
                        }
                    }
                });
            } else {
                ViewGroup container = (ViewGroup)listSelectionIcon.getParent();
                container.removeView(listSelectionIcon);
            }
        }

        private void showAppsNotSupportedInfoIcon() {
            showContentInfoIcon(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    if (mAppsNotSupportedClickListener != null) {
                        mAppsNotSupportedClickListener.onContentInfoClicked(mContentType);
                    }
                }
            });
        }

        private void showContentInfoIcon(final View.OnClickListener infoClickListener) {
            // Swaps the checkbox for the info icon and installs the given handler. Each caller's
            // handler forwards mContentType, read when tapped, to one of the outer listeners.
            findViewById(R.id.item_category_checkbox).setVisibility(View.GONE);
            ImageView contentInfoIcon =
                    (ImageView)findViewById(R.id.content_info_icon);
            contentInfoIcon.setVisibility(View.VISIBLE);
            contentInfoIcon.setOnClickListener(infoClickListener);
        }

        private void showUnavailableInfoIcon() {
            showContentInfoIcon(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (mUnavailableContentInfoClickListener != null) {
                        mUnavailableContentInfoClickListener.onContentInfoClicked(mContentType);
                    }
                }
            });
        }

        private void showVersionNotMatchInfoIcon() {
            showContentInfoIcon(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    if (mNotMatchVersionContentInfoClickListener != null) {
                        mNotMatchVersionContentInfoClickListener.onContentInfoClicked(mContentType);
                    }
                }
            });
        }

        private void updateViewForComplete() {
            int imageId;
            ImageView statusImage = (ImageView)findViewById(R.id.item_status_image);
            // Shows a tick only when the transfer is done and the content is finished; anything
            // else gets a cross.
            if (mContentInfo.isTransferDone() && mContentInfo.isContentFinished()) {
                imageId = R.drawable.ic_tick;
            } else {
                imageId = R.drawable.ic_cross;
            }
            statusImage.setImageResource(imageId);

            if (imageId == R.drawable.ic_tick) {
                statusImage.setContentDescription(getContext().getString(R.string.success_description));
            } else if (imageId == R.drawable.ic_cross) {
                statusImage.setContentDescription(getContext().getString(R.string.failed_description));
            }

            statusImage.setVisibility(View.VISIBLE);
        }

        private void updateViewForTransfer(final boolean isContentAvailable) {
            TextView smsMmsCount = (TextView)findViewById(R.id.item_category_sub_sms_mms);
            TextView countAndSizeText = (TextView)findViewById(R.id.item_category_sub_count_size);
            CheckBox checkbox = (CheckBox)findViewById(R.id.item_category_checkbox);
            ImageView listIcon = (ImageView)findViewById(R.id.item_selection_list);

            // Row taps toggle the checkbox only when content is available; otherwise the row's
            // click listener is cleared.
            setOnClickListener(isContentAvailable ? this : null);

            UIUtil.setCheckboxColor(getContext(), checkbox, mIsSender);
            // The change listener is attached before setChecked. A state change here therefore
            // already writes to mContentInfo, refreshes the header and notifies the selection
            // listener.
            checkbox.setOnCheckedChangeListener(this);
            checkbox.setEnabled(isContentAvailable);
            checkbox.setChecked(mContentInfo.shouldItemBeVisible(mIsSender));
            checkbox.setVisibility(View.VISIBLE);

            // Kept only when content is unavailable and none of the specific reasons below
            // applies.
            int feedbackTextResId = R.string.content_subtitle_no_data_found;
            if (isContentAvailable) {
                boolean hasSmsMmsCount = mContentType == Content.CONVERSATIONS;

                // For types with a selection list, the text comes from the handler. The checkbox
                // is also rechecked when the handler is on a sender, checked only if at least one
                // item is selected, so 0 selected items leaves it unchecked.
                if (mContentType.hasSelectionList()) {
                    ContentItemHandler handler = ContentItemFactory.getContentHandler(getContext(),
                            mContentType);

                    String contentInfoText = getContentItemCountSizeString(handler);
                    countAndSizeText.setText(contentInfoText);
                    if (handler != null && handler.getIsSenderDevice()) {
                        checkbox.setChecked(handler.getNumberOfSelectedItems() != 0
                                && mContentInfo.shouldItemBeVisible(mIsSender));
                    }
                    hideContentInfoIcon();
                    if (listIcon != null) {
                        listIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    String contentInfoText = getCountSizeString(hasSmsMmsCount);
                    countAndSizeText.setText(contentInfoText);
                }
                countAndSizeText.setEnabled(true);
                countAndSizeText.setVisibility(View.VISIBLE);

                if (hasSmsMmsCount) {
                    smsMmsCount.setText(getSmsMmsString());
                    smsMmsCount.setVisibility(View.VISIBLE);
                } else {
                    smsMmsCount.setVisibility(View.GONE);
                }
                // Availability already excludes a denied permission on the sender, so reaching
                // this with a denied permission means a receiver. The count text is then replaced
                // by the denial message.
                if (mContentInfo.isPermissionDenied()) {
                    smsMmsCount.setVisibility(View.GONE);
                    countAndSizeText.setText(R.string.permission_denied_by_user);
                }
            } else {
                countAndSizeText.setEnabled(false);
                countAndSizeText.setVisibility(View.VISIBLE);
                smsMmsCount.setVisibility(View.GONE);
                if (listIcon != null) {
                    listIcon.setVisibility(View.GONE);
                }

                // Reasons are checked in a fixed order and only the first match applies. Only the
                // unsupported, version-mismatch and final cases show an info icon. Zero files or
                // impossible extraction match none of the first five, so the no-data text stays.
                if (!mContentInfo.isSupported()) {
                    feedbackTextResId = R.string.content_subtitle_not_supported_by_device;
                    showAppsNotSupportedInfoIcon();
                }else if (mContentInfo.isPermissionDenied() && mIsSender) {
                    feedbackTextResId = R.string.permission_denied_by_user;
                } else if (!mContentInfo.isBackupManagerVersionCompatible()) {
                    feedbackTextResId = R.string.content_subtitle_backup_manager_not_compatible;
                } else if (!mContentInfo.isFileIntegrityOk()) {
                    feedbackTextResId = R.string.content_subtitle_file_integrity_failed;
                } else if (!mContentInfo.isVersionMatch()) {
                    showVersionNotMatchInfoIcon();
                    feedbackTextResId = R.string.content_subtitle_app_version_not_match;
                } else if (mContentType.isUnavailableInfoStringEnabled()) {
                    showUnavailableInfoIcon();
                }

                countAndSizeText.setText(feedbackTextResId);
            }
        }

        public ContentInformation getContentInformation() {
            return mContentInfo;
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Fires for user taps and for setChecked calls that change the state. The selection is
            // stored before the header refresh, so the header counts include it.
            mContentInfo.setSelectedForTransfer(isChecked);
            updateCategoryView();
            if (mSelectionListener != null) {
                mSelectionListener.onSelectionChanged(mContentInfo);
            }
        }

        @Override
        public void onClick(final View view) {
            final CheckBox checkbox = (CheckBox)findViewById(R.id.item_category_checkbox);
            // Sets the checkbox to the negation of shouldItemBeVisible(mIsSender) rather than of
            // the checkbox's own state. Any resulting change goes through onCheckedChanged.
            checkbox.setChecked(!mContentInfo.shouldItemBeVisible(mIsSender));
        }

        /**
         * A lighter update than setContentInformationAndUpdateView: it stores the data and, only
         * when content is available, sets the checkbox, leaving texts and icons as they were.
         * Availability uses the same seven conditions as updateView.
         */
        public void setContentInformationAndCheckbox(final ContentInformation contentInfo) {
            mContentInfo = contentInfo;
            mContentType = contentInfo.getContentType();
            final boolean isContentAvailable = mContentInfo.getFileCount() > 0
                    && !(mContentInfo.isPermissionDenied() && mIsSender)
                    && mContentInfo.isExtractionPossible()
                    && mContentInfo.isBackupManagerVersionCompatible()
                    && mContentInfo.isVersionMatch()
                    && mContentInfo.isSupported()
                    && mContentInfo.isFileIntegrityOk();


            if (isContentAvailable) {
                CheckBox cb = (CheckBox)findViewById(R.id.item_category_checkbox);
                cb.setChecked(mContentInfo.shouldItemBeVisible(mIsSender));
            }
        }

        public void setContentInformationAndUpdateView(final ContentInformation contentInfo) {
            mContentInfo = contentInfo;
            mContentType = contentInfo.getContentType();
            updateView();
        }

        protected void updateView() {
            TextView typeText = (TextView)findViewById(R.id.item_category_sub_title);
            ImageView typeIcon = (ImageView)findViewById(R.id.item_category_sub_icon);

            // Title and icon are set in every state before the state-specific update.
            typeText.setText(mContentType.getString(true));
            typeIcon.setImageResource(mContentType.getDrawable());

            final boolean hasContent = mContentInfo.getFileCount() > 0;
            boolean isContentAvailable;

            switch (mState) {
            case COMPLETE:
                updateViewForComplete();
                break;
            case TRANSFER:
            default:
                // Available only with at least one file and none of the blocking conditions.
                // Permission denial blocks only on the sender.
                isContentAvailable = hasContent
                        && !(mContentInfo.isPermissionDenied() && mIsSender)
                        && mContentInfo.isExtractionPossible()
                        && mContentInfo.isBackupManagerVersionCompatible()
                        && mContentInfo.isVersionMatch()
                        && mContentInfo.isSupported()
                        && mContentInfo.isFileIntegrityOk();

                typeText.setEnabled(isContentAvailable);

                if (!isContentAvailable) {
                    // Dims the icon of unavailable content by setting the alpha on its current
                    // drawable.
                    typeIcon.getDrawable().setAlpha(XTConstants.IMAGE_ALPHA_DISABLED);
                } else {
                    typeIcon.getDrawable().setAlpha(XTConstants.IMAGE_ALPHA_ENABLED);
                }

                updateViewForTransfer(isContentAvailable);
                break;
            }
        }

    }

}
