/*
 * Lists the photos and videos on a connected iOS device and moves them from the local backup copy
 * into Android picture folders. parseMedia runs two jobs side by side: a background scan of the
 * backup index for camera-roll files, and a music parse whose result comes back through
 * onParsedMusic. getMediaItems builds the same kind of items by walking the device over AFC.
 * moveMediaToExternalStoragePublicPicture copies or decrypts each listed item into a new "iPhone"
 * folder and sends listeners a summary result. Listeners in mListeners get every result, some on
 * the worker thread and some on the main thread.
 */
package com.velnenor.xperiatransfermobile2.content.receiver.ios;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.velnenor.xperiatransfer.libxt.IPhoneBackupHelper;
import com.velnenor.xperiatransfer.libxt.IPhoneBackupInfo;
import com.velnenor.xperiatransfer.libxt.IPhoneFileInfo;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.TransferredContent;
import com.velnenor.xperiatransfermobile2.content.file.IOSBackupFileInfo;
import com.velnenor.xperiatransfermobile2.content.file.IOSBackupFileManager;
import com.velnenor.xperiatransfermobile2.ios.backup.Backups;
import com.velnenor.xperiatransfermobile2.ios.backup.music.MusicParser;
import com.velnenor.xperiatransfermobile2.ios.backup.music.Track;
import com.velnenor.xperiatransfermobile2.ios.iossync.afc.AFC;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.IOSBackupHelper;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IOSMediaReceiver implements IOSBackupHelper.Callback {

    /**
     * Media directories scanned on devices whose major version is below 5; getMediaDirs picks one
     * of the three arrays by version.
     */
    private final String[] IOS_MEDIA_DIRS = {"Media/DCIM/100APPLE"};
    private final String[] IOS5_MEDIA_DIRS = {"Media/DCIM"};
    private final int IOS11 = 11;
    private final int IOS5 = 5;
    /**
     * From version 11 on, camera-roll files can also sit under the cloud photo asset folder, so
     * both roots are scanned.
     */
    private final String[] IOS11_MEDIA_DIRS = {"Media/DCIM", "Media/PhotoData/CPLAssets"};
    /**
     * Holds the category of the last matching file seen by parseMedia, so it is overwritten on
     * each match; it stays empty until a match is found.
     */
    private String categoryType = "";

    /**
     * One media file, described by its hashed name in the backup and its name and directory on the
     * device; contentType is set at construction from the file extension.
     */
    public static class IOSMediaItem {
        public long lastModifiedTime;
        public String backupFilename;
        String iphoneFilename;
        String iphoneDirectory;
        String iphoneDomain;
        /**
         * Stays null for items built from an AFC listing and holds the backup folder for items
         * from the backup index.
         */
        String backupPath;
        public long fileSize;
        public Content contentType;

        IOSMediaItem(String backupFilename, String iphoneFilename, String iphoneDirectory,
                String iphoneDomain, String backupPath, long fileSize) {
            this.backupFilename = backupFilename;
            this.iphoneFilename = iphoneFilename;
            this.iphoneDirectory = iphoneDirectory;
            this.iphoneDomain = iphoneDomain;
            this.backupPath = backupPath;
            this.fileSize = fileSize;
            decideMediaType(iphoneFilename);
        }

        /**
         * Any name without an allowed video extension counts as a photo, so unknown extensions
         * also become PHOTOS.
         */
        private void decideMediaType(String iphoneFileName) {
            contentType = FileUtil.isAllowedVideoExtension(iphoneFileName) ? Content.VIDEO
                    : Content.PHOTOS;
        }

        @Override
        public String toString() {
            return this.iphoneFilename;
        }
    }

    public interface IOSMediaListener {
        void onMediaParsedComplete(List<IOSMediaItem> mediaItems);

        void onMediaMovedComplete(BackupResult result, int movedCount,
                List<String> skippedFiles, Content contentTypes, long sizeOfMovedFiles);

        void onMusicParsedComplete(Pair<BackupResult, List<Track>> result);

        void onPrepareCatetoryTypeUpdate(String categoryType);
    }

    private Context mContext;
    private List<IOSMediaListener> mListeners = new ArrayList<IOSMediaListener>();
    private List<String> skippedFiles = new ArrayList<String>();


    public IOSMediaReceiver() {
    }

    /**
     * Only this constructor registers with the backup helper, so only instances built with a
     * Context get onParsedMusic; the no-argument one also leaves mContext null, which the move
     * task passes on.
     */
    public IOSMediaReceiver(Context context) {
        mContext = context;
        CommandCenter.getInstance().getBackupHelper().addCallback(this);
    }

    public void addIOSMediaListener(IOSMediaListener listener) {
        mListeners.add(listener);
    }

    public void removeIOSMediaListener(IOSMediaListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Builds an item from an AFC stat map; both "st_size" and "st_mtime" must be present and
     * numeric, or parseLong throws.
     */
    private IOSMediaItem createItem(String parentPath, String file, Map<String,String> info) {
        String domain = getMediaDomain();
        // Puts back the "Media/" prefix that getMediaItems removed, so the hash below matches the
        // path as it is stored in the backup.
        String path = "Media/" + parentPath;
        // This is the name of the file inside the backup: the SHA-1 of "domain-path/file". For
        // example, on version 5 or later, parentPath "DCIM/100APPLE" and file "IMG_1.JPG" hash
        // "CameraRollDomain-Media/DCIM/100APPLE/IMG_1.JPG".
        String backupFileName = FileUtil.sha1(domain + "-" + path + "/" + file);
        long fileSize = Long.parseLong(info.get("st_size"));
        IOSMediaItem item = new IOSMediaItem(backupFileName, file, path, domain, null, fileSize);
        item.lastModifiedTime = Long.parseLong(info.get("st_mtime"));
        return item;
    }

    /**
     * Chooses roots by major version: 11 or above gives both IOS11 roots, 5 to 10 gives
     * "Media/DCIM", and anything lower gives "Media/DCIM/100APPLE". For example, version 9 scans
     * only "Media/DCIM".
     */
    private String[] getMediaDirs() {
        int version = CommandCenter.getInstance().getProductVersionInt();
        if (version >= IOS11) {
            return IOS11_MEDIA_DIRS;
        } else if (version >= IOS5) {
            return IOS5_MEDIA_DIRS;
        } else {
            return IOS_MEDIA_DIRS;
        }
    }

    /**
     * Uses the same boundary as getMediaDirs: version 5 and up (greater than 4) uses
     * CameraRollDomain, older versions use MediaDomain.
     */
    private String getMediaDomain() {
        int version = CommandCenter.getInstance().getProductVersionInt();
        return (version > 4) ? "CameraRollDomain" : "MediaDomain";
    }

    /**
     * Walks every root for this device version over AFC and returns one flat list; a root that
     * cannot be read adds nothing instead of failing the call.
     */
    public List<IOSMediaItem> getMediaItems(AFC afc) {
        List<IOSMediaItem> mediaItems = new ArrayList<IOSMediaItem>();
        String[] mediaDirs = getMediaDirs();
        for (String path : mediaDirs) {
            // AFC paths are given without the leading "Media/", so "Media/DCIM" is read as "DCIM".
            parseDirectory(afc, path.replaceFirst("Media/", ""), mediaItems);
        }
        return mediaItems;
    }

    /**
     * Depth-first walk that adds regular files to mediaItems and recurses into subdirectories;
     * entries of any other type are ignored.
     */
    private void parseDirectory(AFC afc, String path, List<IOSMediaItem> mediaItems) {
        List<String> entries;
        try {
            entries = afc.readDirectory(path);
        } catch (IOException e) {
            TransferLog.secureLog(Log.ERROR, "Skipping directory: " + path
                    + "\nError when reading the directory");
            // A directory that cannot be listed is skipped as a whole, and the walk goes on with
            // its siblings in the caller.
            return;
        }

        TransferLog.secureLog("AFC readDirectory " + path);
        for (String iphoneFile : entries) {
            if (iphoneFile.startsWith(".")) {
                // skip file and directories starting with .
                continue;
            }

            String iphoneFilePath = path + "/" + iphoneFile;
            TransferLog.secureLog("file: " + iphoneFilePath);
            try {
                Map<String,String> fileInfo = afc.getFileInfo(iphoneFilePath);
                // The file type comes from the "st_ifmt" field; a missing field matches neither
                // branch, so the entry is ignored.
                if ("S_IFDIR".equals(fileInfo.get("st_ifmt"))) {
                    parseDirectory(afc, iphoneFilePath, mediaItems);
                } else if ("S_IFREG".equals(fileInfo.get("st_ifmt"))) {
                    mediaItems.add(createItem(path, iphoneFile, fileInfo));
                }
            } catch (IOException e) {
                // skip file
                TransferLog.secureLog(Log.ERROR, "Skipping file/dir with path: " + iphoneFilePath
                        + "\nError reading file/dir trying next one instead");
            }
        }
    }

    /**
     * Starts the backup scan on an AsyncTask and then asks CommandCenter to parse music. Listeners
     * get onMediaParsedComplete on the main thread and onMusicParsedComplete either at once, if
     * parsing did not start, or later through onParsedMusic.
     */
    public void parseMedia() {
        AsyncTask<Void, Integer, List<IOSMediaItem>> task = new AsyncTask<Void, Integer, List<IOSMediaItem>>() {

            @Override
            protected List<IOSMediaItem> doInBackground(Void... params) {
                List<IOSMediaItem> mediaItems = new ArrayList<IOSMediaItem>();
                // With no connected device the task returns an empty list, and listeners still get
                // onMediaParsedComplete.
                IOSDevice device = CommandCenter.getInstance().getDevice();
                if (device != null) {
                    IPhoneBackupInfo backupInfo;
                    // The backup for a device lives in a folder named after its UUID under the
                    // app's iOS backup directory.
                    String backupPath = TransferApplication.IOSBackupDirectory
                            + device.getUuid();
                    try {
                        backupInfo = IPhoneBackupHelper.getBackupInfo(backupPath);
                        // An invalid backup is reported as an empty list, not as an error.
                        if (!backupInfo.valid) {
                            TransferLog.e("parseMedia> invalid backupInfo");
                            return mediaItems;
                        }

                        int n = backupInfo.files.size();

                        String iphoneDomain = getMediaDomain();
                        String[] mediaDirs = getMediaDirs();
                        for (int i = 0; i < n; i++) {

                            IPhoneFileInfo fileInfo = backupInfo.files.get(i);
                            boolean hasAllowedDir = false;
                            for (String mediaDir : mediaDirs) {
                                // Matching is by prefix, so files in any subfolder of a media
                                // root, such as "Media/DCIM/100APPLE", are included.
                                if (fileInfo.iphoneDirectory.startsWith(mediaDir)) {
                                    hasAllowedDir = true;
                                    break;
                                }
                            }

                            // A file must be in the camera-roll domain for this version and under
                            // one of its roots; files elsewhere only add to progress.
                            if (fileInfo.iphoneDomain.equals(iphoneDomain) && hasAllowedDir) {
                                IOSMediaItem item = new IOSMediaItem(fileInfo.backupFilename,
                                        fileInfo.iphoneFilename, fileInfo.iphoneDirectory,
                                        fileInfo.iphoneDomain, backupPath, fileInfo.filesize);
                                mediaItems.add(item);
                                Content categoryType = FileUtil
                                        .isAllowedVideoExtension(fileInfo.iphoneFilename) ? Content.VIDEO
                                        : Content.PHOTOS;
                                // Listeners are told the category of each matching file on the
                                // worker thread, and the last one told is kept for
                                // getCategoryType.
                                IOSMediaReceiver.this.categoryType = categoryType.toString();
                                signalPrepareOrTransferCatetoryType(categoryType
                                        .toString());
                            }
                            // Called directly on the worker thread, not via publishProgress
                            onProgressUpdate((int) ((i / (double) n) * 100));
                        }
                    } catch (Exception e) {
                        // Any failure while reading the backup ends the scan; the items found up
                        // to that point are still returned.
                        e.printStackTrace();
                    }
                }
                return mediaItems;
            }

            @Override
            protected void onPostExecute(List<IOSMediaItem> result) {
                if (mListeners != null) {
                    signalOnMediaParsedComplete(result);
                }
            }
        };
        task.execute();
        // A false return means music parsing was not started, so an error with an empty track list
        // is sent at once instead of waiting for onParsedMusic.
        boolean started = CommandCenter.getInstance().parseMusic();
        if (!started) {
            List<Track> tracks = new ArrayList<Track>();
            signalOnMusicParsedComplete(Pair.create(BackupResult.ERROR_OTHER, tracks));
        }
    }

    /**
     * Each signal method calls listeners on the thread that invokes it; the moved and category
     * signals run on AsyncTask worker threads.
     */
    private void signalOnMediaParsedComplete(List<IOSMediaItem> mediaItems) {
        for (IOSMediaListener observer : mListeners) {
            observer.onMediaParsedComplete(mediaItems);
        }
    }

    private void signalOnMediaMovedComplete(BackupResult result, int movedCount,
            List<String> skippedFiles, Content contentTypes, long sizeOfMovedFiles) {
        for (IOSMediaListener observer : mListeners) {
            observer.onMediaMovedComplete(result, movedCount, skippedFiles, contentTypes,
                    sizeOfMovedFiles);
        }
    }

    private void signalOnMusicParsedComplete(Pair<BackupResult, List<Track>> result) {
        for (IOSMediaListener observer : mListeners) {
            observer.onMusicParsedComplete(result);
        }
    }

    @Override
    public void onParsedBackups(List<Backups.Backup> result) {
        // nothing
    }

    @Override
    public void onParsedMusic(MusicParser musicParser) {
        Pair<BackupResult, List<Track>> tracks = musicParser.getTracks();
        // No music database (a phone without the Music app) means no tracks
        signalOnMusicParsedComplete(tracks != null ? tracks
                : Pair.create(BackupResult.SUCCESS, (List<Track>) new ArrayList<Track>()));
    }

    /**
     * Makes a new folder under rootDir, trying "iPhone" first and then "iPhone(2)", "iPhone(3)"
     * and so on. mkdirs returns false when the folder already exists, so an existing "iPhone"
     * leads to a numbered one. When the name "iPhone(100)" is reached, numTry becomes 101 and the
     * method returns null without trying it.
     */
    private static File createPhotoDir(File rootDir) {
        boolean folderCreated;
        int numTry = 2;
        File photoDir = new File(rootDir.getAbsolutePath(), "iPhone");
        do {
            folderCreated = photoDir.mkdirs();
            if (!folderCreated) {
                photoDir = new File(rootDir.getAbsolutePath(), "iPhone(" + numTry + ")");
                numTry++;
            }
            if (numTry > 100) {
                TransferLog.e("ExternalStorage> Exceeded the "
                        + " number of tries to make a new folder for photos");
                photoDir = null;
            }
        } while (!folderCreated && photoDir != null);
        return photoDir;
    }

    /**
     * Resolves name inside dir and throws if the canonical result is not below dir. For example,
     * "../a.jpg" resolves beside dir and is rejected; the caller then records the item as skipped.
     */
    private static File fileInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String dirPath = dir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(dirPath + File.separator)) {
            throw new IOException("File name outside target directory: " + name);
        }
        return file;
    }

    // 1.check free space on external, 2.copy, 3.deleteSource, 4.check copy or delete succeeded
    // return boolean success or not
    public static boolean moveFile(File source, File destination) throws IOException {
        long size = source.length();
        long freespace = StorageUtils.getFreeSpace();
        boolean success = false;
        // The file's length is compared with the free space reported by StorageUtils before
        // anything is opened.
        if (size > freespace) {
            source.delete();
            return false;
        }

        InputStream copyIn = null;
        OutputStream copyOut = null;
        try {
            copyIn = new FileInputStream(source);
            copyOut = new FileOutputStream(destination);
            FileUtil.copyFile(copyIn, copyOut);
            success = true;
            source.delete();
            return true;
        } finally {
            if (copyIn != null) {
                copyIn.close();
            }
            if (copyOut != null) {
                copyOut.close();
                // success is set only after copyFile returns, so any exception during the copy
                // leaves it false and the partial file is removed.
                if (success == false && destination.exists()) {
                    destination.delete();
                }
            }
        }
    }

    /**
     * Runs on an AsyncTask. Each item's backup file is found through IOSBackupFileManager and
     * either moved as it is or decrypted, depending on where the backup file is stored. Failures
     * are collected per item, and one summary is sent to listeners at the end.
     */
    public void moveMediaToExternalStoragePublicPicture(List<IOSMediaItem> itemList,
            final Content source) {
        AsyncTask<List<IOSMediaItem>, Integer, Void> copyTask =
                new AsyncTask<List<IOSMediaItem>, Integer, Void>() {

                    @Override
                    protected Void doInBackground(List<IOSMediaItem>... params) {
                        IOSBackupFileManager bfm = IOSBackupFileManager.getInstance();
                        List<IOSMediaItem> items = params[0];
                        int movedCount = 0;
                        long fileSize = 0;
                        boolean publicDirAttempted = false;
                        boolean privateDirAttempted = false;
                        File dirPublicPath = null;
                        File dirPrivatePath = null;
                        File newMediaFile;
                        // Any IOException for an item, including a missing backup entry or a
                        // rejected file name, only skips that item; the loop goes on with the next
                        // one.
                        for (IOSMediaItem item : items) {
                            try {
                                IOSBackupFileInfo info = bfm.get(item.backupFilename);
                                if (info == null) {
                                    throw new IOException("backupInfo null for "
                                            + item.iphoneFilename);
                                }

                                // The backup copy is named by the hashed backupFilename inside the
                                // folder that the file manager reports for it.
                                File oldPath = new File(info.getXperiaDirPath(),
                                        item.backupFilename);

                                if (info.isOnPrimaryStorage()) {
                                    // Move file to external public media photo directory

                                    if (!publicDirAttempted) {
                                        File rootDir = Environment
                                                .getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_PICTURES);
                                        dirPublicPath = createPhotoDir(rootDir);
                                        publicDirAttempted = true;
                                    }
                                    if (dirPublicPath != null) {
                                        newMediaFile = fileInDirectory(dirPublicPath,
                                                item.iphoneFilename);
                                        boolean mediaMoved = moveFile(oldPath,
                                                newMediaFile);
                                        if (mediaMoved) {
                                            // Moved files are recorded under PHOTOS whatever the
                                            // item's contentType, and the size added is the one
                                            // listed for the item, not the size on disk.
                                            TransferredContent.INSTANCE.insertImportedContent(
                                                    Content.PHOTOS, newMediaFile
                                                            .getAbsolutePath());
                                            fileSize += item.fileSize;
                                            movedCount++;
                                        }
                                    }
                                } else {
                                    // Decrypt file into the media storage photo directory

                                    if (!privateDirAttempted) {
                                        File rootDir = StorageUtils
                                                .getMediaStoragePublicDirectory(
                                                        mContext,
                                                        Environment.DIRECTORY_PICTURES,
                                                        0L);
                                        dirPrivatePath = createPhotoDir(rootDir);
                                        privateDirAttempted = true;
                                    }
                                    if (dirPrivatePath != null) {
                                        newMediaFile = fileInDirectory(dirPrivatePath,
                                                item.iphoneFilename);
                                        bfm.getEncryption().decrypt(oldPath,
                                                newMediaFile);
                                        TransferredContent.INSTANCE.insertImportedContent(
                                                Content.PHOTOS, newMediaFile
                                                        .getAbsolutePath());
                                        // The encrypted backup copy is deleted only after decrypt
                                        // returns without throwing.
                                        oldPath.delete();
                                        fileSize += item.fileSize;
                                        movedCount++;
                                    }
                                }
                            } catch (IOException e) {
                                skippedFiles.add(item.toString());
                                TransferLog.e("ExternalStorage> Error writing "
                                        + item.iphoneFilename, e);
                            }
                        }
                        if (mListeners != null) {
                            BackupResult result;
                            // A shortfall is checked first, so it outranks a missing folder. With
                            // an empty list, movedCount 0 equals size 0 and no folder was created,
                            // so the result is ERROR_STORAGE_REMOVED. With 10 items and 8 moved,
                            // it is ERROR_NOT_ALL_FILES_TRANSFERRED.
                            if (movedCount < items.size()) {
                                result = BackupResult.ERROR_NOT_ALL_FILES_TRANSFERRED;
                            } else if (dirPublicPath == null && dirPrivatePath == null) {
                                result = BackupResult.ERROR_STORAGE_REMOVED;
                            } else {
                                result = BackupResult.SUCCESS;
                            }
                            // skippedFiles is an instance field, so the list passed on holds every
                            // name added to it during this object's life.
                            signalOnMediaMovedComplete(result, movedCount, skippedFiles, source,
                                    fileSize);
                        }
                        // The media database is updated for each created folder only after
                        // listeners have been notified.
                        if (dirPublicPath != null) {
                            FileUtil.updateMediaDatabaseForDirectory(mContext, dirPublicPath);
                        }
                        if (dirPrivatePath != null) {
                            FileUtil.updateMediaDatabaseForDirectory(mContext, dirPrivatePath);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Runs on the main thread after all files have been handled and the
                        // folders updated.
                        TransferredContent.INSTANCE
                                .createMediaObject(mContext, Content.PHOTOS);
                    }
                };
        copyTask.execute(itemList);
    }

    private void signalPrepareOrTransferCatetoryType(String categoryType) {
        for (IOSMediaListener observer : mListeners) {
            observer.onPrepareCatetoryTypeUpdate(categoryType);
        }
    }

    public String getCategoryType() {
        return categoryType;
    }
}
