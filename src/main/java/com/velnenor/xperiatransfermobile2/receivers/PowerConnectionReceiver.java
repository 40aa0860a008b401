package com.velnenor.xperiatransfermobile2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.velnenor.xperiatransfermobile2.util.DeviceManager;

/**
 * BroadcastReceiver dedicated to monitor the charging state and the battery level.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    private Context mContext;

    private PowerConnectionListener mListener = null;

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering for it returns the current state.
     */
    private IntentFilter batteryStatus = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    /**
     * @param intent The battery status intent.
     * @return True if the level is ok (at least 25%).
     */
    private boolean isBatteryLevelEnough(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Float division: 25 of 100 gives true and 24 of 100 gives false. Missing extras give -1 /
        // -1 = 1.0, which counts as enough.
        float batteryPct = (float)level/(float)scale;
        if (batteryPct >= 0.25f) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Notifies listener about changes.
     */
    private void notifyListener(Intent intent) {
        // This value is the charging state.
        boolean isCharging = DeviceManager.isBatteryCharging(intent); // charging
        boolean levelIsEnough = isBatteryLevelEnough(intent); // battery level
        // Callers must ensure a listener is set. onReceive checks before calling.
        mListener.onPowerInformation(isCharging, levelIsEnough);
    }

    /**
     * Clears the registered listener.
     */
    public void clearListener(PowerConnectionListener listener) {
        // The argument is not used. Whatever listener is set gets cleared.
        if (mListener != null) {
            mListener = null;
            mContext.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener != null) {
            notifyListener(intent);
        }
    }

    /**
     * Registers the listener.
     *
     * @param context A suitable context to register <code>this</code> receiver.
     * @param listener The listener to be registered.
     */
    public void setListener(Context context, PowerConnectionListener listener) {
        Intent lastSticky = null; // Check on late registration: To get sticky ACTION_BATTERY_CHANGED intent.
        // Registers only when no listener is set. Replacing a listener returns no sticky intent
        // and gives no immediate report. The context is kept only with a registration, so
        // clearListener unregisters from the context that registered.
        if (mListener == null) {
            mContext = context;
            lastSticky = context.registerReceiver(this, batteryStatus);
        }

        mListener = listener;
        // Reports the current state to the new listener at once. The sticky intent is also
        // delivered to onReceive, so the first state may arrive twice.
        if (lastSticky != null) {
            boolean isCharging = DeviceManager.isBatteryCharging(lastSticky); // charging
            boolean levelIsEnough = isBatteryLevelEnough(lastSticky); // battery level
            mListener.onPowerInformation(isCharging, levelIsEnough);
        }
    }

    /**
     * Listener for getting power information.
     */
    public interface PowerConnectionListener {

        /**
         * Called on power connection status changes.
         *
         * @param isCharging True if the user is charging the phone.
         * @param isBatteryLevelEnough True if the user phone battery is at least 25%.
         */
        void onPowerInformation(boolean isCharging, boolean isBatteryLevelEnough);
    }
}
