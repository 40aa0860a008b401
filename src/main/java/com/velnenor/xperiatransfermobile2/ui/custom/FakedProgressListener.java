package com.velnenor.xperiatransfermobile2.ui.custom;

/**
 * Interface for listening to changes in the progress value of a FakedProgressBar.
 */
public interface FakedProgressListener {

    /**
     * Method called on changes to progress.
     *
     * @param progress
     *            the current progress
     */
    public void onProgressUpdate(final int progress);

    /**
     * Method called when setCompletedWithAnimation is reached.
     */
    public void onCompleted();

}
