package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.res.Resources;

import com.velnenor.xperiatransfermobile2.content.ContentItemInformation;

import java.util.List;

/**
 * Implemented by fragments that list content items and can be filled after they are constructed.
 */
public interface IContentItemListFragment {

    /**
     * If list items need to be added after construction the listener will receive a call when the
     * items have been added.
     */
    interface AddContentItemsListener {
        void contentItemsAdded();
    }

    /**
     * The listener, when given, is called once the items have been added.
     */
    void addContentItems(Resources resources, List<ContentItemInformation> list,
                         AddContentItemsListener listener);

    void setIsSender(boolean isSender);

    void setSelectionStateOnAll(boolean enableAll);
}
