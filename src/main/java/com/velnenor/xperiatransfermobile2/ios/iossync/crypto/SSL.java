package com.velnenor.xperiatransfermobile2.ios.iossync.crypto;

import android.os.Build;
import android.util.Log;

import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager.TCPConnection;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL enables the Android device to send and receive data over an SSL session.
 * The SSLEngine class performs the heavy lifting and wraps/unwraps the data,
 * hides the underlying SSL protocol and exposes wrap()/unwrap() methods to the
 * rest of the IO system. This makes it possible to embed SSL functionality into
 * existing I/O systems. This class is doing all needed calls to SSLEngine and
 * will write and read the encrypted data via
 * {@code IOSSocketManager#read(TCPConnection,ByteBuffer)},
 * {@code IOSSocketManager#readBlock(TCPConnection,ByteBuffer,long)} and
 * {@code IOSSocketManager#send(TCPConnection,ByteBuffer)}. The first thing SSL
 * does it calling {@link #doHandshake()} to create the SSL handshake. After
 * that {@link #read(ByteBuffer, long)} and {@link #write(ByteBuffer)} is called
 * to send and receive data. When finished doing {@link #close()} must be
 * called.
 */
public class SSL {

    /** HEXDUMP is for hex dumps in debug mode. */
    private static final boolean HEXDUMP = false;

    /** DEBUG is for logging in debug mode. */
    private static final boolean DEBUG = false;

    /**
     * Milliseconds; the default read timeout and the limit for time spent in repeated empty reads.
     */
    private static final long DEFAULT_SSL_TIMEOUT = 60_000;

    private static boolean resultOnce = true;

    /** mSocketManager is in charge of actual read/writes. */
    private IOSSocketManager mSocketManager;

    private IOException asynchException = null;

    /**
     * mConn represents the current connection that should be read from/write
     * to.
     */
    private TCPConnection mConn;

    /** mSslEngine is used to send and receive data over an SSL session. */
    private SSLEngine mSslEngine;

    /** mSslContext is a secure socket protocol implementation. */
    private SSLContext mSslContext;

    /** mHSStatus reflects the mSslEngine handshake status. */
    private HandshakeStatus mHSStatus;

    /** mStatus reflects the mSslEngine status. */
    private Status mStatus;

    /** shutdown <=> close() was called or mSslEngine reported CLOSED. */
    private boolean shutdown;

    /** closed <=> close() was called. */
    private boolean closed;

    /**
     * Root certificate used in {@link #mKm} and {@link #mTm}.
     */
    private X509Certificate mRootCert;

    /**
     * Root private key used in {@link #mKm}.
     */
    private PrivateKey mRootPrivateKey;

    /**
     * Key manager handing out the root certificate and private key.
     * Used to create a SSLContext.
     */
    private KeyManager mKm = new X509KeyManager() {

        @Override
        public X509Certificate[] getCertificateChain(String s) {
            // Every alias maps to the same root certificate and private key, whatever alias is
            // asked for.
            return new X509Certificate[]{mRootCert};
        }

        @Override
        public String[] getClientAliases(String s, Principal[ ] principals) {
            return new String[]{"iossync"};
        }

        @Override
        public PrivateKey getPrivateKey(String s) {
            return mRootPrivateKey;
        }

        @Override
        public String[] getServerAliases(String s, Principal[ ] principals) {
            return new String[]{"iossyncs"};
        }

        @Override
        public String chooseClientAlias(String[ ] strings, Principal[ ] principals, Socket socket) {
            return "iossync";
        }

        @Override
        public String chooseServerAlias(String s, Principal[ ] principals, Socket socket) {
            return "iossyncs";
        }
    };

    /**
     * Trust manager that accepts only server certificates signed by the root
     * certificate and names the root certificate as accepted issuer.
     * Used to create a SSLContext.
     */
    private TrustManager mTm = new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[ ] x509Certificates, String s) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[ ] x509Certificates, String s)
                throws CertificateException {
            if (x509Certificates == null || x509Certificates.length == 0) {
                throw new CertificateException("No server certificate");
            }
            try {
                // Only the first certificate is checked, by verifying its signature with the root
                // public key.
                x509Certificates[0].verify(mRootCert.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[]{mRootCert};
        }
    };

    /**
     * Encrypted data waiting to be sent to the peer.
     */
    private ByteBuffer netData;

    /**
     * Decrypted data received from the peer, read via
     * {@link #read(ByteBuffer, long)}.
     */
    private ByteBuffer peerAppData;

    /**
     * Encrypted data received from the peer, not yet unwrapped.
     */
    private ByteBuffer peerNetData;

    @SuppressWarnings("unused")
    private ByteBuffer mOutSSL, mOutBuf;

    private ByteBuffer mInSSL, mInBuf;

    private boolean appReadInterestSet = false;
    private boolean appWriteInterestSet = false;
    private boolean channelReadInterestSet = false;
    private boolean channelWriteInterestSet = false;

    /**
     * True until the initial handshake has finished.
     */
    private boolean initialHandshake;

    /** Empty buffer used in wrap and unwrap when there is no input data. */
    private ByteBuffer dummy;

    /**
     * Count of readAndUnwrap() calls in a row that read nothing; mAccumulatedReadTimeout sums
     * their time in ms.
     */
    private int mConsecutiveTimesNothingRead;
    private long mAccumulatedReadTimeout;

    // *******************************************************************
    // *******************************************************************
    // *******************************************************************

    public SSL(X509Certificate rootCert, PrivateKey rootPrivateKey)
    {
        // Both root certificate and private key are required; the managers below hand them out.
        if (rootCert == null || rootPrivateKey == null)
        {
            throw new RuntimeException("Fail");
        }
        mRootCert = rootCert;
        mRootPrivateKey = rootPrivateKey;

        try {
            mSslContext = SSLContext.getInstance("SSL");
            mSslContext.init(new KeyManager[]{mKm}, new
                    TrustManager[]{mTm}, null);

            mSslEngine = mSslContext.createSSLEngine();

            // The list is logged before it is narrowed to the two suites below.
            TransferLog.i("constructor, enabled Cipher suites:");
            String enableSuites[] = mSslEngine.getEnabledCipherSuites();
            for (String s : enableSuites)
            {
                TransferLog.secureLog(Log.INFO, "     " + s);
            }

            String[] cipherSuitesArray = new String[]{
                    "TLS_RSA_WITH_AES_128_CBC_SHA",
                    "SSL_RSA_WITH_3DES_EDE_CBC_SHA"
            };

            // Suites and protocols the platform's engine no longer has are left out; naming one
            // would make the engine throw IllegalArgumentException.
            mSslEngine.setEnabledCipherSuites(
                    supported(cipherSuitesArray, mSslEngine.getSupportedCipherSuites()));

            String prodVersionString = CommandCenter.getInstance().getProductVersion();
            // Takes the major number before the first '.', e.g. "9.3.5" gives 9. A version with no
            // '.' or a non-numeric prefix throws, and that exception leaves the constructor.
            int prodVersion = Integer.parseInt(prodVersionString.substring(0, prodVersionString.indexOf('.')));

            // TLSv1.1 and TLSv1.2 only above API level 19 and with product major version 9 or later
            String[] enableSecProtocols;
            // KITKAT is API 19, so the newer protocols need API 20 or later.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && prodVersion >= IOSDevice.IOS_9)
            {
                enableSecProtocols = new String[]{"TLSv1.2",
                        "TLSv1.1", "TLSv1", "SSLv3"};
            }
            else
            {
                enableSecProtocols = new String[]{"TLSv1", "SSLv3"};
            }
            mSslEngine.setEnabledProtocols(
                    supported(enableSecProtocols, mSslEngine.getSupportedProtocols()));

        } catch (NoSuchAlgorithmException e) {
            TransferLog.i("constructor, NoSuchAlgorithmException");
            e.printStackTrace();
        } catch (KeyManagementException e) {
            TransferLog.i("constructor, KeyManagementException");
            e.printStackTrace();
        }

        // Client mode has to be set before beginHandshake(); the engine rejects the change once
        // handshaking has started.
        mSslEngine.setUseClientMode(true);

        SSLSession session = mSslEngine.getSession();

        // The direct buffers get 50 bytes beyond the session's application buffer size.
        int appBufSize = session.getApplicationBufferSize() + 50;
        int netBufSize = session.getPacketBufferSize();

        mInBuf = ByteBuffer.allocateDirect(appBufSize);
        mInSSL = ByteBuffer.allocateDirect(appBufSize);
        mOutBuf = ByteBuffer.allocateDirect(netBufSize);
        mOutSSL = ByteBuffer.allocateDirect(netBufSize);

        peerNetData = ByteBuffer.allocate(session.getPacketBufferSize());
        peerAppData = ByteBuffer.allocate(session.getApplicationBufferSize() * 2);
        netData = ByteBuffer.allocate(session.getPacketBufferSize());
        // netData and peerAppData are kept in read mode between calls, so position == limit means
        // nothing pending to send or to hand out.
        peerAppData.position(peerAppData.limit());
        netData.position(netData.limit());

        try {
            mSslEngine.beginHandshake();
        } catch (SSLException e) {
            e.printStackTrace();
        }
        // doHandshake() starts from this status. initialHandshake blocks read() and write() until
        // it finishes.
        mHSStatus = mSslEngine.getHandshakeStatus();
        initialHandshake = true;

        dummy = ByteBuffer.allocate(0);
    }

    /**
     * @return the wanted names that the engine supports, in the wanted order.
     */
    private static String[] supported(String[] wanted, String[] supported) {
        // Keeps the order of wanted and drops unknown names. The result is empty when none are
        // supported.
        java.util.List<String> names = new java.util.ArrayList<String>();
        java.util.List<String> available = java.util.Arrays.asList(supported);
        for (String name : wanted) {
            if (available.contains(name)) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Shutdown method to clear SSLEngine.
     *
     * @throws IOException
     */
    private void doShutdown() throws IOException {

        TransferLog.i();

        netData.clear();
        try {
            // After closeOutbound() a wrap of empty input yields the close message. If wrapping
            // fails, the TCP connection is closed instead.
            mSslEngine.wrap(dummy, netData);

        } catch (SSLException e) {
            TransferLog.e("Error during shutdown.\n" + e.toString());
            mSocketManager.close(mConn);
            return;
        }
        netData.flip();
        flushData();
    }

    /**
     * Executes any delegated tasks.
     *
     * @throws IOException
     */
    private void doTasks() throws IOException {

        Runnable runnable;
        while ((runnable = mSslEngine.getDelegatedTask()) != null) {
            runnable.run();
        }
        mHSStatus = mSslEngine.getHandshakeStatus();
        // Tasks run on the calling thread. If the engine still asks for tasks after all were run,
        // the handshake is abandoned with an IOException.
        if (mHSStatus == HandshakeStatus.NEED_TASK) {
            throw new IOException("handshake shouldn't need additional tasks");
        }
    }

    /**
     * The initial handshake is done now. Clear the flag.
     */
    private void finishInitialHandshake() {

        initialHandshake = false;
    }

    /**
     * Sends the data stored in netData via the socket manager. If sending
     * fails the data is dropped.
     *
     * @return true if all of the data has been written; false otherwise.
     * @throws IOException
     */
    private boolean flushData() throws IOException {
        // A leftover after a send keeps netData non-empty, and that makes write() and the
        // NEED_WRAP step refuse to wrap again.
        if (!mSocketManager.send(mConn, netData)) {
            netData.position(netData.limit());
        }
        if (netData.hasRemaining()) {
            TransferLog.e("Failed to write");
            return false;
        }
        return true;
    }

    private void log(String where) {

        TransferLog.d(where + " peerNetData p/l/r " + peerNetData.position() + "/" +
                peerNetData.limit() + "/" + peerNetData.remaining());
        TransferLog.d(where + " peerAppData p/l/r " + peerAppData.position() + "/" +
                peerAppData.limit() + "/" + peerAppData.remaining());
    }

    /**
     * Upon entry, the peerAppData ByteBuffer must be empty. Does a read and
     * then an unwrap.
     *
     * @return the number of decrypted bytes available, or -1 on end of stream
     * or close.
     * @throws IOException
     */
    private int readAndUnwrap(long timeout) throws IOException {

        int bytesRead = 0;
        SSLEngineResult result;
        // Bytes left in peerNetData from an earlier call are an incomplete record or records not
        // yet unwrapped. Then a read without waiting is enough, so those bytes get processed even
        // if the peer sends nothing more. With an empty buffer the read blocks for up to timeout
        // ms.
        final boolean canUseRead = peerNetData.position() > 0;

        // The start time is taken only when the previous call read nothing, so the first empty
        // read adds no time. For example, empty reads of 100 ms each throw on the 602nd, once more
        // than 60 000 ms has built up over 601 timed calls.
        long lastTimeWasMillis =
                (mConsecutiveTimesNothingRead != 0) ?
                        System.currentTimeMillis() :
                        0;
        try {
            if (canUseRead) {
                bytesRead = mSocketManager.read(mConn, peerNetData);
            } else {
                bytesRead = mSocketManager.readBlock(mConn, peerNetData, timeout);
            }
            // Any read that returns without throwing clears both counters, even one that returned
            // 0 bytes. Only reads ending in SocketTimeoutException or InterruptedException add up
            // toward DEFAULT_SSL_TIMEOUT.
            mConsecutiveTimesNothingRead = 0;
            mAccumulatedReadTimeout = 0;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            // handled below as nothing read
        }
        if (bytesRead == 0) {
            if (mConsecutiveTimesNothingRead != 0) {
                long nowMillis = System.currentTimeMillis();
                long deltaMillis = nowMillis - lastTimeWasMillis;
                mAccumulatedReadTimeout += deltaMillis;
                if (mAccumulatedReadTimeout > DEFAULT_SSL_TIMEOUT) {
                    // throw a timeout that the upper level will complain about
                    mConsecutiveTimesNothingRead = 0;
                    mAccumulatedReadTimeout = 0;
                    TransferLog.d("timeout");
                    throw new SocketTimeoutException();
                }
            }
            mConsecutiveTimesNothingRead++;
        }
        // At end of stream the engine's inbound side is closed. -1 is returned only if no
        // encrypted bytes are buffered, or the last unwrap reported an incomplete record.
        // Otherwise the buffered records are still unwrapped below.
        if (bytesRead == -1) {
            mSslEngine.closeInbound();

            if (peerNetData.position() == 0 || mStatus == Status.BUFFER_UNDERFLOW) {
                return -1;
            }

        }
        /*
         * Decrypt the received network data and store it in peerAppData.
         */
        peerAppData.clear();// take remaining data out of app buffer
        // peerAppData has just been cleared, so anything still unread there is discarded.
        // peerNetData switches to read mode here and is compacted back to write mode before
        // returning.
        peerNetData.flip();
        // Handshake records produce 0 bytes while the engine still wants NEED_UNWRAP. The loop
        // keeps consuming them while input remains. It stops at the first application data, any
        // non-OK status, or another handshake state.
        do {
            result = mSslEngine.unwrap(peerNetData, peerAppData);
        }
        while (result.getStatus() == Status.OK &&
                result.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP &&
                result.bytesProduced() == 0 && peerNetData.hasRemaining());
        // .bytesProduced() returns 0 if it was a handshake thing

        if (result.getHandshakeStatus() == HandshakeStatus.FINISHED) {
            finishInitialHandshake();
        }

        // retry once if nothing was produced but data is left
        if (peerAppData.position() == 0 && result.getStatus() == Status.OK &&
                peerNetData.hasRemaining()) {
            result = mSslEngine.unwrap(peerNetData, peerAppData);
        }

        // mStatus is kept for the next end-of-stream check; a BUFFER_UNDERFLOW there means the
        // buffered bytes can never form a full record.
        mStatus = result.getStatus();
        mHSStatus = result.getHandshakeStatus();

        // CLOSED means the peer sent its close message; a close reply is wrapped and sent before
        // -1 is returned.
        if (mStatus == Status.CLOSED) {
            shutdown = true;
            doShutdown();
            return -1;
        }
        // prepare to be written again
        peerNetData.compact();
        // Flipped so read() hands out the decrypted bytes from the start. Returns 0 when only
        // handshake data or part of a record arrived.
        peerAppData.flip();
        return peerAppData.remaining();
    }

    private void log(String mark, SSLEngineResult result) {
    }

    /**
     * Closes the outbound side of the engine and sends the close message if
     * no data is pending.
     */
    public void close() throws IOException {

        // shutdown is also set when the peer closed first, so close() then sends nothing and a
        // second call does nothing.
        if (shutdown) {
            return;
        }
        shutdown = true;
        closed = true;
        asynchException = null;

        TransferLog.i("calling mSslEngine.closeOutbound");
        mSslEngine.closeOutbound();

        // With unsent bytes still in netData no close message is wrapped, since clearing netData
        // would drop them.
        if (!netData.hasRemaining()) {
            doShutdown();
        }
    }

    /**
     * The protocol used to establish a connection over an SSL session consists
     * of the following steps:
     * <li>Step 1: Client hello</li>
     * The client sends a "hello" message to the server with information about
     * supported cipher suites, the SSL version it supports, and the level of
     * compression it supports. The server responds with a "hello" message with
     * the server's public key or certificate. At this point the server may also
     * request a certificate.
     * <p/>
     * <li>Step 2: Server hello</li>
     * At this point, the server needs to determine if the client should be
     * authenticated or if it can proceed without authenticating. Refer to {@link javax.net.ssl.SSLServerSocket#setNeedClientAuth(boolean)
     * } for more details on authenticating clients.
     * <p/>
     * <li>Step 3: Client authentication</li>
     * If the server has not rejected the connection, the client sends a key
     * exchange message, generates a master secret, encrypts it with the
     * server's public key and sends it back.
     * <p/>
     * <li>Step 4: Server authentication</li>
     * The server uses its private key to decrypt data sent by the client.
     * <p/>
     * <li>Step 5: Verification</li>
     * The client verifies that data it sent was received by the server. If
     * server keeps silent or sends out an alert, the private key must have been
     * compromised.
     * <p/>
     * <li>Step 6: Finished</li>
     * The server and client send a "Finished" message at the end of the
     * initiate SSL session.
     *
     * @throws IOException
     */
    public void doHandshake() throws IOException {
        TransferLog.i();

        while (true) {
            // possibly free the thread
            try {
                // Every loop iteration, including each handshake step, is delayed by 100 ms.
                java.lang.Thread.sleep(100);
            } catch (InterruptedException e) {
                /* ignored */
            }

            switch (mHSStatus) {

                case FINISHED:

                    if (initialHandshake) {
                        finishInitialHandshake();
                    }
                    return;

                case NEED_TASK:

                    doTasks();
                    break;

                case NEED_UNWRAP:
                    // Blocks up to 100 ms per attempt. A SocketTimeoutException from the
                    // accumulated empty-read limit leaves this method unhandled.
                    readAndUnwrap(100);
                    break;
                case NEED_WRAP:
                    // Returning here leaves initialHandshake set, so read() keeps returning 0 and
                    // write() -1 until doHandshake() is called again and completes.
                    if (netData.hasRemaining()) {
                        // do not wrap in case we cant send all that we had
                        return;
                    }
                    netData.clear();
                    mHSStatus = mSslEngine.wrap(dummy, netData).getHandshakeStatus();
                    netData.flip();
                    if (!flushData()) {
                        return;
                    }

                    break;
                case NOT_HANDSHAKING:

                    finishInitialHandshake();
                    return;
                default:
                    break; // Nothing to do.
            }
        }

    }

    /** Method to get the SSL context. */
    public SSLContext getSslContext() {
        TransferLog.i();
        SSLContext sslContext = null;
        try {
            // Each call builds a new "TLS" context with the same key and trust managers; null is
            // returned if it cannot be set up.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(new KeyManager[]{mKm}, new TrustManager[]{mTm}, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    public int read(ByteBuffer buf) throws IOException {
        return read(buf, DEFAULT_SSL_TIMEOUT);
    }

    /**
     * Method to set a new TCPConnection to get data from.
     *
     * @param conn
     */
    public void setConnection(TCPConnection conn) {
        mConn = conn;
        // The empty-read counter starts over for the new connection.
        mConsecutiveTimesNothingRead = 0;
    }

    /**
     * Method to set the IOSSocketManager for reading/writing operations.
     *
     * @param sm
     */
    public void setSocketManager(IOSSocketManager sm) {
        mSocketManager = sm;
    }

    /**
     * Write the data from the application buffer.
     *
     * @param appBuf data to be written (encrypted) to the channel.
     * @return the number of bytes successfully consumed from appBuf.
     * @throws IOException
     */
    public int write(ByteBuffer appBuf) throws IOException {

        SSLEngineResult result;

        // -1 signals the handshake is still running, unlike 0, which means an earlier record is
        // not fully sent.
        if (initialHandshake) {
            TransferLog.w("Writing not possible during handshake");
            return -1;
        }
        // should have written before otherwise we should not wrap
        if (netData.hasRemaining()) {
            return 0; // no room to accept more, wrong to wrap again
        }
        netData.clear();
        result = mSslEngine.wrap(appBuf, netData);
        netData.flip();
        // The return value counts plaintext taken into the record, whether or not the send
        // completed.
        flushData(); // might or might not succeed, sure thing is the appData
        // was accepted (wrapped into netData)
        return result.bytesConsumed();
    }

    /**
     * Read from the network.
     *
     * @param appBuf Application byte buffer to be filled with clear text data
     *               from this read.
     * @return the number of read bytes, or EOF (-1).
     * @throws IOException
     */
    public int read(ByteBuffer appBuf, long timeout) throws IOException {

        // 0 during the handshake, and -1 once the engine's inbound side is done.
        if (initialHandshake) {
            return 0;
        }
        if (mSslEngine.isInboundDone()) {
            return -1;
        }
        int result = 0;
        // no data left, try read&unwrap
        if (!peerAppData.hasRemaining()) {
            // The network is read only after all earlier decrypted data has been handed out.
            result = readAndUnwrap(timeout);
            if (result == -1 || result == 0) {
                return result;
            }
        }

        // Decrypted bytes that do not fit in appBuf stay in peerAppData for the next call.
        int n = Math.min(peerAppData.remaining(), appBuf.remaining());
        for (int i = 0; i < n; i++) {
            appBuf.put(peerAppData.get());
        }
        return n; // handleRead puts into buf the amount read
    }
}
