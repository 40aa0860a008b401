/*
 * Carries the host identity kept in the settings table: row id, a uuid, root and host certificate
 * and private key bytes, and a system buid. The two generate methods fill the uuid or system buid
 * with a random UUID string only while it is still null, and SettingsDB copies every field to and
 * from its own column.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.db;

import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.UUID;

public class Settings {
    /**
     * Marks settings not yet inserted; SettingsDB.insert swaps it for the new row id.
     */
    public static final int NO_ID = -1;

    private int _id;
    private String uuid;
    private byte[] mRootCert, mRootPk, mHostPk, mHostCert;
    private String mSystemBuid;

    public Settings() {
        set_id(NO_ID);
    }

    /**
     * Works only once: if a value is already set, it logs an error and returns null while keeping
     * the old value, so a caller that wants the current value has to use getSystemBuid.
     */
    public String generateSystemBuid() {
        if (mSystemBuid != null) {
            TransferLog.e("systemBuid already set");
            return null;
        }

        return mSystemBuid = UUID.randomUUID().toString();
    }

    /**
     * Same once-only rule as generateSystemBuid, applied to the uuid.
     */
    public String generateUuid() {
        if (uuid != null) {
            TransferLog.e("uuid already set");
            return null;
        }
        return uuid = UUID.randomUUID().toString();
    }

    public byte[] getHostCert() {
        return mHostCert;
    }

    public byte[] getHostPrivateKey() {
        return mHostPk;
    }

    public byte[] getRootCert() {
        return mRootCert;
    }

    public byte[] getRootPrivateKey() {
        return mRootPk;
    }

    public String getSystemBuid() {
        return mSystemBuid;
    }

    public String getUuid() {
        return uuid;
    }

    public int get_id() {
        return _id;
    }

    public void setHostCert(byte[] hostCert) {
        this.mHostCert = hostCert;
    }

    public void setHostPrivateKey(byte[] hostPrivateKey) {
        this.mHostPk = hostPrivateKey;
    }

    public void setRootCert(byte[] rootCert) {
        this.mRootCert = rootCert;
    }

    public void setRootPrivateKey(byte[] rootPrivateKey) {
        this.mRootPk = rootPrivateKey;
    }

    public void setSystemBuid(String systemBuid) {
        this.mSystemBuid = systemBuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    /**
     * Prints only the id and uuid, leaving out the certificate and key bytes.
     */
    @Override
    public String toString() {
        return "Settings: _id: " + this._id + " uuid: " + this.uuid;
    }

    public Settings(int id, String uuid, byte[] rootCert, byte[] rootPrivateKey, byte[] hostCert,
            byte[] hostPrivateKey, String systemBuid) {
        super();
        set_id(id);
        setUuid(uuid);
        setRootCert(rootCert);
        setRootPrivateKey(rootPrivateKey);
        setHostCert(hostCert);
        setHostPrivateKey(hostPrivateKey);
        setSystemBuid(systemBuid);
    }

    public Settings(String uuid, byte[] rootCert, byte[] rootPrivateKey, byte[] hostCert,
            byte[] hostPrivateKey, String systemBuid) {
        this(NO_ID, uuid, rootCert, rootPrivateKey, hostCert, hostPrivateKey, systemBuid);
    }

}
