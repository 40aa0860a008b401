package com.velnenor.libxtadditionals;

/**
 * Listener interface for operations that might take some time e.g. fetching
 * all the contacts.
 */
public interface LibOperationListener {

    /**
     * Callbacks for a long running operation; the content passed to done or failed carries a file
     * path.
     */
    public void onOperationCancelled();

    public void onOperationDone(OperationContent content);

    public void onOperationFailed(OperationContent content);

    public void onOperationProgress(long progress);

    public void onRestoreComplete();

}
