/*
 * Opens one channel to a service on an iOS device and hides which of three transports carries it.
 * init either opens a TLS socket straight to the device's IP address, or connects through the
 * socket manager's mux connection and, when the descriptor asks, runs an SSL handshake over it.
 * send and recv pick the transport by checking mSslSocket first, then mSSL, and otherwise use the
 * plain mux connection, so whatever init set up carries all later traffic. getPlist wraps the
 * service in a lazily created Plist framer that reads and writes through these same methods.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.lockdown;

import com.velnenor.xperiatransfermobile2.ios.iossync.crypto.Crypto;
import com.velnenor.xperiatransfermobile2.ios.iossync.crypto.SSL;
import com.velnenor.xperiatransfermobile2.ios.iossync.db.Settings;
import com.velnenor.xperiatransfermobile2.ios.iossync.db.SettingsDB;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDeviceTCP;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class IOSService {
    private static final boolean DEBUG = false;

    private IOSSocketManager.TCPConnection mConn;

    private IOSDevice mDevice;

    private InetAddress mIpAddress;

    private Plist mPlist;

    private ServiceDescriptor mServiceDescriptor;

    /**
     * Set by initSSL on the direct-socket path, and on the mux path only after startSSL's
     * handshake completes; while it is null, traffic goes unencrypted over mConn.
     */
    private SSL mSSL;

    private IOSSocketManager mSocketManager;

    private SSLContext mSslContext;

    private SSLSocket mSslSocket;

    private boolean mWifi = false;

    public IOSService(IOSSocketManager manager, IOSDevice device, ServiceDescriptor sdesc)
            throws IOException {
        init(manager, device, sdesc);
    }

    private void connectSSL(InetAddress address, int port) {
        TransferLog.i("address: " + address + " port: " + port);

        SSLSocketFactory sslsocketfactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            mSslSocket = (SSLSocket)sslsocketfactory.createSocket(address, port);
            TransferLog.i("SSL socket: " + mSslSocket);
        } catch (IOException e) {
            e.printStackTrace();

        }

    }

    private void init(IOSSocketManager manager, IOSDevice device, ServiceDescriptor sdesc)
            throws IOException {
        mSocketManager = manager;
        mDevice = device;
        mServiceDescriptor = sdesc;

        // Only TCP devices carry an IP address; for any other device mIpAddress stays null.
        if (device instanceof IOSDeviceTCP) {
            mIpAddress = ((IOSDeviceTCP)device).getIpAddress();
        }

        if (mWifi) {
            Settings settings = SettingsDB.getInstance(manager.getContext()).getSettings();
            initSSL(settings);
            connectSSL(mIpAddress, sdesc.getPort());
        } else {
            try {
                // The cast keeps the low 16 bits, so a port above 32767 such as 62078 is passed as
                // -3458.
                mConn = mSocketManager.connectBlock(device, (short)sdesc.getPort());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // An interrupted connectBlock also arrives here with mConn null, so both failures
            // surface as this IOException.
            if (mConn == null) {
                throw new IOException("Cannot connect to port " + sdesc.getPort());
            }

            if (sdesc.isEnableSessionSsl()) {
                Settings settings = SettingsDB.getInstance(manager.getContext()).getSettings();
                startSSL(settings);
            }
        }

    }

    private void initSSL(Settings settings) {
        TransferLog.i();

        Crypto crypto = new Crypto();
        Crypto.CertContainer container = crypto.getCertContainer(settings.getRootCert(),
                settings.getRootPrivateKey());

        mSSL = new SSL(container.getCertificate(), container.getKeyPair().getPrivate());
        mSslContext = mSSL.getSslContext();
    }

    /**
     * Reads once into the buffer's backing array at its position, then advances the position by
     * the count. It needs an array-backed buffer, and it reports 0 for both end of stream and an
     * IOException.
     */
    private int readSSL(SSLSocket sslsocket, ByteBuffer buffer, long timeout) {
        try {
            InputStream is = sslsocket.getInputStream();
            int result = is.read(buffer.array(), buffer.position(), buffer.remaining());
            int oldTimeout = sslsocket.getSoTimeout();
            sslsocket.setSoTimeout((int)timeout);
            TransferLog.i("is.avail(): " + is.available() + " is: " + is);
            sslsocket.setSoTimeout(oldTimeout);

            if (result < 0) {
                return 0;
            }

            ((Buffer)buffer).position(buffer.position() + result);

            return result;

        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

    }

    /**
     * Writes everything between position and limit in one call, then marks it consumed by moving
     * position to limit; returns false only on an IOException.
     */
    private boolean sendSSL(SSLSocket sslsocket, ByteBuffer buffer) {
        try {
            sslsocket.getOutputStream().write(buffer.array(), buffer.position(), buffer.remaining());
            ((Buffer)buffer).position(buffer.limit());

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * The handshake runs over mConn through the socket manager, and mSSL is assigned only after
     * doHandshake returns, so if the handshake throws, the service keeps using the plain path.
     */
    private void startSSL(Settings settings) throws IOException {
        Crypto crypto = new Crypto();
        Crypto.CertContainer container = crypto.getCertContainer(settings.getRootCert(),
                settings.getRootPrivateKey());

        SSL ssl = new SSL(container.getCertificate(), container.getKeyPair().getPrivate());
        ssl.setSocketManager(mSocketManager);
        ssl.setConnection(mConn);

        ssl.doHandshake();
        mSSL = ssl;
    }

    /**
     * Does nothing unless both the manager and the connection are still set, so a second call does
     * nothing; the direct TLS socket is closed only inside that branch.
     */
    public void close() {
        if (mSocketManager != null && mConn != null) {
            mSocketManager.close(mConn);
            mConn = null;
            mSocketManager = null;

            if (mSslSocket != null) {
                try {
                    mSslSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mSslSocket = null;
            }
        }
    }

    public IOSSocketManager.TCPConnection getConnection() {
        return mConn;
    }

    public IOSDevice getDevice() {
        return mDevice;
    }

    /**
     * Creates one Plist per service, on first use; it routes through send and recv here, so it
     * follows whichever transport init chose.
     */
    public Plist getPlist() {
        if (mPlist == null) {
            mPlist = new Plist(this);
        }
        return mPlist;
    }

    public IOSSocketManager getSocketManager() {
        return mSocketManager;
    }

    public int recv(ByteBuffer mReadBuffer) throws IOException {
        return recv(mReadBuffer, 0L);
    }

    /**
     * Returns false without touching the buffer once the device reports that it has stopped.
     */
    public boolean send(ByteBuffer buffer) throws IOException {
        boolean result = false;

        if (mDevice.isStopped()) {
            return false;
        }

        if (mSslSocket != null) {
            result = sendSSL(mSslSocket, buffer);
        } else if (mSSL == null) {
            result = mSocketManager.send(mConn, buffer);
        } else {
            result = mSSL.write(buffer) > 0;
        }

        return result;
    }

    /**
     * Returns -1 when the device has stopped and 0 if the blocking read is interrupted; otherwise
     * it returns the transport's count. The one-argument form passes a timeout of 0.
     */
    public int recv(ByteBuffer mReadBuffer, long timeout) throws IOException {
        int result = 0;
        if (mDevice.isStopped()) {
            result = -1;
            return result;
        }

        try {
            if (mSslSocket != null) {
                result = readSSL(mSslSocket, mReadBuffer, timeout);
            } else if (mSSL == null) {
                result = mSocketManager.readBlock(mConn, mReadBuffer, timeout);
            } else {
                result = mSSL.read(mReadBuffer, timeout);
            }
        } catch (InterruptedException e) {
            result = 0;
        }

        return result;
    }

    /**
     * Does the same setup as the other constructor, but a connection failure is logged and
     * rethrown unchecked as an IllegalStateException; withSocket is never read.
     */
    public IOSService(IOSSocketManager manager, IOSDevice device, ServiceDescriptor sdesc,
            boolean withSocket) {
        try {
            init(manager, device, sdesc);
        } catch (IOException e) {
            TransferLog.e("Exception in IOSService", e);
            throw new IllegalStateException(e);
        }
    }
}
