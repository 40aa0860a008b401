package com.velnenor.xperiatransfermobile2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 'Dummy-service' of the messaging app. Binding to it is not supported.
 */
public class MessagingService extends Service {

    /**
     * Returning null makes every bind attempt fail, so the service can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
