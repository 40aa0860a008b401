/*
 * Connects to iOS devices either over plain java.net sockets or over a small TCP-like exchange
 * carried across USB, and offers one send, read and close interface over both. Instances come from
 * getInstance, one per Context object. For USB, connectUSB registers a connection and sends a SYN,
 * and the device's segments reach onTcpInput. onTcpInput moves the connection to CONNECTED or
 * REFUSED, wakes connectBlock through a shared condition, and appends payload to the connection's
 * inbound buffer. Readers drain that buffer through readUSB, or wait on a per-connection condition
 * in readBlockUSB. A Timer-driven AckTask sends a delayed ACK unless another outgoing segment
 * carries it first.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.mux;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers itself as the listener of each USB device it connects through, so that device's
 * incoming segments reach onTcpInput.
 */
public class IOSSocketManager implements IOSDeviceUSB.IOSDeviceListener {

    /**
     * Milliseconds: how long a delayed ACK waits, and the quiet time since the last outgoing
     * segment that the ACK requires.
     */
    private static final long ACK_TIMEOUT = 8;

    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;

    /**
     * Milliseconds: the read timeout of plain TCP sockets, what a zero timeout becomes in readTCP,
     * and how long connectBlock waits for a USB handshake.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT = 60000;

    public static interface IOSSocketListener {
        /**
         * Notify of socket events
         */
        public static final int SOCKET_CONNECTED = 1;
        public static final int SOCKET_CLOSED = 2;
        public static final int SOCKET_REFUSED = 3;
        public static final int SOCKET_RESET = 4;
        /**
         * Raised after each USB payload is buffered; plain TCP connections never raise it.
         */
        public static final int SOCKET_READ = 5;

        /**
         * Called synchronously. Events for incoming USB segments come from inside onTcpInput,
         * which holds this manager's monitor. SOCKET_CLOSED is raised with the connection's read
         * lock held, so a listener that blocks stalls input or readers.
         */
        public void onEvent(int event, IOSSocketManager.TCPConnection conn);
    }

    private IOSSocketManager(Context ctx) {
        mContext = ctx;
        mTimer = new Timer();
    }

    /**
     * Matched by Context identity in getInstance; the list is also the monitor that makes lookup
     * and insertion one step.
     */
    private static List<IOSSocketManager> sManagerList = new ArrayList<IOSSocketManager>();

    /**
     * Two threads passing the same Context object get the same manager. An equal but distinct
     * Context gets a new one, since the match uses ==.
     */
    public static IOSSocketManager getInstance(Context ctx) {

        synchronized (sManagerList) {
            for (IOSSocketManager manager : sManagerList) {
                if (manager.getContext() == ctx) {
                    return manager;
                }
            }

            IOSSocketManager manager = new IOSSocketManager(ctx);
            sManagerList.add(manager);
            return manager;
        }
    }

    private Context mContext;
    /**
     * Serialises USB connection setup and guards mConnected. It must be reentrant because
     * connectBlock holds it while connectUSB locks it again.
     */
    private Lock mConnectLock = new ReentrantLock();
    /**
     * Shared by all connections: onConnection signals it when any handshake ends, and connectBlock
     * rechecks its own connection's state on each wake.
     */
    private Condition mConnected = mConnectLock.newCondition();
    private IOSSocketListener mListener;
    /**
     * Only USB connections are added, so only they can be routed by onTcpInput and avoided by
     * getFreePort. Iteration is wrapped in synchronized blocks, as a synchronized list requires.
     */
    private List<TCPConnection> mConnections = Collections.synchronizedList(new ArrayList<TCPConnection>());
    private TCPConnection mConnBlock = null;
    private short mNextFreePort = 1;
    /**
     * Counts bytes handed to callers by readTCP and readUSB across all connections, not bytes that
     * arrived from devices.
     */
    private long mTotalBytesReceived = 0;
    private Timer mTimer;
    
    /**
     * A connection to a port on a device, with its state
     */
    public class TCPConnection {
        /**
         * The manager sets CONNECTING, CONNECTED, CLOSED, REFUSED and DEAD; a new connection
         * starts at INITIAL because int fields default to zero.
         */
        static final int STATE_INITIAL = 0;
        static final int STATE_CONNECTING = 1;
        static final int STATE_CONNECTED = 2;
        static final int STATE_CLOSING = 3;
        static final int STATE_CLOSED = 4;
        static final int STATE_REFUSED = 5;
        static final int STATE_DEAD = 6;

        int state;
        /**
         * Ports are stored from shorts, so a USB port or TCP local port of 0x8000 or more is
         * sign-extended and negative, just like the shorts findConnection compares it with.
         */
        int source;
        int dest;
        public IOSDevice device;
    }

    private class TCPConnectionTCP extends TCPConnection {
        Socket socket;
        InputStream inputStream;
        OutputStream outputStream;
    }

    private class TCPConnectionUSB extends TCPConnection {
        /**
         * 262144 bytes; onDataInput stalls before inBuf would fill.
         */
        static final int INBUF_SIZE = (0x40000);
        static final int OUTBUF_SIZE = (0x40000);
        /**
         * Sequence number of the next outgoing segment; it grows by 1 when the SYN+ACK arrives and
         * by the length of each sent payload.
         */
        int txSeq;
        /**
         * Ack number on every outgoing segment: 1 after the handshake, then grown by each received
         * payload's length.
         */
        int txAckSeq;
        int txAcked;
        /**
         * rxSeq and rxAckSeq are copied from the latest incoming header; rxReceived starts at the
         * peer's sequence when connected and then grows by each payload's length.
         */
        int rxSeq;
        int rxAckSeq;
        int rxReceived;
        ByteBuffer inBuf;
        ByteBuffer outBuf;
        /**
         * Starts at 512 for the SYN, then takes the window of each incoming header and is echoed
         * in every outgoing one.
         */
        short window;
        /**
         * Index of the first unread byte in inBuf; inBuf's position is the write end, and the
         * bytes between the two are pending.
         */
        private int readPosition;

        long lastAckTime;
        /**
         * Newest delayed ACK; onTcpInput disarms it before onDataInput replaces it.
         */
        private AckTask ackTask;
        private Lock mReadLock = new ReentrantLock();
        private Condition mDataAvailable = mReadLock.newCondition();
    }
    
    
    /**
     * Rescans until a full pass leaves mNextFreePort unchanged, because a bump mid-pass can land
     * on a port that an earlier connection uses. With sources 2 then 1 and a start of 1, the
     * passes give 2, then 3, then 3 unchanged, so 3 is returned. The port is not reserved, so the
     * same value comes back until a connection using it is in the list; connectUSB ensures this
     * under mConnectLock. Returns 0 if 65535 passes never settle.
     */
    private short getFreePort() {

        for (int i = 0xffff; i != 0; i--) {
            short tmpPort = mNextFreePort;

            synchronized (mConnections) {

                /**
                 * Check src port against incoming connections
                 */
                for (TCPConnection conn : mConnections) {
                    if (conn.source == mNextFreePort) {
                        mNextFreePort++;
                    }
                }
            }

            // the port is free once a full pass leaves it unchanged
            if (tmpPort == mNextFreePort) {
                return mNextFreePort;
            }
        }
        return 0;
    }

    /**
     * onTcpInput passes the incoming header's dest as srcPort and its source as dstPort, so the
     * match is from the local side. Returns null when nothing matches.
     */
    private TCPConnection findConnection(IOSDevice device, short srcPort, short dstPort) {

        synchronized (mConnections) {

            for (int i = 0; i < mConnections.size(); i++) {
                TCPConnection conn = mConnections.get(i);
                if ((conn.device == device) && (srcPort == conn.source) && (dstPort == conn.dest)) {
                    return conn;
                }
            }
        }

        return null;
    }
    
    /**
     * Delayed ACK for received data, scheduled by onDataInput ACK_TIMEOUT milliseconds ahead.
     */
    class AckTask extends TimerTask {

        private TCPConnectionUSB mConn;
        /**
         * Set once any later segment is sent or received on the connection; the Timer still runs
         * the task, but run then sends nothing.
         */
        private boolean mDontAck;
        
        AckTask(TCPConnectionUSB conn) {
            mConn = conn;
        }

        public void dontAck() {
            mDontAck = true;
        }
        
        @Override
        public void run() {
            // An ACK is sent only if nothing has gone out for ACK_TIMEOUT and no other segment has
            // already taken over this task. The task runs ACK_TIMEOUT after the data came, so a
            // segment sent in that same millisecond does not hold back the ACK of the data.
            if ((System.currentTimeMillis() - mConn.lastAckTime) >= ACK_TIMEOUT && !mDontAck) {
                // The empty ACK carries the current txAckSeq, so it covers all data buffered so
                // far.
                sendTCPUSB(mConn, TCPHeader.TCP_FLAG_ACK, null);
            }
        }
    }
    
    /**
     * Holds one listener and replaces any earlier one; null is allowed because every call site
     * checks for it.
     */
    public void setIOSSocketListener(IOSSocketListener listener) {
        mListener = listener;
    }
    
    /**
     * Returns null for a null device or one of neither type. A USB connection comes back still
     * CONNECTING, right after its SYN; connectBlock waits for the handshake. dest & 0xffff turns a
     * negative short into its unsigned port, so -3 becomes 65533.
     */
    public TCPConnection connect(IOSDevice iosDevice, short dest) throws IOException {
        TCPConnection retval = null;
        
        if (iosDevice == null) {
            return null;
        }
        
        if (iosDevice instanceof IOSDeviceTCP) {
            retval = connectTCP((IOSDeviceTCP)iosDevice, dest & 0xffff);
        } else if (iosDevice instanceof IOSDeviceUSB) {
            retval = connectUSB((IOSDeviceUSB)iosDevice, dest);
        }
        
        return retval;
    }

    /**
     * connect blocks up to 10000 ms and throws IOException on failure. The connection is never put
     * in mConnections, and the listener hears SOCKET_CONNECTED before the connection is returned.
     */
    private TCPConnection connectTCP(IOSDeviceTCP device, int dest) throws IOException {

        InetAddress address = device.getIpAddress();
        Socket socket = new Socket();
        socket.setSoTimeout(DEFAULT_SOCKET_TIMEOUT);
        socket.connect(new InetSocketAddress(address, dest), 10000);

        if (socket.isConnected()) {

            TCPConnectionTCP conn = new TCPConnectionTCP();
            conn.device = device;
            conn.dest = dest;
            conn.source = (short) socket.getLocalPort();
            conn.state = TCPConnection.STATE_CONNECTED;
            conn.socket = socket;
            conn.inputStream = socket.getInputStream();
            conn.outputStream = socket.getOutputStream();

            if (mListener != null) {
                mListener.onEvent(IOSSocketListener.SOCKET_CONNECTED, conn);
            }

            return conn;
        }

        return null;
    }

    /**
     * Claims the device's listener slot. Then, under mConnectLock, it picks a local port, builds
     * the connection with both buffers, and sends a SYN. Returns null if the SYN cannot be sent;
     * otherwise onTcpInput completes the handshake later.
     */
    private TCPConnection connectUSB(IOSDeviceUSB device, short dest) {

        if (device.getDeviceListener() == null) {
            device.setDeviceListener(this);
        }

        // each device can only be used by one ioSocketManager
        if (device.getDeviceListener() != this) {
            TransferLog.e("Warning, socket managers competing for the same IOSDevice");
            // From here on, this device's segments reach only this manager's onTcpInput.
            device.setDeviceListener(this);
        }

        TCPConnectionUSB conn = null;

        mConnectLock.lock();
        try {
            conn = new TCPConnectionUSB();
            TCPHeader header = new TCPHeader();
            header.setFlagSYN(true);
            header.setDest(dest);
            header.setSource(getFreePort());
            conn.window = 512;
            header.setWindow(conn.window);
            conn.state = TCPConnection.STATE_CONNECTING;
            conn.source = header.getSource();
            conn.dest = header.getDest();
            conn.device = device;
            conn.inBuf = ByteBuffer.allocate(TCPConnectionUSB.INBUF_SIZE);
            conn.outBuf = ByteBuffer.allocate(TCPConnectionUSB.OUTBUF_SIZE);

            // The connection is registered before its SYN is sent, since the device's SYN+ACK may
            // arrive before sendTCP returns. On failure it is removed and null is returned.
            synchronized (mConnections) {
                mConnections.add(conn);
            }
            if (!device.sendTCP(header, null)) {
                TransferLog.e("Failed sendTCP in connect()");
                synchronized (mConnections) {
                    mConnections.remove(conn);
                }
                conn = null;
            }
        } finally {
            mConnectLock.unlock();
        }

        return conn;
    }
    
    
    /**
     * Plain TCP connects directly, since connectTCP already blocks. For USB, mConnectLock is held
     * from before the SYN until await releases it, so onConnection cannot signal before the wait
     * starts. Each slice adds 500 to waited even when woken early, so the limit is 120 waits. A
     * stopped device or that limit marks the connection DEAD and removes it.
     */
    public TCPConnection connectBlock(IOSDevice device, short dest) throws IOException, InterruptedException {

        if (device instanceof IOSDeviceTCP) {
            return connectTCP((IOSDeviceTCP)device, dest & 0xffff);
        }

        mConnectLock.lock();

        TCPConnection conn = connect(device, dest);
        mConnBlock = conn;
        try {
            long waited = 0;
            while (conn != null && conn.state != TCPConnection.STATE_CONNECTED &&
                   conn.state != TCPConnection.STATE_DEAD && conn.state != TCPConnection.STATE_REFUSED) {
                if (conn.device.isStopped() || waited >= DEFAULT_SOCKET_TIMEOUT) {
                    conn.state = TCPConnection.STATE_DEAD;
                    synchronized (mConnections) {
                        mConnections.remove(conn);
                    }
                    break;
                }
                mConnected.await(500, TimeUnit.MILLISECONDS);
                waited += 500;
            }
        } finally {
            mConnBlock = null;
            mConnectLock.unlock();
        }

        // A refused or dead connection maps to null: callers cannot read its state.
        if (conn != null && (conn.state == TCPConnection.STATE_DEAD
                || conn.state == TCPConnection.STATE_REFUSED)) {
            return null;
        }

        return conn;
    }
    
    /**
     * A timeout of 0 becomes DEFAULT_SOCKET_TIMEOUT instead of Java's 0, which means no limit; the
     * old timeout is restored after a normal read. Reads straight into buf's backing array, so buf
     * must be array-backed, and advances its position by the count. Returns -1 at end of stream. A
     * timeout arrives as SocketTimeoutException through sneakyThrow, not as 0.
     */
    private int readTCP(TCPConnectionTCP conn, ByteBuffer buf, int timeout) {

        try {
            int oldTimeout = conn.socket.getSoTimeout();
            if (oldTimeout != timeout) {
                conn.socket.setSoTimeout(timeout == 0 ? DEFAULT_SOCKET_TIMEOUT : timeout);
            }

            int ret = conn.inputStream.read(buf.array(), buf.position(), buf.remaining());
            if (oldTimeout != timeout) {
                conn.socket.setSoTimeout(oldTimeout);
            }
            if (ret < 0) {
                return -1;
            }

            mTotalBytesReceived += ret;
            ((Buffer) buf).position(buf.position() + ret);

            return ret;
        } catch (SocketTimeoutException e) {
            throw sneakyThrow(e);
        } catch (SocketException e) {
            TransferLog.e("Socket was closed from the other end");
            throw sneakyThrow(e);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Non-blocking: copies min(buf.remaining(), pending) bytes and returns that count, which is 0
     * when nothing is pending and never -1. The read lock is reentrant, so readBlockUSB can call
     * this while holding it.
     */
    private int readUSB(TCPConnectionUSB conn, ByteBuffer buf) {

        conn.mReadLock.lock();

        int bytesToRead = buf.remaining();
        int inBufLevel = conn.inBuf.position();
        int bytesAvailable = inBufLevel - conn.readPosition;
        bytesToRead = bytesToRead > bytesAvailable ? bytesAvailable : bytesToRead;
        
        if (bytesToRead != 0) {
            buf.put(conn.inBuf.array(), conn.readPosition, bytesToRead);
            conn.readPosition += bytesToRead;
            // Once fully drained, both ends return to 0, so the space is reused without copying.
            if (conn.readPosition == conn.inBuf.position()) {
                conn.readPosition = 0;
                ((Buffer) conn.inBuf).clear();
            } else if (conn.readPosition > (TCPConnectionUSB.INBUF_SIZE / 2)) {
                // move the unread bytes back to the start of the buffer
                int pos = conn.inBuf.position();
                ((Buffer) conn.inBuf).position(0);
                // Runs once more than 131072 bytes are consumed. With end 200000 and readPosition
                // 140000, the 60000 unread bytes move to 0..59999 and the end becomes 60000. The
                // copy reads from a clone because source and target overlap in one array.
                conn.inBuf.put(conn.inBuf.array().clone(), conn.readPosition, pos - conn.readPosition);
                ((Buffer) conn.inBuf).position(pos - conn.readPosition);
                conn.readPosition = 0;
            }
        }
        
        conn.mReadLock.unlock();

        if (bytesToRead >= 0) {
            mTotalBytesReceived += bytesToRead;
        }

        return bytesToRead;

    }
    
    /**
     * Writes all remaining bytes of an array-backed payload and marks them consumed by moving
     * position to limit. Failures surface as IOException, so the method only returns true.
     */
    private boolean sendTCP(TCPConnectionTCP conn, ByteBuffer payload) throws IOException {
        conn.outputStream.write(payload.array(), payload.position(), payload.remaining());
        ((Buffer) payload).position(payload.limit());
        return true;
    }
    
    /**
     * Returns -1 if the device is stopped on entry or the connection is CLOSED while waiting, 0
     * when the timeout passes, and otherwise readUSB's count. It waits in 500 ms slices, or in one
     * slice of the timeout if that is shorter; a timeout of 0 waits until data arrives or the
     * device stops. slept counts whole slices, so a timeout of 1200 waits through slices ending at
     * 500, 1000 and 1500 ms.
     */
    private int readBlockUSB(TCPConnectionUSB conn, ByteBuffer buffer, long timeout) throws InterruptedException {

        if (conn.device.isStopped()) {
            return -1;
        }

        // wait for more data
        conn.mReadLock.lock();
        try {
            // The loop rechecks after each wake, so readUSB runs only once unread bytes exist.
            while (conn.inBuf.position() == conn.readPosition) {
                boolean signaled = false;
                
                //Just so that we don't keep this lock indef if difference between conn and its device + abrupt disconnect
                long sleepTime = 500;
                long slept = 0;
                if(timeout > 0 && timeout < sleepTime){
                    sleepTime = timeout;
                }

                while (!signaled && (slept < timeout || timeout == 0) && !conn.device.isStopped()) {
                    // destroyConnectionUSB does not signal, so a waiter notices CLOSED within one
                    // slice. If only the loop condition sees the stop, the result is 0, and the
                    // next call returns -1 at the top.
                    if (conn.device.isStopped() || conn.state == TCPConnection.STATE_CLOSED) {
                        return -1;
                    }
                    signaled = conn.mDataAvailable.await(sleepTime, TimeUnit.MILLISECONDS);
                    slept += sleepTime;
                }

                if (!signaled) {
                    return 0;
                }
            }

            return readUSB(conn, buffer);
        } finally {
            conn.mReadLock.unlock();
        }
    }
    
    /**
     * Returns 0 for null or an unknown type. Timeouts differ by transport: USB returns 0, while
     * plain TCP casts timeout to int and throws SocketTimeoutException.
     */
    public int readBlock(TCPConnection conn, ByteBuffer buffer, long timeout) throws InterruptedException, IOException {

        if (conn == null) {
            return 0;
        }

        int ret = 0;

        if (conn instanceof TCPConnectionTCP) {
            ret = readTCP((TCPConnectionTCP)conn, buffer, (int)timeout);
        }
        else if (conn instanceof TCPConnectionUSB) {
            ret = readBlockUSB((TCPConnectionUSB)conn, buffer, timeout);
        }

        return ret;
    }
    
    /**
     * No limit for USB; for plain TCP, readTCP turns the 0 into DEFAULT_SOCKET_TIMEOUT.
     */
    public int readBlock(TCPConnection conn, ByteBuffer buffer) throws InterruptedException, IOException {
        return readBlock(conn, buffer, 0);
    }
    
    /**
     * Closes the streams, then the socket. The state stays as it was, and no listener event is
     * raised.
     */
    private void closeTCP(TCPConnectionTCP conn) {
        try {
            conn.outputStream.close();
            conn.inputStream.close();
            conn.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeUSB(TCPConnectionUSB connection) {
        if (connection != null) {
            destroyConnectionUSB(connection);
        }
    }

    /**
     * Idempotent: a second call sees CLOSED and returns. The state change and removal from
     * mConnections happen under the read lock, so readers and routing see the close together; the
     * RST goes out after unlocking.
     */
    private void destroyConnectionUSB(TCPConnectionUSB connection) {
        connection.mReadLock.lock();
        if (connection == null || connection.state == TCPConnection.STATE_CLOSED) {
            connection.mReadLock.unlock();
            return;
        }

        boolean send_rst = false;
        // A RST is sent from INITIAL, CONNECTING, CONNECTED or CLOSING, but not from REFUSED or
        // DEAD. A RST received while CONNECTED also ends here, so a RST is sent in reply.
        if ((connection.state == TCPConnection.STATE_CLOSING || connection.state == TCPConnection.STATE_INITIAL) || (connection.state == TCPConnection.STATE_CONNECTED || connection.state == TCPConnection.STATE_CONNECTING)) {
            send_rst = true;
        }

        connection.state = TCPConnection.STATE_CLOSED;

        if (mListener != null) {
            mListener.onEvent(IOSSocketListener.SOCKET_CLOSED, connection);
        }
        synchronized (mConnections) {
            mConnections.remove(connection);
        }

        connection.mReadLock.unlock();

        if (send_rst) {
            sendTCPUSB(connection, TCPHeader.TCP_FLAG_RST, null);
        }
    }
    
    /**
     * Device events are ignored; a stopped device is noticed through isStopped in the read,
     * connect and overflow loops.
     */
    @Override
    public void onDeviceEvent(IOSDeviceUSB device, int event) {
    }

    /**
     * Sends the whole remaining payload as one ACK segment, then advances txSeq, so the segment
     * carries the sequence of its first byte: with txSeq 1, 100 bytes go out with seq 1 and txSeq
     * becomes 101.
     */
    private boolean sendUSB(TCPConnectionUSB connection, ByteBuffer payload) {
        int dataLen = payload.remaining();
        boolean ret = sendTCPUSB(connection, TCPHeader.TCP_FLAG_ACK, payload);
        connection.txSeq += dataLen;
        return ret;
    }
            
    /**
     * Synchronized on the manager, the same monitor as onTcpInput, so the Timer's ACK waits while
     * input is processed. Each segment carries the current txAckSeq, so each counts as an ACK: it
     * stamps lastAckTime and disarms the pending AckTask. The given flags are ORed with the flags
     * the new header starts with.
     */
    private synchronized boolean sendTCPUSB(TCPConnectionUSB connection, short flags, ByteBuffer payload) {
        TCPHeader hdr = new TCPHeader();
        hdr.setDest((short)connection.dest);
        hdr.setSource((short)connection.source);
        hdr.setSeq(connection.txSeq);
        hdr.setAckSeq(connection.txAckSeq);
        hdr.setWindow(connection.window);
        hdr.setFlags((short)(flags | hdr.getFlags()));

        boolean ret = ((IOSDeviceUSB)connection.device).sendTCP(hdr, payload);
        connection.txAcked = connection.txAckSeq;
        connection.lastAckTime = System.currentTimeMillis();

        if (connection.ackTask != null) {
            connection.ackTask.dontAck();
        }
        return ret;
    }
    
    public boolean send(TCPConnection conn, ByteBuffer payload) throws IOException {

        if (conn == null) {
            return false;
        }

        boolean ret = false;
        if (conn instanceof TCPConnectionTCP) {
            ret = sendTCP((TCPConnectionTCP)conn, payload);
        }
        else if (conn instanceof TCPConnectionUSB) {
            ret = sendUSB((TCPConnectionUSB)conn, payload);
        }

        return ret;
    }
    
    /**
     * Runs under the manager's monitor, called from onTcpInput. If appending len bytes would reach
     * 262144, it drops the read lock and sleeps 8 ms at a time until readers drain the buffer;
     * position 262000 with len 144 already waits. While it waits, USB sends and other input on
     * this manager wait too. If the device stops meanwhile, the data is dropped unacknowledged.
     */
    private void onDataInput(TCPConnectionUSB conn, ByteBuffer data, int len) {

        conn.mReadLock.lock();
        while (conn.inBuf.position() + len >= TCPConnectionUSB.INBUF_SIZE) {
            conn.mReadLock.unlock();
            TransferLog.w("inBuf overflow, pausing..");

            // give up if the device was stopped
            if (conn.device.isStopped()) {
                return;
            }
            try {
                Thread.sleep(8);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            conn.mReadLock.lock();
        }

        // The ack number advances and a new AckTask is set to acknowledge these bytes 8 ms later,
        // unless another segment does first.
        conn.txAckSeq += len;
        conn.ackTask = new AckTask(conn);
        mTimer.schedule(conn.ackTask, ACK_TIMEOUT);
        conn.inBuf.put(data.array(), data.position(), len);
        conn.rxReceived += len;
        // Wakes one waiting reader; the listener is told only after the lock is released.
        conn.mDataAvailable.signal();
        conn.mReadLock.unlock();

        if (mListener != null) {
            mListener.onEvent(IOSSocketListener.SOCKET_READ, conn);
        }
    }
    
    public Context getContext() {
        return mContext;
    }
    
    public long getTotalBytesReceived() {
        return mTotalBytesReceived;
    }
    
    /**
     * Does nothing for null. A USB close sends RST and raises SOCKET_CLOSED; a plain TCP close
     * does neither.
     */
    public void close(TCPConnection connection) {
        if (connection == null) {
            return;
        }

        if (connection instanceof TCPConnectionTCP) {
            closeTCP((TCPConnectionTCP)connection);
        } else if (connection instanceof TCPConnectionUSB) {
            closeUSB((TCPConnectionUSB)connection);
        }
    }
    
    /**
     * The listener hears the event before the waiter wakes. signal wakes one thread; a
     * connectBlock waiting on another connection rechecks at its next 500 ms timeout.
     */
    private void onConnection(TCPConnection conn, int signal) {

        if (mListener != null) {
            mListener.onEvent(signal, conn);
        }

        mConnectLock.lock();
        mConnected.signal();
        mConnectLock.unlock();
    }
    
    /**
     * Routes a segment by reversing its ports and copies the peer's seq, ack and window into the
     * connection. A RST is reported as SOCKET_RESET, with its payload logged as UTF-8, in any
     * state. While CONNECTING, a RST means refused and a SYN+ACK completes the handshake. While
     * CONNECTED, a RST closes the connection and an ACK-flagged segment delivers data.
     */
    @Override
    public synchronized void onTcpInput(IOSDeviceUSB device, TCPHeader inHeader, ByteBuffer data, int length) {

        TCPConnection genericConn = findConnection(device, inHeader.getDest(), inHeader.getSource());
        if (genericConn == null) {
            TransferLog.e("Error in onTcpInput, conn == null");
            return;
        }
        
        TCPConnectionUSB conn = (TCPConnectionUSB)genericConn;
        
        // Any incoming segment disarms the pending ACK; the data path schedules a fresh one.
        if (conn.ackTask != null) {
            conn.ackTask.dontAck();
        }

        conn.rxSeq = inHeader.getSeq();
        conn.rxAckSeq = inHeader.getAckSeq();
        conn.window = inHeader.getWindow();

        if (inHeader.getFlagRST()) {

            try {
                String reason = new String(data.array(), data.position(), length, "UTF-8");
                TransferLog.e("Connection (" + conn.source + "/" + conn.dest + ") was reset: " + reason);
                if (mListener != null) {
                    mListener.onEvent(IOSSocketListener.SOCKET_RESET, conn);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (conn.state == TCPConnection.STATE_CONNECTING) {

            if (inHeader.getFlagRST()) {
                TransferLog.e("Connection refused");
                conn.state = TCPConnection.STATE_REFUSED;
                synchronized (mConnections) {
                    mConnections.remove(conn);
                }
                onConnection(conn, IOSSocketListener.SOCKET_REFUSED);
            } else if (inHeader.getFlagSYN() && inHeader.getFlagACK()) {
                // The SYN counts as one sequence number each way, so txSeq and txAckSeq both go
                // from 0 to 1; the ACK sent next ends the handshake.
                conn.txSeq++;
                conn.txAckSeq++;
                conn.rxReceived = conn.rxSeq;
                conn.state = TCPConnection.STATE_CONNECTED;
                sendTCPUSB(conn, TCPHeader.TCP_FLAG_ACK, null);
                onConnection(conn, IOSSocketListener.SOCKET_CONNECTED);
            }
        } else if (conn.state == TCPConnection.STATE_CONNECTED) {

            if (inHeader.getFlagRST()) {
                TransferLog.e("RST when in CONNECTED state");
                destroyConnectionUSB(conn);
            } else if (inHeader.getFlagACK()) {
                onDataInput(conn, data, length);
            } else {
                TransferLog.w("Weird flags from devicelist: " + Integer.toHexString(inHeader.getFlags()));
            }
        }
    }
    
    /**
     * Non-blocking: USB returns the buffered bytes or 0. Plain TCP waits 1 ms and, if nothing
     * arrives, throws SocketTimeoutException through sneakyThrow instead of returning 0.
     */
    public int read(TCPConnection conn, ByteBuffer buf) throws IOException {

        if (conn == null) {
            return 0;
        }

        int ret = 0;
        if (conn instanceof TCPConnectionUSB) {
            ret = readUSB((TCPConnectionUSB)conn, buf);
        }
        else if (conn instanceof TCPConnectionTCP) {
            ret = readTCP((TCPConnectionTCP)conn, buf, 1);
        }

        return ret;
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception propagates unchanged. T is inferred as
        // RuntimeException at call sites, and the return type only lets callers write throw so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
