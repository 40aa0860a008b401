/*
 * Holds one device as SettingsDB stores it: row id, uuid, public key bytes and a version number.
 * The escrow bag is not kept in the object; getEscrowBag and setEscrowBag go to the CommandCenter
 * singleton, keyed by the current uuid.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.db;

import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;

public class Device {
    /**
     * Marks a device with no database row yet; SettingsDB.insertDevice replaces it with the new
     * row id.
     */
    public static final int NO_ID = -1;

    private int _id;
    private String uuid;
    private byte[] mDevicePublicKey;
    /**
     * Defaults to 0 and is neither written nor read by SettingsDB.
     */
    private int mIOSVersion = 0;

    public Device() {
        set_id(NO_ID);
    }

    public byte[] getDevicePublicKey() {
        return mDevicePublicKey;
    }

    /**
     * The escrow bag is kept by the CommandCenter, keyed by this device's uuid.
     */
    public NSObject getEscrowBag() {
        return CommandCenter.getInstance().getEscrowBag(uuid);
    }

    public int getIOSVersion() {
        return mIOSVersion;
    }

    public String getUuid() {
        return uuid;
    }

    public int get_id() {
        return _id;
    }

    public void setDevicePublicKey(byte[] devicePublicKey) {
        this.mDevicePublicKey = devicePublicKey;
    }

    public void setEscrowBag(NSObject escrowBag) {
        CommandCenter.getInstance().setEscrowBag(uuid, escrowBag);
    }

    public void setIOSVersion(int version) {
        this.mIOSVersion = version;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public Device(int id, String uuid, byte[] devicePublicKey, NSObject escrowBag) {
        super();
        set_id(id);
        // The uuid must be set before setEscrowBag, because the bag is stored under the uuid; in
        // the reverse order it would be stored under a null key.
        setUuid(uuid);
        setDevicePublicKey(devicePublicKey);
        setEscrowBag(escrowBag);
    }

    public Device(String uuid, byte[] devicePublicKey, NSObject escrowBag) {
        this(NO_ID, uuid, devicePublicKey, escrowBag);
    }

}
