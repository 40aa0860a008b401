package com.velnenor.xperiatransfermobile2.communication;

/**
 * Battery level listener interface.
 */
public interface BatteryLevelListener {

    /**
     * Called when battery level is low.
     */
    void onBatteryLevelLow();

    /**
     * Called when battery level is within a warning range.
     */
    void onBatteryLevelAlert();

    /**
     * Called when battery level is ok.
     */
    void onBatteryLevelOk();
}
