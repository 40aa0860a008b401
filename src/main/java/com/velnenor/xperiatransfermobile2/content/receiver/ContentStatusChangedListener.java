package com.velnenor.xperiatransfermobile2.content.receiver;

import com.velnenor.xperiatransfermobile2.content.ContentInformation;

/**
 * Notified with the ContentInformation whose status changed; the observer reads the new state from
 * that object.
 */
public interface ContentStatusChangedListener {

    /**
     * A method that will be called when some content status attribute has been changed.
     *
     * @param contentInformation Content object that observer should check.
     */
    void contentHasChanged(ContentInformation contentInformation);
}
