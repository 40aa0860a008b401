package com.velnenor.xperiatransfermobile2.communication.connection.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.velnenor.xperiatransfermobile2.communication.connection.DataStreamSocket;
import com.velnenor.xperiatransfermobile2.communication.connection.XTMDataInputStream;
import com.velnenor.xperiatransfermobile2.communication.connection.XTMDataOutputStream;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * Interface to a Bluetooth data stream.
 * <p>
 * Wraps the RFCOMM socket that {@link BluetoothManager} connected. Unlike the Wi-Fi socket, which
 * opens a new TCP connection for each phase of the transfer, all phases share this one
 * connection: {@link #connect()} connects the socket only if it is not connected yet and keeps
 * the same streams, so calling it once per phase is harmless.
 */
public class BluetoothDataStreamSocket implements DataStreamSocket {

    private final BluetoothSocket mSocket;

    private XTMDataInputStream mDis;

    private XTMDataOutputStream mDos;

    /**
     * @param socket the RFCOMM socket, normally already connected
     */
    public BluetoothDataStreamSocket(BluetoothSocket socket) {
        mSocket = socket;
    }

    /**
     * Closing the socket also ends reads blocked on its streams. Close errors are ignored because
     * the link is being dropped anyway.
     */
    @Override
    public void close() {
        TransferLog.d("Closing Bluetooth socket");
        try {
            mSocket.close();
        } catch (IOException e) {
            // ignore
        }
    }

    @Override
    public synchronized void connect() throws IOException {
        // Connect only once: later phases reuse the connection that is already up.
        if (!mSocket.isConnected()) {
            mSocket.connect();
        }
        // The streams are made only once. A second output wrapper would leave unflushed bytes
        // stranded in the first one's buffer.
        if (mDis == null) {
            mDis = new XTMDataInputStream(mSocket.getInputStream());
            mDos = new XTMDataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
        }
    }

    /**
     * Null until connect() has run.
     */
    @Override
    public XTMDataInputStream getDataInputStream() {
        return mDis;
    }

    @Override
    public XTMDataOutputStream getDataOutputStream() {
        return mDos;
    }
}
