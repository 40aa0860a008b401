package com.velnenor.xperiatransfermobile2.standin.iphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in iPhone (stubs/host): an iPhone on the phone's USB port, reached the way the app
 * reaches a real one, through the USB host API ({@link UsbHost}) and usbmux. It answers the
 * usbmux version packet and usbmux's TCP (SYN / SYN+ACK, data with ACK, RST, no FIN) and runs,
 * per device port, lockdownd ({@link Lockdownd}) and the services lockdownd starts: the
 * notification proxy, springboardservices, mobilebackup2, AFC and house_arrest. What the phone
 * holds (its owner's contacts, messages, calendar, call history, photos, music, app documents
 * and its lockdown values) is built from a description by {@link IPhoneContent}. The person
 * holding the phone is played by {@link #tapTrust}, {@link #tapDontTrust}, {@link #lock} and
 * {@link #unlock}.
 */
public final class IPhone {
    static final int USBMUX_CONFIGURATION = 4;

    private static final int APPLE = 0x05ac;
    private static final int IPHONE_PRODUCT = 0x12a8;
    private static final Map<String, IPhone> sAttached = new ConcurrentHashMap<String, IPhone>();

    final IPhoneContent content;
    final Lockdownd lockdownd;
    final Mux mux = new Mux();
    private final UsbDevice mUsbDevice;
    private final Context mContext;

    private IPhone(Context context, IPhoneContent content) {
        mContext = context;
        this.content = content;
        lockdownd = new Lockdownd(this);
        mUsbDevice = buildUsbDevice(content.value("usbDeviceName"), content.value("usbVersion"),
                content.serial());
    }

    /** Installs the stand-in with no iPhone plugged in (a new phone, a new test). */
    public static void install() {
        for (IPhone phone : sAttached.values()) {
            phone.mux.reset();
        }
        sAttached.clear();
    }

    static IPhone get(String deviceName) {
        return sAttached.get(deviceName);
    }

    /** The iPhone plugged in now, or null. */
    public static IPhone attached() {
        for (IPhone phone : sAttached.values()) {
            return phone;
        }
        return null;
    }

    /**
     * Builds the iPhone described by a file and plugs it into this phone: it appears in the
     * USB device list and the system sends the attach broadcast.
     *
     * @param deviceValues "Key=Value" pairs that replace values of the description's "device".
     */
    public static IPhone attach(Context context, File description, String... deviceValues)
            throws IOException {
        IPhone phone = new IPhone(context, new IPhoneContent(context, description, deviceValues));
        sAttached.put(phone.mUsbDevice.getDeviceName(), phone);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(phone.mUsbDevice, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, phone.mUsbDevice));
        return phone;
    }

    /** Pulls the cable: the device leaves the device list and its connections break. */
    public void detach() {
        sAttached.remove(mUsbDevice.getDeviceName());
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(mUsbDevice);
        mux.reset();
        mContext.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, mUsbDevice));
    }

    /** The owner taps "Trust" in the "Trust This Computer?" alert. */
    public void tapTrust() {
        lockdownd.answerTrust(true);
    }

    /** The owner taps "Don't Trust". */
    public void tapDontTrust() {
        lockdownd.answerTrust(false);
    }

    /** The screen locks. */
    public void lock() {
        lockdownd.setLocked(true);
    }

    /** The owner enters the passcode. */
    public void unlock() {
        lockdownd.setLocked(false);
    }

    /** @return whether the phone keeps a pair record of some host. */
    public boolean isPaired() {
        return lockdownd.isPaired();
    }

    /** @return whether the host listens for the owner's "Trust" (the app waits for it). */
    public boolean hostAwaitsTrust() {
        return lockdownd.observed(Lockdownd.REQUEST_PAIR);
    }

    /** @return what the phone shows: "locked", "trust alert", or "home screen". */
    public String screen() {
        return lockdownd.screen();
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    /** The USB serial number: the UDID without its dash. */
    String getSerial() {
        return content.serial();
    }

    void fromHost(UsbHost.Connection connection, byte[] packet) {
        mux.fromHost(connection, packet);
    }

    int toHost(byte[] buffer, int max) {
        return mux.toHost(buffer, max);
    }

    void hostClosed() {
        mux.reset();
    }

    private static UsbDevice buildUsbDevice(String name, String version, final String serial) {
        UsbEndpoint in = new UsbEndpoint(0x85, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface ptp = new UsbInterface(0, 0, "PTP", 6, 1, 1);
        ReflectionHelpers.callInstanceMethod(ptp, "setEndpoints", ReflectionHelpers.ClassParameter
                .from(Parcelable[].class, new Parcelable[] {
                        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                        new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 9)}));
        UsbInterface muxInterface = new UsbInterface(1, 0, "Apple USB Multiplexor", 255, 254, 2);
        ReflectionHelpers.callInstanceMethod(muxInterface, "setEndpoints",
                ReflectionHelpers.ClassParameter.from(Parcelable[].class, new Parcelable[] {in, out}));
        UsbConfiguration ptpOnly = new UsbConfiguration(1, "PTP", 0x80, 250);
        ReflectionHelpers.callInstanceMethod(ptpOnly, "setInterfaces",
                ReflectionHelpers.ClassParameter.from(Parcelable[].class, new Parcelable[] {ptp}));
        // A real iPhone offers more USB configurations than the two built here, so code that picks
        // the usbmux configuration by index sees a shorter list than on a device.
        UsbConfiguration withMux = new UsbConfiguration(USBMUX_CONFIGURATION, "PTP + Apple Mobile Device",
                0x80, 250);
        ReflectionHelpers.callInstanceMethod(withMux, "setInterfaces", ReflectionHelpers.ClassParameter
                .from(Parcelable[].class, new Parcelable[] {ptp, muxInterface}));
        IUsbSerialReader reader = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        };
        return new UsbDevice.Builder(name, APPLE, IPHONE_PRODUCT, 0, 0, 0, "Apple Inc.", "iPhone",
                version, new UsbConfiguration[] {ptpOnly, withMux}, serial, false, false, false,
                false, false).build(reader);
    }

    /**
     * The device's usbmux: version packet and the TCP emulation, one {@link Channel} per
     * connection, and the services listening on device ports.
     */
    final class Mux {
        private static final int HEADER = 8;
        private static final int TCP_HEADER = 20;
        private static final int SYN = 0x02;
        private static final int RST = 0x04;
        private static final int ACK = 0x10;
        /** Largest payload of one packet to the host. */
        private static final int MAX_SEGMENT = 0x8000 - HEADER - TCP_HEADER;
        /** Bytes sent but not yet acknowledged by the host that the device allows. */
        private static final int WINDOW = 0x20000;

        /** Packets for the host, guarded by itself, never while waiting for another lock. */
        private final ArrayDeque<byte[]> mToHost = new ArrayDeque<byte[]>();
        private byte[] mPending;
        private int mPendingPos;
        private final Map<Integer, Link> mLinks = new HashMap<Integer, Link>();
        private final Map<Integer, Service> mListening = new HashMap<Integer, Service>();
        private int mNextPort = 49152;
        private volatile UsbHost.Connection mHost;

        /** A service accepting one connection on a device port. */
        int listen(Service service) {
            synchronized (this) {
                int port = mNextPort++;
                mListening.put(port, service);
                return port;
            }
        }

        synchronized void reset() {
            for (Link link : mLinks.values()) {
                link.channel.ended();
                link.mClosed = true;
            }
            mLinks.clear();
            mListening.clear();
            synchronized (mToHost) {
                mToHost.clear();
                mPending = null;
            }
            notifyAll();
            if (mHost != null) {
                mHost.deviceHasData();
            }
        }

        void fromHost(UsbHost.Connection host, byte[] packet) {
            ByteBuffer bb = ByteBuffer.wrap(packet);
            int protocol = bb.getInt();
            int length = bb.getInt();
            Link accepted = null;
            synchronized (this) {
                mHost = host;
                if (length != packet.length) {
                    return;
                }
                if (protocol == 0) {
                    ByteBuffer version = ByteBuffer.allocate(HEADER + 12);
                    version.putInt(0).putInt(HEADER + 12).putInt(1).putInt(0).putInt(0);
                    queue(version.array());
                    return;
                }
                if (protocol != 6 || length < HEADER + TCP_HEADER) {
                    return;
                }
                int hostPort = bb.getShort() & 0xffff;
                int devicePort = bb.getShort() & 0xffff;
                int seq = bb.getInt();
                int ack = bb.getInt();
                int flags = bb.getShort() & 0x3f;
                bb.position(HEADER + TCP_HEADER);
                Link link = mLinks.get(hostPort);
                if ((flags & SYN) != 0) {
                    Service service = devicePort == Lockdownd.PORT ? lockdownd.newSession()
                            : mListening.remove(devicePort);
                    if (service == null) {
                        segment(hostPort, devicePort, 0, seq + 1, RST | ACK, null, 0, 0);
                        return;
                    }
                    link = new Link(hostPort, devicePort, seq + 1, service);
                    mLinks.put(hostPort, link);
                    segment(hostPort, devicePort, 0, seq + 1, SYN | ACK, null, 0, 0);
                    accepted = link;
                } else if (link == null) {
                    return;
                } else if ((flags & RST) != 0) {
                    mLinks.remove(hostPort);
                    link.mClosed = true;
                    link.channel.ended();
                    notifyAll();
                    return;
                } else {
                    if ((flags & ACK) != 0) {
                        link.mHostAck = ack;
                        notifyAll();
                    }
                    int payload = packet.length - HEADER - TCP_HEADER;
                    if (payload > 0) {
                        byte[] data = new byte[payload];
                        bb.get(data);
                        link.mHostNext += payload;
                        link.channel.received(data);
                        segment(hostPort, devicePort, link.mSeq, link.mHostNext, ACK, null, 0, 0);
                    }
                }
            }
            if (accepted != null) {
                accepted.start();
            }
        }

        /** Queues one TCP packet to the host. */
        private void segment(int hostPort, int devicePort, int seq, int ack, int flags,
                byte[] data, int off, int len) {
            ByteBuffer packet = ByteBuffer.allocate(HEADER + TCP_HEADER + len);
            packet.putInt(6).putInt(HEADER + TCP_HEADER + len);
            packet.putShort((short) devicePort).putShort((short) hostPort).putInt(seq).putInt(ack);
            packet.putShort((short) (0x5000 | flags)).putShort((short) 512).putInt(0);
            if (len > 0) {
                packet.put(data, off, len);
            }
            queue(packet.array());
        }

        private void queue(byte[] packet) {
            synchronized (mToHost) {
                mToHost.add(packet);
            }
            UsbHost.Connection host = mHost;
            if (host != null) {
                host.deviceHasData();
            }
        }

        /**
         * Hands the host the next USB transfer: a whole packet, or the next piece of one that is
         * larger than the host's read.
         */
        int toHost(byte[] buffer, int max) {
            synchronized (mToHost) {
                if (mPending == null) {
                    mPending = mToHost.poll();
                    mPendingPos = 0;
                    if (mPending == null) {
                        return 0;
                    }
                }
                int n = Math.min(max, mPending.length - mPendingPos);
                System.arraycopy(mPending, mPendingPos, buffer, 0, n);
                mPendingPos += n;
                if (mPendingPos == mPending.length) {
                    mPending = null;
                }
                return n;
            }
        }

        /** One TCP connection between a host port and a device port. */
        final class Link {
            final Channel channel = new Channel(this);
            private final int mHostPort;
            private final int mDevicePort;
            private final Service mService;
            private int mSeq = 1;
            private int mHostAck = 1;
            private int mHostNext;
            private boolean mClosed;

            Link(int hostPort, int devicePort, int hostNext, Service service) {
                mHostPort = hostPort;
                mDevicePort = devicePort;
                mHostNext = hostNext;
                mService = service;
            }

            void start() {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mService.serve(channel);
                        } catch (IOException e) {
                            // the host went away
                        } finally {
                            close();
                        }
                    }
                }, "iPhone:" + mDevicePort);
                thread.setDaemon(true);
                thread.start();
            }

            void send(byte[] b, int off, int len) throws IOException {
                synchronized (Mux.this) {
                    while (len > 0) {
                        while (!mClosed && mSeq - mHostAck > WINDOW) {
                            try {
                                Mux.this.wait();
                            } catch (InterruptedException e) {
                                throw new IOException("interrupted");
                            }
                        }
                        if (mClosed) {
                            throw new IOException("connection reset");
                        }
                        int n = Math.min(len, MAX_SEGMENT);
                        segment(mHostPort, mDevicePort, mSeq, mHostNext, ACK, b, off, n);
                        mSeq += n;
                        off += n;
                        len -= n;
                    }
                }
            }

            void close() {
                synchronized (Mux.this) {
                    if (!mClosed) {
                        mClosed = true;
                        mLinks.remove(mHostPort);
                        segment(mHostPort, mDevicePort, mSeq, mHostNext, RST | ACK, null, 0, 0);
                        Mux.this.notifyAll();
                    }
                }
                channel.ended();
            }
        }
    }

    /** A device service serving one connection. */
    interface Service {
        void serve(Channel channel) throws IOException;
    }
}
