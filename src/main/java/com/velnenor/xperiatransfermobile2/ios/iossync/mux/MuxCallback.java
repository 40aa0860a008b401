package com.velnenor.xperiatransfermobile2.ios.iossync.mux;

/**
 * The interface is used for callbacks when the device changes state.
 * In case the device is ready, password protected, removed and failure.
 */
interface MuxCallback {

    /**
     * Only USB devices report failure; the other callbacks take any device kind.
     */
    void onFailure(IOSDeviceUSB device);

    void onPasswordProtected(IOSDevice device);

    void onReady(IOSDevice device);

    void onRemove(IOSDevice device);
}
