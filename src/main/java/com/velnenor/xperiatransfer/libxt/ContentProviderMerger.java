package com.velnenor.xperiatransfer.libxt;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.velnenor.libxtadditionals.Encryption;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.InflaterInputStream;

/**
 * Content provider merger class.
 */
public class ContentProviderMerger {
    public enum ContentType {
        BookmarksChrome,
        Settings,
        WifiNetworks,
        UnknownContent,
    }

    public enum EncryptionType {
        NoEncryption,
        AESEncryption,
    }

    // Input path structure
    private class InputFile {
        public String filePath;
        public ContentType contentType;
        public byte[] encryptionKey;
        public byte[] encryptionIV;
        public boolean compressed;

        public InputFile() {
            filePath = "empty.xml";
            contentType = ContentType.UnknownContent;
            encryptionKey = null;
            encryptionIV = null;
            compressed = false;
        }
    }

    // iOS backup structure
    private class IOSInputPath {
        public String backupPath;
        public ContentType contentType;
        public IPhoneBackupInfo iosBackupInfo;

        public IOSInputPath() {
            backupPath = "";
            contentType = ContentType.UnknownContent;
            iosBackupInfo = null;
        }
    }

    // Context used for merging and by the output callbacks
    private static Context mContext = null;
    // Internal session object
    private Object mSessionObject = null;
    // List of input xml data
    private ArrayList<InputFile> mInputXMLPaths = null;
    // List of iOS backup locations
    private ArrayList<IOSInputPath> mIOSInputPaths = null;
    // Legacy encryption
    private boolean mHasCompatibilityEncryption;
    private EncryptionType mCompatibilityEncryptionType;
    private byte[] mCompatibilityEncryptionKey;
    private byte[] mCompatibilityEncryptionIV;
    // Location to store Chrome bookmarks from receiver
    private String mTempPath = "";

    public int addedContentCount;
    public int filteredContentCount;

    /**
     * Construct a contentprovider merger.
     * @param context the application context.
     */
    public ContentProviderMerger(Context context)
    {
        mInputXMLPaths = new ArrayList<>();
        mIOSInputPaths = new ArrayList<>();
        mContext = context;
        addedContentCount = 0;
        filteredContentCount = 0;

        mHasCompatibilityEncryption = false;
        mCompatibilityEncryptionType = EncryptionType.NoEncryption;
        mCompatibilityEncryptionKey = null;
        mCompatibilityEncryptionIV = null;
    }

    /**
     * Settings merging is handled differently.
     */
    private void mergeSettings()
    {
        // Creates the native session under the name "Settings". The output goes through the
        // outputSetting callback.
        mSessionObject = xtCreateSession("Settings");

        if (mSessionObject == null) {
            Log.i("libxt", "FAILED to create settings content provider merger session");
            return;
        }

        // Every queued XML input is added, whatever its own contentType. Only the first entry was
        // checked to choose this path.
        for (InputFile inputFile : mInputXMLPaths) {
            int compressed = inputFile.compressed ? 1 : 0;
            xtAddInput(mSessionObject, inputFile.filePath, inputFile.encryptionKey, inputFile.encryptionIV, compressed);
        }

        if (mHasCompatibilityEncryption) {
            xtSetLegacyEncryption(mSessionObject, mCompatibilityEncryptionKey, mCompatibilityEncryptionIV);
        }

        xtRunMerge(mSessionObject);

        // Count type 0 is read into addedContentCount and type 1 into filteredContentCount. The
        // Wifi and bookmark paths use the same mapping.
        addedContentCount = xtGetCount(mSessionObject, 0);
        filteredContentCount = xtGetCount(mSessionObject, 1);

        // The session is released as soon as the counts are read. The counts stay in the public
        // fields.
        close();
    }

    /**
     * Wifi merging is handled differently.
     */
    private void mergeWifi()
    {
        mSessionObject = xtCreateSession("Wifi");

        if (mSessionObject == null) {
            Log.i("libxt", "FAILED to create Wifi content provider merger session");
            return;
        }

        for (InputFile inputFile : mInputXMLPaths) {
            int compressed = inputFile.compressed ? 1 : 0;
            xtAddInput(mSessionObject, inputFile.filePath, inputFile.encryptionKey, inputFile.encryptionIV, compressed);
        }

        // The table handler has to be attached before xtRunMerge so that the native merge can hand
        // Wifi rows to it.
        XTWifiMerger wifiTableHandler = new XTWifiMerger(mContext);
        xtSetTableHandler(mSessionObject, wifiTableHandler);

        if (mHasCompatibilityEncryption) {
            xtSetLegacyEncryption(mSessionObject, mCompatibilityEncryptionKey, mCompatibilityEncryptionIV);
        }

        xtRunMerge(mSessionObject);

        addedContentCount = xtGetCount(mSessionObject, 0);
        filteredContentCount = xtGetCount(mSessionObject, 1);

        close();
    }

    /**
     * Release the native session.
     */
    public void close()
    {
        // Safe to call more than once: the session is destroyed only if it exists, then cleared to
        // null so a later call does nothing.
        if (mSessionObject != null) {
            xtDestroySession(mSessionObject);
        }
        mSessionObject = null;
    }

    @Override
    protected void finalize() {
        // Fallback release of the native session if close was never called.
        close();
    }

    /**
     * Add xml file as input content.
     * @param filePath path to xml data.
     * @param contentType type of content in xml.
     * @param encryptionKey key used for AES encryption.
     * @param encryptionIV initialization vector used for AES encryption.
     * @param compressed whether xml was compressed.
     */
    public void addSourceFilePath(String filePath, ContentType contentType, byte[] encryptionKey, byte[] encryptionIV, boolean compressed) {
        InputFile inputFile = new InputFile();

        inputFile.filePath = filePath;
        inputFile.contentType = contentType;
        inputFile.encryptionKey = encryptionKey;
        inputFile.encryptionIV = encryptionIV;
        inputFile.compressed = compressed;

        mInputXMLPaths.add(inputFile);
    }

    /**
     * Add legacy source encryption data.
     *
     * @param compatibilityEncryptionType enum indicating type.
     * @param compatibilityEncryptionKey key used for AES encryption of sender.
     */
    public void setLegacySourceEncryption(EncryptionType compatibilityEncryptionType, byte[] compatibilityEncryptionKey) {
        // An IV set by an earlier three-argument call is reset to null here. The encryption type
        // is stored but is not passed to native code.
        mCompatibilityEncryptionType = compatibilityEncryptionType;
        mCompatibilityEncryptionKey = compatibilityEncryptionKey;
        mCompatibilityEncryptionIV = null;
        mHasCompatibilityEncryption = true;
    }

    /**
     * Add legacy source encryption data.
     *
     * @param compatibilityEncryptionType enum indicating type.
     * @param compatibilityEncryptionKey key used for AES encryption of sender.
     * @param compatibilityEncryptionIV initialization vector used for AES encryption.
     */
    public void setLegacySourceEncryption(EncryptionType compatibilityEncryptionType, byte[] compatibilityEncryptionKey, byte[] compatibilityEncryptionIV) {
        // Order matters: the two-argument overload clears the IV, so the IV must be assigned after
        // it.
        setLegacySourceEncryption(compatibilityEncryptionType, compatibilityEncryptionKey);
        mCompatibilityEncryptionIV = compatibilityEncryptionIV;
    }

    /**
     * Add iOS backup input.
     *
     * @param backupPath path to iOS backup.
     * @param contentType type of content in backup.
     * @param backupInfo backup info of backup.
     */
    public void addIOSSource(String backupPath, ContentType contentType, IPhoneBackupInfo backupInfo) {
        IOSInputPath path = new IOSInputPath();
        path.backupPath = backupPath;
        path.contentType = contentType;
        path.iosBackupInfo = backupInfo;
        mIOSInputPaths.add(path);
    }

    /**
     * Set scratch path (used when merging Chrome bookmarks).
     * @param tempPath path to location for temporary files.
     */
    public void setScratchPath(String tempPath) {
        mTempPath = tempPath;
    }

    /**
     * Perform merge.
     */
    public void mergeContent()
    {
        // Nothing is merged without a context, because the native callbacks need it to reach
        // content providers.
        if (mContext == null) {
            return;
        }
        if (mInputXMLPaths.isEmpty() && mIOSInputPaths.isEmpty()) {
            return;
        }

        // Settings and Wifi are merged separately
        if (!mInputXMLPaths.isEmpty() && mInputXMLPaths.get(0).contentType == ContentType.Settings) {
            mergeSettings();
            return;
        }
        if (!mInputXMLPaths.isEmpty() && mInputXMLPaths.get(0).contentType == ContentType.WifiNetworks) {
            mergeWifi();
            return;
        }

        // Before the merge, the device's existing Chrome bookmarks are extracted into the scratch
        // path. If mTempPath is empty this becomes "/bookmarks.xml".
        String chromeBookmarks = mTempPath + "/bookmarks.xml";
        ContentExtractor extractor = new ContentExtractor(ContentExtractor.ContentType.BookmarksChrome);
        extractor.setOutputPath(mTempPath, ContentExtractor.EncryptionType.NoEncryption, null, null);
        int extractResult = extractor.extractContent(mContext).result;
        // Extraction results 3, 5 and 6 count as success
        if ((extractResult == ContentExtractor.Result.SUCCESS)
            || (extractResult == ContentExtractor.Result.PARTIAL_SUCCESS)
            || (extractResult == ContentExtractor.Result.NO_DATA)) {
            extractor.close();
        } else {
            Log.i("libxt", "Extract FAILED");
            return;
        }

        mSessionObject = xtCreateSession("ChromeBookmarks");

        if (mSessionObject == null) {
            Log.i("libxt", "FAILED to create content provider merger session");
            return;
        }

        // The extracted device bookmarks are the first input, unencrypted and uncompressed,
        // followed by the queued XML and iOS inputs.
        xtAddInput(mSessionObject, chromeBookmarks, null, null, 0);

        for (InputFile inputFile : mInputXMLPaths) {
            int compressed = inputFile.compressed ? 1 : 0;
            xtAddInput(mSessionObject, inputFile.filePath, inputFile.encryptionKey, inputFile.encryptionIV, compressed);
        }

        for (IOSInputPath inputPath : mIOSInputPaths) {
            xtAddIOSInput(mSessionObject, inputPath.backupPath, inputPath.iosBackupInfo);
        }

        // Legacy encryption is applied only after setLegacySourceEncryption has been called. The
        // IV may still be null.
        if (mHasCompatibilityEncryption) {
            xtSetLegacyEncryption(mSessionObject, mCompatibilityEncryptionKey, mCompatibilityEncryptionIV);
        }

        xtRunMerge(mSessionObject);

        addedContentCount = xtGetCount(mSessionObject, 0);
        filteredContentCount = xtGetCount(mSessionObject, 1);

        close();
    }

    /**
     * A merge session of the engine: the legacy XML inputs (and iPhone backups) of one content,
     * read row by row into the content's outputs, with the count of rows added and filtered.
     * "Settings" rows (system, global, secure) give one setting per column to
     * {@link #outputSetting}; "Wifi" rows go to the table handler through
     * {@link XTTableCallbacks}; "ChromeBookmarks" treats its first input as the bookmarks the
     * phone has and gives each received bookmark whose URL is new to {@link #outputBookmark}.
     */
    private static final class Session {
        final String name;
        final List<Object[]> inputs = new ArrayList<>();
        final List<Object[]> iosInputs = new ArrayList<>();
        Object tableHandler;
        byte[] legacyKey;
        byte[] legacyIV;
        boolean hasLegacyEncryption;
        int added;
        int filtered;

        Session(String name) {
            this.name = name;
        }

        void run() {
            Set<String> urls = new HashSet<>();
            for (int i = 0; i < inputs.size(); i++) {
                Object[] input = inputs.get(i);
                List<LegacyXml.Row> rows = readInput((String) input[0], (byte[]) input[1],
                        (byte[]) input[2], (Boolean) input[3]);
                for (LegacyXml.Row row : rows) {
                    if (name.equals("Settings")) {
                        mergeSettings(row);
                    } else if (name.equals("Wifi")) {
                        count(XTTableCallbacks.callbackHandleRow(row, tableHandler) == 1);
                    } else if (i == 0) {
                        urls.add(String.valueOf(row.columns.get("url")));
                    } else {
                        mergeBookmark(urls, (String) row.columns.get("title"),
                                (String) row.columns.get("url"));
                    }
                }
            }
            for (Object[] iosInput : iosInputs) {
                mergeIosBookmarks(urls, (String) iosInput[0], (IPhoneBackupInfo) iosInput[1]);
            }
        }

        private void mergeSettings(LegacyXml.Row row) {
            for (Map.Entry<String, Object> column : row.columns.entrySet()) {
                if (column.getValue() instanceof String && !column.getKey().equals("@id")) {
                    count(outputSetting(row.name, column.getKey(), (String) column.getValue()) == 0);
                }
            }
        }

        private void mergeBookmark(Set<String> urls, String title, String url) {
            if (url != null && urls.add(url)) {
                outputBookmark(title, url);
                added++;
            } else {
                filtered++;
            }
        }

        /**
         * Merges the bookmarks of an iPhone backup: the Safari bookmarks database of the
         * backup's files, its bookmarks with a URL.
         */
        private void mergeIosBookmarks(Set<String> urls, String backupPath, IPhoneBackupInfo info) {
            if (info == null || info.files == null) {
                return;
            }
            for (IPhoneFileInfo file : info.files) {
                if (!"Bookmarks.db".equals(file.iphoneFilename) || file.backupFilename == null) {
                    continue;
                }
                File database = new File(file.backupFilename).isAbsolute()
                        ? new File(file.backupFilename) : new File(backupPath, file.backupFilename);
                try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null,
                        SQLiteDatabase.OPEN_READONLY);
                        Cursor cursor = db.query("bookmarks", new String[] {"title", "url"},
                                "url IS NOT NULL AND url != ?", new String[] {""}, null, null,
                                null)) {
                    while (cursor.moveToNext()) {
                        mergeBookmark(urls, cursor.getString(0), cursor.getString(1));
                    }
                } catch (RuntimeException e) {
                    Log.i("libxt", "Cannot read the iPhone bookmarks " + database, e);
                }
            }
        }

        private void count(boolean success) {
            if (success) {
                added++;
            } else {
                filtered++;
            }
        }

        /**
         * Reads an input with its own key, else with the legacy key of an older sender.
         *
         * @return its rows, none when it cannot be read
         */
        private List<LegacyXml.Row> readInput(String path, byte[] key, byte[] iv,
                boolean compressed) {
            try {
                return readRows(path, key, iv, compressed);
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                if (hasLegacyEncryption) {
                    try {
                        return readRows(path, legacyKey, legacyIV, compressed);
                    } catch (IOException | GeneralSecurityException | RuntimeException e2) {
                        Log.i("libxt", "Cannot read " + path + " with the legacy key", e2);
                    }
                }
                Log.i("libxt", "Cannot read " + path, e);
                return new ArrayList<>();
            }
        }

        private static List<LegacyXml.Row> readRows(String path, byte[] key, byte[] iv,
                boolean compressed) throws IOException, GeneralSecurityException {
            try (InputStream file = new BufferedInputStream(new FileInputStream(path), 65536)) {
                InputStream in = Encryption.openCipherInputStream(file, key, iv);
                return LegacyXml.read(compressed ? new InflaterInputStream(in) : in);
            }
        }
    }

    // JNI methods, the engine's merge sessions in Java
    private static Object xtCreateSession(String name) {
        return new Session(name);
    }

    private static void xtAddInput(Object sessionObject, String inputPath, byte[] encryptionKey, byte[] encryptionIV, int compressed) {
        ((Session) sessionObject).inputs.add(
                new Object[] {inputPath, encryptionKey, encryptionIV, compressed != 0});
    }

    private static void xtSetTableHandler(Object sessionObject, Object tableHandlerObject) {
        ((Session) sessionObject).tableHandler = tableHandlerObject;
    }

    private static void xtRunMerge(Object sessionObject) {
        ((Session) sessionObject).run();
    }

    /** @return the rows added (countType 0) or filtered (1) */
    private static int xtGetCount(Object sessionObject, int countType) {
        Session session = (Session) sessionObject;
        return countType == 0 ? session.added : session.filtered;
    }

    private static void xtDestroySession(Object sessionObject) {
        ((Session) sessionObject).inputs.clear();
    }

    private static void xtAddIOSInput(Object sessionObject, String backupPath, Object backupInfo) {
        ((Session) sessionObject).iosInputs.add(new Object[] {backupPath, backupInfo});
    }

    private static void xtSetLegacyEncryption(Object sessionObject, byte[] encryptionKey, byte[] encryptionIV) {
        Session session = (Session) sessionObject;
        session.legacyKey = encryptionKey;
        session.legacyIV = encryptionIV;
        session.hasLegacyEncryption = true;
    }

    // Jni callbacks
    /**
     * Output a bookmark.
     * @param title bookmark name.
     * @param url bookmark url.
     */
    public static int outputBookmark(String title, String url) {
        // Called from native code during xtRunMerge. It depends on the static context set by the
        // most recent constructor.
        ContentResolver resolver = mContext.getContentResolver();
        if (resolver != null) {
            try {
                Uri bookmarkUri = Uri.parse("content://com.android.chrome.browser/bookmarks");

                ContentValues addValues = new ContentValues();
                addValues.put("title", title);
                addValues.put("url", url);
                addValues.put("bookmark", 1);
                addValues.put("date", System.currentTimeMillis());

                // Insert into bookmarks
                Uri added = resolver.insert(bookmarkUri, addValues);
                // A null insert result is treated as a probable existing entry: the bookmark is
                // looked up by url and its first match is updated instead.
                if (added == null) {
                    // Query using the bookmark url
                    Cursor cursor = resolver.query(bookmarkUri, null, "url = ?", new String[] { url }, null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                // Load id
                                int idIndex = cursor.getColumnIndex("_id");
                                if (idIndex >= 0) {
                                    long id = cursor.getLong(idIndex);
                                    // Only a positive row id is used to build the per-row update
                                    // URI, for example ".../bookmarks/42".
                                    if (id > 0) {
                                        // Assemble update uri from id
                                        Uri bookmarkUpdateUri = Uri.parse("content://com.android.chrome.browser/bookmarks/" + Long.toString(id));

                                        ContentValues updateValues = new ContentValues();
                                        updateValues.put("title", title);
                                        updateValues.put("url", url);
                                        updateValues.put("bookmark", 1);
                                        updateValues.put("date", System.currentTimeMillis());

                                        // Update on exact (Uri) source id
                                        resolver.update(bookmarkUpdateUri, updateValues, null, null);
                                    }
                                } else {
                                    Log.i("libxt", "idIndex = " + idIndex);
                                }
                            }
                        }
                        cursor.close();
                    } else {
                        Log.i("libxt", "null cursor from url");
                    }
                }
            } catch (Exception e) {
                Log.i("libxt", "exception updating bookmark");
            }
        } else {
            Log.e("libxt", "FAILED to get content resolver for bookmark insertion");
        }
        return 0;
    }

    /**
     * Output a setting (prefs).
     * @param table settings table.
     * @param key setting key.
     * @param value setting value.
     */
    public static int outputSetting(String table, String key, String value)
    {
        // Writing is delegated to SettingsMerger, using the shared static context.
        return SettingsMerger.outputSetting(mContext, table, key, value);
    }
}
