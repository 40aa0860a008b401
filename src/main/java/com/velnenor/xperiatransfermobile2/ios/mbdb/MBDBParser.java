/*
 * Loads a binary backup manifest into a list of entries and looks entries up by a name hash.
 * readManifest checks the six-byte header and decodes entries one after another until the buffer
 * is empty. It then sorts them by the SHA-1 hex hash of "domain-path", and findByPath and
 * findEntryByHash binary-search that sorted list with the same comparator. readManifest must
 * therefore succeed before lookups or dump. readPlist parses a separate property list into mPlist
 * and does not touch the entries.
 */
package com.velnenor.xperiatransfermobile2.ios.mbdb;

import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.velnenor.xperiatransfermobile2.ios.util.Util;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MBDBParser {

    private static final boolean DEBUG = false;

    private static final byte[] MAGIC = {'m', 'b', 'd', 'b', 5, 0};

    /**
     * The three mode-type values are the POSIX file-type bits (0x8000, 0x4000, 0xA000), compared
     * after masking a mode with 0xE000.
     */
    public static final int MODE_TYPE_REG = 32768;

    public static final int MODE_TYPE_DIR = 16384;

    public static final int MODE_TYPE_SYM = 40960;

    /**
     * Writes two lowercase hex digits per byte, high nibble first; for example 0xAB gives "ab",
     * and a 20-byte SHA-1 digest gives 40 characters.
     */
    private static String byteToHex(byte[] bytes) {
        char[] hexArray = "0123456789abcdef".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Hashes the UTF-8 bytes of domain, a hyphen and path; for example domain "D" and path "a/b"
     * hash the text "D-a/b". Returns null if SHA-1 or UTF-8 is unavailable.
     */
    public static String getNameHash(String domain, String path) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            md.reset();

            md.update((domain + "-" + path).getBytes("UTF-8"));
            byte[] digest = md.digest();

            return byteToHex(digest);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public class MBDBEntry
    {
        String domain;
        String path;
        String nameHash;
        String target;
        byte[] digest;
        String key;
        int mode;
        long inode;
        int uid;
        int gid;
        long lastModified;
        long lastAccessed;
        long createdTime;
        long fileSize;
        byte protectionClass;
        HashMap<String, byte[]> properties;

        public byte[] getDigest() {
            return digest;
        }

        public String getDomain() {
            return domain;
        }

        public long getFileSize() {
            return fileSize;
        }

        public int getGid() {
            return gid;
        }

        public String getKey() {
            return key;
        }

        public int getMode() {
            return mode;

        }

        public int getModeType() {
            // Keeps only the top three bits; for example mode 0x81A4 gives 0x8000, a regular file,
            // and getModeOctalString then shows the remaining 0x1A4 as "644".
            return getMode() & 0xE000;
        }

        /**
         * Computes the hash on first use and caches it. Search probes have only a preset hash and
         * no domain or path, so that preset value is returned.
         */
        public String getNameHash() {
            if (nameHash == null) {
                if (getDomain() != null && getPath() != null) {
                    nameHash = MBDBParser.getNameHash(getDomain(), getPath());
                } else {
                    return null;
                }
            }
            return nameHash;
        }

        public String getPath() {
            return path;
        }

        public HashMap<String, byte[]> getProperties() {
            return properties;
        }

        public byte[] getProperty(String key) {
            return properties.get(key);
        }

        public byte getProtectionClass() {
            return protectionClass;
        }

        /**
         * Treats the last byte of the value as a terminator and leaves it out; for example bytes
         * 'a', 'b', 0 give "ab".
         */
        public String getStringProperty(String key) {
            byte[] st = getProperty(key);
            if (st == null) {
                return null;
            }
            try {
                return new String(st, 0, st.length - 1, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }

        public String getTarget() {
            return target;
        }

        public int getUid() {
            return uid;
        }

        void setNameHash(String nameHash) {
            this.nameHash = nameHash;
        }

        public Date getCreatedTime() {
            return null;
        }

        public Date getLastAccessed() {
            return null;
        }

        public Date getLastModified() {
            return null;
        }

        @Override
        public String toString() {
            StringBuilder entryStr = new StringBuilder();
            // count belongs to the enclosing parser, not to this entry.
            entryStr.append("Entry: ").append(count);
            entryStr.append("\n  domain: ").append(domain);
            entryStr.append("\n  path: ").append(path);
            entryStr.append("\n   namehash: ").append(getNameHash());
            entryStr.append("\n  target: ").append(target);
            entryStr.append("\n  digest: ").append((digest != null) ? Util.hexDump(digest, digest.length, digest.length) : null);
            entryStr.append("\n  key: ").append(key);
            entryStr.append("\n  mode: ").append(getModeTypeString());
            entryStr.append(" permissions: ").append(getModeOctalString());
            entryStr.append("\n  inode: ").append(inode);
            entryStr.append("\n  uid: ").append(uid);
            entryStr.append("\n  gid: ").append(gid);
            entryStr.append("\n  lastModified: ").append(lastModified);
            entryStr.append("\n  lastAccessed: ").append(lastAccessed);
            entryStr.append("\n  createdTime: ").append(createdTime);
            entryStr.append("\n  fileSize: ").append(fileSize);
            entryStr.append("\n  protectionClass: ").append(protectionClass);

            entryStr.append("\n  numProperties: ").append(properties.size());
            entryStr.append("\n");

            for (Object o : properties.keySet()) {
                String propertyKey = o.toString();
                byte[] propertyValue = properties.get(propertyKey);
                entryStr.append("    key: ").append(propertyKey);
                entryStr.append("\n    value: ").append(
                        Util.hexDump(propertyValue, propertyValue.length,
                                propertyValue.length));
                entryStr.append("\n");
            }

            return entryStr.toString();
        }

        private String getModeOctalString() {
            return Integer.toOctalString(getMode() & ~0xE000);
        }

        private String getModeTypeString() {
            String ret = "unknown";
            switch (getModeType()) {
                case MODE_TYPE_REG:
                    ret = "regular file";
                    break;

                case MODE_TYPE_DIR:
                    ret = "directory";
                    break;

                case MODE_TYPE_SYM:
                    ret = "symlink";
                    break;

            }

            return ret;

        }

    }

    private List<MBDBEntry> mbdbEntries;
    private NSDictionary mPlist;
    private int count = 0;

    /**
     * The length is a big-endian signed 16-bit prefix; a negative value such as 0xFFFF (-1) gives
     * null and consumes no data bytes.
     */
    private byte[] parseByteArray(ByteBuffer buffer) {
        short len = buffer.getShort();
        if (len < 0) {
            return null;
        }

        byte[] data = new byte[len];
        buffer.get(data);

        return data;
    }

    /**
     * Fields are read in the exact order they appear in the file, so reordering these reads would
     * misalign every later entry.
     */
    private MBDBEntry parseEntry(ByteBuffer buffer) {

        MBDBEntry entry = new MBDBEntry();
        entry.domain = parseString(buffer);
        entry.path = parseString(buffer);
        entry.target = parseString(buffer);
        entry.digest = parseByteArray(buffer);
        entry.key = parseString(buffer);
        // Masking with 0xffff keeps the 16-bit mode non-negative; for example 0x81A4 stays 33188
        // instead of turning negative.
        entry.mode = 0xffff & buffer.getShort();
        entry.inode = buffer.getLong();
        entry.uid = buffer.getInt();
        entry.gid = buffer.getInt();
        entry.lastModified = (buffer.getInt() & 0xffffffff);
        entry.lastAccessed = (buffer.getInt() & 0xffffffff);
        entry.createdTime = (buffer.getInt() & 0xffffffff);
        entry.fileSize = buffer.getLong();
        entry.protectionClass = buffer.get();
        byte numProperties = buffer.get();

        // Properties are keyed by name, so a repeated name keeps only its last value.
        entry.properties = new HashMap<>(numProperties);

        for (int i = 0; i < numProperties; i++) {
            String propName = parseString(buffer);
            byte[] propValue = parseByteArray(buffer);
            entry.properties.put(propName, propValue);
        }

        return entry;
    }

    private String parseString(ByteBuffer buffer) {
        // Only lengths from 1 to 4095 produce a string; any other length gives null without
        // reading string bytes.
        short length = buffer.getShort();

        if (length > 0 && length < 4096) {
            byte[] string = new byte[length];
            buffer.get(string);
            try {
                return new String(string, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void dump() {
        for (MBDBEntry entry : mbdbEntries) {
            TransferLog.i(entry.getDomain() + ":" + entry.getPath());
        }
    }

    /**
     * Puts entries with no hash first, then orders the rest by hash string. The hashes are
     * equal-length lowercase hex, so this order matches numeric order. Sorting and searching must
     * use this same comparator.
     */
    private Comparator<MBDBEntry> mbdbEntryComparator = new Comparator<MBDBEntry>() {

        @Override
        public int compare(MBDBEntry lhs, MBDBEntry rhs) {
            if (lhs.getNameHash() == null) {
                return rhs.getNameHash() == null ? 0 : -1;
            } else if (rhs.getNameHash() == null) {
                return 1;
            }
            return lhs.getNameHash().compareTo(rhs.getNameHash());
        }
    };

    public MBDBEntry findByPath(String domain, String path) {
        return findEntryByHash(getNameHash(domain, path));
    }

    /**
     * Builds a probe entry carrying only the hash. It depends on mbdbEntries being sorted by
     * readManifest, returns null on a miss, and may return any one of several entries that share a
     * hash.
     */
    public MBDBEntry findEntryByHash(String nameHash) {
        MBDBEntry searchEntry = new MBDBEntry();
        searchEntry.setNameHash(nameHash);

        int index = Collections.binarySearch(mbdbEntries, searchEntry, mbdbEntryComparator);
        if (index >= 0) {
            return mbdbEntries.get(index);
        } else {
            return null;
        }
    }

    public void readManifest(String filename) throws IOException {
        List<MBDBEntry> entries = new ArrayList<>();

        File manifest = new File(filename);
        FileInputStream fs = new FileInputStream(manifest);
        FileChannel fc = fs.getChannel();

        ByteBuffer buffer;
        // The buffer is sized to the whole file, so the read loop stops only once every byte has
        // been loaded.
        buffer = ByteBuffer.allocate((int) manifest.length());

        while(buffer.hasRemaining()) {
            fc.read(buffer);
        }

        // Flips from filling to reading so parsing starts at the first byte of the file.
        buffer.flip();

        boolean okMagic = true;
        // All six header bytes are read and compared without stopping early, so the buffer sits
        // just past the header whatever the result.
        for(int i = 0; i < MAGIC.length; i++) {
            okMagic = okMagic & (MAGIC[i] == buffer.get());
        }

        // On a bad header the method returns without assigning mbdbEntries, so any list loaded
        // earlier stays in place.
        if (!okMagic) {
            TransferLog.e("Magic didn't match");
            fc.close();
            fs.close();
            return;
        }
        // Entries are decoded back to back until no bytes remain; a truncated final entry makes
        // the buffer throw instead of ending the loop.
        while (buffer.hasRemaining()) {
            MBDBEntry entry = parseEntry(buffer);
            if (entry != null) {
                entries.add(entry);
            }
        }

        Collections.sort(entries, mbdbEntryComparator);

        fc.close();
        fs.close();
        // The new list is published only after it has been fully parsed and sorted.
        mbdbEntries = entries;

    }

    public void readPlist(String filename) throws IOException {
        File manifest = new File(filename);
        try {
            // A parse failure, or a root that is not a dictionary, is logged and rethrown wrapped
            // in an IOException.
            mPlist = (NSDictionary) PropertyListParser.parse(manifest);

        } catch (Exception e) {
            TransferLog.secureLog(Log.ERROR, "Failed to parse: " + filename);
            e.printStackTrace();
            throw new IOException(e);
        }


    }

}
