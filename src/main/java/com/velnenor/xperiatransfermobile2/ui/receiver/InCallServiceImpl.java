/*
 * Bare InCallService subclass whose onBind only delegates to the platform implementation and adds
 * no call handling.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver;

import android.content.Intent;
import android.os.IBinder;
import android.telecom.InCallService;

public class InCallServiceImpl extends InCallService {
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
}
