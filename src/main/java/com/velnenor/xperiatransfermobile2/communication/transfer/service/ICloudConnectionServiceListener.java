package com.velnenor.xperiatransfermobile2.communication.transfer.service;

/**
 * Listener for callbacks from backup restore.
 *
 */
public interface ICloudConnectionServiceListener {
    /**
     * When the download manifest operation has completed for a media type. Contains the total number
     * of items found and the media type.
     *
     * @param itemCount Total number of items in this manifest.
     * @param mediaType The media this value is for.
     */
    void onDataManifestUpdated(final long itemCount, final String mediaType);

    /**
     * User action is needed.
     *
     * @param iterationResult iteration result.
     */
    void onActionNeeded(ICloudIteration iterationResult);

    /**
     * When an error occurs that should be displayed to the user.
     *
     * @param error the type of error encountered
     */
    void onError(ICloudErrorState error);

    /**
     * Notification that the progress of restore has been updated.
     *
     * @param percent        Amount of iterations handled, in percents.
     * @param iterationState Iteration state.
     */
    void onProgressUpdated(final double percent, final ICloudIterationState iterationState);
}
