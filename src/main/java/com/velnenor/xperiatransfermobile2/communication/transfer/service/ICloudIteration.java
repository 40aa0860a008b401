package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.receiver.ios.ICloudMediaHolder;

import java.util.Map;

/**
 * Contains information for an iteration of the ICloudConnectionActivity.
 *
 */
public class ICloudIteration {
    private ICloudIterationState mState;
    /**
     * Iterations continue by default until something sets this to false.
     */
    private boolean mShouldContinue = true;
    /**
     * The error is null until set. It is not reset automatically when the state changes.
     */
    private ICloudErrorState mError;
    private ICloudIterationResult mResult;
    /**
     * The map is stored by reference, so later changes by the caller are visible through
     * getMediaInformation.
     */
    private Map<Content, ICloudMediaHolder> mICloudMedia;

    /**
     * Gets current error.
     *
     * @return current error
     */
    public ICloudErrorState getError() {
        return mError;
    }

    /**
     * Gets result of iteration.
     *
     * @return iteration result
     */
    public ICloudIterationResult getIterationResult() {
        return mResult;
    }

    /**
     * Gets current iteration state.
     *
     * @return current state
     */
    public ICloudIterationState getIterationState() {
        return mState;
    }

    /**
     * Gets map containing information from Backup files.
     *
     * @return backup information
     */
    public Map<Content, ICloudMediaHolder> getMediaInformation() {
        return mICloudMedia;
    }

    /**
     * Gets boolean indicating whether iterations should continue.
     *
     * @return true if it should continue, else false
     */
    public boolean getShouldContinue() {
        return mShouldContinue;
    }

    /**
     * Sets current error for sender service to show to the UI.
     *
     * @param error
     *            The error which occurred
     */
    public void setError(ICloudErrorState error) {
        mError = error;
    }

    /**
     * Sets current iteration result for sender service to show to the UI.
     *
     * @param result
     *            The result of the current iteration
     */
    public void setIterationResult(ICloudIterationResult result) {
        mResult = result;
    }

    /**
     * Sets new iteration state.
     *
     * @param state next iteration state
     */
    public void setIterationState(ICloudIterationState state) {
        mState = state;
    }

    /**
     * Sets information for result dialog.
     *
     * @param media information to be used for calculating backup sizes
     */
    public void setMediaInformation(Map<Content, ICloudMediaHolder> media) {
        mICloudMedia = media;
    }

    /**
     * Sets whether restore should continue.
     *
     * @param shouldContinue false stops restore, else restore continues
     */
    public void setShouldContinue(boolean shouldContinue) {
        mShouldContinue = shouldContinue;
    }

    @Override
    public String toString() {
        // The error is not included in this string, only state, continuation, result and media.
        return "ICloudIteration> " + "ICloudIterationState = " + mState + ", shouldContinue = "
                + mShouldContinue + ", ICloudIterationResult = " + mResult + ", ICloudMedia = "
                + mICloudMedia;
    }
}
