/*
 * Opens an iPhone backup folder, with or without a password, and exposes its file list, each
 * file's plain data and the owner's contacts, messages, calendar events and calls as rows of the
 * legacy XML. load calls read, which parses Manifest.plist and, for an encrypted backup, unlocks
 * the keybag into mClassKeys. read then decrypts Manifest.db into a temporary copy and fills
 * mFiles and mByPath from its Files table. getFile maps a domain and path to the stored data and
 * decrypts an encrypted file once into a cached temporary file, which close deletes. getRows picks
 * the source databases for a content type, opens each through getFile and hands it to the matching
 * reader, which appends rows to a shared list. The volatile cancel flag ends the readers' loops
 * early.
 */
package com.velnenor.xperiatransfer.libxt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An iPhone backup as mobilebackup2 leaves it (the iOS 10 and later layout), opened for reading:
 * the engine behind {@link IPhoneBackupHelper} and the v2 iOS backup input.
 * <p>
 * <b>Layout.</b> Manifest.plist holds IsEncrypted and, for an encrypted backup, BackupKeyBag and
 * ManifestKey. Manifest.db (SQLite) lists every file in table Files (fileID, domain,
 * relativePath, flags 1 file / 2 directory, file = an NSKeyedArchiver plist of an MBFile with
 * Size, LastModified and, when encrypted, EncryptionKey). A file's data is stored as
 * {@code fileID[0..2]/fileID}, fileID being the SHA-1 of "domain-relativePath".
 * <p>
 * <b>Encryption.</b> The keybag is a list of tag (4 bytes), big-endian length, value. The
 * password is stretched with PBKDF2-HMAC-SHA256 (DPSL, DPIC) when the keybag has DPIC, then with
 * PBKDF2-HMAC-SHA1 (SALT, ITER), into the key that unwraps (RFC 3394) the class keys (WPKY of the
 * classes whose WRAP has bit 2). A wrong password fails the unwrap's integrity check. File keys
 * and the Manifest.db key are stored as a little-endian class number and the key wrapped by that
 * class key; the data is AES-256-CBC with a zero IV.
 * <p>
 * <b>Content.</b> {@link #getRows} reads the owner's content from the iOS databases and gives
 * it as the rows of the legacy XML: contacts from Library/AddressBook/AddressBook.sqlitedb as
 * vCards, messages from Library/SMS/sms.db as address, thread and sms rows, calendar events from
 * Library/Calendar/Calendar.sqlitedb with their reminders, and calls from
 * Library/CallHistoryDB/CallHistory.storedata (Library/CallHistory/call_history.db before iOS 8).
 */
public final class IPhoneBackup {
    /** Key bag results of {@link #getKeyBagResult}. */
    public static final int KEYBAG_NONE = 0;
    public static final int KEYBAG_UNLOCKED = 1;
    public static final int KEYBAG_LOCKED = 2;

    private static final String TAG = "libxt";
    private static final String HOME = "HomeDomain";
    /**
     * The Apple reference epoch as milliseconds since the Unix epoch; every Apple timestamp below
     * is converted to milliseconds and then added to it.
     */
    private static final long APPLE_EPOCH_MS = 978307200000L;
    /**
     * Maps address book multi-value labels to vCard type parameters; readContacts writes a
     * property with a label missing from this map without any type.
     */
    private static final Map<String, String> LABELS = new HashMap<String, String>();

    static {
        LABELS.put("_$!<Mobile>!$_", "CELL");
        LABELS.put("iPhone", "CELL");
        LABELS.put("_$!<Home>!$_", "HOME");
        LABELS.put("_$!<Work>!$_", "WORK");
        LABELS.put("_$!<Main>!$_", "PREF");
        LABELS.put("_$!<HomeFAX>!$_", "HOME;FAX");
        LABELS.put("_$!<WorkFAX>!$_", "WORK;FAX");
        LABELS.put("_$!<Pager>!$_", "PAGER");
        LABELS.put("_$!<Other>!$_", "X-OTHER");
    }

    /** A regular file of the backup. */
    public static final class Entry {
        public final String fileId;
        public final String domain;
        public final String relativePath;
        public final long size;
        /** Modification time in milliseconds. */
        public final long time;
        /**
         * The class number (4 bytes, little-endian) followed by the wrapped file key, which is the
         * form decrypt expects; null when the backup is not encrypted.
         */
        final byte[] encryptionKey;

        Entry(String fileId, String domain, String relativePath, long size, long time,
                byte[] encryptionKey) {
            this.fileId = fileId;
            this.domain = domain;
            this.relativePath = relativePath;
            this.size = size;
            this.time = time;
            this.encryptionKey = encryptionKey;
        }

        /**
         * Everything before the last slash, e.g. "Library/SMS/sms.db" gives "Library/SMS"; a
         * top-level path gives "".
         */
        public String getDirectory() {
            int slash = relativePath.lastIndexOf('/');
            return slash < 0 ? "" : relativePath.substring(0, slash);
        }

        public String getFileName() {
            // With no slash, lastIndexOf returns -1, so the substring starts at 0 and the whole
            // path is returned.
            return relativePath.substring(relativePath.lastIndexOf('/') + 1);
        }
    }

    /** One element of the legacy XML: its name, its id attribute (or null) and its children. */
    public static final class Row {
        public final String name;
        public final String id;
        /**
         * Name and value pairs in the order put added them, so each element's children keep that
         * order.
         */
        public final List<String[]> fields = new ArrayList<String[]>();

        Row(String name, Object id) {
            this.name = name;
            this.id = id == null ? null : String.valueOf(id);
        }

        /**
         * A null value adds no child, so a missing column leaves the element out; returning this
         * lets calls be chained.
         */
        Row put(String field, Object value) {
            if (value != null) {
                fields.add(new String[] {field, String.valueOf(value)});
            }
            return this;
        }
    }

    private final File mDir;
    private final List<Entry> mFiles = new ArrayList<Entry>();
    /**
     * Keyed by "domain-relativePath", the same string read builds; getFile and getContentSize look
     * files up here.
     */
    private final Map<String, Entry> mByPath = new HashMap<String, Entry>();
    /**
     * fileId to decrypted temporary file; getFile and close both lock on this map.
     */
    private final Map<String, File> mPlainFiles = new HashMap<String, File>();
    /**
     * Indexed by class number and filled only by unlock; a slot stays null when its class was not
     * unwrapped.
     */
    private final byte[][] mClassKeys = new byte[12][];
    private boolean mEncrypted;
    private int mKeyBagResult = KEYBAG_NONE;
    /**
     * Volatile because cancel is called from a different thread than the readers that poll it.
     */
    private volatile boolean mCancelled;

    private IPhoneBackup(File dir) {
        mDir = dir;
    }

    /**
     * Opens a backup folder (the one holding Manifest.plist).
     *
     * @param password the backup password, or null.
     * @return the backup, or null when the folder holds no readable backup. An encrypted backup
     *         that the password does not unlock is returned with {@link #KEYBAG_LOCKED} and no
     *         files.
     */
    public static IPhoneBackup load(String path, String password) {
        IPhoneBackup backup = new IPhoneBackup(new File(path));
        try {
            if (!backup.read(password)) {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read the backup in " + path, e);
            return null;
        }
        return backup;
    }

    /**
     * Returns false only when Manifest.plist or Manifest.db is missing; a locked backup still
     * returns true.
     */
    private boolean read(String password) throws Exception {
        File manifestPlist = new File(mDir, "Manifest.plist");
        File manifestDb = new File(mDir, "Manifest.db");
        if (!manifestPlist.isFile() || !manifestDb.isFile()) {
            return false;
        }
        NSDictionary manifest = (NSDictionary) PropertyListParser.parse(manifestPlist);
        NSObject encrypted = manifest.objectForKey("IsEncrypted");
        // A missing or non-numeric IsEncrypted is read as not encrypted.
        mEncrypted = encrypted instanceof NSNumber && ((NSNumber) encrypted).boolValue();
        if (mEncrypted) {
            mKeyBagResult = unlock(((NSData) manifest.objectForKey("BackupKeyBag")).bytes(),
                    password) ? KEYBAG_UNLOCKED : KEYBAG_LOCKED;
            if (mKeyBagResult == KEYBAG_LOCKED) {
                // Returns before Manifest.db is read, so a locked backup keeps an empty file list
                // and getFile always returns null.
                return true;
            }
            // SQLite opens only file paths, so the decrypted manifest goes into a temporary file
            // that the finally block deletes.
            File plain = File.createTempFile("Manifest", ".db");
            // A size of -1 makes decrypt strip the PKCS#7 padding, because the plain size of
            // Manifest.db is not known.
            byte[] data = decrypt(((NSData) manifest.objectForKey("ManifestKey")).bytes(),
                    Files.readAllBytes(manifestDb.toPath()), -1);
            Files.write(plain.toPath(), data);
            manifestDb = plain;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(manifestDb.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            // flags = 1 keeps files and leaves out directories (2); the ordering makes mFiles
            // sorted by domain and then path.
            Cursor cursor = db.rawQuery("SELECT fileID, domain, relativePath, file FROM Files"
                    + " WHERE flags = 1 ORDER BY domain, relativePath", null);
            while (cursor.moveToNext()) {
                // unarchive replaces mObjects, and the EncryptionKey lookup in the next statement
                // relies on that, so it must run first for each row.
                NSDictionary mbFile = unarchive(cursor.getBlob(3));
                // LastModified is in seconds, hence the factor 1000. EncryptionKey is a UID into
                // $objects pointing at a dictionary whose NS.data holds the class number and
                // wrapped key.
                Entry entry = new Entry(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), number(mbFile, "Size"),
                        number(mbFile, "LastModified") * 1000, mEncrypted
                        ? ((NSData) ((NSDictionary) mObjects.objectAtIndex(
                                index(mbFile.objectForKey("EncryptionKey"))))
                                .objectForKey("NS.data")).bytes() : null);
                mFiles.add(entry);
                // Both maps get every entry, but when two rows share a key, the map keeps only the
                // later one.
                mByPath.put(entry.domain + "-" + entry.relativePath, entry);
            }
            cursor.close();
        } finally {
            db.close();
            if (mEncrypted) {
                // manifestDb now names the temporary copy, so only that copy is deleted and never
                // the backup's own file.
                manifestDb.delete();
            }
        }
        return true;
    }

    /** The objects of the archive last unarchived. */
    private NSArray mObjects;

    /**
     * Resolves an NSKeyedArchiver plist: $top.root is a UID indexing $objects. Each call replaces
     * mObjects, so further UIDs of one archive must be resolved before the next call.
     */
    private NSDictionary unarchive(byte[] archive) throws Exception {
        NSDictionary root = (NSDictionary) PropertyListParser.parse(archive);
        mObjects = (NSArray) root.objectForKey("$objects");
        NSDictionary top = (NSDictionary) root.objectForKey("$top");
        return (NSDictionary) mObjects.objectAtIndex(index(top.objectForKey("root")));
    }

    /**
     * Reads the UID bytes as an unsigned big-endian number, e.g. {0x01, 0x02} gives 258; the mask
     * stops a byte such as 0xff from turning negative.
     */
    private static int index(NSObject uid) {
        int index = 0;
        for (byte b : ((UID) uid).getBytes()) {
            index = (index << 8) | (b & 0xff);
        }
        return index;
    }

    /**
     * A missing or non-numeric value gives 0, so such a file gets size 0 and time 0.
     */
    private static long number(NSDictionary dict, String key) {
        NSObject value = dict.objectForKey(key);
        return value instanceof NSNumber ? ((NSNumber) value).longValue() : 0;
    }

    /** Unwraps the class keys with the password. */
    private boolean unlock(byte[] keyBag, String password) {
        // With no password the keybag is not parsed and the backup is reported locked.
        if (password == null) {
            return false;
        }
        Map<String, byte[]> header = new HashMap<String, byte[]>();
        List<Map<String, byte[]>> classes = new ArrayList<Map<String, byte[]>>();
        Map<String, byte[]> current = header;
        ByteBuffer bag = ByteBuffer.wrap(keyBag);
        // Each item is a 4-byte tag, a 4-byte big-endian length and the value; the loop stops when
        // no full tag and length are left.
        while (bag.remaining() >= 8) {
            byte[] tag = new byte[4];
            bag.get(tag);
            byte[] value = new byte[bag.getInt()];
            bag.get(value);
            String name = new String(tag, java.nio.charset.StandardCharsets.US_ASCII);
            // The first UUID goes into the header. Each later UUID opens a new class map that
            // collects the following tags until the next UUID.
            if (name.equals("UUID") && header.containsKey("UUID")) {
                current = new HashMap<String, byte[]>();
                classes.add(current);
            }
            current.put(name, value);
        }
        byte[] secret = password.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // With DPIC present, the 32-byte SHA-256 result replaces the password bytes as input to
        // the SHA-1 round.
        if (header.containsKey("DPIC")) {
            secret = pbkdf2(new PKCS5S2ParametersGenerator(new SHA256Digest()), secret,
                    header.get("DPSL"), header.get("DPIC"));
        }
        byte[] passcodeKey = pbkdf2(new PKCS5S2ParametersGenerator(new SHA1Digest()), secret,
                header.get("SALT"), header.get("ITER"));
        boolean unlocked = false;
        for (Map<String, byte[]> entry : classes) {
            // CLAS and WRAP are big-endian ints like the other numeric keybag values.
            int clas = ByteBuffer.wrap(entry.get("CLAS")).getInt();
            int wrap = ByteBuffer.wrap(entry.get("WRAP")).getInt();
            // Only classes whose WRAP has bit 2 are wrapped with the password key; the rest and
            // any class number past the array are skipped.
            if ((wrap & 2) == 0 || clas >= mClassKeys.length) {
                continue;
            }
            try {
                mClassKeys[clas] = unwrap(passcodeKey, entry.get("WPKY"));
                unlocked = true;
            } catch (InvalidCipherTextException e) {
                // A failed integrity check means a wrong password, so every key unwrapped so far
                // is cleared and no partial unlock remains.
                Arrays.fill(mClassKeys, null);
                return false;
            }
        }
        // True only when at least one class was unwrapped; a keybag with no class that has bit 2
        // counts as locked.
        return unlocked;
    }

    private static byte[] pbkdf2(PKCS5S2ParametersGenerator generator, byte[] secret, byte[] salt,
            byte[] rounds) {
        // The iteration count is the big-endian int of the keybag value; 256 bits give a 32-byte
        // AES-256 key.
        generator.init(secret, salt, ByteBuffer.wrap(rounds).getInt());
        return ((KeyParameter) generator.generateDerivedParameters(256)).getKey();
    }

    private static byte[] unwrap(byte[] kek, byte[] wrapped) throws InvalidCipherTextException {
        // init(false) selects unwrapping; the result is 8 bytes shorter than the input, e.g. 40
        // wrapped bytes give a 32-byte key.
        RFC3394WrapEngine engine = new RFC3394WrapEngine(new AESEngine());
        engine.init(false, new KeyParameter(kek));
        return engine.unwrap(wrapped, 0, wrapped.length);
    }

    /**
     * Decrypts data whose key is given as class number and wrapped key.
     *
     * @param size the plain size, or -1 to strip the PKCS#7 padding.
     */
    private byte[] decrypt(byte[] classAndKey, byte[] data, long size) throws Exception {
        // Bytes 0 to 3 give the class number as little-endian; bytes 4 onward are the wrapped key,
        // unwrapped with that class's key.
        int clas = ByteBuffer.wrap(classAndKey, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] key = unwrap(mClassKeys[clas], Arrays.copyOfRange(classAndKey, 4,
                classAndKey.length));
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(new byte[16]));
        // NoPadding accepts only whole blocks, so a trailing partial block is dropped, e.g. 1000
        // bytes decrypt as 992.
        byte[] plain = cipher.doFinal(data, 0, data.length - data.length % 16);
        int length = plain.length;
        // A known size within the plain length wins, e.g. size 990 of 992 keeps 990. Otherwise a
        // last byte from 1 to 16 is taken as padding and removed. The byte is signed, so values
        // above 127 read as negative and nothing is stripped.
        if (size >= 0 && size <= length) {
            length = (int) size;
        } else if (length > 0 && plain[length - 1] > 0 && plain[length - 1] <= 16) {
            length -= plain[length - 1];
        }
        return Arrays.copyOf(plain, length);
    }

    public boolean isEncrypted() {
        return mEncrypted;
    }

    /** @return {@link #KEYBAG_NONE}, {@link #KEYBAG_UNLOCKED} or {@link #KEYBAG_LOCKED}. */
    public int getKeyBagResult() {
        return mKeyBagResult;
    }

    public List<Entry> getFiles() {
        return mFiles;
    }

    /** @return where the file's data is stored in the backup folder. */
    public File getStoredFile(Entry entry) {
        // Data lives in a folder named after the first two characters of fileID, e.g. "ab12…" is
        // stored as "ab/ab12…".
        return new File(mDir, entry.fileId.substring(0, 2) + "/" + entry.fileId);
    }

    /**
     * @return the file's plain data, decrypted into a temporary file for an encrypted backup;
     *         null when the backup has no such file.
     */
    public File getFile(String domain, String relativePath) {
        Entry entry = mByPath.get(domain + "-" + relativePath);
        if (entry == null) {
            return null;
        }
        File stored = getStoredFile(entry);
        // A file listed in the manifest whose data is absent from the folder gives null.
        if (!stored.isFile()) {
            return null;
        }
        if (!mEncrypted) {
            return stored;
        }
        // One decryption per fileId: concurrent callers wait on the map and later calls get the
        // cached copy.
        synchronized (mPlainFiles) {
            File plain = mPlainFiles.get(entry.fileId);
            if (plain == null) {
                try {
                    plain = File.createTempFile(entry.getFileName(), null);
                    // deleteOnExit deletes the copy at exit if close was never called.
                    plain.deleteOnExit();
                    decryptFile(entry, stored, plain);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot decrypt " + relativePath, e);
                    // A failed decryption is not cached, so the next call tries again.
                    return null;
                }
                mPlainFiles.put(entry.fileId, plain);
            }
            return plain;
        }
    }

    /** Decrypts a file of the backup to dest, which may be the same file. */
    public long decryptFile(Entry entry, File source, File dest) throws Exception {
        // The entry's size trims the CBC padding; the whole stored file is read into memory first.
        byte[] plain = decrypt(entry.encryptionKey, Files.readAllBytes(source.toPath()),
                entry.size);
        // dest is opened only after source was read in full, so both may name the same file.
        try (OutputStream out = new FileOutputStream(dest)) {
            out.write(plain);
        }
        return plain.length;
    }

    /** @return the backup file whose stored data is the given file, or null. */
    public Entry findStored(File stored) {
        // Linear scan over all entries comparing absolute paths, so its cost grows with the number
        // of files.
        for (Entry entry : mFiles) {
            if (getStoredFile(entry).getAbsoluteFile().equals(stored.getAbsoluteFile())) {
                return entry;
            }
        }
        return null;
    }

    /** Stops a conversion that runs on another thread. */
    public void cancel() {
        // Readers check the flag before each row and return the rows built so far; nothing resets
        // it, so later reads of this backup also stop early.
        mCancelled = true;
    }

    /** Deletes the decrypted copies. */
    public void close() {
        // Holds the same lock as getFile, so no copy is added while the cache is being emptied; a
        // later getFile decrypts again.
        synchronized (mPlainFiles) {
            for (File file : mPlainFiles.values()) {
                file.delete();
            }
            mPlainFiles.clear();
        }
    }

    // ------------------------------------------------------------------------------- content

    /**
     * @param contentType "Contacts", "CallLog", "ContactsAndCallLog", "Calendar" or "Messages",
     *        or the detail counts "ContentInfoType_SMSMessages" / "ContentInfoType_MMSMessages".
     * @return the number of items of the type.
     */
    public int getContentCount(String contentType) {
        // Every case calls getRows, which reads the databases again; "ContactsAndCallLog" makes
        // two separate passes.
        switch (contentType) {
            case "ContactsAndCallLog":
                return getContentCount("Contacts") + getContentCount("CallLog");
            case "ContentInfoType_SMSMessages":
                return count(getRows("Messages"), "sms");
            case "ContentInfoType_MMSMessages":
                return count(getRows("Messages"), "mms");
            case "Contacts":
                return count(getRows(contentType), "contact");
            case "CallLog":
                return count(getRows(contentType), "call");
            case "Calendar":
                return count(getRows(contentType), "event");
            case "Messages":
                List<Row> rows = getRows(contentType);
                return count(rows, "sms") + count(rows, "mms");
            default:
                return 0;
        }
    }

    private static int count(List<Row> rows, String name) {
        int count = 0;
        for (Row row : rows) {
            if (row.name.equals(name)) {
                count++;
            }
        }
        return count;
    }

    /** @return the bytes of the databases the type is read from. */
    public long getContentSize(String contentType) {
        // Sums the manifest sizes of the source databases; a missing one adds 0, and for calls
        // both the new and the old database count when present.
        long size = 0;
        for (String[] source : sources(contentType)) {
            Entry entry = mByPath.get(source[0] + "-" + source[1]);
            size += entry == null ? 0 : entry.size;
        }
        return size;
    }

    private static List<String[]> sources(String contentType) {
        List<String[]> sources = new ArrayList<String[]>();
        if (contentType.equals("Contacts") || contentType.equals("ContactsAndCallLog")) {
            sources.add(new String[] {HOME, "Library/AddressBook/AddressBook.sqlitedb"});
        }
        if (contentType.equals("CallLog") || contentType.equals("ContactsAndCallLog")) {
            // Both call history locations are listed, and readCalls reads whichever exists, the
            // newer first.
            sources.add(new String[] {HOME, "Library/CallHistoryDB/CallHistory.storedata"});
            sources.add(new String[] {"WirelessDomain", "Library/CallHistory/call_history.db"});
        }
        if (contentType.equals("Messages")) {
            sources.add(new String[] {HOME, "Library/SMS/sms.db"});
        }
        if (contentType.equals("Calendar")) {
            sources.add(new String[] {HOME, "Library/Calendar/Calendar.sqlitedb"});
        }
        return sources;
    }

    /**
     * Reads the content of a type as legacy XML rows.
     *
     * @return the rows; empty when the backup lacks the content or it cannot be read.
     */
    public List<Row> getRows(String contentType) {
        List<Row> rows = new ArrayList<Row>();
        // Sources are read in list order, and their rows are appended in that order.
        for (String[] source : sources(contentType)) {
            File file = getFile(source[0], source[1]);
            // A missing database, or one that failed to decrypt, is skipped without an error.
            if (file == null) {
                continue;
            }
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(file.getPath(), null,
                        SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // The reader is chosen by file name; any other source is the pre-iOS 8 call table.
                if (source[1].endsWith("AddressBook.sqlitedb")) {
                    readContacts(db, rows);
                } else if (source[1].endsWith("sms.db")) {
                    readMessages(db, rows);
                } else if (source[1].endsWith("Calendar.sqlitedb")) {
                    readCalendar(db, rows);
                } else if (source[1].endsWith("CallHistory.storedata")) {
                    readCalls(db, rows, "SELECT ZADDRESS, ZDATE, ZDURATION, ZORIGINATED,"
                            + " ZANSWERED FROM ZCALLRECORD ORDER BY ZDATE", true);
                } else {
                    // before iOS 8: flags bit 0 is outgoing, bit 2 answered; date in unix time
                    readCalls(db, rows, "SELECT address, date, duration, flags & 1,"
                            + " (flags & 4) != 0 FROM call ORDER BY date", false);
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot read " + source[1], e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        return rows;
    }

    boolean isCancelled() {
        return mCancelled;
    }

    /**
     * First groups each person's phone numbers, emails and URLs by record_id. Then it builds one
     * vCard 2.1 per ABPerson row and adds it as a contact row whose id is the ROWID.
     */
    private void readContacts(SQLiteDatabase db, List<Row> rows) {
        Map<Long, List<String[]>> values = new HashMap<Long, List<String[]>>();
        // Property 3 becomes TEL, 4 EMAIL and any other selected one (22) URL. LEFT JOIN keeps
        // unlabeled values with a null label.
        Cursor cursor = db.rawQuery("SELECT mv.record_id, mv.property, l.value, mv.value"
                + " FROM ABMultiValue mv LEFT JOIN ABMultiValueLabel l ON l.ROWID = mv.label"
                + " WHERE mv.property IN (3, 4, 22) ORDER BY mv.record_id, mv.UID", null);
        while (cursor.moveToNext()) {
            List<String[]> list = values.get(cursor.getLong(0));
            if (list == null) {
                list = new ArrayList<String[]>();
                values.put(cursor.getLong(0), list);
            }
            // Stored as {property, label, value}, in UID order for each record.
            list.add(new String[] {cursor.getString(1), cursor.getString(2),
                    cursor.getString(3)});
        }
        cursor.close();
        cursor = db.rawQuery("SELECT ROWID, First, Last, Middle, Prefix, Suffix, Organization,"
                + " Department, JobTitle, Nickname, Note FROM ABPerson ORDER BY ROWID", null);
        // On cancel, the contacts already built stay in rows.
        while (cursor.moveToNext() && !mCancelled) {
            StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
            String first = cursor.getString(1);
            String last = cursor.getString(2);
            String middle = cursor.getString(3);
            // N is last;first;middle;prefix;suffix, and join cuts trailing empty fields, e.g.
            // "Lee;Ann".
            vcard(card, "N", join(';', last, first, middle, cursor.getString(4),
                    cursor.getString(5)));
            // FN joins prefix, first, middle, last and suffix with spaces, skipping empty parts,
            // e.g. "Dr", "Ann", "Lee" give "Dr Ann Lee".
            StringBuilder full = new StringBuilder();
            for (String part : new String[] {cursor.getString(4), first, middle, last,
                    cursor.getString(5)}) {
                if (part != null && !part.isEmpty()) {
                    full.append(full.length() == 0 ? "" : " ").append(part);
                }
            }
            // With no name parts the organization is used; if that is null too, vcard writes no
            // FN.
            vcard(card, "FN", full.length() == 0 ? cursor.getString(6) : full.toString());
            vcard(card, "NICKNAME", cursor.getString(9));
            // ORG is written only when organization or department exists, e.g. join(';', "Acme",
            // null) gives "Acme".
            if (cursor.getString(6) != null || cursor.getString(7) != null) {
                vcard(card, "ORG", join(';', cursor.getString(6), cursor.getString(7)));
            }
            vcard(card, "TITLE", cursor.getString(8));
            vcard(card, "NOTE", cursor.getString(10));
            List<String[]> multi = values.get(cursor.getLong(0));
            for (int i = 0; multi != null && i < multi.size(); i++) {
                String[] value = multi.get(i);
                // E.g. "_$!<Mobile>!$_" on a phone number yields TEL;CELL; an unmapped label
                // yields plain TEL.
                String label = LABELS.get(value[1]);
                String type = value[0].equals("3") ? "TEL" : value[0].equals("4") ? "EMAIL"
                        : "URL";
                // For email only HOME and WORK are kept; labels such as CELL or PREF are dropped.
                if (type.equals("EMAIL") && label != null && !label.equals("HOME")
                        && !label.equals("WORK")) {
                    label = null;
                }
                vcard(card, label == null ? type : type + ";" + label, value[2]);
            }
            card.append("END:VCARD\r\n");
            rows.add(new Row("contact", cursor.getLong(0)).put("vcard", card));
        }
        cursor.close();
    }

    /**
     * Null parts count as empty fields, e.g. join(';', "Doe", "John", null, null, null) first
     * gives "Doe;John;;;".
     */
    private static String join(char separator, String... parts) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                joined.append(separator);
            }
            if (parts[i] != null) {
                joined.append(parts[i]);
            }
        }
        String result = joined.toString();
        // trailing empty fields of a structured value are left out
        while (separator == ';' && result.endsWith(";")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** Adds a vCard 2.1 property; values beyond ASCII are marked as UTF-8. */
    private static void vcard(StringBuilder card, String property, String value) {
        // A null or empty value writes no line at all.
        if (value == null || value.isEmpty()) {
            return;
        }
        card.append(property);
        for (int i = 0; i < value.length(); i++) {
            // Any character above 0x7e triggers the marker, which is added once per property.
            if (value.charAt(i) > 0x7e) {
                card.append(";CHARSET=UTF-8");
                break;
            }
        }
        // CR is dropped and LF becomes a literal backslash-n, so each property stays on one line.
        card.append(':').append(value.replace("\r", "").replace("\n", "\\n")).append("\r\n");
    }

    /**
     * Adds one address row per handle as it reads them, then all thread rows, then all sms rows,
     * so the rows are grouped by kind.
     */
    private void readMessages(SQLiteDatabase db, List<Row> rows) {
        // one thread per chat, one address per handle; a message's date is nanoseconds since
        // 2001 from iOS 11 on, seconds before
        Map<Long, Long> threadOfMessage = new HashMap<Long, Long>();
        Map<Long, List<Long>> chatHandles = new LinkedHashMap<Long, List<Long>>();
        Cursor cursor = db.rawQuery("SELECT ROWID, id FROM handle ORDER BY ROWID", null);
        Map<Long, String> handles = new HashMap<Long, String>();
        while (cursor.moveToNext()) {
            handles.put(cursor.getLong(0), cursor.getString(1));
            // The address row's id is the handle ROWID, which the thread rows refer to.
            rows.add(new Row("address", cursor.getLong(0)).put("address", cursor.getString(1)));
        }
        cursor.close();
        cursor = db.rawQuery("SELECT chat_id, handle_id FROM chat_handle_join"
                + " ORDER BY chat_id, handle_id", null);
        while (cursor.moveToNext()) {
            List<Long> list = chatHandles.get(cursor.getLong(0));
            if (list == null) {
                list = new ArrayList<Long>();
                chatHandles.put(cursor.getLong(0), list);
            }
            list.add(cursor.getLong(1));
        }
        cursor.close();
        cursor = db.rawQuery("SELECT chat_id, message_id FROM chat_message_join", null);
        while (cursor.moveToNext()) {
            // A message joined to more than one chat keeps the chat read last.
            threadOfMessage.put(cursor.getLong(1), cursor.getLong(0));
        }
        cursor.close();
        List<Row> threads = new ArrayList<Row>();
        Map<Long, Row> threadRows = new HashMap<Long, Row>();
        for (Map.Entry<Long, List<Long>> chat : chatHandles.entrySet()) {
            StringBuilder addresses = new StringBuilder();
            for (Long handle : chat.getValue()) {
                // A thread's address is its handle ROWIDs separated by spaces, e.g. handles 3 and
                // 7 give "3 7".
                addresses.append(addresses.length() == 0 ? "" : " ").append(handle);
            }
            Row thread = new Row("thread", chat.getKey()).put("address", addresses);
            threads.add(thread);
            threadRows.put(chat.getKey(), thread);
        }
        List<Row> messages = new ArrayList<Row>();
        cursor = db.rawQuery("SELECT ROWID, text, handle_id, date, is_from_me, is_read,"
                + " cache_has_attachments, subject FROM message ORDER BY date", null);
        while (cursor.moveToNext() && !mCancelled) {
            long rowId = cursor.getLong(0);
            Long chat = threadOfMessage.get(rowId);
            // Messages in no chat, or with null text, produce no row.
            if (chat == null || cursor.getString(1) == null) {
                continue;
            }
            long date = cursor.getLong(3);
            // Values above 10^11 are taken as nanoseconds, e.g. 600000000000000000 gives
            // 600000000000 ms; a seconds value of 600000000 gives 600000000000 ms. Either is then
            // added to the epoch.
            long millis = APPLE_EPOCH_MS + (date > 100000000000L ? date / 1000000 : date * 1000);
            boolean fromMe = cursor.getInt(4) == 1;
            String address = handles.get(cursor.getLong(2));
            List<Long> members = chatHandles.get(chat);
            // When the message's handle is unknown, the chat's first handle gives the address.
            if (address == null && members != null && !members.isEmpty()) {
                address = handles.get(members.get(0));
            }
            messages.add(new Row("sms", rowId).put("thread", chat).put("address", address)
                    .put("text", cursor.getString(1)).put("timestamp", millis)
                    .put("type", fromMe ? "outgoing" : "incoming")
                    .put("read", fromMe || cursor.getInt(5) == 1 ? 1 : 0));
            Row thread = threadRows.get(chat);
            // A chat found in chat_message_join but not in chat_handle_join gets a thread with an
            // empty address.
            if (thread == null) {
                thread = new Row("thread", chat).put("address", "");
                threads.add(thread);
                threadRows.put(chat, thread);
            }
            // Removes every field but address and then adds this message's snippet and time.
            // Messages come in ascending date order, so the latest message ends up on the thread.
            thread.fields.removeIf(field -> !field[0].equals("address"));
            thread.put("snippet", cursor.getString(1)).put("timestamp", millis);
        }
        cursor.close();
        rows.addAll(threads);
        rows.addAll(messages);
    }

    /**
     * Collects alarm minutes and recurrence rules keyed by calendar item, then adds one event row
     * per event and a reminder row after each event that has an alarm.
     */
    private void readCalendar(SQLiteDatabase db, List<Row> rows) {
        Map<Long, Integer> alarms = new HashMap<Long, Integer>();
        Cursor cursor = db.rawQuery("SELECT calendaritem_owner_id, trigger_interval FROM Alarm"
                + " WHERE trigger_interval IS NOT NULL", null);
        while (cursor.moveToNext()) {
            // The trigger interval is in seconds before the event, e.g. -900 gives 15 minutes; a
            // later alarm of the same item replaces an earlier one.
            alarms.put(cursor.getLong(0), -cursor.getInt(1) / 60);
        }
        cursor.close();
        Map<Long, String> rules = new HashMap<Long, String>();
        cursor = db.rawQuery("SELECT owner_id, frequency, interval, count, end_date"
                + " FROM Recurrence", null);
        // Index 0 is unused because only frequencies 1 to 4 pass the check below.
        String[] frequencies = {null, "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
        while (cursor.moveToNext()) {
            int frequency = cursor.getInt(1);
            if (frequency < 1 || frequency > 4) {
                continue;
            }
            String rule = "FREQ=" + frequencies[frequency] + ";INTERVAL="
                    + Math.max(1, cursor.getInt(2));
            // COUNT takes precedence; UNTIL is added only when the count is not positive and
            // end_date is set, formatted in UTC.
            if (cursor.getInt(3) > 0) {
                rule += ";COUNT=" + cursor.getInt(3);
            } else if (!cursor.isNull(4)) {
                SimpleDateFormat until = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                until.setTimeZone(TimeZone.getTimeZone("UTC"));
                rule += ";UNTIL=" + until.format(
                        new java.util.Date(APPLE_EPOCH_MS + (long) (cursor.getDouble(4) * 1000)));
            }
            rules.put(cursor.getLong(0), rule);
        }
        cursor.close();
        cursor = db.rawQuery("SELECT ci.ROWID, ci.summary, ci.description, l.title, l.address,"
                + " ci.start_date, ci.end_date, ci.start_tz, ci.all_day FROM CalendarItem ci"
                + " LEFT JOIN Location l ON l.ROWID = ci.location_id"
                + " WHERE ci.entity_type = 2 OR ci.entity_type IS NULL ORDER BY ci.ROWID", null);
        while (cursor.moveToNext() && !mCancelled) {
            long id = cursor.getLong(0);
            // Dates are seconds as a double since the Apple epoch; fractions of a millisecond are
            // cut off.
            long start = APPLE_EPOCH_MS + (long) (cursor.getDouble(5) * 1000);
            long end = APPLE_EPOCH_MS + (long) (cursor.getDouble(6) * 1000);
            String timeZone = cursor.getString(7);
            boolean allDay = cursor.getInt(8) == 1;
            String location = cursor.getString(3);
            // Title and address are combined, e.g. "Room A" and "Building 5" give "Room A,
            // Building 5".
            if (cursor.getString(4) != null) {
                location = location == null ? cursor.getString(4)
                        : location + ", " + cursor.getString(4);
            }
            // All-day events get UTC; a null or "_float" zone leaves timezone out.
            Row event = new Row("event", id).put("title", cursor.getString(1))
                    .put("description", cursor.getString(2)).put("location", location)
                    .put("startTimestamp", start)
                    .put("timezone", allDay ? "UTC" : timeZone == null
                            || timeZone.equals("_float") ? null : timeZone)
                    .put("allDay", allDay ? 1 : 0)
                    .put("hasAlarm", alarms.containsKey(id) ? 1 : 0)
                    .put("hasAttendeeData", 0);
            String rule = rules.get(id);
            if (rule != null) {
                // Recurring events carry a duration in seconds instead of an end, e.g. 3600000 ms
                // gives "P3600S"; a negative span becomes "P0S".
                event.put("recurrenceRule", rule)
                        .put("durationString", "P" + Math.max(0, (end - start) / 1000) + "S");
            } else {
                event.put("endTimestamp", end).put("lastTimestamp", end);
            }
            rows.add(event);
            if (alarms.containsKey(id)) {
                // A reminder has no id and points to its event by the event's ROWID, with method
                // 1.
                rows.add(new Row("reminder", null).put("event", id).put("method", 1)
                        .put("minutes", alarms.get(id)));
            }
        }
        cursor.close();
    }

    /**
     * Both call databases are read through this method: appleTime selects seconds since the Apple
     * epoch as a double, otherwise Unix seconds.
     */
    private void readCalls(SQLiteDatabase db, List<Row> rows, String query, boolean appleTime) {
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext() && !mCancelled) {
            // An address stored as a blob is decoded as UTF-8 text.
            String address = cursor.getType(0) == Cursor.FIELD_TYPE_BLOB
                    ? new String(cursor.getBlob(0), java.nio.charset.StandardCharsets.UTF_8)
                    : cursor.getString(0);
            long date = appleTime ? APPLE_EPOCH_MS + (long) (cursor.getDouble(1) * 1000)
                    : cursor.getLong(1) * 1000;
            // Outgoing wins; otherwise an answered call is incoming and any other call is missed.
            boolean outgoing = cursor.getInt(3) == 1;
            boolean answered = cursor.getInt(4) == 1;
            // The duration in seconds is stored as milliseconds, e.g. 12.5 s gives 12500.
            rows.add(new Row("call", null).put("address", address)
                    .put("duration", (long) (cursor.getDouble(2) * 1000))
                    .put("timestamp", date)
                    .put("type", outgoing ? "outgoing" : answered ? "incoming" : "missed"));
        }
        cursor.close();
    }
}
