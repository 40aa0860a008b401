package com.velnenor.xperiatransfermobile2.communication.transfer;

/**
 * Interface for listeners to be notified when download/backup availability has been determined.
 */
public interface TransferAvailableListener {
    /**
     * Notifies that transfer availability has been changed.
     */
    void transferAvailabilityChanged();
}
