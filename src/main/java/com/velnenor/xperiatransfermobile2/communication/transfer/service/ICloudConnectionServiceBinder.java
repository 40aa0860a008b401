package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import android.os.Binder;

/**
 * Download transfer service binder for binding UI and transfer service.
 *
 */
public class ICloudConnectionServiceBinder extends Binder {
    /**
     * The binder holds a direct reference to the service. This only works for same-process
     * binding, where clients call getService.
     */
    private ICloudConnectionService mServiceInstance;

    /**
     * Constructor which sets service reference.
     *
     * @param service
     *            binded service instance
     */
    public ICloudConnectionServiceBinder(ICloudConnectionService service) {
        mServiceInstance = service;
    }

    /**
     * Get service instance for usage.
     *
     * @return ICloudConnectionService instance
     */
    public ICloudConnectionService getService() {
        return mServiceInstance;
    }
}
