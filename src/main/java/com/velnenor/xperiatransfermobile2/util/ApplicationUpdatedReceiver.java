/*
 * On any broadcast it receives, it turns the launcher icon back on if the icon is hidden. It then
 * disables its own component so it gets no further broadcasts, without killing the app.
 */
package com.velnenor.xperiatransfermobile2.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ApplicationUpdatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DeviceManager.isLauncherIconEnabled(context)) {
            DeviceManager.setLauncherIconEnabled(context, true);
        }
        ComponentName componentToDisable = new ComponentName(context,
                ApplicationUpdatedReceiver.class);

        context.getPackageManager().setComponentEnabledSetting(
                componentToDisable,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
