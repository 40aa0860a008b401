package com.velnenor.xperiatransfermobile2.importing;

import com.velnenor.xperiatransfermobile2.content.ContentInformation;

/**
 * Listener interface for the information that comes from the different importers.
 *
 */
public interface ContentImportListener {

    /**
     * Event triggered when a ContentProvider import task is done.
     *
     * @param contentInformation Content information about the content that finished importing
     */
    void onContentProviderImportDone(ContentInformation contentInformation);

    /**
     * Event triggered when a content import task failed.
     *
     * @param contentInformation The information about the content that failed to be imported
     */
    void onContentProviderImportFailed(ContentInformation contentInformation);

    /**
     * Event triggered when a content import task was cancelled; the information may be null if the
     * content id was never imported here.
     */
    void onContentProviderImportCancelled(ContentInformation contentInformation);

    /**
     * Called when restore progress has been changed to a new value.
     * @param contentInformation Information about the item that has changed progress
     */
    void onRestoreProgressChanged(ContentInformation contentInformation);
}
