package com.velnenor.xperiatransfermobile2.content;

import com.velnenor.xperiatransfermobile2.R;

import java.util.ArrayList;
import java.util.List;

public enum ContentCategory {
    COMMUNICATION(R.string.category_communication),
    MULTIMEDIA(R.string.category_multimedia),
    PERSONAL_INFORMATION(R.string.category_personal_info),
    SETTINGS(R.string.settings),
    HOME_LAYOUT(R.string.home_screen_layout);
    private int mNameResId;
    /**
     * This state is mutable, per enum constant and process wide. It is not thread-safe and stays
     * null until the first add.
     */
    private List<ContentInformation> mContentInfos;

    ContentCategory(int nameId) {
        mNameResId = nameId;
    }

    /**
     * If the same ContentInformation already exists, replace it with the new ContentInformation
     * instance.
     * @param contentInformation the ContentInformation to maintain
     */
    public void addContentInformation(ContentInformation contentInformation) {
        // Materialises the list on first add; getContentInformations alone returns a throwaway
        // empty list.
        mContentInfos = getContentInformations();

        for (int i = 0; i < mContentInfos.size(); i++) {
            // At most one entry is kept per content type, with later instances replacing earlier
            // ones in place.
            if (mContentInfos.get(i).getContentType() == contentInformation.getContentType()) {
                mContentInfos.set(i, contentInformation);
                return;
            }
        }
        mContentInfos.add(contentInformation);
    }

    /**
     * Get the list of content information in the category.
     * @return {@code List} the list of content information in the category
     */
    public List<ContentInformation> getContentInformations() {
        // When nothing has been added, callers get a fresh list, and their additions to it are
        // lost.
        return mContentInfos == null ? new ArrayList<ContentInformation>() : mContentInfos;
    }

    /**
     * Get the number of content types which have data in the category.
     * @return {@code int} number of content types which have data
     */
    public int getContentWithDataCount() {
        int count = 0;
        for (ContentInformation contentInformation : getContentInformations()) {
            if (contentInformation.getFileCount() > 0
                    && contentInformation.isSupported()
                    && contentInformation.isExtractionPossible()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Get the resource id of the category name.
     * @return {@code int} resource id of the category name
     */
    public int getNameResId() {
        return mNameResId;
    }

    /**
     * Get all selected {@code ContentInformation} with files for this category.
     * @return {@code List} containing selected {@code ContentInformation} with files
     */
    public List<ContentInformation> getSelectedContent() {
        List<ContentInformation> selectedContents = new ArrayList<>();
        for (ContentInformation contentInformation : getContentInformations()) {
            if (contentInformation.isSelectedForTransfer()
                    && contentInformation.getFileCount() > 0) {
                selectedContents.add(contentInformation);
            }
        }

        return selectedContents;
    }

    /**
     * Get the {@code List} of available contents that was transferred successfully
     * in the category.
     * @return {@code List} of available contents that was transferred successfully
     */
    public List<ContentInformation> getSuccessfulContent() {
        List<ContentInformation> successContents = new ArrayList<>();
        for (ContentInformation contentInformation : getContentInformations()) {
            if (contentInformation.isSelectedAndTransferable()
                    && contentInformation.isContentFinished()) {
                successContents.add(contentInformation);
            }
        }

        return successContents;
    }

    /**
     * Checks if all transferable content with files in the category is selected.
     * @return {@code boolean} true if no such content is left unselected.
     */
    public boolean isCategorySelected() {
        for (ContentInformation contentInformation : getContentInformations()) {
            // Content without files or that is not transferable is ignored, so an empty category
            // counts as selected.
            if (!contentInformation.isSelectedForTransfer()
                    && contentInformation.getFileCount() > 0
                    && contentInformation.isTransferable()) {
                return false;
            }
        }
        return true;
    }

    public void reset() {
        // Drops all entries; the next add starts a new list.
        mContentInfos = null;
    }

    /**
     * Sets the selection state for the whole category.
     * This updates the selection of each content information instance in the category.
     * @param isSelectedCategory selection state
     */
    public void setCategorySelected(boolean isSelectedCategory) {
        for (ContentInformation contentInformation : getContentInformations()) {
            // Items without files or that are not transferable are always deselected, even when
            // selecting the whole category.
            boolean selected = isSelectedCategory
                    && contentInformation.getFileCount() > 0
                    && contentInformation.isTransferable();
            contentInformation.setSelectedForTransfer(selected);
        }
    }
}
