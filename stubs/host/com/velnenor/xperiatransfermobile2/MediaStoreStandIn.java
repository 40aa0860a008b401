package com.velnenor.xperiatransfermobile2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Android's media store (stubs/host): the provider of {@code content://media} and
 * the media scanner, which Robolectric leaves out (its fake provider refuses file paths, and its
 * MediaScannerConnection only records the paths it is given).
 * <p>
 * One SQLite table of files with the media store's columns ({@code _id, _data, _display_name,
 * title, mime_type, _size, date_added, date_modified, datetaken, media_type, bucket_id,
 * bucket_display_name, relative_path, volume_name, is_music, is_pending, artist, album, duration,
 * width, height}) answers {@code content://media/VOLUME/images|audio|video/media[/ID]} and
 * {@code content://media/VOLUME/file[/ID]}: query, insert (with a path in {@code _data}, or a
 * {@code relative_path} and {@code _display_name} under the phone's storage), update, delete and
 * openFile on the row's file. Scanning a file ({@link MediaScannerConnection#scanFile}, or the
 * provider call {@code scan_file}) adds or refreshes its row from the file itself, or drops the
 * row when the file is gone, and hands the row's URI to the scan's callback.
 * <p>
 * The phone's shared storage is one folder: Environment's external storage and its public folders
 * (Pictures, Music, ...) are made the same folder, which is the system property
 * {@code phone.storage} when the start names one (files already there are scanned, as a phone
 * does when it starts). Its free space, as StatFs tells it, is the machine's, or {@code phone.free}
 * bytes when the start gives that.
 */
public class MediaStoreStandIn extends ContentProvider {

    /** The provider call that scans one file, as MediaStore.scanFile makes it. */
    public static final String SCAN_FILE = "scan_file";

    private static final String TABLE = "files";

    private static final int NONE = 0;
    private static final int IMAGE = 1;
    private static final int AUDIO = 2;
    private static final int VIDEO = 3;
    private static final int ANY = -1;

    private SQLiteOpenHelper mHelper;

    /**
     * Makes the phone's storage one folder and installs the provider for the media authority.
     *
     * @param context the application
     */
    public static void install(Context context) {
        String storage = System.getProperty("phone.storage");
        File root = storage != null ? new File(storage).getAbsoluteFile()
                : Environment.getExternalStorageDirectory();
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        // What StatFs reports: the machine's disk, and for the storage the free space the start
        // gives the phone (system property phone.free, in bytes) or else the disk's.
        File disk = new File(File.separator);
        registerStats(disk, disk.getTotalSpace(), disk.getUsableSpace());
        registerStats(root, root.getTotalSpace(),
                Long.getLong("phone.free", root.getUsableSpace()));
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        if (storage != null) {
            scanTree(context, root);
        }
    }

    private static void registerStats(File path, long total, long free) {
        ShadowStatFs.registerStats(path, (int) (total / ShadowStatFs.BLOCK_SIZE),
                (int) (free / ShadowStatFs.BLOCK_SIZE), (int) (free / ShadowStatFs.BLOCK_SIZE));
    }

    private static void scanTree(Context context, File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory() && !child.getName().equals("Android")) {
                scanTree(context, child);
            } else if (child.isFile() && kindOfMime(mimeOf(child.getName())) != NONE) {
                scan(context, child.getPath());
            }
        }
    }

    /**
     * Scans one file into the media store of the phone.
     *
     * @return the file's content URI, or null when there is no such file
     */
    public static Uri scan(Context context, String path) {
        Bundle out = context.getContentResolver().call(MediaStore.AUTHORITY_URI, SCAN_FILE, path,
                null);
        return out == null ? null : out.getParcelable(Intent.EXTRA_STREAM);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "media-store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT UNIQUE, _display_name TEXT, title TEXT, mime_type TEXT,"
                        + " _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " datetaken INTEGER, media_type INTEGER DEFAULT 0, bucket_id TEXT,"
                        + " bucket_display_name TEXT, relative_path TEXT,"
                        + " volume_name TEXT DEFAULT 'external_primary',"
                        + " is_music INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, artist TEXT,"
                        + " album TEXT, duration INTEGER, width INTEGER, height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The media kind a URI names: IMAGE, AUDIO, VIDEO or ANY (files). */
    private static int kindOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2) {
            switch (segments.get(1)) {
                case "images": return IMAGE;
                case "audio": return AUDIO;
                case "video": return VIDEO;
                case "file": return ANY;
                default: break;
            }
        }
        throw new IllegalArgumentException("Unknown media URI " + uri);
    }

    /** The row id at the end of an item URI, or -1 for a table URI. */
    private static long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    private static Uri contentUri(String volume, int kind, long id) {
        Uri table;
        switch (kind) {
            case IMAGE: table = MediaStore.Images.Media.getContentUri(volume); break;
            case AUDIO: table = MediaStore.Audio.Media.getContentUri(volume); break;
            case VIDEO: table = MediaStore.Video.Media.getContentUri(volume); break;
            default: table = MediaStore.Files.getContentUri(volume); break;
        }
        return ContentUris.withAppendedId(table, id);
    }

    /** The selection of a URI and the caller's selection, with their arguments. */
    private static String where(Uri uri, String selection, String[] args, List<String> outArgs) {
        StringBuilder where = new StringBuilder("1");
        int kind = kindOf(uri);
        if (kind != ANY) {
            where.append(" AND media_type = ?");
            outArgs.add(String.valueOf(kind));
        }
        long id = idOf(uri);
        if (id >= 0) {
            where.append(" AND _id = ?");
            outArgs.add(String.valueOf(id));
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(')');
            if (args != null) {
                outArgs.addAll(java.util.Arrays.asList(args));
            }
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = new java.util.ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return mHelper.getReadableDatabase().query(TABLE, projection, where,
                args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return idOf(uri) >= 0 && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int kind = kindOf(uri);
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        if (path == null) {
            String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            String relative = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            // Any relative path is accepted here, unlike Android's media store, which refuses one
            // outside the top folders allowed for the table (images only under DCIM or Pictures,
            // for example).
            if (relative == null) {
                relative = kind == AUDIO ? Environment.DIRECTORY_MUSIC
                        : kind == VIDEO ? Environment.DIRECTORY_MOVIES
                        : kind == IMAGE ? Environment.DIRECTORY_PICTURES
                        : Environment.DIRECTORY_DOWNLOADS;
            }
            path = new File(new File(Environment.getExternalStorageDirectory(), relative), name)
                    .getPath();
        }
        describe(row, new File(path), row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        if (kind != ANY) {
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, kind);
        }
        // Only a scan sets date_added, so a row added here leaves it empty, unlike Android's media
        // store, which stamps it on insert.
        long id = mHelper.getWritableDatabase().insert(TABLE, null, row);
        return id < 0 ? null : contentUri(volumeOf(uri), kind, id);
    }

    private static String volumeOf(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new java.util.ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return mHelper.getWritableDatabase().update(TABLE, values, where,
                args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new java.util.ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        // Only the rows go and the files stay on disk, unlike Android's media store, which deletes
        // a row's file along with the row.
        return mHelper.getWritableDatabase().delete(TABLE, where, args.toArray(new String[0]));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null,
                null)) {
            if (idOf(uri) >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No media file for " + uri);
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!SCAN_FILE.equals(method)) {
            return super.call(method, arg, extras);
        }
        File file = new File(arg).getAbsoluteFile();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] byPath = {file.getPath()};
        Bundle out = new Bundle();
        if (!file.isFile()) {
            db.delete(TABLE, "_data = ?", byPath);
            return out;
        }
        ContentValues row = new ContentValues();
        String mime = extras != null ? extras.getString(MediaStore.MediaColumns.MIME_TYPE) : null;
        describe(row, file, mime);
        long id;
        try (Cursor cursor = db.query(TABLE, new String[] {"_id"}, "_data = ?", byPath, null,
                null, null)) {
            id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
        if (id >= 0) {
            db.update(TABLE, row, "_id = ?", new String[] {String.valueOf(id)});
        } else {
            row.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insert(TABLE, null, row);
        }
        out.putParcelable(Intent.EXTRA_STREAM, contentUri(MediaStore.VOLUME_EXTERNAL,
                row.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE), id));
        return out;
    }

    /** Fills in the columns a file gives: path, names, type, size, dates and its folder. */
    private static void describe(ContentValues row, File file, String mime) {
        String name = file.getName();
        if (mime == null) {
            mime = mimeOf(name);
        }
        int kind = kindOfMime(mime);
        File parent = file.getParentFile();
        String root = Environment.getExternalStorageDirectory().getPath() + File.separator;
        String parentPath = parent.getPath() + File.separator;
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        if (!row.containsKey(MediaStore.MediaColumns.TITLE)) {
            int dot = name.lastIndexOf('.');
            row.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        }
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, kind);
        row.put(MediaStore.Audio.AudioColumns.IS_MUSIC, kind == AUDIO ? 1 : 0);
        if (file.exists()) {
            row.put(MediaStore.MediaColumns.SIZE, file.length());
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        }
        row.put(MediaStore.MediaColumns.BUCKET_ID,
                String.valueOf(parent.getPath().toLowerCase(Locale.ROOT).hashCode()));
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent.getName());
        if (parentPath.startsWith(root)) {
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, parentPath.substring(root.length()));
        }
    }

    private static int kindOfMime(String mime) {
        if (mime == null) {
            return NONE;
        }
        return mime.startsWith("image/") ? IMAGE : mime.startsWith("audio/") ? AUDIO
                : mime.startsWith("video/") ? VIDEO : NONE;
    }

    /** The MIME type of a file name's extension, for the media kinds a phone scans. */
    private static String mimeOf(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "heic": return "image/heic";
            case "heif": return "image/heif";
            case "mp3": return "audio/mpeg";
            case "m4a": case "aac": return "audio/mp4";
            case "ogg": return "audio/ogg";
            case "flac": return "audio/flac";
            case "wav": return "audio/x-wav";
            case "amr": return "audio/amr";
            case "mp4": case "m4v": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "mov": return "video/quicktime";
            case "avi": return "video/avi";
            case "pdf": return "application/pdf";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    /** The media scanner: each scanned path goes into the media store, then to the callback. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (int i = 0; paths != null && i < paths.length; i++) {
                Bundle extras = new Bundle();
                if (mimeTypes != null && i < mimeTypes.length) {
                    extras.putString(MediaStore.MediaColumns.MIME_TYPE, mimeTypes[i]);
                }
                // Each path is scanned and its callback made on the calling thread before scanFile
                // returns, unlike Android, whose scanner answers later from another thread.
                Bundle out = context.getContentResolver().call(MediaStore.AUTHORITY_URI,
                        SCAN_FILE, paths[i], extras);
                if (callback != null) {
                    callback.onScanCompleted(paths[i],
                            out == null ? null : out.getParcelable(Intent.EXTRA_STREAM));
                }
            }
        }
    }
}
