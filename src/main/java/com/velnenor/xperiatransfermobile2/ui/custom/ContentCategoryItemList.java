/*
 * Builds a vertical list holding one ContentCategoryView for each ContentCategory constant, using
 * a list state read from the layout's XML attributes. Each public method walks the child views,
 * skipping any that are not ContentCategoryView, and either reads from each view's category
 * (selected content, all-selected check) or pushes data down (selection state, listeners, sender
 * flag, item updates). setContent routes each ContentInformation to the child whose category
 * matches its content type's category. mIsSender reaches the children only through setContent and
 * setListeners, so setIsSender must be called before them to take effect.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentCategory;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.util.ContentListState;

import java.util.ArrayList;
import java.util.List;

public class ContentCategoryItemList extends LinearLayout {

    /**
     * Defaults to false and is copied to child views only when setContent or setListeners runs,
     * not when setIsSender is called.
     */
    private boolean mIsSender = false;

    public ContentCategoryItemList(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        initListItems(getState(context, attrs));
    }

    private ContentListState getState(final Context context, final AttributeSet attrs) {
        TypedArray array =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.ContentListState,
                        0, 0);
        // Falls back to 0 when the attribute is not set in the layout, and ContentListState.fromId
        // turns that id into the state passed to every category view.
        int state = array.getInt(R.styleable.ContentListState_listState, 0);
        // The TypedArray goes back to a shared pool here, so it must not be read after this call;
        // that is why the value is read first.
        array.recycle();
        return ContentListState.fromId(state);
    }

    private void initListItems(final ContentListState state) {
        // Children follow the enum's declaration order, which is the display order and the order
        // used by getSelectedContent.
        for (ContentCategory category : ContentCategory.values()) {
            addView(new ContentCategoryView(getContext(), category, state));
            // Enum constants are single shared instances, so reset clears state on the constant
            // itself, for every holder, after its view has been built.
            category.reset();
        }
    }

    /**
     * Returns a list of selected {@link ContentInformation} objects.
     *
     * @return A list of ContentInformation
     */
    public List<ContentInformation> getSelectedContent() {
        List<ContentInformation> list = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ContentCategoryView) {
                ContentCategoryView view = (ContentCategoryView) getChildAt(i);

                // The result follows child order, then each category's own order, so with
                // categories A and B it holds A's selected items before B's.
                list.addAll(view.getContentCategory().getSelectedContent());
            }
        }
        return list;
    }

    /**
     * hide the select icon of content items of the given type.
     */
    public void hideContentItemListIcon(Content content) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ContentCategoryView) {
                ContentCategoryView view = (ContentCategoryView) getChildAt(i);
                List<ContentInformation> contentInfoList = view.getContentCategory()
                        .getContentInformations();
                for (ContentInformation info : contentInfoList) {
                    if (info.getContentType() == content) {
                        // findViewById returns the first view with this id in the category view's
                        // subtree, so every matching item in the category acts on that same
                        // ImageView.
                        ImageView imageView = (ImageView) view.findViewById(R.id
                                .item_selection_list);
                        if (imageView != null) {
                            imageView.setEnabled(false);
                            imageView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns if all the categories are selected all their inner content.
     *
     * @return true if all the categories are selected
     */
    public boolean isCategorySelected() {
        boolean isAllSelected = true;
        // Stops at the first category that is not fully selected; for example, with A selected and
        // B not, C is never checked and the result is false. With no category views the result
        // stays true.
        for (int i = 0; i < getChildCount() && isAllSelected; i++) {
            if (getChildAt(i) instanceof ContentCategoryView) {
                ContentCategoryView view = (ContentCategoryView) getChildAt(i);
                isAllSelected = view.getContentCategory().isCategorySelected();
            }
        }
        return isAllSelected;
    }

    /**
     * Set categories and their inner contents selected or deselected.
     *
     * @param select true to select, false to deselect
     */
    public void setCategorySelected(final boolean select) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ContentCategoryView) {
                ((ContentCategoryView) getChildAt(i)).setCategorySelected(select);
            }
        }
    }

    public void setContent(final List<ContentInformation> contentInformations) {
        for (ContentInformation information : contentInformations) {
            Content contentType = information.getContentType();
            ContentCategory category = contentType.getContentCategory();

            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ContentCategoryView) {
                    ContentCategoryView view = (ContentCategoryView) getChildAt(i);
                    // Only children visited before the matching one receive the flag in a given
                    // pass, whereas setListeners sets it on every child.
                    view.setIsSender(mIsSender);

                    if (category == view.getContentCategory()) {
                        view.addContentInformation(information);
                        // Each information goes to at most one view, the first with a matching
                        // category; one whose category has no view is not added anywhere.
                        break;
                    }
                }
            }
        }
    }

    /**
     * indicate if it's sender's ui.
     */
    public void setIsSender(final boolean isSender) {
        mIsSender = isSender;
    }

    /**
     * Sets the listeners of the {@link ContentCategoryView} objects, among them the one called
     * when a category or one of their inner contents has been selected or deselected.
     *
     * @param contentSelectionListener A Listener
     * @param unavailableContentInfoClickListener A Listener
     * @param notMatchVersionContentInfoClickListener A Listener
     * @param contentItemListClickListener A Listener
     * @param appsNotSupportedClickListener A Listener
     */
    public void setListeners(final ContentSelectionListener contentSelectionListener,
                             final ContentInfoClickListener unavailableContentInfoClickListener,
                             final ContentInfoClickListener notMatchVersionContentInfoClickListener,
                             final ContentInfoClickListener contentItemListClickListener,
                             final ContentInfoClickListener appsNotSupportedClickListener) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ContentCategoryView) {
                ContentCategoryView view = (ContentCategoryView) getChildAt(i);
                view.setIsSender(mIsSender);
                view.setContentSelectionListener(contentSelectionListener);
                view.setUnavailableContentInfoClickListener(unavailableContentInfoClickListener);
                view.setNotMatchVersionContentInfoClickListener(notMatchVersionContentInfoClickListener);
                view.setContentItemListClickListener(contentItemListClickListener);
                view.setAppsNotSupportedClickListener(appsNotSupportedClickListener);
            }
        }
    }

    /**
     * Update the selection status of the ContentItemInfo.
     */
    public void updateContentItemSelectionInfo(final ContentInformation selectionInfo) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ContentCategoryView) {
                ContentCategoryView view = (ContentCategoryView) getChildAt(i);
                // Content categories are enum constants, so identity comparison is equality, and
                // only the view holding that category is updated.
                if (selectionInfo.getContentType().getContentCategory() == view
                        .getContentCategory()) {
                    view.updateContentItem(selectionInfo);
                }
            }
        }
    }
}
