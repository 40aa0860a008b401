/*
 * Describes a device reached over the network, identified by a Bonjour service name, holding its
 * address, port, UUID and a stopped flag that callers set. Escrow bags are read from the
 * CommandCenter store keyed by the UUID, so setUuid must run before getEscrowBag can look up this
 * device's bag.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.mux;

import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.net.InetAddress;

public class IOSDeviceTCP implements IOSDevice {

    private static final String KEY = "wifi";

    private String mUuid;

    private boolean mStopped;

    private String mBonjourFullServiceName;

    private int mPort;

    private InetAddress mIpAddress;

    public IOSDeviceTCP(String name) {
        mBonjourFullServiceName = name;
        // A new device counts as stopped until a caller clears the flag through setStopped(false).
        mStopped = true;
    }

    public String getBonjourFullServiceName() {
        return mBonjourFullServiceName;
    }

    @Override
    public NSObject getEscrowBag() {
        return CommandCenter.getInstance().getEscrowBag(mUuid);
    }

    public InetAddress getIpAddress() {
        return mIpAddress;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public boolean isReconnecting() {
        // Network devices never report a reconnect in progress.
        return false;
    }

    @Override
    public boolean isStopped() {
        return mStopped;
    }

    public void setIpAddress(InetAddress ipAddress) {
        mIpAddress = ipAddress;
    }

    public void setPort(int port) {
        mPort = port;
    }

    @Override
    public void setEscrowBag(NSObject escrowBag) {

    }

    public void setStopped(boolean stopped) {
        mStopped = stopped;
    }

    @Override
    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    @Override
    public void stop() {
        TransferLog.i("stop: " + mUuid);
        // Only marks the device stopped; no connection is held here to close.
        mStopped = true;
    }

}
