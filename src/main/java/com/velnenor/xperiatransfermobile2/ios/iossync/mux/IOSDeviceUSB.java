/*
 * Drives the usbmux link to one iOS device over an Android USB connection. The constructor starts
 * a WaiterThread that sends a version packet and then loops on requestWait. Completed outbound
 * requests go back to a pool, while each inbound completion is reassembled into whole mux packets
 * by onUsbInput and then queued again. Version replies mark the device active and raise
 * DEVICE_CONNECTED, and TCP packets go to the IOSDeviceListener. Outbound data is framed by
 * sendMux and queued by sendUsb, and stop() moves mState from 1 to 2, ends the thread and closes
 * the connection.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.mux;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.TrustEstablisher;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Connection etc for a single IOS device. States, MUX etc are here.
 */
public class IOSDeviceUSB implements IOSDevice {
    private static final boolean DEBUG = false;

    private static final String KEY = "usb";

    private int mFd;

    private IOSDeviceListener mListener;

    private UsbDevice mUsbDevice;

    private UsbInterface mIfc;

    private UsbDeviceConnection mConnection;

    /**
     * Device serial; for USB device version 11 and above a dash is inserted after the first 8
     * chars.
     */
    private String mSerial;

    /**
     * Inbound requests are queued on mIn and outbound ones on mOut; the waiter thread tells
     * completions apart by comparing against mOut.
     */
    private UsbEndpoint mIn;

    private UsbEndpoint mOut;

    /**
     * Set once the device has answered the version packet.
     */
    private boolean mActive;

    private String mUuid;

    /**
     * Events passed to IOSDeviceListener.onDeviceEvent.
     */
    public static final int DEVICE_CONNECTED = 1;

    public static final int DEVICE_REMOVED = 2;

    /**
     * Protocol numbers are written as the first int of every mux header, and onUsbInput dispatches
     * on them.
     */
    public static final int PROTOCOL_TCP = 6;

    public static final int PROTOCOL_VERSION = 0;

    /**
     * Size of a single receive request on the input endpoint.
     */
    public static final int USB_MRU = 0x4000;

    public static final int USB_MTU = 0xc000;

    /**
     * Size of the buffers holding a whole mux packet.
     */
    public static final int DEVICE_MRU = 0x10000;

    /**
     * Replaced by rePair and cleared by stop(); its mStop flag is read and written under
     * mWaiterThreadLock.
     */
    private WaiterThread mWaiterThread;

    /**
     * Recycles outbound UsbRequest objects; the waiter thread returns each one once its transfer
     * completes.
     */
    private UsbRequestPool mUsbRequestOutPool = new UsbRequestPool();

    /**
     * Outbound messages awaiting completion are added by sending threads and removed by the waiter
     * thread, so every access locks the list.
     */
    private LinkedList<UsbMessage> mOutMessages = new LinkedList<UsbMessage>();

    /**
     * Inbound messages awaiting completion; only WaiterThread.run adds entries, through
     * receiveUsb, and removes them.
     */
    private LinkedList<UsbMessage> mInMessages = new LinkedList<UsbMessage>();

    /**
     * Sometimes a usb packet will split into two frames, when that happens accumulate the
     * partial packet here.
     */
    private ByteBuffer packetBuffer;

    private final MuxCallback mCb;

    /**
     * Set by callers through setReconnecting and cleared by onReady.
     */
    private boolean mIsReconnecting;

    private final Context mContext;

    /**
     * Guards the WaiterThread stop flag and the swap of mWaiterThread, so a dying thread can tell
     * a requested stop from a failure.
     */
    private final Object mWaiterThreadLock = new Object();

    /**
     * 1 while open, 2 once stopped.
     */
    private int mState;

    public IOSDeviceUSB(UsbDevice usbDevice, UsbInterface ifc, UsbDeviceConnection connection,
            UsbEndpoint in, UsbEndpoint out, Context context, MuxCallback cb) {
        mCb = cb;
        mUsbDevice = usbDevice;
        mIfc = ifc;
        mConnection = connection;
        mSerial = addHyphenToSerialIfNeeded(connection.getSerial(), usbDevice.getVersion());
        // The escrow bag is kept under the UDID, which is the serial
        mUuid = mSerial;
        mIn = in;
        mOut = out;
        mFd = connection.getFileDescriptor();
        mActive = false;
        packetBuffer = ByteBuffer.allocate(DEVICE_MRU);
        mState = 1;
        mContext = context;

        // Must exist before the waiter thread starts, because the thread first calls sendVersion,
        // which reaches mTrustEstablisher.start() inside sendMux.
        mTrustEstablisher = new TrustEstablisher(context, this);

        mWaiterThread = new WaiterThread();
        mWaiterThread.start();
    }

    /**
     * Takes the major number before the first dot of the USB device version, e.g. "12.01" gives
     * 12. At 11 or above, a 24-character serial becomes its first 8 characters, a dash, then the
     * other 16. A major part that is not a number falls back to the unchanged serial.
     */
    private String addHyphenToSerialIfNeeded(String serial, String deviceVersion) {
        String serialHex;
        try {
            String majorDeviceVersion = deviceVersion.substring(0, deviceVersion.indexOf('.'));
            int majorVersion = Integer.parseInt(majorDeviceVersion);
            if (majorVersion >= DEVICE_VERSION_11) {
                serialHex = serial.substring(0, CHIP_ID_LENGTH) + "-" + serial.substring(CHIP_ID_LENGTH);
            } else {
                serialHex = serial;
            }
        } catch (NumberFormatException e) {
            TransferLog.e("Failed to get device version Int");
            serialHex = serial;
        }
        return serialHex;
    }

    /**
     * Reads mListener once into a local so that stop() clearing it cannot null it between the
     * check and the call.
     */
    private void onTcpInput(final TCPHeader tcpHeader, final ByteBuffer bb, final int length) {
        IOSDeviceListener listener = mListener;
        if (listener != null) {
            listener.onTcpInput(this, tcpHeader, bb, length);
        }
    }

    /**
     * The buffer's position is the count of bytes the request delivered, and the first two ints
     * are the protocol and the total packet length including the 8-byte header. A packet whose
     * length matches the bytes received is handled at once; otherwise bytes gather in
     * packetBuffer. For example, a length of 20000 first arrives as 16384 bytes (one USB_MRU read)
     * that are stashed, then 3616 bytes complete it.
     */
    private void onUsbInput(final UsbMessage usbMessage) {
        int position = usbMessage.bb.position();
        ((Buffer) usbMessage.bb).position(0);
        int protocol = usbMessage.bb.getInt();
        int length = usbMessage.bb.getInt();
        if (packetBuffer.position() != 0) {
            // If appending would pass DEVICE_MRU, the partial packet is discarded and these bytes
            // are dropped as well.
            if (packetBuffer.position() + position > packetBuffer.capacity()) {
                TransferLog.e("packetBuffer overflow!");
                ((Buffer) packetBuffer).position(0);
                return;
            }

            packetBuffer.put(usbMessage.bb.array(), 0, position);
            // Offset 4 of the first fragment holds the full packet length; until the accumulated
            // count reaches it, keep waiting.
            if (packetBuffer.getInt(4) != packetBuffer.position()) {
                return;
            }
            ((Buffer) packetBuffer).flip();
            ((Buffer) usbMessage.bb).position(0);
            // The receive buffer is DEVICE_MRU bytes, so the whole reassembled packet fits; after
            // the copy its position is the packet size, which then stands for the received count.
            usbMessage.bb.put(packetBuffer);
            position = usbMessage.bb.position();
            ((Buffer) packetBuffer).clear();
            ((Buffer) usbMessage.bb).position(0);
            protocol = usbMessage.bb.getInt();
            length = usbMessage.bb.getInt();
        } else {
            // A first fragment shorter than its declared length starts a reassembly in
            // packetBuffer.
            if (position != length) {
                packetBuffer.put(usbMessage.bb.array(), 0, position);
                return;
            }
        }
        switch (protocol) {
            case PROTOCOL_VERSION: {
                // version packet: skip version major, version minor and features
                usbMessage.bb.getInt();
                usbMessage.bb.getInt();
                usbMessage.bb.getInt();
                // Only the reply to the version packet sets the device active.
                mActive = true;
                IOSDeviceListener listener = mListener;
                if (listener != null) {
                    listener.onDeviceEvent(this, DEVICE_CONNECTED);
                }
                break;
            }
            case PROTOCOL_TCP: {
                TCPHeader tcpHeader = TCPHeader.fromBuffer(usbMessage.bb);
                // The payload length excludes the 8-byte mux header and the TCP header.
                onTcpInput(tcpHeader, usbMessage.bb, position - 8 - TCPHeader.TCP_HEADER_SIZE);
                break;
            }
            default: {
                TransferLog.e("Error: Got protocol " + protocol);
            }
        }
    }

    /**
     * Queues a receive of amountToReceive bytes into buffer on the input endpoint.
     */
    private boolean receiveUsb(UsbRequest request, ByteBuffer buffer, int amountToReceive) {
        // Refused once stop() has set state 2.
        if (mState == 2) {
            TransferLog.e("Tried to receive on closed device!");
            return false;
        }
        UsbMessage entry = new UsbMessage(request, buffer, amountToReceive);
        // The client data ties the request back to its message, so the waiter thread finds the
        // buffer when requestWait returns this request.
        request.setClientData(entry);
        mInMessages.add(entry);
        return request.queue(buffer, amountToReceive);
    }

    class UsbMessage {
        ByteBuffer bb;

        UsbRequest request;

        int length;

        UsbMessage(UsbRequest request, ByteBuffer bb, int length) {
            this.request = request;
            this.bb = bb;
            this.length = length;
        }
    }

    /**
     * Reused in last-in first-out order; a new UsbRequest is made only when the pool is empty, and
     * null requests are not pooled.
     */
    private class UsbRequestPool {
        LinkedList<UsbRequest> mList = new LinkedList<UsbRequest>();

        public synchronized UsbRequest get() {
            if (mList.isEmpty()) {
                return new UsbRequest();
            }
            return mList.removeLast();
        }

        public synchronized void returnToPool(UsbRequest request) {
            if (request != null) {
                mList.addLast(request);
            }
        }
    }

    private class WaiterThread extends Thread {
        public boolean mStop;

        public WaiterThread() {
            setName("USBWaiter");
        }

        @Override
        public void run() {
            try {
                // Version 1.0 is sent first; the device's reply is what onUsbInput turns into
                // DEVICE_CONNECTED.
                sendVersion(0x1, 0x0);
                // One DEVICE_MRU buffer and one inbound request are reused for every read, and
                // each read asks for at most USB_MRU bytes.
                ByteBuffer buffer = ByteBuffer.allocate(DEVICE_MRU);
                UsbRequest request = new UsbRequest();
                request.initialize(mConnection, mIn);
                receiveUsb(request, buffer, USB_MRU);

                int emptyReturnCount = 0;
                while (true) {
                    synchronized (mWaiterThreadLock) {
                        if (mStop) {
                            TransferLog.i("receiveUSB thread stopped");
                            return;
                        }
                    }
                    request = null;
                    try {
                        request = mConnection.requestWait();
                    } catch (NullPointerException npe) {
                        // mConnection is cleared by stop()
                        npe.printStackTrace();
                    }
                    if (request == null) {
                        TransferLog.w("requestWait returned null");
                        // Four nulls in a row end the thread: counts 0 to 2 are incremented with a
                        // 50 ms pause, and the fourth null sees 3 and returns; any non-null result
                        // resets the count.
                        if (emptyReturnCount >= 3) {
                            TransferLog.e("Too many nulls in requestWait; stop receiveUSB");
                            return;
                        }
                        emptyReturnCount++;
                        Thread.sleep(50);
                        continue;
                    }
                    emptyReturnCount = 0;
                    UsbMessage entry = (UsbMessage)request.getClientData();
                    // Outbound completions only release their message and return the request to
                    // the pool.
                    if (request.getEndpoint() == mOut) {
                        synchronized (mOutMessages) {
                            mOutMessages.remove(entry);
                        }
                        mUsbRequestOutPool.returnToPool(request);
                    } else {
                        mInMessages.remove(entry);
                        if (entry.bb.position() > 0) {
                            // process received content immediately
                            onUsbInput(entry);
                        }
                        // The same request and buffer are queued again right after processing, so
                        // one inbound read is outstanding at a time.
                        receiveUsb(request, buffer, USB_MRU);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                boolean stopped;
                synchronized (mWaiterThreadLock) {
                    stopped = mStop;
                }
                // A throw after stop() or rePair() has set mStop is expected and not reported; any
                // other one is passed to MuxCallback through onFailure.
                if (!stopped) {
                    onFailure();
                }
            }
        }
    }

    public IOSDeviceListener getDeviceListener() {
        return mListener;
    }

    @Override
    public NSObject getEscrowBag() {
        return CommandCenter.getInstance().getEscrowBag(mUuid);
    }

    public String getName() {
        return mUsbDevice.getDeviceName();
    }

    public String getSerial() {
        return mSerial;
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    @Override
    public String getUuid() {
        // Returns the serial, not mUuid, so setUuid changes the escrow-bag key and toString but
        // not this value.
        return getSerial();
    }

    public boolean isActive() {
        return mActive;
    }

    @Override
    public boolean isReconnecting() {
        return mIsReconnecting;
    }

    @Override
    public boolean isStopped() {
        // Becomes true once stop() has closed and cleared the connection.
        return mConnection == null;
    }

    public void onFailure() {
        mCb.onFailure(this);
    }

    public void onPasswordProtected() {
        mCb.onPasswordProtected(this);
    }

    public void onReady() {
        // Readiness ends any reconnect in progress before the callback runs.
        mIsReconnecting = false;
        mCb.onReady(this);
    }

    public void onRemove() {
        mCb.onRemove(this);
    }

    private TrustEstablisher mTrustEstablisher;

    /**
     * Stops the current waiter thread and starts a new one, which sends a fresh version packet and
     * so starts the trust establisher again through sendMux.
     */
    public void rePair() {
        if (mTrustEstablisher == null) {
            mTrustEstablisher = new TrustEstablisher(mContext, this);
        }

        synchronized (mWaiterThreadLock) {
            mWaiterThread.mStop = true;
            mWaiterThread.interrupt();
        }
        mWaiterThread = new WaiterThread();
        mWaiterThread.start();
    }

    /**
     * Frames a mux packet as protocol, total length, then header and payload; a version packet is
     * 8 + 12 = 20 bytes. A header with more bytes than its protocol's size overflows the allocated
     * buffer.
     */
    public boolean sendMux(final int protocol, final ByteBuffer header, final ByteBuffer bb) {
        int headerLength = 0;
        switch (protocol) {
            case PROTOCOL_VERSION: {
                headerLength = 12;
                // Every version packet, including those sent after rePair, starts trust
                // establishment.
                mTrustEstablisher.start();
                break;
            }
            case PROTOCOL_TCP: {
                headerLength = TCPHeader.TCP_HEADER_SIZE;
                break;
            }
            default: {
                // send failure
                TransferLog.e("Unsupported protocol");
            }
        }
        int length = 8 + headerLength + (bb != null ? bb.remaining() : 0);
        ByteBuffer data = ByteBuffer.allocate(length);
        data.putInt(protocol);
        data.putInt(length);
        data.put(header);
        if (bb != null) {
            data.put(bb);
            ((Buffer) bb).position(bb.limit());
        }
        return sendUsb(data, length);
    }

    public boolean sendTCP(TCPHeader header, ByteBuffer bb) {
        return sendMux(PROTOCOL_TCP, header.getData(), bb);
    }

    /**
     * Sends the amount of the buffer, regardless of actual buffer contents.
     */
    public boolean sendUsb(ByteBuffer buffer, int amountToSend) {
        // Only an open device (state 1) may send.
        if (mState != 1) {
            TransferLog.e("Tried to send on closed device!");
            return false;
        }
        UsbRequest request = mUsbRequestOutPool.get();
        // Pooled requests may be reused, so each one is initialized for this connection and the
        // output endpoint every time.
        request.initialize(mConnection, mOut);
        UsbMessage entry = new UsbMessage(request, buffer, amountToSend);
        request.setClientData(entry);
        // The message stays listed until the waiter thread sees its completion.
        synchronized (mOutMessages) {
            mOutMessages.add(entry);
        }
        return request.queue(buffer, amountToSend);
    }

    /**
     * Major is written big-endian while minor and the features word are byte-reversed;
     * sendVersion(1, 0) writes 1, 0 and 0. The position is reset so that sendMux copies all 12
     * bytes.
     */
    public boolean sendVersion(int major, int minor) {
        ByteBuffer data = ByteBuffer.allocate(12);
        data.putInt(major);
        data.putInt(Integer.reverseBytes(minor));
        data.putInt(Integer.reverseBytes(0));
        ((Buffer) data).position(0);
        return sendMux(PROTOCOL_VERSION, data, null);
    }

    public void setDeviceListener(IOSDeviceListener listener) {
        mListener = listener;
    }

    @Override
    public void setEscrowBag(NSObject escrowBag) {
        CommandCenter.getInstance().setEscrowBag(mUuid, escrowBag);
    }

    public void setReconnecting(boolean reconnecting) {
        mIsReconnecting = reconnecting;
    }

    @Override
    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    @Override
    public void stop() {
        TransferLog.d();
        // The listener hears DEVICE_REMOVED once and is then detached, so it receives no later
        // events.
        IOSDeviceListener listener = mListener;
        if (listener != null) {
            listener.onDeviceEvent(this, DEVICE_REMOVED);
            mListener = null;
        }
        // State 2 makes sendUsb and receiveUsb refuse further work.
        mState = 2;
        synchronized (mWaiterThreadLock) {
            if (mWaiterThread != null) {
                // mStop is set before the connection closes, so a throw the waiter thread hits
                // once the connection is gone is not reported as a failure.
                mWaiterThread.mStop = true;
                mWaiterThread.interrupt();
                mWaiterThread = null;
            }
        }
        UsbDeviceConnection connection = mConnection;
        if (connection != null) {
            connection.close();
            // Clearing the field makes isStopped true; a later requestWait through it throws a
            // NullPointerException that the waiter loop catches.
            mConnection = null;
        }
    }

    @Override
    public String toString() {
        return "IOSDeviceUSB:" + mUuid;
    }

    /**
     * Receives DEVICE_CONNECTED events and TCP payloads from the waiter thread, and DEVICE_REMOVED
     * from whichever thread calls stop().
     */
    interface IOSDeviceListener {
        public void onDeviceEvent(IOSDeviceUSB device, int event);

        public void onTcpInput(IOSDeviceUSB device, TCPHeader tcpHeader, ByteBuffer bb, int length);
    }
}
