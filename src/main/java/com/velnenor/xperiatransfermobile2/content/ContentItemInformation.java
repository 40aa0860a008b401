package com.velnenor.xperiatransfermobile2.content;

/**
 * Super class for different kinds of item information containers.
 */
public abstract class ContentItemInformation {

    /**
     * Defaults to false until set or loaded by loadSelection.
     */
    protected boolean mSelectedForTransfer;

    /**
     * @return true if selected for transfer.
     */
    public boolean isSelectedForTransfer() {
        return mSelectedForTransfer;
    }

    /**
     * Load selection status for the ContentItemInformation extended object.
     */
    public abstract void loadSelection();

    /**
     * Save selection status for the ContentItemInformation extended object.
     */
    public abstract void saveSelection();

    /**
     * Set whether this item should be transferred or not.
     *
     * @param transfer if this item should be transferred or not
     */
    public void setSelectedForTransfer(boolean transfer) {
        mSelectedForTransfer = transfer;
    }
}
