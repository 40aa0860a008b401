package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.receivers.BatteryLevelMonitor;

/**
 * Device controller is used for monitor and controlling the device state in relation to
 * XperiaTransfer. Low battery is one example.
 */
public class DeviceController {

    /**
     * Status return codes for device check methods.
     */
    public enum DeviceControllerErrorCode {
        USB_CONNECTED,
        LOW_BATTERY,
        STATUS_OK
    }

    /**
     * Check if it is possible to start an extraction.
     * @param context The context for the state check.
     * @return StatusCode where STATUS_OK means all is fine.
     */
    public static DeviceControllerErrorCode isExtractionPossible(Context context) {
        // A connected USB is never reported here, only LOW_BATTERY or STATUS_OK.
        DeviceControllerErrorCode statusCode = DeviceControllerErrorCode.STATUS_OK;

        // Low battery if below the alert level while not charging, or below 10% at all.
        if (DeviceManager.isBatteryBelowAlertLevel(context) &&
            !DeviceManager.isBatteryCharging(context) ||
            DeviceManager.isBatteryBelowLevel(context, BatteryLevelMonitor.CANCEL_OR_PAUSE_PERCENTAGE)) {
            statusCode = DeviceControllerErrorCode.LOW_BATTERY;
        }
        return statusCode;
    }
}
