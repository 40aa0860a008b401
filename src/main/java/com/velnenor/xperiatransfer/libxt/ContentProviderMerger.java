package com.velnenor.xperiatransfer.libxt;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

/**
 * Content provider merger class.
 */
public class ContentProviderMerger {
    static {
        // The native library must load before any native method in this class runs, so it is
        // loaded when the class is first used.
        System.loadLibrary("xt");
    }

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
        if ((extractResult == 5)
            || (extractResult == 6)
            || (extractResult == 3)) {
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

    // JNI methods
    private static native Object xtCreateSession(String dbName);
    private static native void xtAddInput(Object sessionObject, String dbPath, byte[] encryptionKey, byte[] encryptionIV, int compressed);
    private static native void xtSetTableHandler(Object sessionObject, Object tableHandlerObject);
    private static native void xtRunMerge(Object sessionObject);
    private static native int xtGetCount(Object sessionObject, int countType);
    private static native void xtDestroySession(Object sessionObject);
    private static native void xtAddIOSInput(Object sessionObject, String backupPath, Object backupInfo);
    private static native void xtSetLegacyEncryption(Object sessionObject, byte[] encryptionKey, byte[] encryptionIV);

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
                                        String bookmarkIdString = "content://com.android.chrome.browser/bookmarks/" + Long.toString(id);
                                        Uri bookmarkUpdateUri = Uri.parse(bookmarkIdString);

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
     * @param name setting name.
     * @param value setting value.
     * @param comment setting comment.
     */
    public static int outputSetting(String name, String value, String comment)
    {
        // Writing is delegated to SettingsMerger, using the shared static context.
        return SettingsMerger.outputSetting(mContext, name, value, comment);
    }
}
