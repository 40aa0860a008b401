/*
 * Holds a service's port and whether its connection needs an SSL handshake once connected;
 * IOSService reads both.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.lockdown;

public class ServiceDescriptor {

    private boolean mEnableSessionSsl;

    private int mPort;

    public ServiceDescriptor(int port, boolean enableSessionSSL) {
        mPort = port;
        mEnableSessionSsl = enableSessionSSL;
    }

    public int getPort() {
        return mPort;
    }

    public boolean isEnableSessionSsl() {
        return mEnableSessionSsl;
    }

}
