/*
 * Everything runs inside serve: it stores the channel and wraps its streams in mIn and mOut, and
 * every later helper writes and reads through them. A Backup request builds every upload in memory
 * first. It then compares their summed size with the host's free space, and only after that
 * streams them. Each UploadFiles batch, like each other host request, is followed by a read of the
 * host's status reply.
 */
package com.velnenor.xperiatransfermobile2.standin.iphone;

import android.database.sqlite.SQLiteDatabase;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Part of the stand-in iPhone (stubs/host): the mobilebackup2 service. After DeviceLink's version
 * exchange and the Hello, a "Backup" request makes the phone drive the host as iOS does: it asks
 * for the last backup's Status.plist and Manifest.plist (DownloadFiles), for the free disk space,
 * has the backup folder created, uploads the backup in two UploadFiles batches with its progress,
 * and ends with a ProcessMessage carrying ErrorCode 0 (or 105 when the host lacks the space).
 * The backup is the iOS 10+ layout: files named by SHA-1 of "domain-relativePath" in folders of
 * their first two hex digits, Manifest.db (table Files with an NSKeyedArchiver MBFile per file),
 * Manifest.plist and Status.plist. With a backup password the backup is encrypted
 * ({@link BackupCrypto}).
 */
final class Mobilebackup2 implements IPhone.Service {
    private static final int DATA = 0x0C;
    private static final int SUCCESS = 0x00;
    private static final int BLOCK = 0x8000;

    private final IPhoneContent mContent;
    private DataInputStream mIn;
    private DataOutputStream mOut;
    private Channel mChannel;

    Mobilebackup2(IPhone phone) {
        mContent = phone.content;
    }

    @Override
    public void serve(Channel channel) throws IOException {
        mChannel = channel;
        mIn = new DataInputStream(channel.in);
        mOut = new DataOutputStream(channel.out);
        send(new NSArray(new NSString("DLMessageVersionExchange"), new NSNumber(300),
                new NSNumber(0)));
        NSArray versions = receive();
        if (versions == null || !"DLVersionsOk".equals(versions.objectAtIndex(1).toString())) {
            return;
        }
        send(new NSArray(new NSString("DLMessageDeviceReady")));
        NSArray message;
        while ((message = receive()) != null) {
            String name = message.objectAtIndex(0).toString();
            if ("DLMessageDisconnect".equals(name)) {
                return;
            }
            if (!"DLMessageProcessMessage".equals(name)) {
                continue;
            }
            NSDictionary request = (NSDictionary) message.objectAtIndex(1);
            String messageName = String.valueOf(request.objectForKey("MessageName"));
            if ("Hello".equals(messageName)) {
                NSDictionary response = new NSDictionary();
                response.put("MessageName", "Response");
                response.put("ErrorCode", 0);
                // The version is fixed at 2.1 and the host's list of supported versions is never
                // read, unlike a real device, which picks one from that list.
                response.put("ProtocolVersion", 2.1);
                processMessage(response);
            } else if ("Backup".equals(messageName)) {
                backup(String.valueOf(request.objectForKey("TargetIdentifier")));
            } else {
                // Restore, Info, List and any other request get ErrorCode 1 here, where a real
                // device carries them out.
                NSDictionary response = new NSDictionary();
                response.put("ErrorCode", 1);
                response.put("ErrorDescription", "Operation not supported: " + messageName);
                processMessage(response);
            }
        }
    }

    private void backup(String target) throws IOException {
        String udid = mContent.value("UniqueDeviceID");
        if (!udid.equals(target)) {
            NSDictionary error = new NSDictionary();
            error.put("ErrorCode", 104);
            error.put("ErrorDescription", "Target identifier is not this device");
            processMessage(error);
            return;
        }
        // the last backup, if the host has one
        send(new NSArray(new NSString("DLMessageDownloadFiles"), NSObject.fromJavaObject(
                new String[] {udid + "/Status.plist", udid + "/Manifest.plist"}),
                new NSDictionary(), new NSNumber(0.0)));
        receiveDownloads();
        status();

        List<Upload> uploads = prepare(udid);
        long needed = 0;
        for (Upload upload : uploads) {
            needed += upload.data.length;
        }
        send(new NSArray(new NSString("DLMessageGetFreeDiskSpace")));
        NSArray free = status();
        if (free == null || ((NSNumber) free.objectAtIndex(3)).longValue() < needed) {
            NSDictionary error = new NSDictionary();
            error.put("ErrorCode", 105);
            error.put("ErrorDescription", "Insufficient free disk space on drive to back up");
            processMessage(error);
            return;
        }
        send(new NSArray(new NSString("DLMessageCreateDirectory"), new NSString(udid)));
        status();

        int half = uploads.size() / 2;
        // Only two UploadFiles batches are sent, at progress 50 and 100, where a real device sends
        // many as it goes. There are always at least three uploads (Status.plist, Manifest.db,
        // Manifest.plist), so half is at least 1; with five uploads the batches hold 2 and 3
        // files.
        upload(uploads.subList(0, half), 50.0);
        upload(uploads.subList(half, uploads.size()), 100.0);

        NSDictionary done = new NSDictionary();
        done.put("ErrorCode", 0);
        processMessage(done);
    }

    /** One file of the upload stream: its device path, its backup path and its bytes. */
    private static final class Upload {
        final String devicePath;
        final String backupPath;
        final byte[] data;

        Upload(String devicePath, String backupPath, byte[] data) {
            this.devicePath = devicePath;
            this.backupPath = backupPath;
            this.data = data;
        }
    }

    /** Builds the backup: the hashed files, then Manifest.db, Manifest.plist and Status.plist. */
    private List<Upload> prepare(String udid) throws IOException {
        BackupCrypto crypto = mContent.backupPassword().isEmpty() ? null
                : new BackupCrypto(mContent.backupPassword());
        File manifest = File.createTempFile("Manifest", ".db", mContent.root);
        manifest.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(manifest, null);
        db.execSQL("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT,"
                + " flags INTEGER, file BLOB)");
        db.execSQL("CREATE INDEX FilesDomainIdx ON Files(domain)");
        db.execSQL("CREATE TABLE Properties (key TEXT PRIMARY KEY, value BLOB)");
        List<Upload> uploads = new ArrayList<Upload>();
        long inode = 100000;
        for (IPhoneContent.BackupFile file : mContent.backupFiles()) {
            String fileId = sha1(file.domain + "-" + file.relativePath);
            boolean directory = file.file.isDirectory();
            byte[] key = null;
            if (!directory) {
                byte[] data = Files.readAllBytes(file.file.toPath());
                if (crypto != null) {
                    key = crypto.newFileKey();
                    data = crypto.encryptFile(key, data);
                }
                uploads.add(new Upload(file.domain + "/" + file.relativePath,
                        udid + "/" + fileId.substring(0, 2) + "/" + fileId, data));
            }
            db.execSQL("INSERT INTO Files VALUES (?, ?, ?, ?, ?)", new Object[] {fileId,
                    file.domain, file.relativePath, directory ? 2 : 1,
                    mbFile(file, inode++, key == null ? null : crypto.wrapFileKey(key))});
        }
        db.close();
        byte[] manifestDb = Files.readAllBytes(manifest.toPath());
        manifest.delete();

        NSDictionary plist = new NSDictionary();
        NSDictionary lockdown = new NSDictionary();
        for (String key : new String[] {"ProductVersion", "BuildVersion", "DeviceName",
                "UniqueDeviceID", "SerialNumber", "ProductType"}) {
            lockdown.put(key, mContent.value(key));
        }
        plist.put("Lockdown", lockdown);
        plist.put("Version", "10.0");
        plist.put("SystemDomainsVersion", "24.0");
        plist.put("Date", new NSDate(new Date()));
        // This is always true here, whereas a real device reports whether a passcode is actually
        // set.
        plist.put("WasPasscodeSet", true);
        plist.put("IsEncrypted", crypto != null);
        NSDictionary applications = new NSDictionary();
        JSONArray apps = mContent.apps();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            NSDictionary entry = new NSDictionary();
            entry.put("CFBundleIdentifier", app.optString("bundleIdentifier"));
            entry.put("ContainerContentClass", "Data/Application");
            applications.put(app.optString("bundleIdentifier"), entry);
        }
        plist.put("Applications", applications);
        if (crypto != null) {
            plist.put("BackupKeyBag", new NSData(crypto.keyBag()));
            plist.put("ManifestKey", new NSData(crypto.manifestKey()));
            manifestDb = crypto.encryptManifest(manifestDb);
        }
        uploads.add(new Upload("Manifest.db", udid + "/Manifest.db", manifestDb));
        uploads.add(new Upload("Manifest.plist", udid + "/Manifest.plist",
                BinaryPropertyListWriter.writeToArray(plist)));

        NSDictionary status = new NSDictionary();
        status.put("BackupState", "new");
        status.put("Date", new NSDate(new Date()));
        status.put("IsFullBackup", false);
        status.put("SnapshotState", "finished");
        status.put("UUID", UUID.randomUUID().toString().toUpperCase());
        status.put("Version", "3.3");
        uploads.add(0, new Upload("Status.plist", udid + "/Status.plist",
                BinaryPropertyListWriter.writeToArray(status)));
        return uploads;
    }

    /** The NSKeyedArchiver form of an MBFile, as Manifest.db stores it. */
    private static byte[] mbFile(IPhoneContent.BackupFile file, long inode, byte[] wrappedKey)
            throws IOException {
        long time = file.file.lastModified() / 1000;
        NSDictionary mbFile = new NSDictionary();
        mbFile.put("$class", new UID("class", new byte[] {2}));
        mbFile.put("RelativePath", new UID("path", new byte[] {3}));
        mbFile.put("Size", file.file.isDirectory() ? 0 : file.file.length());
        mbFile.put("LastModified", time);
        mbFile.put("LastStatusChange", time);
        mbFile.put("Birth", time);
        mbFile.put("Mode", file.file.isDirectory() ? 040755 : 0100644);
        mbFile.put("InodeNumber", inode);
        // Every file gets the same fixed owner 501 and ProtectionClass 3, and one of two modes,
        // where a real backup records each file's own values.
        mbFile.put("UserID", 501);
        mbFile.put("GroupID", 501);
        mbFile.put("Flags", 0);
        mbFile.put("ProtectionClass", 3);
        NSDictionary className = new NSDictionary();
        className.put("$classname", "MBFile");
        className.put("$classes", NSObject.fromJavaObject(new String[] {"MBFile", "NSObject"}));
        List<NSObject> objects = new ArrayList<NSObject>();
        objects.add(new NSString("$null"));
        objects.add(mbFile);
        objects.add(className);
        objects.add(new NSString(file.relativePath));
        if (wrappedKey != null) {
            NSDictionary key = new NSDictionary();
            key.put("NS.data", new NSData(wrappedKey));
            key.put("$class", new UID("dataclass", new byte[] {5}));
            objects.add(key);
            NSDictionary dataClass = new NSDictionary();
            dataClass.put("$classname", "NSMutableData");
            dataClass.put("$classes", NSObject.fromJavaObject(new String[] {
                    "NSMutableData", "NSData", "NSObject"}));
            objects.add(dataClass);
            mbFile.put("EncryptionKey", new UID("key", new byte[] {4}));
        }
        NSDictionary archive = new NSDictionary();
        archive.put("$version", 100000);
        archive.put("$archiver", "NSKeyedArchiver");
        NSDictionary top = new NSDictionary();
        top.put("root", new UID("root", new byte[] {1}));
        archive.put("$top", top);
        archive.put("$objects", new NSArray(objects.toArray(new NSObject[0])));
        return BinaryPropertyListWriter.writeToArray(archive);
    }

    private void upload(List<Upload> files, double progress) throws IOException {
        send(new NSArray(new NSString("DLMessageUploadFiles"), new NSDictionary(),
                new NSNumber(progress)));
        for (Upload file : files) {
            writeString(file.devicePath);
            writeString(file.backupPath);
            for (int off = 0; off < file.data.length; off += BLOCK) {
                int n = Math.min(BLOCK, file.data.length - off);
                mOut.writeInt(n + 1);
                mOut.writeByte(DATA);
                mOut.write(file.data, off, n);
            }
            mOut.writeInt(1);
            mOut.writeByte(SUCCESS);
        }
        mOut.writeInt(0);
        mOut.flush();
        status();
    }

    /** Reads what the host sends for a DownloadFiles request: each file, then a 0. */
    private void receiveDownloads() throws IOException {
        int length;
        while ((length = mIn.readInt()) != 0) {
            mIn.readFully(new byte[length]);
            while (true) {
                int blockLength = mIn.readInt();
                int code = mIn.readUnsignedByte();
                mIn.readFully(new byte[blockLength - 1]);
                if (code != DATA) {
                    break;
                }
            }
        }
    }

    private void writeString(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        mOut.writeInt(bytes.length);
        mOut.write(bytes);
    }

    /** @return the host's DLMessageStatusResponse, or null if something else came. */
    private NSArray status() throws IOException {
        NSArray reply = receive();
        if (reply == null || !"DLMessageStatusResponse".equals(reply.objectAtIndex(0).toString())) {
            throw new IOException("No status from the host");
        }
        return reply;
    }

    private void processMessage(NSDictionary content) throws IOException {
        send(new NSArray(new NSString("DLMessageProcessMessage"), content));
    }

    private void send(NSArray message) throws IOException {
        mChannel.writePlist(message, true);
    }

    private NSArray receive() throws IOException {
        NSObject message = mChannel.readPlist();
        return message instanceof NSArray ? (NSArray) message : null;
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
