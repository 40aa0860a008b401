package com.velnenor.xperiatransfermobile2.standin.iphone;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Part of the stand-in iPhone (stubs/host): the server side of lockdown's session TLS on a
 * {@link Channel}. The device presents the device certificate of the pair record with its own
 * key, asks for the host's certificate and accepts only the pair record's root certificate, and
 * offers the RSA suites an iPhone of that age offers.
 */
final class Tls {
    private final SSLEngine mEngine;
    private final InputStream mRawIn;
    private final OutputStream mRawOut;
    private final ByteBuffer mNetIn;
    private final ByteBuffer mAppIn;
    private final ByteBuffer mNetOut;
    private boolean mInboundClosed;

    final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (mAppIn.position() == 0) {
                if (mInboundClosed || !unwrap()) {
                    return -1;
                }
            }
            mAppIn.flip();
            int n = Math.min(len, mAppIn.remaining());
            mAppIn.get(b, off, n);
            mAppIn.compact();
            return n;
        }
    };

    final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            ByteBuffer app = ByteBuffer.wrap(b, off, len);
            while (app.hasRemaining()) {
                wrap(app);
            }
        }
    };

    /**
     * @param protocol "TLSv1.2" from iOS 9 on, "TLSv1" before.
     */
    Tls(InputStream rawIn, OutputStream rawOut, X509Certificate deviceCert, PrivateKey deviceKey,
            final X509Certificate rootCert, String protocol) throws IOException {
        mRawIn = rawIn;
        mRawOut = rawOut;
        try {
            KeyManager onlyDevice = new X509KeyManager() {
                @Override
                public String[] getClientAliases(String keyType, Principal[] issuers) {
                    return null;
                }

                @Override
                public String chooseClientAlias(String[] keyType, Principal[] issuers,
                        Socket socket) {
                    return null;
                }

                @Override
                public String[] getServerAliases(String keyType, Principal[] issuers) {
                    return new String[] {"device"};
                }

                @Override
                public String chooseServerAlias(String keyType, Principal[] issuers,
                        Socket socket) {
                    return "device";
                }

                @Override
                public X509Certificate[] getCertificateChain(String alias) {
                    return new X509Certificate[] {deviceCert};
                }

                @Override
                public PrivateKey getPrivateKey(String alias) {
                    return deviceKey;
                }
            };
            TrustManager onlyRoot = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws java.security.cert.CertificateException {
                    if (chain.length == 0 || !Arrays.equals(chain[0].getEncoded(),
                            rootCert.getEncoded())) {
                        throw new java.security.cert.CertificateException("Not the paired host");
                    }
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(new KeyManager[] {onlyDevice}, new TrustManager[] {onlyRoot}, null);
            mEngine = context.createSSLEngine();
        } catch (Exception e) {
            throw new IOException("TLS setup", e);
        }
        mEngine.setUseClientMode(false);
        mEngine.setNeedClientAuth(true);
        mEngine.setEnabledProtocols(new String[] {protocol});
        // Only this one suite is enabled, while a real iPhone offers several.
        mEngine.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_CBC_SHA"});
        int packet = mEngine.getSession().getPacketBufferSize();
        mNetIn = ByteBuffer.allocate(packet);
        mNetOut = ByteBuffer.allocate(packet);
        mAppIn = ByteBuffer.allocate(mEngine.getSession().getApplicationBufferSize() * 2);
        handshake();
    }

    private void handshake() throws IOException {
        mEngine.beginHandshake();
        while (true) {
            switch (mEngine.getHandshakeStatus()) {
                case NEED_WRAP:
                    wrap(ByteBuffer.allocate(0));
                    break;
                case NEED_UNWRAP:
                    if (!unwrap()) {
                        throw new EOFException("closed during handshake");
                    }
                    break;
                case NEED_TASK:
                    Runnable task;
                    while ((task = mEngine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    break;
                default:
                    return;
            }
        }
    }

    private void wrap(ByteBuffer app) throws IOException {
        mNetOut.clear();
        SSLEngineResult result = mEngine.wrap(app, mNetOut);
        if (result.getStatus() != SSLEngineResult.Status.OK
                && result.getStatus() != SSLEngineResult.Status.CLOSED) {
            throw new SSLException("wrap " + result.getStatus());
        }
        mNetOut.flip();
        mRawOut.write(mNetOut.array(), 0, mNetOut.limit());
    }

    /** @return false at the end of the stream or on the host's close_notify. */
    private boolean unwrap() throws IOException {
        while (true) {
            mNetIn.flip();
            SSLEngineResult result = mEngine.unwrap(mNetIn, mAppIn);
            mNetIn.compact();
            switch (result.getStatus()) {
                case OK:
                    if (result.bytesProduced() > 0 || result.bytesConsumed() > 0) {
                        return true;
                    }
                    break;
                case CLOSED:
                    mInboundClosed = true;
                    return false;
                case BUFFER_OVERFLOW:
                    throw new SSLException("application buffer too small");
                default:
                    break;
            }
            int read = mRawIn.read(mNetIn.array(), mNetIn.position(), mNetIn.remaining());
            if (read < 0) {
                return false;
            }
            mNetIn.position(mNetIn.position() + read);
        }
    }

    /**
     * Reads on until the host's close_notify, after which the connection is plain again.
     *
     * @return bytes of the plain stream that arrived behind the close_notify.
     */
    byte[] awaitClose() throws IOException {
        while (!mInboundClosed && unwrap()) {
            mAppIn.clear();
        }
        mNetIn.flip();
        byte[] rest = new byte[mNetIn.remaining()];
        mNetIn.get(rest);
        return rest;
    }
}
