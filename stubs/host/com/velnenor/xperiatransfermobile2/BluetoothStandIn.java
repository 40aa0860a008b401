package com.velnenor.xperiatransfermobile2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone's Bluetooth (stubs/host): the adapter, discovery and RFCOMM sockets,
 * joining the phones that run on this machine (two starts, or radios made by a test in one JVM)
 * over loopback only.
 * <p>
 * Each phone's {@link Radio} listens on a loopback port of its own, which also gives it its
 * Bluetooth address, and announces the port in the shared folder of the phones (the system
 * property {@code phone.air}, else a folder of this JVM under java.io.tmpdir). Discovery asks
 * each announced radio for its name; a radio answers only while it is on and discoverable
 * (scan mode connectable-discoverable), and each answer comes to the app as ACTION_FOUND with
 * the device and its name, then ACTION_DISCOVERY_FINISHED. An RFCOMM connect opens a link to the
 * other radio's port with the service's UUID; the other phone hands it to the server socket
 * listening on that UUID, or refuses it as Android does when no service has the UUID. The
 * link's bytes are the socket streams of both phones. Android's permission rules apply
 * (BLUETOOTH_CONNECT for the name and RFCOMM, BLUETOOTH_SCAN for discovery). The shadows
 * {@link Adapter}, {@link Device}, {@link Rfcomm} and {@link RfcommServer} are registered in
 * robolectric.properties; {@link #install(Context)} gives the app its radio, switched on.
 */
public final class BluetoothStandIn {

    /** How long an inquiry of the other radios takes. */
    private static final long INQUIRY_MS = 300;

    /** The radio of the app of this JVM. */
    private static Radio sRadio;

    private BluetoothStandIn() {
    }

    /**
     * Gives the app this phone's Bluetooth, switched on and named by the system property
     * {@code phone.name} (the start's name) or else the device model.
     */
    public static Radio install(Context context) {
        if (sRadio != null) {
            sRadio.close();
        }
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH,
                true);
        sRadio = new Radio(context, System.getProperty("phone.name", Build.MODEL));
        return sRadio;
    }

    /** @return the radio of the app of this JVM */
    public static Radio radio() {
        return sRadio;
    }

    /** One phone's Bluetooth radio. */
    public static class Radio {
        private final Context mContext;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final ServerSocket mPort;
        private final File mAnnouncement;
        private final String mAddress;
        private volatile String mName;
        private volatile boolean mEnabled = true;
        private volatile int mScanMode = BluetoothAdapter.SCAN_MODE_CONNECTABLE;
        private volatile Thread mInquiry;
        private final Map<UUID, RfcommServer> mServices = new ConcurrentHashMap<>();

        /**
         * A radio, switched on and connectable.
         *
         * @param context where the radio's broadcasts go (the app on this phone), or null for a
         *                phone without the app
         * @param name    the phone's Bluetooth name
         */
        public Radio(Context context, String name) {
            mContext = context;
            mName = name;
            try {
                mPort = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException("No loopback port for Bluetooth", e);
            }
            int port = mPort.getLocalPort();
            mAddress = addressOf(port);
            File air = new File(System.getProperty("phone.air", new File(
                    System.getProperty("java.io.tmpdir"),
                    "wifi-direct-air-" + ProcessHandle.current().pid()).getPath()));
            air.mkdirs();
            mAnnouncement = new File(air, port + ".bt");
            try {
                mAnnouncement.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot announce this radio", e);
            }
            mAnnouncement.deleteOnExit();
            Thread answer = new Thread(this::answer, "Bluetooth " + name);
            answer.setDaemon(true);
            answer.start();
        }

        public String getAddress() {
            return mAddress;
        }

        public String getName() {
            return mName;
        }

        /** Makes the radio discoverable or not, as the user does in the Bluetooth settings. */
        public void setDiscoverable(boolean discoverable) {
            mScanMode = discoverable ? BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
                    : BluetoothAdapter.SCAN_MODE_CONNECTABLE;
        }

        /**
         * Switches the radio on or off, as the user does; the app hears ACTION_STATE_CHANGED.
         * Switched off, it drops its services.
         */
        public void setEnabled(boolean enabled) {
            if (mEnabled == enabled) {
                return;
            }
            if (!enabled) {
                for (RfcommServer server : new ArrayList<>(mServices.values())) {
                    server.close();
                }
                mScanMode = BluetoothAdapter.SCAN_MODE_NONE;
            } else {
                mScanMode = BluetoothAdapter.SCAN_MODE_CONNECTABLE;
            }
            mEnabled = enabled;
            // Android passes through STATE_TURNING_ON or STATE_TURNING_OFF first, while this stub
            // reports the jump from off to on, or on to off, in a single broadcast.
            int from = enabled ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON;
            int to = enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
            broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, from)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, to));
        }

        /** Listens for RFCOMM links with a service's UUID, as a phone's own app does. */
        public BluetoothServerSocket listen(UUID uuid) throws IOException {
            if (!mEnabled) {
                throw new IOException("Bluetooth is off");
            }
            BluetoothServerSocket socket = Shadow.newInstanceOf(BluetoothServerSocket.class);
            RfcommServer server = Shadow.extract(socket);
            server.mRadio = this;
            server.mUuid = uuid;
            if (mServices.putIfAbsent(uuid, server) != null) {
                throw new IOException("Service " + uuid + " is already listening");
            }
            return socket;
        }

        /** An RFCOMM socket of this radio to a service of another phone, not yet connected. */
        public BluetoothSocket socket(BluetoothDevice device, UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            Rfcomm rfcomm = Shadow.extract(socket);
            rfcomm.mRadio = this;
            rfcomm.mDevice = device;
            rfcomm.mUuid = uuid;
            return socket;
        }

        /** Stops the radio: it goes away for the other phones. */
        public void close() {
            mAnnouncement.delete();
            try {
                mPort.close();
            } catch (IOException e) {
                // already closed
            }
        }

        /** Answers the other radios: inquiries and RFCOMM links. */
        private void answer() {
            while (true) {
                Socket link;
                try {
                    link = mPort.accept();
                } catch (IOException e) {
                    return;
                }
                try {
                    String[] request = LoopbackLinks.readLine(link.getInputStream()).split("\t");
                    OutputStream out = link.getOutputStream();
                    RfcommServer server = request[0].equals("RFCOMM") && mEnabled
                            ? mServices.get(UUID.fromString(request[1])) : null;
                    if (request[0].equals("INQUIRY") && mEnabled
                            && mScanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                        out.write((mName + "\n").getBytes(StandardCharsets.UTF_8));
                        link.close();
                    } else if (server != null) {
                        out.write("ACCEPT\n".getBytes(StandardCharsets.UTF_8));
                        server.mIncoming.add(Rfcomm.connected(device(request[2], request[3]),
                                link));
                    } else {
                        link.close();
                    }
                } catch (IOException | RuntimeException e) {
                    LoopbackLinks.closeQuietly(link);
                }
            }
        }

        /**
         * Asks the other announced radios for their names, then tells the app of each
         * discoverable one and of the end of the discovery, as a phone's inquiry does.
         */
        private synchronized boolean startDiscovery() {
            if (!mEnabled) {
                return false;
            }
            cancelDiscovery();
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            Thread inquiry = new Thread(() -> {
                try {
                    // The inquiry waits 300 ms before it asks the other radios, where Android's
                    // inquiry scan takes about 12 seconds.
                    Thread.sleep(INQUIRY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                for (File other : others()) {
                    int port = Integer.parseInt(other.getName().replace(".bt", ""));
                    try (Socket link = new Socket()) {
                        link.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                                500);
                        link.getOutputStream().write("INQUIRY\n".getBytes(StandardCharsets.UTF_8));
                        String name = LoopbackLinks.readLine(link.getInputStream());
                        if (!name.isEmpty() && mInquiry == Thread.currentThread()) {
                            // Android's ACTION_FOUND always carries EXTRA_CLASS as well, and may
                            // carry EXTRA_RSSI; this stub sends only the device and its name.
                            broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                                    .putExtra(BluetoothDevice.EXTRA_DEVICE,
                                            device(addressOf(port), name))
                                    .putExtra(BluetoothDevice.EXTRA_NAME, name));
                        }
                    } catch (IOException | RuntimeException e) {
                        // a radio that is hidden or has gone away
                    }
                }
                endDiscovery(Thread.currentThread());
            }, "Bluetooth inquiry");
            inquiry.setDaemon(true);
            mInquiry = inquiry;
            inquiry.start();
            return true;
        }

        private synchronized void endDiscovery(Thread inquiry) {
            if (mInquiry == inquiry) {
                mInquiry = null;
                broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        }

        private synchronized boolean cancelDiscovery() {
            Thread inquiry = mInquiry;
            if (inquiry != null) {
                inquiry.interrupt();
                endDiscovery(inquiry);
            }
            return true;
        }

        private List<File> others() {
            List<File> others = new ArrayList<>();
            File[] files = mAnnouncement.getParentFile().listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().endsWith(".bt") && !files[i].equals(mAnnouncement)) {
                    others.add(files[i]);
                }
            }
            return others;
        }

        private void broadcast(Intent intent) {
            if (mContext != null) {
                mHandler.post(() -> mContext.sendBroadcast(intent));
            }
        }
    }

    /** The app's BluetoothAdapter: the state, name and services of this phone's radio. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {

        @Implementation
        @Override
        protected String getName() {
            requirePermission(Manifest.permission.BLUETOOTH_CONNECT);
            return sRadio != null ? sRadio.getName() : super.getName();
        }

        @Implementation
        @Override
        protected boolean isEnabled() {
            return sRadio != null ? sRadio.mEnabled : super.isEnabled();
        }

        @Implementation
        @Override
        protected int getState() {
            // Only on or off here, so the turning states that Android reports during a switch
            // never show.
            return isEnabled() ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        }

        @Implementation
        @Override
        public int setScanMode(int scanMode) {
            super.setScanMode(scanMode);
            if (sRadio == null || !sRadio.mEnabled) {
                return BluetoothAdapter.ERROR;
            }
            sRadio.mScanMode = scanMode;
            return 0;
        }

        @Implementation
        @Override
        protected int getScanMode() {
            return sRadio != null ? sRadio.mScanMode : super.getScanMode();
        }

        @Implementation
        @Override
        protected boolean startDiscovery() {
            requirePermission(Manifest.permission.BLUETOOTH_SCAN);
            return sRadio != null && sRadio.startDiscovery();
        }

        @Implementation
        @Override
        protected boolean cancelDiscovery() {
            requirePermission(Manifest.permission.BLUETOOTH_SCAN);
            return sRadio == null || sRadio.cancelDiscovery();
        }

        @Implementation
        @Override
        protected boolean isDiscovering() {
            return sRadio != null && sRadio.mInquiry != null;
        }

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            requirePermission(Manifest.permission.BLUETOOTH_CONNECT);
            // The name is ignored here, where Android publishes it in the service record.
            return sRadio.listen(uuid);
        }
    }

    /** A remote device: RFCOMM sockets to it go over its radio's loopback port. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice mDevice;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            requirePermission(Manifest.permission.BLUETOOTH_CONNECT);
            return sRadio.socket(mDevice, uuid);
        }
    }

    /** An RFCOMM socket: the loopback link to the other radio once connected. */
    @Implements(BluetoothSocket.class)
    public static class Rfcomm {
        /** The radio that connects the socket. */
        private Radio mRadio;
        private BluetoothDevice mDevice;
        private UUID mUuid;
        private volatile Socket mLink;
        private volatile boolean mClosed;

        static BluetoothSocket connected(BluetoothDevice device, Socket link) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            Rfcomm rfcomm = Shadow.extract(socket);
            rfcomm.mDevice = device;
            rfcomm.mLink = link;
            return socket;
        }

        @Implementation
        protected BluetoothDevice getRemoteDevice() {
            return mDevice;
        }

        @Implementation
        protected void connect() throws IOException {
            if (mClosed) {
                throw new IOException("socket closed");
            }
            if (mRadio == null || !mRadio.mEnabled) {
                throw new IOException("Bluetooth is off");
            }
            Socket link = new Socket();
            try {
                link.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                        portOf(mDevice.getAddress())), 5000);
                link.getOutputStream().write(("RFCOMM\t" + mUuid + "\t" + mRadio.getAddress() + "\t"
                        + mRadio.getName() + "\n").getBytes(StandardCharsets.UTF_8));
                if (!LoopbackLinks.readLine(link.getInputStream()).equals("ACCEPT")) {
                    throw new IOException("read failed, socket might closed or timeout, read ret: -1");
                }
            } catch (IOException e) {
                LoopbackLinks.closeQuietly(link);
                throw e;
            }
            mLink = link;
            if (mClosed) {
                LoopbackLinks.closeQuietly(link);
                throw new IOException("socket closed");
            }
        }

        @Implementation
        protected boolean isConnected() {
            return mLink != null && !mClosed;
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            // Android hands out a socket's streams before it connects, while this stub throws an
            // IOException until the link is made.
            return link().getInputStream();
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            return link().getOutputStream();
        }

        @Implementation
        protected void close() {
            mClosed = true;
            if (mLink != null) {
                LoopbackLinks.closeQuietly(mLink);
            }
        }

        private Socket link() throws IOException {
            if (mLink == null) {
                throw new IOException("socket not connected");
            }
            return mLink;
        }
    }

    /** An RFCOMM server socket: the links other radios opened to its UUID. */
    @Implements(BluetoothServerSocket.class)
    public static class RfcommServer {
        private Radio mRadio;
        private UUID mUuid;
        private final BlockingQueue<BluetoothSocket> mIncoming = new LinkedBlockingQueue<>();
        private volatile boolean mClosed;

        @Implementation
        protected BluetoothSocket accept() throws IOException {
            return accept(-1);
        }

        @Implementation
        protected BluetoothSocket accept(int timeout) throws IOException {
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
            while (!mClosed) {
                try {
                    BluetoothSocket socket = mIncoming.poll(50, TimeUnit.MILLISECONDS);
                    if (socket != null) {
                        return socket;
                    }
                } catch (InterruptedException e) {
                    break;
                }
                if (timeout >= 0 && System.nanoTime() > end) {
                    throw new IOException("Try again");
                }
            }
            throw new IOException("bt socket closed, read return: -1");
        }

        @Implementation
        protected void close() {
            mClosed = true;
            mRadio.mServices.remove(mUuid, this);
        }
    }

    /** The device of this JVM's app for an address, named as the other radio answered. */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ((Device) Shadow.extract(device)).setName(name);
        return device;
    }

    private static String addressOf(int port) {
        // Android reports the radio's hardware address, but here the address is made from the
        // loopback port: port 50000 (0x00C350) gives 02:00:7F:00:C3:50, and portOf reads the last
        // three bytes back.
        return String.format(Locale.ROOT, "02:00:7F:%02X:%02X:%02X", (port >> 16) & 0xff,
                (port >> 8) & 0xff, port & 0xff);
    }

    private static int portOf(String address) {
        String[] bytes = address.split(":");
        return Integer.parseInt(bytes[3] + bytes[4] + bytes[5], 16);
    }

    private static void requirePermission(String permission) {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(permission)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Need " + permission + " permission");
        }
    }
}
