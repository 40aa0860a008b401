/*
 * Reports location on/off changes to a single listener. setListener registers this receiver for
 * location mode broadcasts only when no listener is held, and later calls just swap the listener.
 * clearListener drops the listener and unregisters. A set/clear pair must therefore stay balanced.
 * Broadcasts are ignored unless DeviceManager reports a target SDK of P or higher.
 */
package com.velnenor.xperiatransfermobile2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;

import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

public class LocationEnabledStateReceiver extends BroadcastReceiver {

    private Context mContext;

    private LocationEnabledStateListener mLocationEnabledStateListener;

    public LocationEnabledStateReceiver(Context context) {
        mContext = context;
    }

    public void clearListener() {
        if (mLocationEnabledStateListener != null) {
            mLocationEnabledStateListener = null;
            // The null check ties unregistering to a prior registration, so a second clearListener
            // call does nothing.
            mContext.unregisterReceiver(this);
        }
    }

    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isLocationEnabled();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TransferLog.d("Intent received: " + intent);

        String action = intent.getAction();
        if (LocationManager.MODE_CHANGED_ACTION.equals(action) && DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.P)) {
            boolean enabled = isLocationEnabled();
            // The listener is non-null here, since the receiver is registered only while a
            // listener is held.
            mLocationEnabledStateListener.onLocationEnabledStateChanged(enabled);
        }
    }

    public void setListener(LocationEnabledStateListener locationEnabledStateListener) {
        // Registering only on the first set avoids registering this receiver twice with the same
        // context.
        if (mLocationEnabledStateListener == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
            mContext.registerReceiver(this, intentFilter);
        }
        mLocationEnabledStateListener = locationEnabledStateListener;
    }

    public interface LocationEnabledStateListener {
        public void onLocationEnabledStateChanged(boolean enabled);
    }
}
