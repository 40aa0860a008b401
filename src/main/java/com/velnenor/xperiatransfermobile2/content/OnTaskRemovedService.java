/*
 * Runs a cleanup when started and stops itself once it is done. It reads from preferences whether
 * the user chose the sending role, passes that to the shared CleanUpManager, and calls stopSelf
 * from the cleanup's finish callback.
 */
package com.velnenor.xperiatransfermobile2.content;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.sdcard.CleanUpManager;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

/**
 * A service for handling on task removed.
 */
public class OnTaskRemovedService extends Service {

    @Override
    public void onDestroy() {
        TransferApplication.watch(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int startCommand = super.onStartCommand(intent, flags, startId);

        Context context = getApplicationContext();
        boolean isSender = XTPreferences.isUserSelectedSender(context, false);

        CleanUpManager.getInstance().startCleanUp(this, isSender, new CleanUpManager.CleanUpListener() {
            @Override
            public void onFinished() {
                // Stopping here, not after startCleanUp returns, keeps the service alive until the
                // cleanup reports it has finished.
                stopSelf();
            }
        });

        return startCommand;
    }
}
