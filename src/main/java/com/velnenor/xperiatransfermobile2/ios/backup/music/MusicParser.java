/*
 * Reads the music track list from an iOS music library database copied into a local folder. The
 * constructor picks the schema from the iOS version reported by CommandCenter: above IOS_4 it
 * opens one MediaLibrary.sqlitedb, otherwise the Library.itdb and Locations.itdb pair. getTracks
 * sends the call to the matching reader, which queries the rows, builds Track objects, keeps those
 * with an allowed media kind and music file extension, and records allowed-kind tracks with other
 * extensions as skipped. A read that completes is cached, and the outcome comes back as a
 * BackupResult paired with the tracks built so far.
 */
package com.velnenor.xperiatransfermobile2.ios.backup.music;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.util.Pair;

import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicParser {

    public static final String LIBRARY = "Library.itdb";

    public static final String LOCATION = "Locations.itdb";

    public static final String MEDIA_LIBRARY = "MediaLibrary.sqlitedb";

    public static final String MEDIA_LIBRARY_WAL = "MediaLibrary.sqlitedb-wal";

    public static final String MEDIA_LIBRARY_SHM = "MediaLibrary.sqlitedb-shm";

    private static final boolean DEBUG = false;

    /**
     * Folder that holds the database files; each open method resolves the file names against it.
     */
    private String mLocalPath;

    /**
     * Only one set is opened per instance: the media library database for newer versions, or the
     * library and location pair for older ones.
     */
    private SQLiteDatabase mMediaLibraryDB, mLibraryDB, mLocationDB;

    /**
     * Tracks of an allowed media kind whose file extension is not allowed, appended by both
     * readers on every run that queries the database.
     */
    private List<Track> mSkippedTracks;

    /**
     * Stays null until a read finishes without an exception; later calls then return this list
     * without querying again.
     */
    private List<Track> mTrackCache = null;

    /**
     * The skipped list is created before a database is opened, so getSkippedTracks never returns
     * null even when opening fails.
     */
    public MusicParser(String localPath) {
        mSkippedTracks = new ArrayList<Track>();
        mLocalPath = localPath;
        if (CommandCenter.getInstance().getProductVersionInt() > IOSDevice.IOS_4) {
            openMediaDatabase();
        } else {
            openLibraryAndLocationDatabase();
        }
    }

    /**
     * Reads every track with a single joined query on the newer media library schema.
     */
    private Pair<BackupResult, List<Track>> getTracksNew() {
        List<Track> tracks;
        BackupResult backupResult = BackupResult.SUCCESS;

        if (mTrackCache != null) {
            return Pair.create(backupResult, mTrackCache);
        }

        tracks = new ArrayList<Track>();
        Cursor mSelectLibraryItemsAndLocationCUR = null;
        try {

            // The inner joins drop any item that lacks an extra, base location or artist row, so
            // such items produce no track and are not counted as skipped.
            String sqlStrLi = "select item.item_pid as item_pid, item_extra.title as title, item.album_pid as album_pid, item_extra.location as location, base_location.path as path, item_extra.file_size as file_size, item_artist.item_artist as item_artist,"
                    +
                    " item_extra.media_kind as media_kind from item, item_extra, base_location, item_artist where item.item_pid = item_extra.item_pid and item.base_location_id = base_location.base_location_id " +
                    "and item_artist.item_artist_pid = item.item_artist_pid;";

            mSelectLibraryItemsAndLocationCUR = mMediaLibraryDB.rawQuery(sqlStrLi, null);

            if (mSelectLibraryItemsAndLocationCUR != null) {
                // Column indexes are looked up once by alias so the loop reads each row by
                // position.
                int item_pid_index = mSelectLibraryItemsAndLocationCUR
                        .getColumnIndex("item_pid");
                int title_index = mSelectLibraryItemsAndLocationCUR
                        .getColumnIndex("title");
                int album_pid_index = mSelectLibraryItemsAndLocationCUR
                        .getColumnIndex("album_pid");
                int location_index = mSelectLibraryItemsAndLocationCUR
                        .getColumnIndex("location");
                int media_path_index = mSelectLibraryItemsAndLocationCUR.getColumnIndex("path");
                int item_artist_index = mSelectLibraryItemsAndLocationCUR
                        .getColumnIndex("item_artist");
                int media_kind_index = mSelectLibraryItemsAndLocationCUR
                        .getColumnIndex("media_kind");
                int file_size_index = mSelectLibraryItemsAndLocationCUR
                        .getColumnIndex("file_size");

                // An empty result makes moveToFirst return false, so the loop never runs and an
                // empty list is cached.
                for (boolean hasCUR = mSelectLibraryItemsAndLocationCUR.moveToFirst(); hasCUR; hasCUR = mSelectLibraryItemsAndLocationCUR
                        .moveToNext()) {
                    long item_pid = mSelectLibraryItemsAndLocationCUR.getLong(item_pid_index);
                    String title = mSelectLibraryItemsAndLocationCUR.getString(title_index);
                    long album_pid = mSelectLibraryItemsAndLocationCUR.getLong(album_pid_index);
                    String location = mSelectLibraryItemsAndLocationCUR.getString(location_index);
                    String path = mSelectLibraryItemsAndLocationCUR.getString(media_path_index);
                    String item_artist = mSelectLibraryItemsAndLocationCUR
                            .getString(item_artist_index);
                    int media_kind = mSelectLibraryItemsAndLocationCUR.getInt(media_kind_index);
                    long file_size = mSelectLibraryItemsAndLocationCUR.getLong(file_size_index);

                    // Check for valid music extension and valid media kind;
                    // if both are true then add it to tracks.
                    // Tracks of an allowed media kind with another file
                    // extension are skipped.
                    Track track = new Track(item_pid, title, album_pid, path, location,
                            item_artist, media_kind, file_size);
                    // Tracks whose media kind is not allowed are dropped silently, whatever their
                    // extension.
                    if (FileUtil.isAllowedMusicFileExtension(track.getFileName())
                            && FileUtil.isAllowedMediaKind(media_kind)) {
                        tracks.add(track);
                    } else if (FileUtil.isAllowedMediaKind(media_kind)) {
                        mSkippedTracks.add(track);
                        TransferLog
                                .e("getTracksNew> Not allowed file extension track.getFileName() = " +
                                        track.getFileName());
                    }
                }
            }
            // Reached only when the query and loop end without an exception, so a failed read is
            // not cached and the next call queries again.
            mTrackCache = tracks;

        } catch (NullPointerException e) {
            TransferLog.e("Failed to parse music, no tracks to get", e);
            backupResult = BackupResult.ERROR_OTHER;
        } catch (SQLiteDatabaseCorruptException e) {
            TransferLog.e("Failed to parse music due to corrupt database", e);
            backupResult = BackupResult.ERROR_DATABASE_CORRUPT;
            Analytics.getInstance().sendEvent("Dev",
                    "exception", "MusicParser().parseFromDb() SQLiteDatabaseCorruptException was thrown");
        } finally {
            if (mSelectLibraryItemsAndLocationCUR != null) {
                mSelectLibraryItemsAndLocationCUR.close();
            }
        }
        // After an exception the list holds the tracks built before the failure, paired with the
        // error result.
        return Pair.create(backupResult, tracks);
    }

    /**
     * Builds tracks for the older schema, where item data and file locations sit in two separate
     * databases and are merged row by row.
     */
    private Pair<BackupResult, List<Track>> getTracksOld() {
        List<Track> tracks;
        BackupResult backupResult = BackupResult.SUCCESS;

        if (mTrackCache != null) {
            return Pair.create(backupResult, mTrackCache);
        }

        tracks = new ArrayList<Track>();
        Cursor mSelectLibraryItemsCUR = null;
        Cursor mSelectLocationsCUR = null;
        try {

            // The library query has no join with locations; both queries are ordered by item pid
            // so rows can be paired by matching pid.
            mSelectLibraryItemsCUR = mLibraryDB.rawQuery("select item.pid as item_pid, item.title as title, "
                    + "item.album_pid as album_pid, item.artist as item_artist, "
                    + "item.media_kind as media_kind from item order by item.pid;", null);

            // Rows without a matching base location are left out; their items get no track.
            mSelectLocationsCUR = mLocationDB.rawQuery("select location.item_pid as item_pid, "
                    + "location.location as location, base_location.path as path, "
                    + "location.file_size as file_size from location, base_location "
                    + "where base_location.id = location.base_location_id "
                    + "order by location.item_pid;", null);

            if (mSelectLocationsCUR != null && mSelectLibraryItemsCUR != null) {
                int item_pid_Library_index = mSelectLibraryItemsCUR.getColumnIndex("item_pid");
                int item_pid_Location_index = mSelectLocationsCUR.getColumnIndex("item_pid");

                int title_index = mSelectLibraryItemsCUR.getColumnIndex("title");
                int album_pid_index = mSelectLibraryItemsCUR.getColumnIndex("album_pid");
                int location_index = mSelectLocationsCUR.getColumnIndex("location");
                int media_path_index = mSelectLocationsCUR.getColumnIndex("path");
                int item_artist_index = mSelectLibraryItemsCUR.getColumnIndex("item_artist");
                int media_kind_index = mSelectLibraryItemsCUR.getColumnIndex("media_kind");
                int file_size_index = mSelectLocationsCUR.getColumnIndex("file_size");

                // Both cursors are walked by ascending item pid; the one behind is moved
                // until the pids match.
                boolean hasCURLocation = mSelectLocationsCUR.moveToFirst();
                // The library cursor is moved only if the location cursor has a row, and the walk
                // is skipped if either query returned nothing.
                boolean hasCURLibrary = hasCURLocation && mSelectLibraryItemsCUR.moveToFirst();

                if (hasCURLocation && hasCURLibrary) {
                    do {
                        {
                            String location = "";
                            String path = "";
                            String item_artist = "";
                            int media_kind = 0;
                            long file_size = 0;
                            long item_pid = 0;
                            String title = "";
                            long album_pid = 0;

                            item_pid = mSelectLibraryItemsCUR.getLong(item_pid_Library_index);
                            long location_item_pid = mSelectLocationsCUR.getLong(item_pid_Location_index);
                            // Example: library pids 1, 2, 4 and location pids 2, 3, 4. 1 against 2
                            // moves the library to 2; 2 matches and both advance; 4 against 3
                            // moves the location to 4; 4 matches. Tracks are built for 2 and 4. A
                            // continue in this do-while jumps to the loop test, so the walk ends
                            // as soon as either cursor runs out.
                            if (location_item_pid < item_pid) {
                                hasCURLocation = mSelectLocationsCUR.moveToNext();
                                continue;
                            }
                            if (location_item_pid > item_pid) {
                                hasCURLibrary = mSelectLibraryItemsCUR.moveToNext();
                                continue;
                            }
                            // At this point both cursors are on the same pid, so fields from both
                            // rows belong to one item.
                            title = mSelectLibraryItemsCUR.getString(title_index);
                            album_pid = mSelectLibraryItemsCUR.getLong(album_pid_index);
                            location = mSelectLocationsCUR.getString(location_index);
                            path = mSelectLocationsCUR.getString(media_path_index);

                            item_artist = mSelectLibraryItemsCUR.getString(item_artist_index);
                            media_kind = mSelectLibraryItemsCUR.getInt(media_kind_index);
                            file_size = mSelectLocationsCUR.getLong(file_size_index);

                            Track track = new Track(item_pid, title, album_pid, path, location,
                                    item_artist, media_kind, file_size);

                            // The same filter as in the newer reader: tracks with an allowed kind
                            // and a disallowed extension are recorded as skipped, and other kinds
                            // are dropped.
                            if (FileUtil.isAllowedMusicFileExtension(track.getFileName()) && FileUtil.isAllowedMediaKind(media_kind)) {
                                tracks.add(track);
                            } else if (FileUtil.isAllowedMediaKind(media_kind)) {
                                mSkippedTracks.add(track);
                                TransferLog.e("getTracksOld> Not allowed file extension track.getFileName() = " +
                                        track.toString());
                            }

                            // The assignment inside the test advances the location cursor first;
                            // the library cursor moves only when another location row exists, and
                            // a false result ends the loop.
                            if (hasCURLocation = mSelectLocationsCUR.moveToNext()) {
                                hasCURLibrary = mSelectLibraryItemsCUR.moveToNext();
                            }
                        }

                    } while (hasCURLocation && hasCURLibrary);
                }
            }
            // As in the newer reader, only a read that completes is cached.
            mTrackCache = tracks;

        } catch (NullPointerException e) {
            TransferLog.e("Failed to parse music, no tracks to get", e);
            backupResult = BackupResult.ERROR_OTHER;
        } catch (SQLiteDatabaseCorruptException e) {
            TransferLog.e("Failed to parse music due to currupt database", e);
            backupResult = BackupResult.ERROR_DATABASE_CORRUPT;
            Analytics.getInstance().sendEvent("Dev",
                    "exception", "MusicParser().parseFromDb() SQLiteDatabaseCorruptException was thrown");
        } finally {
            // Both cursors are closed whether the merge finished, threw a caught exception or
            // never started.
            if (mSelectLocationsCUR != null) {
                mSelectLocationsCUR.close();
            }
            if (mSelectLibraryItemsCUR != null) {
                mSelectLibraryItemsCUR.close();
            }
        }
        return Pair.create(backupResult, tracks);
    }

    /**
     * Both files are opened before either field is set, so if opening either one throws, both
     * fields stay null and getTracks returns null.
     */
    private void openLibraryAndLocationDatabase() {
        try {
            final File musicLibraryFile = new File(mLocalPath, LIBRARY);
            final File musicLocationFile = new File(mLocalPath, LOCATION);
            SQLiteDatabase mediaDatabase = SQLiteDatabase.openDatabase(musicLibraryFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            SQLiteDatabase locationDatabase = SQLiteDatabase.openDatabase(musicLocationFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // openDatabase reports failure by throwing, so this check only guards a null return;
            // the location database is not checked.
            if (mediaDatabase != null) {
                mLibraryDB = mediaDatabase;
                mLocationDB = locationDatabase;

            } else {
                TransferLog.e("openMediaDatabase> Failed to open music database ");
            }
        } catch (Exception e) {
            TransferLog.e("openMediaDatabase> error while opening");
            e.printStackTrace();
        }
    }

    /**
     * A failure here leaves mMediaLibraryDB null, and the error is only logged.
     */
    private void openMediaDatabase() {
        try {
            final File path = new File(mLocalPath, MEDIA_LIBRARY);
            SQLiteDatabase mediaDatabase = SQLiteDatabase.openDatabase(path.getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            if (mediaDatabase != null) {
                mMediaLibraryDB = mediaDatabase;

            }
            else {
                TransferLog.e("openMediaDatabase> Failed to open music database ");
            }
        } catch (Exception e) {
            TransferLog.e("openMediaDatabase> error while opening");
            e.printStackTrace();
        }
    }

    /**
     * Meaningful only after getTracks has run; before that the list is empty.
     */
    public List<Track> getSkippedTracks() {
        return mSkippedTracks;
    }

    /**
     * Uses the same version test as the constructor, so it reads whichever databases were opened.
     * It returns null when those failed to open, so callers must handle a null pair.
     */
    public Pair<BackupResult, List<Track>> getTracks() {
        if (CommandCenter.getInstance().getProductVersionInt() > IOSDevice.IOS_4 && mMediaLibraryDB != null) {
            return getTracksNew();
        } else if (mLibraryDB != null && mLocationDB != null) {
            return getTracksOld();
        } else {
            return null;
        }
    }
}
