/*
 * Estimates how many seconds restoring one kind of content will take, using item counts, fixed
 * per-second rates and the shared speed factor. It also tracks a remaining time and a progress
 * value that later update calls revise. calculateEstimatedRestoreTime must run first, because both
 * update paths use the estimate it stores.
 */
package com.velnenor.xperiatransfermobile2.content;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.ui.custom.RestoreProgressManager;

/**
 * A class for calculating estimate restore times.
 */
class RestoreTimeEstimator {

    /**
     * Rates are items restored per second, so dividing a count by one gives seconds; for example,
     * 120 SMS at 12 per second take 10 s.
     */
    private static final double SMS_RESTORED_PER_SECOND = 12.0;
    private static final double MMS_RESTORED_PER_SECOND = 1.75;
    private static final double CONTACTS_RESTORED_PER_SECOND = 10.0;
    private static final double CALLS_RESTORED_PER_SECOND = 15.0;
    private static final double ALARMS_RESTORED_PER_SECOND = 35.0;
    private static final double CALENDAR_EVENTS_RESTORED_PER_SECOND = 15.0;

    private double mEstimatedRestoreTime = 0;
    private double mRemainingRestoreTime = 0;
    private float mRestoreProgress = 0;

    /**
     * The cast assumes conversation metadata, which holds because only the CONVERSATIONS case
     * calls this. Example: 120 SMS and 7 MMS give 10 + 4 = 14 s, multiplied by the speed factor.
     */
    private double estimateConversations(ContentInformation contentInformation) {
        ConversationsMetaData metaData = (ConversationsMetaData) contentInformation.getMetaData();
        double SMSTime = (metaData.getSmsCount() / SMS_RESTORED_PER_SECOND);
        double MMSTime = (metaData.getMmsCount() / MMS_RESTORED_PER_SECOND);
        return (SMSTime + MMSTime) * RestoreProgressManager.getInstance().getSpeedFactor();
    }

    private double estimateRestoreTime(ContentInformation contentInformation, double speed) {
        // Example: 50 contacts at 10 per second give 5 s before the speed factor is applied.
        return contentInformation.getFileCount() / speed * RestoreProgressManager.getInstance().getSpeedFactor();
    }

    /**
     * Stores the estimate, resets the remaining time to it, and returns it rounded. Photos, music,
     * video and documents get 0, and any type not listed gets 1.
     */
    long calculateEstimatedRestoreTime(Context applicationContext, ContentInformation contentInformation) {
        switch (contentInformation.getContentType()) {
            case CONVERSATIONS:
                mEstimatedRestoreTime = estimateConversations(contentInformation);
                break;
            case CONTACTS:
                mEstimatedRestoreTime = estimateRestoreTime(contentInformation, CONTACTS_RESTORED_PER_SECOND);
                break;
            case CALL_LOG:
                mEstimatedRestoreTime = estimateRestoreTime(contentInformation, CALLS_RESTORED_PER_SECOND);
                break;
            case PHOTOS:
                mEstimatedRestoreTime = 0;
                break;
            case MUSIC:
                mEstimatedRestoreTime = 0;
                break;
            case VIDEO:
                mEstimatedRestoreTime = 0;
                break;
            case DOCUMENTS:
                mEstimatedRestoreTime = 0;
                break;
            case CONTACTS_AND_CALL_LOG:
                // Both terms use the same file count, so 100 items cost 10 + 6.67 = 16.67 s before
                // the speed factor.
                mEstimatedRestoreTime = estimateRestoreTime(contentInformation, CONTACTS_RESTORED_PER_SECOND)
                        + estimateRestoreTime(contentInformation, CALLS_RESTORED_PER_SECOND);
                break;
            case ALARMS:
                mEstimatedRestoreTime = estimateRestoreTime(contentInformation, ALARMS_RESTORED_PER_SECOND);
                break;
            case CALENDAR:
                mEstimatedRestoreTime = estimateRestoreTime(contentInformation, CALENDAR_EVENTS_RESTORED_PER_SECOND);
                break;
            default:
                mEstimatedRestoreTime = 1;
                break;
        }

        mRemainingRestoreTime = mEstimatedRestoreTime;
        // Rounds to the nearest whole second, so 16.67 becomes 17.
        return Math.round(mEstimatedRestoreTime);
    }

    public double getEstimatedRestoreTime() {
        return mEstimatedRestoreTime;
    }

    public double getRemainingRestoreTime() {
        return mRemainingRestoreTime;
    }

    public float getRestoreProgress() {
        return mRestoreProgress;
    }

    public void setRemainingRestoreTime(double remainingRestoreTime) {
        mRemainingRestoreTime = remainingRestoreTime;
    }

    /**
     * Starts from the remaining time stored in contentInformation, not from this object's field.
     * For conversations, the value is a percentage of the estimate: 25 with a 14 s estimate leaves
     * 10.5 s. For contacts and call log, each call removes one item's share: a 5 s estimate over
     * 50 items removes 0.1 s. Every other type drops to 0.
     */
    void updateRemainingRestoreTime(double updatedRestoredTime, ContentInformation contentInformation) {
        double remainingRestoredTime = contentInformation.getRemainingRestoreTime();

        switch (contentInformation.getContentType()) {
            case CONVERSATIONS:
                double updatedAmount = updatedRestoredTime * mEstimatedRestoreTime / 100;
                remainingRestoredTime = mEstimatedRestoreTime - updatedAmount;
                break;
            case CONTACTS:
            case CALL_LOG:
                remainingRestoredTime = remainingRestoredTime - (mEstimatedRestoreTime / contentInformation.getFileCount());
                break;
            default:
                remainingRestoredTime = 0;
        }

        mRemainingRestoreTime = remainingRestoredTime;
    }

    /**
     * For contacts, each call adds one item's share of 100 percent to the progress in
     * contentInformation; 50 items add 2 points per call. Every other type takes the passed value
     * as it is.
     */
    void updateRestoreProgress(float updatedRestoredProgress, ContentInformation contentInformation) {
        float progress = contentInformation.getRestoreProgress();

        switch (contentInformation.getContentType()) {
            case CONTACTS:
                float progressPerFile = 1 / (float) contentInformation.getFileCount() * 100;
                progress = progress + progressPerFile;
                break;
            default:
                progress = updatedRestoredProgress;
        }

        mRestoreProgress = progress;
    }
}
