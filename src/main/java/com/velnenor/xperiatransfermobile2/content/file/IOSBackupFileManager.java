/*
 * Keeps one process-wide registry of iPhone backup files that are stored on the Xperia side and
 * will be copied later. addNew builds an IOSBackupFileInfo, records its category as the latest
 * content, picks a backup folder for it and stores it under its Xperia file name. Callers set the
 * primary folder, and optionally a secondary cache folder, before adding files, because the folder
 * choice reads them at that moment. Changing the device UUID, clean and clearBackupContents all
 * empty the registry, and clearBackupContents may also delete the files on disk.
 */
package com.velnenor.xperiatransfermobile2.content.file;

import android.util.Log;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * IOSBackupFileManager handles the storage of references to every file that is setup to be stored in the backup
 * folder, hence needed in some way to be copied to Xperia later.
 *
 * It creates IOSBackupFileInfo objects, each of which contains source and destination locations,
 * and keeps them in a lookup-table that can be cleared.
 */
public class IOSBackupFileManager {
    /**
     * Free-space threshold in bytes, 400,000,000, that the secondary folder must exceed before
     * media is written there.
     */
    private static final long MIN_FREE_SPACE_ON_SECONDARY = 400 * 1000 * 1000;
    private static IOSBackupFileManager sInstance;
    /**
     * Keyed by the last segment of the Xperia local path, so a second file with the same name
     * replaces the first.
     */
    private HashMap<String, IOSBackupFileInfo> backupFiles;
    private File mPrimaryBackupDir;
    private File mSecondaryBackupDir;
    private String mDeviceUuid;
    /**
     * Category of the most recently added file, read by getPrepareCategoryType.
     */
    private String latestContent;

    //Skeleton encryption object that avoids null references.
    Encryption mEncryption = new Encryption();

    private IOSBackupFileManager() {
        mDeviceUuid = "";
        backupFiles = new HashMap<String, IOSBackupFileInfo>();
    }

    /**
     * Only Media content can go to the secondary folder, and only if one is set and it has more
     * than the threshold free; e.g. a Media file with 300,000,000 bytes free on the secondary goes
     * to the primary folder instead. Everything else goes to the primary folder.
     */
    private void determineBackupDir(IOSBackupFileInfo info) {
        boolean useSecondaryDir = mSecondaryBackupDir != null
                && info.getContent().equals(IOSBackupFileInfo.CONTENT_IMAGE_VIDEO);

        // Find out if there's room in the secondary cache
        useSecondaryDir = (useSecondaryDir
                && (StorageUtils.getFreeSpaceByPath(mSecondaryBackupDir.getPath()) > MIN_FREE_SPACE_ON_SECONDARY));

        File baseDir = (useSecondaryDir) ? mSecondaryBackupDir : mPrimaryBackupDir;
        TransferLog.secureLog(info.getIphoneFileName() + "/" + info.getContent() + " -> " + baseDir);

        info.setXperiaBackupDir(baseDir);

        // Records the choice so callers can tell which storage holds the file.
        info.setOnPrimaryStorage(!useSecondaryDir);
    }

    public static synchronized IOSBackupFileManager getInstance() {
        if (sInstance == null) {
            sInstance = new IOSBackupFileManager();
        }
        return sInstance;
    }

    public IOSBackupFileInfo addNew(String iphonePath, String xperiaPath) {
        IOSBackupFileInfo backupFile = new IOSBackupFileInfo(iphonePath, xperiaPath);
        latestContent = backupFile.getContent();
        determineBackupDir(backupFile);
        // Must come after determineBackupDir, so the stored entry already carries its full and
        // parent paths.
        backupFiles.put(backupFile.getXperiaFileName(), backupFile);
        TransferLog.d("added " + backupFile);
        return backupFile;
    }

    public void clean() {
        backupFiles.clear();
    }

    public void clearBackupContents() {
        TransferLog.i();

        // Files on disk are removed only when this flag is set; the registry is emptied either
        // way.
        if (XTConstants.CLEAR_BACKUP_DATA_IOS) {
            if (mPrimaryBackupDir != null) {
                FileUtil.clearDirectoryContent(mPrimaryBackupDir.getPath(), null);
            }

            if (mSecondaryBackupDir != null) {
                FileUtil.clearDirectoryContent(mSecondaryBackupDir.getPath(), null);
                // Removes the secondary folder itself as well, which File.delete only manages once
                // it is empty.
                mSecondaryBackupDir.delete();
            }
        }

        clean();
    }

    public File fileFromXperiaPath(String xperiaPath, String fileName, boolean forceCreate,
            boolean deleteFirstIfExists) throws IOException {

        // Creates the parent folders first so that createNewFile below can succeed.
        new File(xperiaPath).mkdirs();
        File outFile = new File(xperiaPath, fileName);
        // With both flags set the result is a newly created empty file, since an existing one is
        // removed before creation.
        if (deleteFirstIfExists && outFile.exists()) {
            outFile.delete();
        }

        if (forceCreate && !outFile.exists()) {
            outFile.createNewFile();
        }

        return outFile;
    }

    public IOSBackupFileInfo get(String id) {
        return backupFiles.get(id);
    }

    public List<IOSBackupFileInfo> getBackupFiles() {
        // Returns a new list, so callers can iterate while the map changes; the info objects
        // themselves are shared.
        return new ArrayList<IOSBackupFileInfo>(backupFiles.values());
    }

    public String getDeviceUuid() {
        return mDeviceUuid;
    }

    public Encryption getEncryption() {
        return mEncryption;
    }

    public File getInfoAsFile(IOSBackupFileInfo info, boolean emptyFileIfNotExists,
            boolean deleteIfExists) throws IOException {

        // Relies on the info's parent folder path, which is only set after setXperiaBackupDir has
        // run.
        return fileFromXperiaPath(info.getXperiaDirPath(), info.getXperiaFileName(),
                emptyFileIfNotExists, deleteIfExists);
    }

    public IOSBackupFileInfo getInfoFromPath(String xperiaPath) {
        // Uses the same last-segment key as addNew, so "a/b/sms.db" looks up "sms.db".
        String[] splt = xperiaPath.split("/");
        return this.get(splt[splt.length - 1]);

    }

    public String getLatestContent() {
        return (latestContent == null) ? "" : latestContent;
    }

    /**
     * Maps the latest content to a category name; skipped files, unmatched categories and an empty
     * registry all give "OTHER".
     */
    public String getPrepareCategoryType() {
        switch (getLatestContent()) {
            case IOSBackupFileInfo.CONTENT_CONVERSATIONS:
                return Content.CONVERSATIONS.name();
            case IOSBackupFileInfo.CONTENT_CALENDAR:
                return Content.CALENDAR.name();
            case IOSBackupFileInfo.CONTENT_IMAGE_VIDEO:
                return "MEDIA";
            case IOSBackupFileInfo.CONTENT_ADDRESS_BOOK:
                return Content.CONTACTS.name();
        }
        return "OTHER";
    }

    public File getPrimaryBackupDir() {
        return mPrimaryBackupDir;
    }

    public File getPrimaryMediaBackupDir() {
        return new File(mPrimaryBackupDir, mDeviceUuid);
    }

    public File getSecondaryBackupDir() {
        return mSecondaryBackupDir;
    }

    public File getSecondaryMediaBackupDir() {
        // Null when no secondary folder is set, unlike the primary variant, which always builds a
        // path.
        return (mSecondaryBackupDir != null && mDeviceUuid != null)
                ? new File(mSecondaryBackupDir, mDeviceUuid) : null;
    }

    /**
     * A new UUID drops every registered file, while repeating the current one keeps them; a null
     * argument throws a NullPointerException.
     */
    public void setDeviceUuid(String deviceUuid) {
        if (!deviceUuid.equals(mDeviceUuid)) {
            mDeviceUuid = deviceUuid;
            clean();
        }
    }

    public void setPrimaryBackupDir(File primaryBackupPath) {
        TransferLog.secureLog(Log.INFO, "primaryBackupPath = [" + primaryBackupPath + "]");
        mPrimaryBackupDir = primaryBackupPath;
    }

    public void setSecondaryCacheDir(File secondaryCacheDir) {
        TransferLog.secureLog(Log.INFO, "secondaryCacheDir = [" + secondaryCacheDir + "]");
        // A null argument turns the secondary folder off, which sends all later files to the
        // primary folder.
        mSecondaryBackupDir = (secondaryCacheDir == null)
                ? null
                : new File(secondaryCacheDir, "/iosbackup/");
    }

}
