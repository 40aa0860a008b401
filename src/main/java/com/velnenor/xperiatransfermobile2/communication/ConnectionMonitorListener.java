package com.velnenor.xperiatransfermobile2.communication;

/**
 * Interface for listening to when connectivity changes, for instance if internet is reachable via Wifi or mobile networks.
 */
public interface ConnectionMonitorListener {
    /**
     * Callback function for when connectivity changes.
     *
     * @param result The current connectivity result.
     */
    void onConnectivityResult(final ConnectionMonitorResult result);
}
