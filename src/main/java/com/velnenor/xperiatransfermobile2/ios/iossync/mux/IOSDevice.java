/*
 * Common contract for an iOS device reached over USB or Wi-Fi: escrow bag and UUID access plus
 * stop state, with version constants; IOSDeviceUSB uses DEVICE_VERSION_11 and CHIP_ID_LENGTH to
 * format serials.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.mux;

import com.dd.plist.NSObject;

public interface IOSDevice {
    public static final int IOS_4 = 0x4;
    public static final int IOS_5 = 0x5;
    public static final int IOS_6 = 0x6;
    public static final int IOS_7 = 0x7;
    public static final int IOS_8 = 0x8;
    public static final int IOS_9 = 0x9;
    public static final int DEVICE_VERSION_11 = 0xb;
    public static final int CHIP_ID_LENGTH = 0x8;

    public void setEscrowBag(NSObject escrowBag);
    public NSObject getEscrowBag();
    public void setUuid(String entry);
    public String getUuid();
    public boolean isReconnecting();
    public boolean isStopped();
    public void stop();
}
