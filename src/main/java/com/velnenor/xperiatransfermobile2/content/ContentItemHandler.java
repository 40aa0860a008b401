package com.velnenor.xperiatransfermobile2.content;

import java.util.List;

/**
 * Base class for handling content items.
 * Contains logic and data related to handle content within a content item.
 * Everything related to handling ContentItemInformation where ContentInformation is needed.
 */
public abstract class ContentItemHandler {

    /**
     * May be null; the helper methods below treat null as an empty list.
     */
    protected List<ContentItemInformation> mContentItemList;

    /**
     * Get the NUMBER of selected items in mContentItemList.
     *
     * @return Number of selected items for transfer
     */
    public int getNumberOfMarkedItemsInList() {
        int total = 0;
        if (mContentItemList == null) {
            return total;
        }
        for (ContentItemInformation item : mContentItemList) {
            total += (item.isSelectedForTransfer() ? 1 : 0);
        }
        return total;
    }

    /**
     * get if every item in mContentItemList is selected.
     *
     * @return true if all items are selected, false if not.
     */
    public boolean isEveryItemMarkedInList() {
        if (mContentItemList != null) {
            for (ContentItemInformation item : mContentItemList) {
                if (!item.isSelectedForTransfer()) {
                    return false;
                }
            }
        }
        // A null or empty list counts as every item marked.
        return true;
    }

    /**
     * @return the list of content items
     */
    public abstract List<ContentItemInformation> getContentItemList();

    /**
     * @return true if this device is sender device otherwise false
     */
    public abstract boolean getIsSenderDevice();

    /**
     * @return Number of available items to transfer.
     */
    public abstract int getNumberOfContentItems();

    public abstract int getNumberOfSelectedItems();

    public abstract long getSelectedContentItemsSize();

    /**
     * @param isSenderDevice Set if this device is sender device or not.
     */
    public abstract void setIsSenderDevice(boolean isSenderDevice);

    /**
     * Update the content information data when selecting and deselecting items.
     *
     * @param contentInfo the contentInformation object
     * @param selected    true if marked, false if unmarked
     */
    public abstract void updateContentInformationDataOnSelection(ContentInformation contentInfo, boolean
            selected);

}
