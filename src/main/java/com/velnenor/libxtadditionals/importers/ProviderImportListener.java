package com.velnenor.libxtadditionals.importers;

/**
 * Interface for the callback methods used in content importers.
 */
public interface ProviderImportListener {
    /**
     * Called when a content import has finished(both succeeded and failed).
     *
     * @param id of the content that has finished importing to the content provider.
     * @param result of the import (true for success, false for failure).
     */
    void onImportFinished(Integer id, boolean result);

    /**
     * Called when an import has been started
     *
     * @param id of the content which is about to start importing
     */
    void onImportStarted(Integer id);

    /**
     * Called when an import was cancelled.
     * @param id of the cancelled content.
     */
    void onImportCancelled(Integer id);

    /**
     * Called when progress update occurs.
     *
     * @param id of the content which is importing.
     * @param progress of the content (value is between 0-100).
     */
    void updateProgress(Integer id, float progress);
}
