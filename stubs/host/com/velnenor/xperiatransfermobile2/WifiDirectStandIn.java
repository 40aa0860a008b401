package com.velnenor.xperiatransfermobile2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the phone's Wi-Fi Direct (stubs/host): the WifiP2pManager system service, joining
 * the phones that run on this machine (two starts, each its own JVM, or two stand-ins in one JVM)
 * over loopback only.
 * <p>
 * Each phone listens on a loopback port of its own. While it discovers peers it announces that
 * port, its name and its device address in a file of a shared folder (the "air": the system
 * property {@code phone.air}, else a folder of this JVM under java.io.tmpdir); discovery reads
 * the other phones' announcements and keeps those whose port answers. {@code connect} opens a
 * link to the peer's port; the peer accepts (as a phone that accepts the invitation), and both phones then
 * form a group: the one asking with group owner intent 8 or more is the group owner, and both get
 * the loopback address as the group owner's address, so the app's own sockets meet there. The link
 * stays open while the group lives; removing the group, or the other phone going away, ends it on
 * both phones. Each step is reported as Android does: ActionListener and info callbacks and the
 * WIFI_P2P_* broadcasts (state, this device, discovery, peers, connection), all on the channel's
 * looper.
 */
public class WifiDirectStandIn extends WifiP2pManager {

    private static final int GROUP_OWNER_INTENT_THRESHOLD = 8;

    private final Context mContext;

    private final WifiP2pDevice mThisDevice = new WifiP2pDevice();

    private final ServerSocket mServer;

    private final File mAnnouncement;

    private Handler mHandler;

    private final List<WifiP2pDevice> mPeers = new ArrayList<>();

    private Timer mDiscovery;

    /** The link of the current group, or null. */
    private Socket mLink;

    private WifiP2pDevice mGroupPeer;

    private boolean mIsGroupOwner;

    /**
     * Gives the application this phone's Wi-Fi Direct, named by the system property
     * {@code phone.name} (the start's name) or else the device model.
     */
    public static WifiDirectStandIn install(Context context) {
        WifiDirectStandIn standIn = new WifiDirectStandIn(context,
                System.getProperty("phone.name", Build.MODEL));
        shadowOf(context.getPackageManager()).setSystemFeature(
                PackageManager.FEATURE_WIFI_DIRECT, true);
        shadowOf((android.app.Application) context.getApplicationContext())
                .setSystemService(Context.WIFI_P2P_SERVICE, standIn);
        return standIn;
    }

    /**
     * A phone's Wi-Fi Direct, switched on.
     *
     * @param context where the phone's broadcasts go: the application of the app on it
     * @param name    the phone's Wi-Fi Direct name
     */
    public WifiDirectStandIn(Context context, String name) {
        super(null);
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        try {
            mServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException("No loopback port for Wi-Fi Direct", e);
        }
        File air = new File(System.getProperty("phone.air", new File(
                System.getProperty("java.io.tmpdir"),
                "wifi-direct-air-" + ProcessHandle.current().pid()).getPath()));
        if (air.mkdirs()) {
            air.deleteOnExit();
        }
        mAnnouncement = new File(air, mServer.getLocalPort() + ".peer");
        mAnnouncement.deleteOnExit();
        mThisDevice.deviceName = name;
        mThisDevice.deviceAddress = String.format(Locale.ROOT, "02:00:7f:%02x:%02x:%02x",
                (mServer.getLocalPort() >> 16) & 0xff, (mServer.getLocalPort() >> 8) & 0xff,
                mServer.getLocalPort() & 0xff);
        mThisDevice.primaryDeviceType = "10-0050F204-5";
        mThisDevice.status = WifiP2pDevice.AVAILABLE;
        Thread accept = new Thread(this::acceptLinks, "Wi-Fi Direct " + name);
        accept.setDaemon(true);
        accept.start();

        Intent state = new Intent(WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(EXTRA_WIFI_STATE, WIFI_P2P_STATE_ENABLED);
        mContext.sendStickyBroadcast(state);
        sendThisDevice();
    }

    /** @return this phone as a Wi-Fi Direct device */
    public WifiP2pDevice getThisDevice() {
        return new WifiP2pDevice(mThisDevice);
    }

    /**
     * Opens a channel. Robolectric hands sticky broadcasts to a receiver while it registers, before
     * the app has added its own listeners; a phone delivers them a moment later on the main
     * thread. So the app gets the Wi-Fi Direct state and this device again once it has a channel.
     */
    @Override
    public Channel initialize(Context context, Looper looper, ChannelListener listener) {
        // Each initialize replaces the handler, so every callback and broadcast goes to the looper
        // of the last channel opened. Android keeps each channel's own looper.
        mHandler = new Handler(looper);
        post(new Intent(WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(EXTRA_WIFI_STATE, WIFI_P2P_STATE_ENABLED), true);
        sendThisDevice();
        // The ChannelListener is never called. Android calls onChannelDisconnected when the
        // framework goes away.
        return ReflectionHelpers.newInstance(Channel.class);
    }

    @Override
    public void requestDeviceInfo(Channel channel, DeviceInfoListener listener) {
        WifiP2pDevice device = getThisDevice();
        mHandler.post(() -> listener.onDeviceInfoAvailable(device));
    }

    @Override
    public synchronized void discoverPeers(Channel channel, ActionListener listener) {
        if (mDiscovery == null) {
            write(mAnnouncement, mThisDevice.deviceName + "\n" + mThisDevice.deviceAddress + "\n");
            // Discovery runs until stopPeerDiscovery, even through a connection and a group.
            // Android ends discovery once a connection is started or a group forms.
            mDiscovery = new Timer("Wi-Fi Direct discovery", true);
            mDiscovery.schedule(new TimerTask() {
                @Override
                public void run() {
                    findPeers();
                }
            }, 0, 500);
            post(new Intent(WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                    .putExtra(EXTRA_DISCOVERY_STATE, WIFI_P2P_DISCOVERY_STARTED), false);
        }
        succeed(listener);
    }

    @Override
    public synchronized void stopPeerDiscovery(Channel channel, ActionListener listener) {
        succeed(listener);
        if (mDiscovery != null) {
            mDiscovery.cancel();
            mDiscovery = null;
            mAnnouncement.delete();
            post(new Intent(WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                    .putExtra(EXTRA_DISCOVERY_STATE, WIFI_P2P_DISCOVERY_STOPPED), false);
        }
    }

    @Override
    public void requestPeers(Channel channel, PeerListListener listener) {
        WifiP2pDeviceList list;
        synchronized (this) {
            list = new WifiP2pDeviceList(new ArrayList<>(mPeers));
        }
        mHandler.post(() -> listener.onPeersAvailable(list));
    }

    /** Reads the other phones' announcements; tells the app when the peers change. */
    private void findPeers() {
        List<WifiP2pDevice> found = new ArrayList<>();
        File[] announcements = mAnnouncement.getParentFile().listFiles();
        for (int i = 0; announcements != null && i < announcements.length; i++) {
            File file = announcements[i];
            if (file.equals(mAnnouncement) || !file.getName().endsWith(".peer")) {
                continue;
            }
            int port = Integer.parseInt(file.getName().replace(".peer", ""));
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                WifiP2pDevice peer = new WifiP2pDevice();
                peer.deviceName = lines.get(0);
                peer.deviceAddress = lines.get(1);
                peer.primaryDeviceType = mThisDevice.primaryDeviceType;
                synchronized (this) {
                    peer.status = mGroupPeer != null
                            && mGroupPeer.deviceAddress.equals(peer.deviceAddress)
                            ? WifiP2pDevice.CONNECTED : WifiP2pDevice.AVAILABLE;
                }
                found.add(peer);
            } catch (IOException | RuntimeException e) {
                // a phone that has gone away, or an announcement being written
                if (e instanceof IOException) {
                    file.delete();
                }
            }
        }
        boolean changed;
        synchronized (this) {
            changed = !describe(found).equals(describe(mPeers));
            if (changed) {
                mPeers.clear();
                mPeers.addAll(found);
            }
        }
        if (changed) {
            post(new Intent(WIFI_P2P_PEERS_CHANGED_ACTION)
                    .putExtra(EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(found))),
                    false);
        }
    }

    private static String describe(List<WifiP2pDevice> devices) {
        StringBuilder text = new StringBuilder();
        for (WifiP2pDevice device : devices) {
            text.append(device.deviceAddress).append(device.deviceName).append(device.status);
        }
        return text.toString();
    }

    @Override
    public void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        WifiP2pDevice peer = null;
        boolean busy;
        synchronized (this) {
            for (WifiP2pDevice device : mPeers) {
                if (device.deviceAddress.equals(config.deviceAddress)) {
                    peer = new WifiP2pDevice(device);
                }
            }
            busy = mLink != null;
        }
        if (peer == null || busy) {
            fail(listener, peer == null ? ERROR : BUSY);
            return;
        }
        succeed(listener);
        final WifiP2pDevice target = peer;
        // Only the asking phone's intent decides. At 8 or more it is the owner, otherwise the peer
        // is, so the default intent of -1 makes it the client. Android weighs both phones'
        // intents, from 0 to 15.
        final boolean owner = config.groupOwnerIntent >= GROUP_OWNER_INTENT_THRESHOLD;
        new Thread(() -> {
            try {
                Socket link = new Socket();
                link.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                        portOf(target)), 5000);
                PrintWriter out = new PrintWriter(link.getOutputStream(), true);
                out.println("CONNECT\t" + mThisDevice.deviceName + "\t"
                        + mThisDevice.deviceAddress + "\t" + (owner ? "owner" : "client"));
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        link.getInputStream(), StandardCharsets.UTF_8));
                if (!"ACCEPT".equals(in.readLine())) {
                    link.close();
                    postConnection(NetworkInfo.DetailedState.FAILED);
                    return;
                }
                formGroup(link, in, target, owner);
            } catch (IOException | RuntimeException e) {
                postConnection(NetworkInfo.DetailedState.FAILED);
            }
        }, "Wi-Fi Direct connect").start();
    }

    /** The loopback port of a peer found by discovery. */
    private int portOf(WifiP2pDevice peer) throws IOException {
        File[] announcements = mAnnouncement.getParentFile().listFiles();
        for (int i = 0; announcements != null && i < announcements.length; i++) {
            if (!announcements[i].getName().endsWith(".peer")) {
                continue;
            }
            List<String> lines = Files.readAllLines(announcements[i].toPath(),
                    StandardCharsets.UTF_8);
            if (lines.size() > 1 && lines.get(1).equals(peer.deviceAddress)) {
                return Integer.parseInt(announcements[i].getName().replace(".peer", ""));
            }
        }
        throw new IOException("Peer " + peer.deviceName + " has gone away");
    }

    /** Answers the other phones' invitations: a phone not in a group accepts. */
    private void acceptLinks() {
        while (true) {
            Socket link;
            try {
                link = mServer.accept();
            } catch (IOException e) {
                return;
            }
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        link.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                if (line == null || !line.startsWith("CONNECT\t")) {
                    link.close();
                    continue;
                }
                String[] fields = line.split("\t");
                WifiP2pDevice peer = new WifiP2pDevice();
                peer.deviceName = fields[1];
                peer.deviceAddress = fields[2];
                peer.primaryDeviceType = mThisDevice.primaryDeviceType;
                synchronized (this) {
                    if (mLink != null) {
                        link.close();
                        continue;
                    }
                }
                // The invitation is accepted at once. On Android the invited phone's user is asked
                // first.
                new PrintWriter(link.getOutputStream(), true).println("ACCEPT");
                formGroup(link, in, peer, !"owner".equals(fields[3]));
            } catch (IOException e) {
                closeQuietly(link);
            }
        }
    }

    /**
     * Both phones are in one group now: reports it, then waits on the link until either phone
     * leaves the group.
     */
    private void formGroup(Socket link, BufferedReader in, WifiP2pDevice peer, boolean owner) {
        synchronized (this) {
            mLink = link;
            mGroupPeer = peer;
            mGroupPeer.status = WifiP2pDevice.CONNECTED;
            mIsGroupOwner = owner;
        }
        mThisDevice.status = WifiP2pDevice.CONNECTED;
        sendThisDevice();
        postConnection(NetworkInfo.DetailedState.CONNECTED);
        Thread watch = new Thread(() -> {
            try {
                while (in.readLine() != null) {
                    // nothing else is said on the link
                }
            } catch (IOException e) {
                // the link is closed
            }
            leaveGroup(link);
        }, "Wi-Fi Direct group");
        watch.setDaemon(true);
        watch.start();
    }

    /** Ends the group of the given link, if it is still the current one. */
    private void leaveGroup(Socket link) {
        synchronized (this) {
            if (mLink != link) {
                return;
            }
            mLink = null;
            mGroupPeer = null;
            mIsGroupOwner = false;
        }
        closeQuietly(link);
        mThisDevice.status = WifiP2pDevice.AVAILABLE;
        sendThisDevice();
        postConnection(NetworkInfo.DetailedState.DISCONNECTED);
    }

    private synchronized WifiP2pGroup group() {
        if (mLink == null) {
            return null;
        }
        WifiP2pGroup group = new WifiP2pGroup();
        WifiP2pDevice owner = mIsGroupOwner ? getThisDevice() : new WifiP2pDevice(mGroupPeer);
        WifiP2pDevice client = mIsGroupOwner ? new WifiP2pDevice(mGroupPeer) : getThisDevice();
        group.setNetworkName("DIRECT-" + owner.deviceName);
        group.setIsGroupOwner(mIsGroupOwner);
        group.setOwner(owner);
        group.addClient(client);
        group.setNetworkId(mServer.getLocalPort());
        return group;
    }

    private synchronized WifiP2pInfo info() {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = mLink != null;
        info.isGroupOwner = mLink != null && mIsGroupOwner;
        info.groupOwnerAddress = mLink != null ? InetAddress.getLoopbackAddress() : null;
        return info;
    }

    /** Sends the connection broadcast of a state, with the group of that moment. */
    private void postConnection(NetworkInfo.DetailedState state) {
        mHandler.post(() -> {
            NetworkInfo network = ShadowNetworkInfo.newInstance(state, 13 /* TYPE_WIFI_P2P */, 0,
                    true, state == NetworkInfo.DetailedState.CONNECTED
                            ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            WifiP2pGroup group = group();
            // A phone reports an empty group once the group is gone.
            mContext.sendStickyBroadcast(new Intent(WIFI_P2P_CONNECTION_CHANGED_ACTION)
                    .putExtra(EXTRA_NETWORK_INFO, network)
                    .putExtra(EXTRA_WIFI_P2P_INFO, info())
                    .putExtra(EXTRA_WIFI_P2P_GROUP, group != null ? group : new WifiP2pGroup()));
        });
    }

    @Override
    public void requestConnectionInfo(Channel channel, ConnectionInfoListener listener) {
        WifiP2pInfo info = info();
        mHandler.post(() -> listener.onConnectionInfoAvailable(info));
    }

    @Override
    public void requestGroupInfo(Channel channel, GroupInfoListener listener) {
        WifiP2pGroup group = group();
        mHandler.post(() -> listener.onGroupInfoAvailable(group));
    }

    @Override
    public void cancelConnect(Channel channel, ActionListener listener) {
        // This always reports success and cancels nothing. Android stops a group negotiation that
        // is under way.
        succeed(listener);
    }

    @Override
    public void removeGroup(Channel channel, ActionListener listener) {
        Socket link;
        synchronized (this) {
            link = mLink;
        }
        if (link == null) {
            fail(listener, BUSY);
            return;
        }
        succeed(listener);
        leaveGroup(link);
    }

    /** Forgets a remembered group; this stand-in remembers none. */
    public void deletePersistentGroup(Channel channel, int netId, ActionListener listener) {
        succeed(listener);
    }

    private void sendThisDevice() {
        post(new Intent(WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(EXTRA_WIFI_P2P_DEVICE, getThisDevice()), true);
    }

    /** Sends a broadcast on the phone's main thread, sticky as the system keeps it or not. */
    @SuppressWarnings("deprecation")
    private void post(Intent intent, boolean sticky) {
        mHandler.post(() -> {
            if (sticky) {
                mContext.sendStickyBroadcast(intent);
            } else {
                mContext.sendBroadcast(intent);
            }
        });
    }

    private void succeed(ActionListener listener) {
        if (listener != null) {
            mHandler.post(listener::onSuccess);
        }
    }

    private void fail(ActionListener listener, int reason) {
        if (listener != null) {
            mHandler.post(() -> listener.onFailure(reason));
        }
    }

    private static void write(File file, String text) {
        try {
            File partial = new File(file.getPath() + ".tmp");
            Files.write(partial.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.move(partial.toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot announce this phone", e);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
