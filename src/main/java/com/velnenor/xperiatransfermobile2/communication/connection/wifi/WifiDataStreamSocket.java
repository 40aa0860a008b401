/*
 * Opens a single TCP connection between two devices and exposes its data streams. The constructor
 * fixes the role: connect either blocks in accept on the server port until a peer arrives, or
 * retries a client connect to the host address held by ConnectionUtil. Either way mClientSocket
 * ends up as the connected socket, and connect wraps its streams, so both stream getters return
 * null until connect has returned. close sets a flag that stops pending client retries and then
 * closes both sockets.
 */
package com.velnenor.xperiatransfermobile2.communication.connection.wifi;

import com.velnenor.xperiatransfermobile2.communication.connection.ConnectionUtil;
import com.velnenor.xperiatransfermobile2.communication.connection.DataStreamSocket;
import com.velnenor.xperiatransfermobile2.communication.connection.XTMDataInputStream;
import com.velnenor.xperiatransfermobile2.communication.connection.XTMDataOutputStream;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Interface to a Wifi data stream.
 * <p>
 * This class starts a TCP client or server.
 * The server can start listening for an incoming connection, and the client can
 * be made to connect to the server.
 * This class also wraps the input and output streams that the TCP client/server uses to
 * transfer data. These can be accessed through the
 * {@link #getDataInputStream()} and {@link #getDataOutputStream()} methods.
 */
public class WifiDataStreamSocket implements DataStreamSocket {

    private XTMDataInputStream mDis;

    private XTMDataOutputStream mDos;

    private ServerSocket mServerSocket = null;

    private Socket mClientSocket = null;

    private boolean mIsServer;

    /**
     * Set by close to end the retry loop in connectToServer; it is checked only between attempts,
     * so an attempt already in progress runs until it connects or times out.
     */
    private boolean mCancelConnectionAttempts;

    /**
     * Constructor of wifi socket.
     *
     * @param isServer True if this device is server, false if this device is client.
     */
    public WifiDataStreamSocket(boolean isServer) {
        mIsServer = isServer;
    }

    private void attemptConnection(Socket clientSocket) throws IOException {
        // Each loop pass creates a fresh unbound socket, so this check passes on every attempt; an
        // already bound socket would be skipped without connecting.
        if (!clientSocket.isBound()) {
            clientSocket.setReuseAddress(true);
            // Binding to null picks an ephemeral local port on any local address.
            clientSocket.bind(null);

            TransferLog.d("attempting socket.connect to host address "
                    + ConnectionUtil.getHostAddress());

            clientSocket.connect((new InetSocketAddress(
                            ConnectionUtil.getHostAddress(), XTConstants.XT_SOCKET_SERVER_PORT)),
                    XTConstants.XT_SOCKET_SETUP_TIMEOUT_MS);
        }
    }

    private void connectToServer() throws IOException {
        boolean success = false;
        mCancelConnectionAttempts = false;

        TransferLog.d("TransferService.Connect to server");

        // Allows up to 20 attempts with a one second pause after each failure. Because of the
        // post-decrement the logged count is the attempts left, e.g. 19 after the first failure
        // and 0 after the last.
        int count = 20;
        while (!success && !mCancelConnectionAttempts && count-- > 0) {
            try {

                mClientSocket = new Socket();
                mClientSocket.setReceiveBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
                mClientSocket.setSendBufferSize(XTConstants.SOCKET_BUFFER_SIZE);

                attemptConnection(mClientSocket);

                success = true;
                TransferLog.d("TransferService: socket connection established");
            } catch (IOException e) {
                TransferLog.e("Failed setting up socket connection, "
                        + count + " remaining", e);
                try {
                    // An interrupt only cuts the pause short; the loop carries on with the next
                    // attempt.
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    // ignore
                }
            }
        }
        // Reached after 20 failures or after close cancelled the attempts; the last IOException is
        // only logged, not chained into this one.
        if (!success) {
            throw new IOException("Connect to server failed: "
                    + "Failed setting up socket connection");
        }
    }

    private void waitForClientToConnect() throws IOException {
        // The server socket is created once and kept, so a later connect accepts again on the same
        // listening port until close releases it.
        if (mServerSocket == null) {
            mServerSocket = new ServerSocket(XTConstants.XT_SOCKET_SERVER_PORT);
            mServerSocket.setReceiveBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
        }
        TransferLog.d(" waiting for client to connect...");

        // Blocks until a client arrives; closing mServerSocket from another thread makes accept
        // throw.
        mClientSocket = mServerSocket.accept();
        mClientSocket.setReceiveBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
        mClientSocket.setSendBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
        TransferLog.d(" client connected!");
    }

    @Override
    public void close() {
        // Setting the flag before closing lets a running connectToServer stop after its current
        // attempt instead of opening new sockets.
        mCancelConnectionAttempts = true;

        TransferLog.d("Closing sockets");

        if (mClientSocket != null) {
            try {
                mClientSocket.close();
            } catch (IOException e) {
                // ignore
            }
            mClientSocket = null;
        }

        if (mServerSocket != null) {

            try {
                mServerSocket.close();
            } catch (IOException e) {
                // ignore
            }
            mServerSocket = null;
        }
    }

    @Override
    public void connect() throws IOException {

        if (mIsServer) {
            waitForClientToConnect();
        } else {
            connectToServer();
        }

        mDis = new XTMDataInputStream(mClientSocket.getInputStream());
        // Output is buffered, so written bytes may stay in memory until the stream is flushed.
        BufferedOutputStream outStream
                = new BufferedOutputStream(mClientSocket.getOutputStream());
        mDos = new XTMDataOutputStream(outStream);
    }

    @Override
    public XTMDataInputStream getDataInputStream() {
        return mDis;
    }

    @Override
    public XTMDataOutputStream getDataOutputStream() {
        return mDos;
    }
}
