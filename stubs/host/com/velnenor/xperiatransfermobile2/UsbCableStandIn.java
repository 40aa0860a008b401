package com.velnenor.xperiatransfermobile2;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpEvent;
import android.mtp.MtpObjectInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a USB cable between two phones on this machine (stubs/host), over loopback only:
 * one phone is the USB host and reads the other one, the USB device, over MTP. Not the iPhone's
 * USB (stubs/host standin/iphone); a phone here offers MTP only.
 * <p>
 * Each phone has a {@link Port}: it listens on a loopback port of its own and announces it, with
 * the phone's name, in the shared folder of the phones (the system property {@code phone.air},
 * else a folder of this JVM under java.io.tmpdir). {@link #plug} plugs this phone, as host, into
 * another phone's port. On the device phone the system then sends the sticky (hidden)
 * {@code android.hardware.usb.action.USB_STATE} with {@code connected} true and the phone
 * charges; its MTP server serves its shared storage (one storage, whose objects are the files
 * and folders under the storage's root, with their sizes and times; {@code getObject} gives the
 * file's bytes). On the host phone the other phone appears in UsbManager's device list as an MTP
 * device, the system sends ACTION_USB_DEVICE_ATTACHED, and the app's request for permission is
 * answered as the user who taps OK. The {@link Mtp} shadow is android.mtp.MtpDevice on the host:
 * storage ids, object handles, object info, importFile and readEvent (which waits until it is
 * cancelled or the cable is pulled), each a request to the device phone's MTP server. Pulling the
 * cable on either phone ({@link Cable#unplug}) ends it on both: ACTION_USB_DEVICE_DETACHED and
 * the device gone from the list on the host, USB_STATE {@code connected} false and no charging on
 * the device; open MTP sessions break.
 */
public final class UsbCableStandIn {

    static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

    /** The vendor and product id of an Android phone offering MTP. */
    private static final int VENDOR_ID = 0x18d1;
    private static final int PRODUCT_ID = 0x4ee1;

    private static final int STORAGE_ID = 0x00010001;

    private static final int OP_STORAGE_IDS = 1;
    private static final int OP_OBJECT_HANDLES = 2;
    private static final int OP_OBJECT_INFO = 3;
    private static final int OP_GET_OBJECT = 4;

    /** The cables plugged into this JVM's app as host, by the USB device name of the other end. */
    private static final Map<String, Cable> sCables = new ConcurrentHashMap<>();

    private static Port sPort;

    private static int sDeviceNumber = 10;

    private UsbCableStandIn() {
    }

    /**
     * Gives the app this phone's USB port (device side, serving the phone's shared storage) and
     * the system's answer to its USB permission requests (host side).
     */
    public static Port install(Context context) {
        if (sPort != null) {
            sPort.close();
        }
        for (Cable cable : sCables.values()) {
            cable.unplug();
        }
        sCables.clear();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST,
                true);
        ShadowServiceManager.addBinderService(Context.USB_SERVICE, IUsbManager.class,
                (IUsbManager) Proxy.newProxyInstance(IUsbManager.class.getClassLoader(),
                        new Class<?>[] {IUsbManager.class}, (proxy, method, args) -> {
                            // Only requestDevicePermission acts. Every other IUsbManager call does
                            // nothing and returns its type's default (false, 0 or null), unlike
                            // the system service.
                            if (method.getName().equals("requestDevicePermission")) {
                                answerPermission(context, (UsbDevice) args[0],
                                        (PendingIntent) args[2]);
                            }
                            return ReflectionHelpers.defaultValueForType(
                                    method.getReturnType().getName());
                        }));
        sPort = new Port(context, System.getProperty("phone.name", Build.MODEL),
                Environment.getExternalStorageDirectory());
        return sPort;
    }

    /** @return the port of this JVM's app */
    public static Port port() {
        return sPort;
    }

    /** The user taps OK in the system's dialog that asks to let the app use the device. */
    private static void answerPermission(Context context, UsbDevice device, PendingIntent answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            boolean plugged = manager.getDeviceList().containsKey(device.getDeviceName());
            if (plugged) {
                manager.grantPermission(device);
            }
            try {
                answer.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, plugged));
            } catch (PendingIntent.CanceledException e) {
                // the app no longer waits for the answer
            }
        });
    }

    /**
     * Plugs this phone, as USB host, into the port of the phone of that name.
     *
     * @param context the app of this phone, which hears the system's USB broadcasts
     * @param name    the other phone's name
     */
    public static Cable plug(Context context, String name) throws IOException {
        for (File announcement : announcements()) {
            List<String> lines = Files.readAllLines(announcement.toPath(), StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals(name)) {
                continue;
            }
            int port = Integer.parseInt(announcement.getName().replace(".usb", ""));
            Socket link = new Socket();
            try {
                link.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
                link.getOutputStream().write(("CABLE\t" + (sPort != null ? sPort.mName : "host")
                        + "\n").getBytes(StandardCharsets.UTF_8));
                if (LoopbackLinks.readLine(link.getInputStream()).equals("OK")) {
                    return new Cable(context, name, port, link);
                }
            } catch (IOException e) {
                // a port that has gone away
            }
            LoopbackLinks.closeQuietly(link);
        }
        throw new IOException("No phone named " + name + " to plug into");
    }

    /** @return the cable plugged into this JVM's app as host, or null */
    public static Cable pluggedCable() {
        for (Cable cable : sCables.values()) {
            return cable;
        }
        return null;
    }

    private static List<File> announcements() {
        List<File> found = new ArrayList<>();
        File[] files = air().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().endsWith(".usb")) {
                found.add(files[i]);
            }
        }
        return found;
    }

    private static File air() {
        File air = new File(System.getProperty("phone.air", new File(
                System.getProperty("java.io.tmpdir"),
                "wifi-direct-air-" + ProcessHandle.current().pid()).getPath()));
        air.mkdirs();
        return air;
    }

    /** The host's end of a cable plugged into another phone. */
    public static class Cable {
        private final Context mContext;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final int mPort;
        private final Socket mLink;
        private final UsbDevice mDevice;
        private final List<Socket> mSessions = new CopyOnWriteArrayList<>();
        private volatile boolean mPlugged = true;

        Cable(Context context, String name, int port, Socket link) {
            mContext = context;
            mPort = port;
            mLink = link;
            mDevice = usbDevice(name);
            sCables.put(mDevice.getDeviceName(), this);
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            shadowOf(manager).addOrUpdateUsbDevice(mDevice, false);
            mHandler.post(() -> mContext.sendBroadcast(new Intent(
                    UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE,
                    mDevice)));
            Thread watch = new Thread(() -> {
                try {
                    while (link.getInputStream().read() >= 0) {
                        // nothing else is said on the cable
                    }
                } catch (IOException e) {
                    // pulled
                }
                pulled();
            }, "USB cable");
            watch.setDaemon(true);
            watch.start();
        }

        /** @return the other phone as this phone's UsbManager lists it */
        public UsbDevice getDevice() {
            return mDevice;
        }

        /** Pulls the cable out. */
        public void unplug() {
            LoopbackLinks.closeQuietly(mLink);
        }

        private void pulled() {
            if (!mPlugged) {
                return;
            }
            mPlugged = false;
            LoopbackLinks.closeQuietly(mLink);
            for (Socket session : mSessions) {
                LoopbackLinks.closeQuietly(session);
            }
            sCables.remove(mDevice.getDeviceName(), this);
            UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            shadowOf(manager).removeUsbDevice(mDevice);
            mHandler.post(() -> mContext.sendBroadcast(new Intent(
                    UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE,
                    mDevice)));
        }

        /** Opens an MTP session with the other phone's MTP server. */
        Socket openSession() throws IOException {
            Socket session = new Socket();
            session.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 2000);
            session.getOutputStream().write("MTP\n".getBytes(StandardCharsets.UTF_8));
            if (!mPlugged || !LoopbackLinks.readLine(session.getInputStream()).equals("OK")) {
                LoopbackLinks.closeQuietly(session);
                throw new IOException("The device does not answer");
            }
            mSessions.add(session);
            return session;
        }

        private static synchronized UsbDevice usbDevice(String name) {
            UsbInterface mtp = new UsbInterface(0, 0, "MTP", 6, 1, 1);
            UsbConfiguration configuration = new UsbConfiguration(1, "MTP", 0x80, 250);
            configuration.setInterfaces(new Parcelable[] {mtp});
            String serial = Integer.toHexString(name.hashCode());
            return new UsbDevice.Builder(String.format("/dev/bus/usb/002/%03d", ++sDeviceNumber),
                    VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Android", name, "1.00",
                    new UsbConfiguration[] {configuration}, serial, false, false, false, false,
                    false).build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return serial;
                        }
                    });
        }
    }

    /**
     * A phone's USB port, as USB device: while a host is plugged in, the phone serves its shared
     * storage over MTP.
     */
    public static class Port {
        private final Context mContext;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final String mName;
        private final File mStorage;
        private final ServerSocket mServer;
        private final File mAnnouncement;
        private final List<Socket> mSessions = new CopyOnWriteArrayList<>();
        private volatile Socket mHost;
        private volatile int mObjectsServed;

        /**
         * @param context where the phone's broadcasts go (the app on this phone), or null for a
         *                phone without the app
         * @param name    the phone's name
         * @param storage the root of the phone's shared storage
         */
        public Port(Context context, String name, File storage) {
            mContext = context;
            mName = name;
            mStorage = storage;
            try {
                mServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
                mAnnouncement = new File(air(), mServer.getLocalPort() + ".usb");
                Files.write(mAnnouncement.toPath(), (name + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot open this phone's USB port", e);
            }
            mAnnouncement.deleteOnExit();
            setUsbState(false);
            Thread accept = new Thread(this::accept, "USB port " + name);
            accept.setDaemon(true);
            accept.start();
        }

        /** @return whether a host is plugged in */
        public boolean isPlugged() {
            return mHost != null;
        }

        /** @return how many objects the MTP server has sent */
        public int objectsServed() {
            return mObjectsServed;
        }

        /** Pulls the cable out of this phone. */
        public void unplug() {
            Socket host = mHost;
            if (host != null) {
                LoopbackLinks.closeQuietly(host);
            }
        }

        /** Takes the phone away: its port closes. */
        public void close() {
            mAnnouncement.delete();
            unplug();
            try {
                mServer.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private void accept() {
            while (true) {
                Socket link;
                try {
                    link = mServer.accept();
                } catch (IOException e) {
                    return;
                }
                try {
                    String request = LoopbackLinks.readLine(link.getInputStream());
                    if (request.startsWith("CABLE\t") && mHost == null) {
                        mHost = link;
                        link.getOutputStream().write("OK\n".getBytes(StandardCharsets.UTF_8));
                        setUsbState(true);
                        Thread watch = new Thread(() -> plugged(link), "USB host");
                        watch.setDaemon(true);
                        watch.start();
                    } else if (request.equals("MTP") && mHost != null) {
                        link.getOutputStream().write("OK\n".getBytes(StandardCharsets.UTF_8));
                        mSessions.add(link);
                        Thread session = new Thread(() -> serve(link), "MTP server");
                        session.setDaemon(true);
                        session.start();
                    } else {
                        link.close();
                    }
                } catch (IOException e) {
                    LoopbackLinks.closeQuietly(link);
                }
            }
        }

        /** Waits on the cable until it is pulled on either phone. */
        private void plugged(Socket link) {
            try {
                while (link.getInputStream().read() >= 0) {
                    // nothing else is said on the cable
                }
            } catch (IOException e) {
                // pulled
            }
            LoopbackLinks.closeQuietly(link);
            mHost = null;
            for (Socket session : mSessions) {
                LoopbackLinks.closeQuietly(session);
            }
            mSessions.clear();
            setUsbState(false);
        }

        /**
         * The system's USB state: the sticky USB_STATE broadcast, and the battery charging from
         * the host while connected.
         */
        private void setUsbState(boolean connected) {
            if (mContext == null) {
                return;
            }
            mHandler.post(() -> {
                Intent battery = mContext.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 80)
                        : 80;
                mContext.sendStickyBroadcast(new Intent(ACTION_USB_STATE)
                        .putExtra("connected", connected).putExtra("configured", connected)
                        .putExtra("mtp", connected));
                // Charging from the host is reported as BATTERY_PLUGGED_AC, whereas a phone
                // charging from a USB host reports BATTERY_PLUGGED_USB.
                TestTransferApplication.setBattery(mContext, level, connected);
            });
        }

        /** The MTP server of one session: answers the host's requests until it closes. */
        private void serve(Socket link) {
            Map<Integer, File> objects = new HashMap<>();
            Map<File, Integer> handles = new HashMap<>();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    link.getInputStream()));
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                            link.getOutputStream()))) {
                while (true) {
                    int op = in.readInt();
                    if (op == OP_STORAGE_IDS) {
                        out.writeInt(1);
                        out.writeInt(STORAGE_ID);
                    } else if (op == OP_OBJECT_HANDLES) {
                        int storage = in.readInt();
                        int format = in.readInt();
                        int parent = in.readInt();
                        File dir = parent == 0 || parent == -1 ? mStorage : objects.get(parent);
                        List<File> found = new ArrayList<>();
                        // Only STORAGE_ID lists anything: MTP's 0xFFFFFFFF for all storages, which
                        // a real device answers with every storage, gives an empty list here.
                        if (storage == STORAGE_ID && dir != null && dir.isDirectory()) {
                            list(dir, parent == 0, found);
                        }
                        List<Integer> result = new ArrayList<>();
                        for (File file : found) {
                            if (format == 0 || format == format(file)) {
                                result.add(handle(file, objects, handles));
                            }
                        }
                        out.writeInt(dir == null ? -1 : result.size());
                        for (int handle : result) {
                            out.writeInt(handle);
                        }
                    } else if (op == OP_OBJECT_INFO) {
                        File file = objects.get(in.readInt());
                        out.writeBoolean(file != null && file.exists());
                        if (file != null && file.exists()) {
                            File parent = file.getParentFile();
                            out.writeInt(format(file));
                            out.writeInt(parent.equals(mStorage) ? 0
                                    : handle(parent, objects, handles));
                            out.writeUTF(file.getName());
                            out.writeLong(file.isDirectory() ? 0 : file.length());
                            out.writeLong(file.lastModified());
                        }
                    } else if (op == OP_GET_OBJECT) {
                        File file = objects.get(in.readInt());
                        if (file == null || !file.isFile()) {
                            out.writeLong(-1);
                        } else {
                            long length = file.length();
                            out.writeLong(length);
                            try (InputStream data = new FileInputStream(file)) {
                                copy(data, out, length);
                            }
                            mObjectsServed++;
                        }
                    } else {
                        throw new IOException("Unknown MTP operation " + op);
                    }
                    out.flush();
                }
            } catch (IOException e) {
                // the session is over
            } finally {
                mSessions.remove(link);
                LoopbackLinks.closeQuietly(link);
            }
        }

        private static void list(File dir, boolean all, List<File> found) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                found.add(files[i]);
                if (all && files[i].isDirectory()) {
                    list(files[i], true, found);
                }
            }
        }

        private static int handle(File file, Map<Integer, File> objects, Map<File, Integer> handles) {
            Integer handle = handles.get(file);
            if (handle == null) {
                handle = objects.size() + 1;
                objects.put(handle, file);
                handles.put(file, handle);
            }
            return handle;
        }

        private static int format(File file) {
            return file.isDirectory() ? MtpConstants.FORMAT_ASSOCIATION
                    : MtpConstants.FORMAT_UNDEFINED;
        }
    }

    /** android.mtp.MtpDevice on the host: a session with the MTP server of the other phone. */
    @Implements(MtpDevice.class)
    public static class Mtp {
        @RealObject
        private MtpDevice mReal;
        private Cable mCable;
        private Socket mSession;
        private DataInputStream mIn;
        private DataOutputStream mOut;

        /**
         * The connection argument is ignored and the session is found by the device name alone;
         * the real MtpDevice opens through the connection's file descriptor.
         */
        @Implementation
        protected boolean open(UsbDeviceConnection connection) {
            Cable cable = sCables.get(mReal.getDeviceName());
            if (cable == null) {
                return false;
            }
            try {
                mSession = cable.openSession();
                mIn = new DataInputStream(new BufferedInputStream(mSession.getInputStream()));
                mOut = new DataOutputStream(new BufferedOutputStream(mSession.getOutputStream()));
                mCable = cable;
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Implementation
        protected void close() {
            if (mSession != null) {
                LoopbackLinks.closeQuietly(mSession);
            }
        }

        @Implementation
        protected synchronized int[] getStorageIds() {
            try {
                mOut.writeInt(OP_STORAGE_IDS);
                mOut.flush();
                return readInts();
            } catch (IOException | NullPointerException e) {
                return null;
            }
        }

        @Implementation
        protected synchronized int[] getObjectHandles(int storageId, int format, int objectHandle) {
            try {
                mOut.writeInt(OP_OBJECT_HANDLES);
                mOut.writeInt(storageId);
                mOut.writeInt(format);
                mOut.writeInt(objectHandle);
                mOut.flush();
                return readInts();
            } catch (IOException | NullPointerException e) {
                return null;
            }
        }

        @Implementation
        protected synchronized MtpObjectInfo getObjectInfo(int objectHandle) {
            try {
                mOut.writeInt(OP_OBJECT_INFO);
                mOut.writeInt(objectHandle);
                mOut.flush();
                if (!mIn.readBoolean()) {
                    return null;
                }
                int format = mIn.readInt();
                // Only handle, storage, format, parent, association type, name, size and
                // modification date are filled; the creation date, keywords, image sizes and other
                // fields a real device reports stay unset.
                return new MtpObjectInfo.Builder().setObjectHandle(objectHandle)
                        .setStorageId(STORAGE_ID).setFormat(format).setParent(mIn.readInt())
                        .setAssociationType(format == MtpConstants.FORMAT_ASSOCIATION
                                ? MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER : 0)
                        .setName(mIn.readUTF()).setCompressedSize(mIn.readLong())
                        .setDateModified(mIn.readLong()).build();
            } catch (IOException | NullPointerException e) {
                return null;
            }
        }

        @Implementation
        protected synchronized boolean importFile(int objectHandle, String destPath) {
            File destination = new File(destPath);
            try {
                mOut.writeInt(OP_GET_OBJECT);
                mOut.writeInt(objectHandle);
                mOut.flush();
                long length = mIn.readLong();
                if (length < 0) {
                    return false;
                }
                try (OutputStream data = new FileOutputStream(destination)) {
                    copy(mIn, data, length);
                }
                return true;
            } catch (IOException | NullPointerException e) {
                destination.delete();
                return false;
            }
        }

        /** Waits for the device's next event; this device sends none. */
        @Implementation
        protected MtpEvent readEvent(CancellationSignal signal) throws IOException {
            while (true) {
                if (signal != null && signal.isCanceled()) {
                    throw new OperationCanceledException();
                }
                if (mCable == null || !mCable.mPlugged || mSession.isClosed()) {
                    throw new IOException("The device is gone");
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IOException("Interrupted", e);
                }
            }
        }

        private int[] readInts() throws IOException {
            int count = mIn.readInt();
            if (count < 0) {
                return null;
            }
            int[] values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = mIn.readInt();
            }
            return values;
        }
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[65536];
        for (long left = length; left > 0; ) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read < 0) {
                throw new IOException("The object ended early");
            }
            out.write(buffer, 0, read);
            left -= read;
        }
    }
}
