package com.velnenor.xperiatransfermobile2.communication;

import com.velnenor.xperiatransfermobile2.communication.transfer.TransferListener;

/**
 * Observer used by the application to follow the connection.
 */
public interface CommunicationListener extends TransferListener {
    /**
     * Called when connection is successfully established.
     */
    void onConnectionDone();

    /**
     * Called when the connection failed.
     */
    void onConnectionFailed();

    /**
     * Called when an established connection breaks; the forwarder stops the transfer service
     * before this is delivered.
     */
    void onConnectionInterrupted();

    /**
     * Called when a connection is successfully set up.
     */
    void onConnectionSetup();

    /**
     * Called when multiple same name devices are discovered
     */
    void onMultipleSameNameDevicesDiscovered();

    /**
     * Called when the connection is aborted.
     */
    void onConnectionAborted();
}
