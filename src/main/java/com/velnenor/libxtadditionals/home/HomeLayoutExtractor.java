/*
 * Backs up the home screen layout as JSON to home_desktop in the output folder, and can add a PNG
 * of a static wallpaper. setOutputPath must run first: it sets the paths, the optional cipher, the
 * key and a folder for unpacked data. extractContent then takes one of two paths. If the home
 * app's layout intent is available, it asks the home app for its layout and blocks on a latch
 * until the reply comes or cancel releases it. Otherwise it backs up the home package, unpacks it
 * and turns home_database.db into icons, widgets, folders and stage items. Both paths end in
 * saveDesktopItemsToFile, whose CRC32 and byte count go into the Result.
 */
package com.velnenor.libxtadditionals.home;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Pair;

import com.velnenor.libxtadditionals.DataRow;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibFileUtil;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.SizeCountOutputStream;
import com.velnenor.libxtadditionals.backupmanager.BackupRestoreParameters;
import com.velnenor.libxtadditionals.backupmanager.Backuper;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfer.libxt.XT;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link com.velnenor.xperiatransfer.libxt.ContentExtractor} for the HOME_SCREEN_LAYOUT content.
 */
public class HomeLayoutExtractor extends ContentExtractor {
    /**
     * Key under which setOutputPath registers the unpack folder with LibFileUtil as a temp file.
     */
    private static final String CONTENT_NAME = "HOME_SCREEN_LAYOUT";

    /**
     * Ends with "/" so file names can be appended directly, as in the database path of
     * getHomeLayoutFromDatabase.
     */
    private String mUnpackedDataFolder;
    private String mDirectoryPath;
    private String mOutputPath;
    private String mShortcutUri;
    private Encryption mEncryption;
    private byte[] mEncryptionKey;
    private boolean mExtractWallpapers;
    /**
     * Set by cancel while the extraction thread may be blocked or writing, so it is volatile and
     * read after waits and writes.
     */
    private volatile boolean mIsCancelled;
    /**
     * Published by getHomeLayoutFromIntent so that cancel can release a wait that has no timeout.
     */
    private volatile CountDownLatch mLayoutLatch;

    /**
     * Constructs a new {@link HomeLayoutExtractor}.
     * @param shortcutUri The shortcut URI passed along when requesting the current layout.
     * @param extractWallpapers Whether the current wallpaper should be extracted.
     */
    public HomeLayoutExtractor(String shortcutUri, boolean extractWallpapers) {
        super(ContentExtractor.ContentType.Other);
        mShortcutUri = shortcutUri;
        mExtractWallpapers = extractWallpapers;
    }

    /**
     * Joins each column as "col=?" with " AND ", so {"page_view", "item_type"} gives "page_view=?
     * AND item_type=?". A null array returns null, which SQLiteDatabase.query treats as no WHERE
     * clause. The caller must pass as many arguments as columns, in the same order.
     */
    private String buildSelection(String[] columns) {
        if (columns == null) {
            return null;
        }
        StringBuilder selection = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i == 0) {
                selection.append("");
            } else {
                selection.append(" AND ");
            }
            selection.append(columns[i]);
            selection.append("=?");
        }
        return selection.toString();
    }

    /**
     * Puts each pair into one JSONObject, where a later pair with the same key replaces an earlier
     * one. The object is then written to mOutputPath. Returns the checksum and size, or null if
     * saving failed or was cancelled.
     */
    private long[] createJSONFromPairs(Pair<String, ?>... objects) throws JSONException {
        final JSONObject object = new JSONObject();
        for (Pair<String, ?> pair : objects) {
            object.put(pair.first, pair.second);
        }
        return saveDesktopItemsToFile(mOutputPath, object);
    }

    private void createParentFolderForPath(String path) {
        final File file = new File(path);
        file.mkdirs();
    }

    /**
     * The panel offset is computed once and added to every desktop item, so icons, widgets and
     * folders keep their relative panel positions. Stage items take no offset.
     */
    private long[] extractDatabase(SQLiteDatabase database) throws JSONException {
        final int normalizedPanel = getNormalizedPanel(database);
        final JSONArray desktopIcons = getDesktopIcons(database, normalizedPanel);
        final JSONArray widgets = getWidgets(database, "WidgetItem", normalizedPanel);
        final JSONArray advancedWidgets =
                getWidgets(database, "AdvWidgetItem", normalizedPanel);
        final JSONArray folders = getFolders(database, normalizedPanel);
        final JSONObject stage = getStageItems(database);
        return createJSONFromPairs(
                new Pair<>("icons", desktopIcons),
                new Pair<>("widgets", widgets),
                new Pair<>("advanced-widgets", advancedWidgets),
                new Pair<>("folders", folders),
                new Pair<>("stage", stage));
    }

    /**
     * Only static bitmap wallpapers are saved, as PNG to wallpaper_attachment in the output
     * folder; once the layout is saved, the wallpaper is its attachment (the result's second
     * output).
     */
    private void extractWallpaper(Context context, Result result) {
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        final WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        // A non-null WallpaperInfo means a live wallpaper is set.
        if (wallpaperInfo != null) {
            // Live wallpapers are not backed up.
            return;
        }
        final BitmapDrawable wallpaperDrawable = (BitmapDrawable) wallpaperManager.getDrawable();
        Bitmap wallpaper = null;
        if (wallpaperDrawable != null) {
            wallpaper = wallpaperDrawable.getBitmap();
        }

        final String wallpaperPath = mDirectoryPath + "/wallpaper_attachment";
        BufferedOutputStream stream = null;
        try {
            // With no bitmap nothing is written, and the result gets no second output.
            if (wallpaper != null) {
                stream = new BufferedOutputStream(new FileOutputStream(wallpaperPath));
                wallpaper.compress(Bitmap.CompressFormat.PNG, 100, stream);
                new File(wallpaperPath);
            }
        } catch (IOException e) {
            LibLog.e("Error: " + e.getMessage());
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                LibLog.e("Error: " + e.getMessage());
            }
        }
        // The PNG is attached only when the layout succeeded. A wallpaper written after a failed
        // or cancelled layout stays on disk but is not reported.
        if (wallpaper != null && result.result == Result.SUCCESS) {
            final File wallpaperFile = new File(wallpaperPath);
            result.addOutputFile(wallpaperPath, LibFileUtil.getChecksum(wallpaperFile),
                    wallpaperFile.length());
        }
    }

    /**
     * Runs one query on the table described by homeDatabase and copies every row into a DataRow
     * keyed by column name. Each value is read as a string, so numeric columns arrive as text that
     * callers parse with Integer.parseInt. Those columns must therefore hold numbers.
     */
    private ArrayList<DataRow> getDatabaseEntries(SQLiteDatabase database,
            HomeDatabase homeDatabase,
            String selection,
            String[] selectionArgs) {
        final ArrayList<DataRow> list = new ArrayList<>();
        final Cursor cursor = database.query(homeDatabase.getTableName(), homeDatabase.getColumns(),
                selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            final DataRow item = new DataRow();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                final String name = cursor.getColumnName(i);
                if (!TextUtils.isEmpty(name)) {
                    String data = cursor.getString(i);
                    // A SQL NULL is stored as an empty string rather than null.
                    if (data == null) {
                        data = "";
                    }
                    item.put(name, data);
                }
            }
            list.add(item);
        }
        cursor.close();
        return list;
    }

    private JSONArray getDesktopIcons(SQLiteDatabase database, int normalizedPanel)
            throws JSONException {
        final String selection = getIconsSelection();

        // Arguments fill getIconsSelection in order: page_view is "desktop", and item_type is
        // ActivityItem or ShortcutItem.
        final ArrayList<DataRow> entries = getDatabaseEntries(database,
                HomeDatabase.APPLICATION,
                selection,
                new String[] {
                        "desktop",
                        "ActivityItem",
                        "ShortcutItem"
                });
        final JSONArray jsonArray = new JSONArray();
        for (DataRow item : entries) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("intent", getIntent(item));
            // Example: if the lowest page_index in the table is -1, the offset is 1, so page -1
            // becomes panel 0 and page 2 becomes panel 3.
            jsonObject.put("panel", normalizedPanel + Integer.parseInt(
                    item.get("page_index")));
            jsonObject.put("x", Integer.parseInt(item.get("cellx")));
            jsonObject.put("y", Integer.parseInt(item.get("celly")));
            jsonArray.put(jsonObject);
        }

        return jsonArray;
    }

    /**
     * Turns each folder member row into an object holding only its intent, in the order the query
     * returned them.
     */
    private JSONArray getFolderIcons(List<DataRow> folderIds) throws JSONException {
        final JSONArray folderIconsJson = new JSONArray();
        for (DataRow folderId : folderIds) {
            final JSONObject folderIconJson = new JSONObject();
            folderIconJson.put("intent", getIntent(folderId));
            folderIconsJson.put(folderIconJson);
        }
        return folderIconsJson;
    }

    private JSONArray getFolders(SQLiteDatabase database, int normalizedPanel)
            throws JSONException {
        // Same filter as getWidgets, but with item_type FolderItem. Each folder's _id then selects
        // its members from the FOLDER table.
        final String selection = buildSelection(
                new String[] {"page_view", "item_type"});

        final ArrayList<DataRow> entries = getDatabaseEntries(database, HomeDatabase.APPLICATION,
                selection,
                new String[] {
                        "desktop", "FolderItem"
                });
        final JSONArray jsonArray = new JSONArray();
        for (DataRow folder : entries) {
            final JSONObject folderJson = new JSONObject();
            folderJson.put("name", folder.get("name"));
            folderJson.put("icons", getFolderIcons(getFoldersForId(database,
                    Integer.parseInt(folder.get("_id")))));
            folderJson.put("panel", normalizedPanel + Integer.parseInt(
                    folder.get("page_index")));
            folderJson.put("x", Integer.parseInt(folder.get("cellx")));
            folderJson.put("y", Integer.parseInt(folder.get("celly")));
            jsonArray.put(folderJson);
        }
        return jsonArray;
    }

    /**
     * Same row-to-DataRow copy as getDatabaseEntries, against the FOLDER table and filtered on
     * folder_id. SQL NULLs again become empty strings.
     */
    private List<DataRow> getFoldersForId(SQLiteDatabase database, int folderId) {
        final List<DataRow> list = new ArrayList<>();
        final Cursor cursor = database.query(HomeDatabase.FOLDER.getTableName(),
                HomeDatabase.FOLDER.getColumns(),
                buildSelection(new String[] { "folder_id" }),
                new String[] { String.valueOf(folderId) }, null, null, null);
        while (cursor.moveToNext()) {
            final DataRow item = new DataRow();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                final String name = cursor.getColumnName(i);
                if (!TextUtils.isEmpty(name)) {
                    String data = cursor.getString(i);
                    if (data == null) {
                        data = "";
                    }
                    item.put(name, data);
                }
            }
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * Backs up the home package with mEncryptionKey into a temp file. It then unpacks that backup
     * with the same parameters' password bytes into mUnpackedDataFolder and reads the database
     * found there. A missing database gives ERROR without opening anything.
     */
    private Result getHomeLayoutFromDatabase(Context context) {
        final Result result = new Result();
        final BackupRestoreParameters backupRestoreParameters =
                new BackupRestoreParameters.ParameterBuilder(mEncryptionKey)
                        .addPackageNames(HomeTransferManager.getHomeLayoutPackageName(context))
                        .build();
        final File file =
                LibFileUtil.createTempFile(context,
                        HomeTransferManager.getHomeLayoutPackageName(context), "backup");
        Backuper.doBackup(context, backupRestoreParameters, file, null);
        XT.defaultInstance().extractBackup(file.getAbsolutePath(),
                backupRestoreParameters.getEncryptionPasswordBytes(), mUnpackedDataFolder);
        String dbPath = mUnpackedDataFolder + "home_database.db";

        if (!new File(dbPath).exists()) {
            result.result = Result.ERROR;
            LibLog.e("Could not find any extracted database file at: " + dbPath);
            return result;
        }

        final SQLiteDatabase database = SQLiteDatabase.openDatabase(dbPath,
                null, SQLiteDatabase.OPEN_READONLY);
        // Stays null if building the JSON throws or if saveDesktopItemsToFile returns null,
        // including after a cancel during the write.
        long[] checksumAndSize = null;
        try {
            checksumAndSize = extractDatabase(database);
        } catch (JSONException e) {
            LibLog.e("Error extracting database", e);
        }
        // 5 = success, 4 = cancelled, 1 = error
        result.result = checksumAndSize != null ? Result.SUCCESS
                : mIsCancelled
                        ? Result.CANCELED
                        : Result.ERROR;
        if (result.result == Result.SUCCESS) {
            result.addOutputFile(mOutputPath, checksumAndSize[0], checksumAndSize[1]);
            // The whole layout counts as one item.
            result.primaryRowCount = 1;
        }
        LibLog.d("Home backed up from database, success? "
                + (result.result == Result.SUCCESS));
        return result;
    }

    /**
     * Asks the home app for its current layout, then writes the JSON it returns. The result is
     * CANCELED if cancel woke the wait, and ERROR if the listener gave null or the thread was
     * interrupted.
     */
    private Result getHomeLayoutFromIntent(Context context) {
        final Result result = new Result();

        // The listener releases the latch once; await blocks the extraction thread with no timeout
        // until the layout arrives or the extraction is cancelled.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // Publishing the latch before checking the flag closes a race. A cancel after this line
        // counts it down, and a cancel before it is caught by the check below. Either way await
        // cannot block forever.
        mLayoutLatch = countDownLatch;
        if (mIsCancelled) {
            countDownLatch.countDown();
        }
        // One-element array so the anonymous listener can hand back its result; captured locals
        // must be effectively final.
        final JSONObject[] homeJson = new JSONObject[1];

        HomeTransferManager.requestCurrentLayout(
                context, new HomeLayoutListener() {
                    @Override
                    public void onHomeReceived(JSONObject jsonObject) {
                        LibLog.d("Current Home received");
                        homeJson[0] = jsonObject;
                        countDownLatch.countDown();
                    }
                }, mShortcutUri);

        long[] checksumAndSize = null;
        try {
            countDownLatch.await();
            // After a cancel with no reply, homeJson[0] is still null, so saving returns null and
            // the status becomes CANCELED.
            checksumAndSize = saveDesktopItemsToFile(mOutputPath, homeJson[0]);
        } catch (InterruptedException e) {
            // On interruption checksumAndSize stays null, which gives ERROR unless the extraction
            // was cancelled.
            LibLog.e("Unable to save JSON from intent", e);
        }

        // 5 = success, 4 = cancelled, 1 = error
        result.result = checksumAndSize != null ? Result.SUCCESS
                : mIsCancelled
                        ? Result.CANCELED
                        : Result.ERROR;
        if (result.result == Result.SUCCESS) {
            result.addOutputFile(mOutputPath, checksumAndSize[0], checksumAndSize[1]);
            result.primaryRowCount = 1;
        }
        LibLog.d("Home backed up from intent, success? "
                + (result.result == Result.SUCCESS));
        return result;
    }

    /**
     * Three placeholders: page_view, then two item types. The parentheses keep the OR inside the
     * AND.
     */
    private String getIconsSelection() {
        return "page_view=? AND (item_type =? OR item_type=?)";
    }

    /**
     * A stored intent string is used as it is. Otherwise a launcher intent is built from
     * package_name and name. Example: package "com.a.b" with name "com.a.b.Main" splits into ["",
     * ".Main"], giving component "com.a.b/.Main". A name without the prefix, such as "Main", gives
     * "com.a.b/Main".
     */
    private String getIntent(DataRow info) {
        if (!TextUtils.isEmpty(info.get("intent"))) {
            return info.get("intent");
        }
        final String packageName = info.get("package_name");
        final String className = info.get("name");
        // String.split treats packageName as a regular expression, so each "." in it matches any
        // character.
        final String[] classNames = className.split(packageName);
        if (classNames.length > 1 && classNames[0].equals("")) {
            classNames[0] = classNames[1];
        }
        // The "package=" part is left out when packageName is empty, but the component part is
        // always written.
        return "#Intent;action=android.intent.action.MAIN;"
                + "category=android.intent.category.LAUNCHER;launchFlags=0x10200000;"
                + (packageName.equals("") ? "" : "package=" + packageName + ";")
                + "component=" + packageName + "/" + classNames[0] + ";end";
    }

    /* Panels may start at a negative index instead of 0; if so, all panels
       are shifted by the absolute value of the lowest index */
    private int getNormalizedPanel(SQLiteDatabase database) {
        // Sorts every row of the APPLICATION table by page_index, stage rows included, and reads
        // only the first, which is the lowest value. An empty table or a lowest index of 0 or more
        // gives 0. A lowest index of -2 gives 2.
        int nbrOfPanelsOffset = 0;
        Cursor cursor = null;
        try {
            cursor = database.query(
                    HomeDatabase.APPLICATION.getTableName(),
                    new String[] { "page_index" }, null, null, null, null,
                    "page_index ASC");
            if (cursor.moveToFirst()) {
                int index = cursor.getInt(
                        cursor.getColumnIndex("page_index"));
                if (index < 0) {
                    nbrOfPanelsOffset = Math.abs(index);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return nbrOfPanelsOffset;
    }

    /**
     * Stage folders keep their page_position instead of panel and cell coordinates. Their members
     * come from the FOLDER table through the folder's _id, as desktop folders do.
     */
    private JSONArray getStageFolders(SQLiteDatabase database, ArrayList<DataRow> stageFolders)
            throws JSONException {
        final JSONArray jsonArray = new JSONArray();
        for (DataRow item : stageFolders) {
            final JSONObject folderJson = new JSONObject();
            folderJson.put("icons", getFolderIcons(getFoldersForId(database,
                    Integer.parseInt(item.get("_id")))));
            folderJson.put("name", item.get("name"));
            folderJson.put("position", Integer.parseInt(item.get("page_position")));
            jsonArray.put(folderJson);
        }

        return jsonArray;
    }

    private JSONArray getStageIcons(ArrayList<DataRow> stageIcons) throws JSONException {
        final JSONArray jsonArray = new JSONArray();
        for (DataRow item : stageIcons) {
            final JSONObject iconJson = new JSONObject();
            iconJson.put("intent", getIntent(item));
            iconJson.put("position", Integer.parseInt(item.get("page_position")));
            jsonArray.put(iconJson);
        }

        return jsonArray;
    }

    /**
     * Runs the same icon and folder queries as the desktop ones, but with page_view "stage". The
     * two lists go under "icons" and "folders".
     */
    private JSONObject getStageItems(SQLiteDatabase database) throws JSONException {
        final String selection = getIconsSelection();

        final ArrayList<DataRow> stageIcons = getDatabaseEntries(database,
                HomeDatabase.APPLICATION,
                selection,
                new String[] {
                        "stage",
                        "ActivityItem",
                        "ShortcutItem"
                });
        final String selection2 = buildSelection(
                new String[] { "page_view", "item_type"});
        final ArrayList<DataRow> stageFolders = getDatabaseEntries(database,
                HomeDatabase.APPLICATION,
                selection2,
                new String[] {
                        "stage", "FolderItem"
                });
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("icons", getStageIcons(stageIcons));
        jsonObject.put("folders", getStageFolders(database, stageFolders));
        return jsonObject;
    }

    /**
     * itemType picks plain widgets (WidgetItem) or advanced widgets (AdvWidgetItem) on the
     * desktop. spanx and spany become width and height in cells. The component is
     * "package_name/name" as stored, with no prefix handling.
     */
    private JSONArray getWidgets(SQLiteDatabase database, String itemType, int normalizedPanel)
            throws JSONException {
        final String selection = buildSelection(
                new String[] {"page_view", "item_type"});

        final ArrayList<DataRow> entries = getDatabaseEntries(database,
                HomeDatabase.APPLICATION,
                selection,
                new String[] {
                        "desktop", itemType
                });
        final JSONArray jsonArray = new JSONArray();
        for (DataRow widget : entries) {
            final JSONObject widgetJson = new JSONObject();
            widgetJson.put("component",
                    widget.get("package_name") + "/" + widget.get("name"));
            widgetJson.put("panel", normalizedPanel + Integer.parseInt(
                    widget.get("page_index")));
            widgetJson.put("x", Integer.parseInt(widget.get("cellx")));
            widgetJson.put("y", Integer.parseInt(widget.get("celly")));
            widgetJson.put("width", Integer.parseInt(widget.get("spanx")));
            widgetJson.put("height", Integer.parseInt(widget.get("spany")));
            jsonArray.put(widgetJson);
        }

        return jsonArray;
    }

    /**
     * Writes the JSON through a chain of streams. The bytes go from the size counter to the CRC32
     * check, then to the optional cipher, then to a 64 KiB buffer and the file. The checksum and
     * size therefore describe the plain JSON bytes, not the encrypted file. Returns {crc32, size},
     * or null on a null object, an error or a cancel.
     */
    private long[] saveDesktopItemsToFile(String path, JSONObject jsonObject) {
        SizeCountOutputStream outputStream = null;
        long[] checksumAndSize = null;

        if (jsonObject == null) {
            LibLog.e("JSON object for Home-layout is null");
            return null;
        }
        LibLog.longDebug("Save following Home-layout: " + jsonObject.toString());
        try {
            final OutputStream fileOutputStream =
                    new BufferedOutputStream(new FileOutputStream(new File(path)), 65536);
            final OutputStream checkedOutputStream = mEncryption != null
                    ? mEncryption.cipherOutputStream(fileOutputStream)
                    : fileOutputStream;
            final CheckedOutputStream checkedOutputStream1 =
                    new CheckedOutputStream(checkedOutputStream, new CRC32());
            outputStream = new SizeCountOutputStream(checkedOutputStream1);
            // String.getBytes uses the platform default charset.
            outputStream.write(jsonObject.toString().getBytes());

            // If cancelled by now, the file is still written and closed, but null makes the caller
            // report CANCELED.
            if (!mIsCancelled) {
                final long crc32 = checkedOutputStream1.getChecksum().getValue();
                final long writtenSize = outputStream.getWrittenSize();
                checksumAndSize = new long[] {
                        crc32, writtenSize
                };
            }
        } catch (IOException | GeneralSecurityException e) {
            LibLog.e("Error when trying to save JSON to file", e);
        } finally {
            try {
                if (outputStream != null) {
                    // Closing the outermost stream closes the chain, which flushes the buffer and
                    // lets the cipher write its final block.
                    outputStream.close();
                }
            } catch (IOException e) {
                LibLog.e("Error when trying to save JSON to file", e);
            }
        }

        return checksumAndSize;
    }

    @Override
    public void cancel() {
        super.cancel();
        // The flag is set before the latch is released, so the woken extraction thread reads it as
        // cancelled.
        mIsCancelled = true;
        final CountDownLatch latch = mLayoutLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public Result extractContent(Context context) {
        final Result result;
        if (HomeTransferManager.isHomeIntentAvailable(context)) {
            LibLog.d("Backup Home from intent");
            result = getHomeLayoutFromIntent(context);
        } else {
            LibLog.d("Backup Home from database");
            result = getHomeLayoutFromDatabase(context);
        }

        if (mExtractWallpapers) {
            extractWallpaper(context, result);
        }
        return result;
    }

    @Override
    public void setOutputPath(String dirPath, EncryptionType encryptionType, byte[] encryptionKey) {
        mEncryptionKey = encryptionKey;
        if (encryptionType != null && encryptionType != EncryptionType.NoEncryption) {
            mEncryption = new Encryption(encryptionKey, false);
        }
        mDirectoryPath = dirPath;
        mOutputPath = dirPath + "/home_desktop";

        // The millisecond timestamp keeps calls made in different milliseconds in separate unpack
        // folders.
        mUnpackedDataFolder = dirPath + "/home" + System.currentTimeMillis() + "/";
        createParentFolderForPath(mUnpackedDataFolder);
        LibFileUtil.addTempFile(CONTENT_NAME, new File(mUnpackedDataFolder));

        super.setOutputPath(dirPath, encryptionType, encryptionKey);
    }
}
