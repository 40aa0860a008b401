package com.velnenor.xperiatransfermobile2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.velnenor.xperiatransfermobile2.communication.BatteryLevelListener;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Utility class to watch changes to battery state.
 */
public class BatteryLevelMonitor extends BroadcastReceiver {

    /**
     * Fractions of full charge, compared with level divided by scale.
     */
    public static final double CANCEL_OR_PAUSE_PERCENTAGE = 0.10d;

    public static final double ALERT_PERCENTAGE = 0.24d;

    private static final IntentFilter BATTERY_INTENT_FILTER = new IntentFilter(
            Intent.ACTION_BATTERY_CHANGED);

    enum BatteryState {
        LEVEL_OK, LEVEL_ALERT, LEVEL_LOW
    }

    private static BatteryLevelMonitor sInstance;

    private CopyOnWriteArraySet<BatteryLevelListener> mBatteryListeners;

    private BatteryState mBatteryState;

    private Context mContext;

    private BatteryLevelMonitor(Context context) {
        // Keeps the application context, which is also the one the receiver is registered with and
        // unregistered from.
        mContext = context.getApplicationContext();
        // Starting at OK means a first reading of OK triggers no callback.
        mBatteryState = BatteryState.LEVEL_OK;
        // Duplicates are ignored, and listeners may add or remove themselves while notifyListeners
        // iterates.
        mBatteryListeners = new CopyOnWriteArraySet<BatteryLevelListener>();
    }

    private double getBatteryPercentage(Intent batteryStatus) {
        if (batteryStatus == null) {
            // A missing intent counts as full charge, which gives LEVEL_OK.
            return 1.0d;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The division is in float. With both extras missing, -1 / -1 gives 1.0. A missing scale
        // alone gives a negative value, which gives LEVEL_LOW.
        return ((float) level / scale);
    }

    /**
     * Charging is always OK. Otherwise above 0.24 is OK, above 0.10 is ALERT, and the rest is LOW.
     * With scale 100, level 10 gives 0.1f, which widens to just above 0.10d and reads as ALERT.
     * Level 9 is the highest LOW.
     */
    private BatteryState getBatteryStatus(Intent batteryStatus) {
        boolean isCharging = DeviceManager.isBatteryCharging(batteryStatus);
        double batteryPct = getBatteryPercentage(batteryStatus);

        // If the phone is charging or battery is more than the alert level,
        // return OK.
        if (isCharging || batteryPct > ALERT_PERCENTAGE) {
            return BatteryState.LEVEL_OK;
        }
        // If the battery percentage is less than the alert level but more than
        // the cancel or pause level,
        // return ALERT level.
        else if (batteryPct > CANCEL_OR_PAUSE_PERCENTAGE && batteryPct <= ALERT_PERCENTAGE) {
            return BatteryState.LEVEL_ALERT;
        }
        // For any other cases, return LOW level.
        else {
            return BatteryState.LEVEL_LOW;
        }
    }

    /**
     * Returns singleton instance
     * 
     * @param context
     * @return Instance of BatteryLevelMonitor
     */
    public static BatteryLevelMonitor getInstance(Context context) {
        // This is not synchronized. Only the context from the first call is kept.
        if (sInstance == null) {
            sInstance = new BatteryLevelMonitor(context);
        }
        return sInstance;
    }

    /**
     * All listeners get the same callback for the current state.
     */
    private void notifyListeners() {
        for (BatteryLevelListener batteryListener : mBatteryListeners) {
            switch (mBatteryState) {
                case LEVEL_OK:
                    batteryListener.onBatteryLevelOk();
                    break;
                case LEVEL_ALERT:
                    batteryListener.onBatteryLevelAlert();
                    break;
                case LEVEL_LOW:
                    batteryListener.onBatteryLevelLow();
                    break;
            }
        }
    }

    /**
     * 
     * Called to register a new battery level listener.
     * 
     * @param listener The new listener.
     */
    public void addBatteryLevelListener(BatteryLevelListener listener) {
        // The receiver is registered only when the set goes from empty to one. A duplicate add
        // returns false. The sticky ACTION_BATTERY_CHANGED is delivered to onReceive right after
        // registering.
        if (mBatteryListeners.add(listener) && mBatteryListeners.size() == 1) {
            // register this class as listener for ACTION_BATTERY_CHANGED
            mContext.registerReceiver(this, BATTERY_INTENT_FILTER);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BatteryState currentState = getBatteryStatus(intent);
        // Listeners hear only transitions. One added later learns nothing until the state changes.
        if (mBatteryState == currentState) {
            // State has not changed, avoid notifying listeners.
            return;
        }
        mBatteryState = currentState;
        BatteryLevelMonitor.getInstance(context).notifyListeners();

    }

    /**
     * Removes all the registered listeners
     */
    public void removeAllListeners() {
        // This clears the set only. The receiver stays registered with the context.
        mBatteryListeners.clear();
    }

    /**
     * Called to unregister a battery level listener.
     * 
     * @param listener The listener to unregister.
     */
    public void removeBatteryLevelListener(BatteryLevelListener listener) {
        // Unregisters only when the last listener leaves. The catch covers a receiver that is no
        // longer registered.
        if (mBatteryListeners.remove(listener) && mBatteryListeners.isEmpty()) {
            try {
                mContext.unregisterReceiver(this); // unregister battery state listening
            } catch (IllegalArgumentException e) {
                TransferLog
                        .e("Trying to unregister already unregistered BatteryLevelListener");
            }
        }
    }
}
