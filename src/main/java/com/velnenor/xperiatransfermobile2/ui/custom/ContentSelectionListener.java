package com.velnenor.xperiatransfermobile2.ui.custom;

import com.velnenor.xperiatransfermobile2.content.ContentInformation;

/**
 * Interface for listening to changes in the selection of a {@link ContentInformation}.
 */
public interface ContentSelectionListener {

    /**
     * Method called whenever a {@link ContentInformation} has changed selection state.
     *
     * @param contentInformation
     *            the {@link ContentInformation} that has changed selection state
     */
    void onSelectionChanged(ContentInformation contentInformation);

}
