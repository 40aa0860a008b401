/*
 * Builds each service as an anonymous IPhone.Service. The afc and house_arrest services share
 * serveAfc, which keeps a per-connection map of read handles numbered from 1 and closes any still
 * open when the connection ends. Each AFC path from the host passes through resolve, which yields
 * null for one that leaves the served folder.
 */
package com.velnenor.xperiatransfermobile2.standin.iphone;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in iPhone (stubs/host): the small device services lockdownd starts.
 * <ul>
 * <li>springboardservices: getIconState (format 2) answers the home screen as an array whose
 * first page is the dock; an app may sit in a folder ({listType, iconLists}).</li>
 * <li>AFC: the file conduit over a folder of the phone (40-byte little-endian headers "CFA6LPAA",
 * READ_DIR, GET_FILE_INFO, FILE_OPEN, FILE_READ, FILE_CLOSE; STATUS 8 for a missing object, 15
 * for an operation it does not offer).</li>
 * <li>house_arrest: VendDocuments of an installed app, then AFC in that app's container.</li>
 * </ul>
 */
final class Services {
    private static final byte[] MAGIC = "CFA6LPAA".getBytes(StandardCharsets.US_ASCII);
    private static final int STATUS = 0x01;
    private static final int DATA = 0x02;
    private static final int READ_DIR = 0x03;
    private static final int GET_FILE_INFO = 0x0A;
    private static final int FILE_OPEN = 0x0D;
    private static final int FILE_OPEN_RES = 0x0E;
    private static final int FILE_READ = 0x0F;
    private static final int FILE_CLOSE = 0x14;
    private static final long OBJECT_NOT_FOUND = 8;
    private static final long OBJECT_IS_DIR = 9;
    private static final long OP_NOT_SUPPORTED = 15;

    private Services() {
    }

    static IPhone.Service springboard(final JSONArray apps) {
        return new IPhone.Service() {
            @Override
            public void serve(Channel channel) throws IOException {
                NSObject message;
                while ((message = channel.readPlist()) instanceof NSDictionary) {
                    NSDictionary request = (NSDictionary) message;
                    if (!"getIconState".equals(String.valueOf(request.objectForKey("command")))) {
                        // Other commands, such as getIconPNGData or setIconState, get an empty
                        // dictionary, whereas a real device answers them.
                        channel.writePlist(new NSDictionary(), true);
                        continue;
                    }
                    List<NSObject> dock = new ArrayList<NSObject>();
                    List<NSObject> page = new ArrayList<NSObject>();
                    List<NSObject> folder = new ArrayList<NSObject>();
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject app = apps.optJSONObject(i);
                        NSDictionary icon = new NSDictionary();
                        icon.put("displayName", app.optString("displayName"));
                        icon.put("bundleIdentifier", app.optString("bundleIdentifier"));
                        icon.put("displayIdentifier", app.optString("bundleIdentifier"));
                        if (i == apps.length() - 1) {
                            dock.add(icon);
                        } else if (app.has("documents")) {
                            folder.add(icon);
                        } else {
                            page.add(icon);
                        }
                    }
                    if (!folder.isEmpty()) {
                        NSDictionary productivity = new NSDictionary();
                        productivity.put("displayName", "Productivity");
                        productivity.put("listType", "folder");
                        productivity.put("iconLists", new NSArray(array(folder)));
                        page.add(productivity);
                    }
                    channel.writePlist(new NSArray(array(dock), array(page)), true);
                }
            }
        };
    }

    private static NSArray array(List<NSObject> items) {
        return new NSArray(items.toArray(new NSObject[0]));
    }

    static IPhone.Service afc(final File root) {
        return new IPhone.Service() {
            @Override
            public void serve(Channel channel) throws IOException {
                serveAfc(channel, root);
            }
        };
    }

    static IPhone.Service houseArrest(final File containers) {
        return new IPhone.Service() {
            @Override
            public void serve(Channel channel) throws IOException {
                NSObject message = channel.readPlist();
                if (!(message instanceof NSDictionary)) {
                    return;
                }
                NSDictionary request = (NSDictionary) message;
                String identifier = String.valueOf(request.objectForKey("Identifier"));
                File container = new File(containers, identifier);
                NSDictionary reply = new NSDictionary();
                if (!"VendDocuments".equals(String.valueOf(request.objectForKey("Command")))) {
                    reply.put("Error", "InstallationLookupFailed");
                } else if (identifier.contains("/") || !container.isDirectory()) {
                    reply.put("Error", "ApplicationLookupFailed");
                } else {
                    reply.put("Status", "Complete");
                }
                channel.writePlist(reply, false);
                if (reply.containsKey("Status")) {
                    serveAfc(channel, container);
                }
            }
        };
    }

    /** AFC over the folder root until the host closes the connection. */
    private static void serveAfc(Channel channel, File root) throws IOException {
        Map<Long, RandomAccessFile> open = new HashMap<Long, RandomAccessFile>();
        long nextHandle = 1;
        DataInputStream in = new DataInputStream(channel.in);
        byte[] header = new byte[40];
        try {
            while (true) {
                try {
                    in.readFully(header);
                } catch (java.io.EOFException e) {
                    return;
                }
                ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < MAGIC.length; i++) {
                    if (header[i] != MAGIC[i]) {
                        throw new IOException("not AFC");
                    }
                }
                long entire = head.getLong(8);
                long number = head.getLong(24);
                int operation = (int) head.getLong(32);
                byte[] body = new byte[(int) (entire - 40)];
                in.readFully(body);
                ByteBuffer data = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                switch (operation) {
                    case READ_DIR: {
                        File dir = resolve(root, path(body, 0));
                        String[] names = dir == null ? null : dir.list();
                        if (names == null) {
                            status(channel, number, dir != null && dir.isFile() ? 7
                                    : OBJECT_NOT_FOUND);
                            break;
                        }
                        StringBuilder list = new StringBuilder(".\0..\0");
                        java.util.Arrays.sort(names);
                        for (String name : names) {
                            list.append(name).append('\0');
                        }
                        reply(channel, number, DATA, null,
                                list.toString().getBytes(StandardCharsets.UTF_8));
                        break;
                    }
                    case GET_FILE_INFO: {
                        File file = resolve(root, path(body, 0));
                        if (file == null || !file.exists()) {
                            status(channel, number, OBJECT_NOT_FOUND);
                            break;
                        }
                        long nanos = file.lastModified() * 1000000L;
                        // A directory always reports st_size 102, not a size of its own.
                        String info = "st_size\0" + (file.isDirectory() ? 102 : file.length())
                                + "\0st_blocks\0" + (file.length() + 511) / 512
                                + "\0st_nlink\0" + (file.isDirectory() ? 3 : 1)
                                + "\0st_ifmt\0" + (file.isDirectory() ? "S_IFDIR" : "S_IFREG")
                                + "\0st_mtime\0" + nanos + "\0st_birthtime\0" + nanos + "\0";
                        reply(channel, number, DATA, null, info.getBytes(StandardCharsets.UTF_8));
                        break;
                    }
                    case FILE_OPEN: {
                        long mode = data.getLong(0);
                        File file = resolve(root, path(body, 8));
                        if (file == null || !file.exists()) {
                            status(channel, number, OBJECT_NOT_FOUND);
                        } else if (file.isDirectory()) {
                            status(channel, number, OBJECT_IS_DIR);
                        } else if (mode != 1) {
                            // Only mode 1 (read) opens a file; any other mode gets status 10,
                            // whereas real AFC also opens files for writing.
                            status(channel, number, 10);
                        } else {
                            long handle = nextHandle++;
                            open.put(handle, new RandomAccessFile(file, "r"));
                            ByteBuffer result = ByteBuffer.allocate(8)
                                    .order(ByteOrder.LITTLE_ENDIAN).putLong(0, handle);
                            reply(channel, number, FILE_OPEN_RES, result.array(), null);
                        }
                        break;
                    }
                    case FILE_READ: {
                        RandomAccessFile file = open.get(data.getLong(0));
                        if (file == null) {
                            status(channel, number, 7);
                            break;
                        }
                        // One read returns at most 0x100000 bytes, however many the host asks for.
                        byte[] chunk = new byte[(int) Math.min(data.getLong(8), 0x100000)];
                        int read = Math.max(0, file.read(chunk));
                        reply(channel, number, DATA, null, java.util.Arrays.copyOf(chunk, read));
                        break;
                    }
                    case FILE_CLOSE: {
                        RandomAccessFile file = open.remove(data.getLong(0));
                        if (file != null) {
                            file.close();
                        }
                        status(channel, number, file == null ? 7 : 0);
                        break;
                    }
                    // Writing, removing, renaming, making folders and every other unlisted
                    // operation get OP_NOT_SUPPORTED, whereas real AFC carries them out.
                    default:
                        status(channel, number, OP_NOT_SUPPORTED);
                }
            }
        } finally {
            for (RandomAccessFile file : open.values()) {
                file.close();
            }
        }
    }

    private static String path(byte[] body, int offset) {
        int end = offset;
        while (end < body.length && body[end] != 0) {
            end++;
        }
        return new String(body, offset, end - offset, StandardCharsets.UTF_8);
    }

    /** @return the file, or null for a path that leaves the root. */
    private static File resolve(File root, String path) throws IOException {
        File file = new File(root, path);
        String base = root.getCanonicalPath();
        String canonical = file.getCanonicalPath();
        return canonical.equals(base) || canonical.startsWith(base + File.separator) ? file : null;
    }

    private static void status(Channel channel, long number, long code) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, code);
        reply(channel, number, STATUS, data.array(), null);
    }

    private static void reply(Channel channel, long number, int operation, byte[] headerData,
            byte[] payload) throws IOException {
        int headerLength = 40 + (headerData == null ? 0 : headerData.length);
        int length = headerLength + (payload == null ? 0 : payload.length);
        ByteBuffer packet = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        packet.put(MAGIC).putLong(length).putLong(headerLength).putLong(number)
                .putLong(operation);
        if (headerData != null) {
            packet.put(headerData);
        }
        if (payload != null) {
            packet.put(payload);
        }
        channel.out.write(packet.array());
        channel.out.flush();
    }
}
