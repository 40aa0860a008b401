package com.velnenor.xperiatransfermobile2.content.receiver.contentimport;

import com.velnenor.xperiatransfermobile2.content.ContentInformation;

/**
 * Interface for notification about import events.
 */
public interface ImportListener {
    /**
     * Called when import is cancelled.
     */
    void onImportCanceled();

    /**
     * Called when content import is done.
     *
     * @param contentInformation content information about the imported content
     */
    void onImportDone(ContentInformation contentInformation);

    /**
     * Called on import failure.
     *
     * @param contentInformation content information about the failed content
     */
    void onImportFailed(ContentInformation contentInformation);

    /**
     * Called if import has been put on hold.
     */
    void onImportOnHold();

    /**
     * Called in order to manage current restore progress state.
     */
    void onImportRestoreProgress();
}
