package com.velnenor.xperiatransfermobile2.ui.custom;

/**
 * Interface definition for a callback to be invoked when selection changes.
 */
public interface OnSwitchStateChangedListener {
    /**
     * Callback method to be invoked when selection changes.
     *
     * @param selected True if selected.
     */
    void onSelectionChanged(boolean selected);
}
