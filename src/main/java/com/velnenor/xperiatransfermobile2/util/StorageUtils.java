package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.velnenor.xperiatransfermobile2.content.Content;

import java.io.File;

/**
 * Storage locations and free space: the public media folders of the primary (built-in) storage,
 * the removable secondary storage (SD card) when one is mounted, and the media store listings of
 * the media contents.
 */
public class StorageUtils {

    /**
     * The part of an app-specific external directory that follows the root of its volume.
     */
    private static final String APP_SPECIFIC_DIR = File.separator + "Android" + File.separator;

    private StorageUtils() {
    }

    public static File getPicturesFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    public static File getMusicFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    public static File getVideoFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    public static File getDocumentFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    public static File getDCIMFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /**
     * @return bytes free for the app on the primary external storage, where received files go
     */
    public static long getFreeSpace() {
        return getFreeSpaceByPath(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Returns the bytes free for the app on the volume that holds the path (what StatFs reports as
     * available). A path that does not exist yet is measured at its nearest existing parent.
     *
     * @param path a file or folder path
     * @return the free bytes, or 0 if no part of the path exists
     */
    public static long getFreeSpaceByPath(String path) {
        // Made absolute first so the walk up ends at the filesystem root. A relative path like
        // "a/b" would run out of parents after "a".
        File file = new File(path).getAbsoluteFile();
        // For example, a Pictures folder not created yet is measured at its nearest existing
        // parent.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : new StatFs(file.getPath()).getAvailableBytes();
    }

    /**
     * @param context any context of the app
     * @return the root folder of the mounted removable storage, or null if there is none
     */
    public static String getSecondaryStoragePath(Context context) {
        File dir = getRemovableDir(context.getExternalFilesDirs(null));
        if (dir == null) {
            return null;
        }
        String path = dir.getAbsolutePath();
        // For "/storage/XXXX-XXXX/Android/data/<package>/files" the root is "/storage/XXXX-XXXX".
        // A path without the marker, or one that starts with it, gives null.
        int appSpecific = path.indexOf(APP_SPECIFIC_DIR);
        return appSpecific > 0 ? path.substring(0, appSpecific) : null;
    }

    /**
     * @param context any context of the app
     * @return the app's cache folder on the mounted removable storage, or null if there is none
     */
    public static File getSecondaryCacheDir(Context context) {
        return getRemovableDir(context.getExternalCacheDirs());
    }

    /**
     * Picks the folder on removable mounted storage from app-specific folders of all volumes; the
     * first entry is on the primary storage and is skipped, absent volumes are null.
     */
    private static File getRemovableDir(File[] dirs) {
        // Starts at 1 because entry 0 is the primary storage's folder.
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            // Entries are null for volumes that are not available now.
            if (dir == null) {
                continue;
            }
            try {
                if (Environment.isExternalStorageRemovable(dir) && Environment.MEDIA_MOUNTED
                        .equals(Environment.getExternalStorageState(dir))) {
                    return dir;
                }
            } catch (IllegalArgumentException e) {
                TransferLog.w("Not a storage volume: " + dir);
            }
        }
        return null;
    }

    /**
     * Chooses where received media of one kind goes: the public folder on the primary storage if
     * it has room, else the same folder on the removable storage if that has room, else the
     * primary one all the same.
     *
     * @param context        any context of the app
     * @param envDirType     an Environment.DIRECTORY_* name
     * @param bytesNeeded    the size of the media to store
     * @return the folder, which may not exist yet; never null
     */
    public static File getMediaStoragePublicDirectory(Context context, String envDirType,
            long bytesNeeded) {
        File primary = Environment.getExternalStoragePublicDirectory(envDirType);
        // The primary folder need not exist yet, since getFreeSpaceByPath measures its nearest
        // existing parent.
        if (getFreeSpaceByPath(primary.getPath()) >= bytesNeeded) {
            return primary;
        }
        String secondaryPath = getSecondaryStoragePath(context);
        if (secondaryPath != null) {
            File secondary = new File(secondaryPath, envDirType);
            if (getFreeSpaceByPath(secondary.getPath()) >= bytesNeeded) {
                return secondary;
            }
        }
        // When neither volume has room, the primary folder is returned anyway, so the caller still
        // meets the shortage when writing.
        return primary;
    }

    /**
     * @return the media store column that holds the file path
     */
    public static String getCursorData() {
        return MediaStore.MediaColumns.DATA;
    }

    /**
     * Lists the files of a media content from the media store of the external storage, with the
     * {@link #getCursorData()} column.
     *
     * @param context any context of the app
     * @param content PHOTOS, MUSIC or VIDEO
     * @return the cursor, or null for any other content or when the media store gives none
     * @throws android.database.sqlite.SQLiteException when the media store fails the query
     */
    public static Cursor getMediaCursor(Context context, Content content) {
        Uri uri;
        switch (content) {
            case PHOTOS:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case MUSIC:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case VIDEO:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                // Other contents have no media store listing here, so callers must handle null.
                return null;
        }
        // With no selection or sort order this returns every row of the table, with only the path
        // column.
        return context.getContentResolver().query(uri, new String[] {getCursorData()}, null,
                null, null);
    }
}
