/*
 * Maps one file from an iPhone backup to its place under an Xperia backup folder and sorts it into
 * a content category. The constructor takes the file name from the last segment of each path and
 * picks the category from the first allowed name that equals a whole segment of the iPhone path,
 * or marks the file as skipped. The manager then calls setXperiaBackupDir, which joins that folder
 * with the local path and derives the full path and its parent folder. Size and primary-storage
 * state are filled in afterwards through their setters.
 */
package com.velnenor.xperiatransfermobile2.content.file;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * IOSBackupFileInfo stores information for a single file in an iTunes backup, used by IOSBackupFileManager.
 */
public class IOSBackupFileInfo {
    public static final String CONTENT_CALL_HISTORY = "CallHistory";
    public static final String CONTENT_CALL_HISTORY_IOS8 = "CallHistoryDB";
    public static final String CONTENT_ADDRESS_BOOK = "AddressBook";
    public static final String CONTENT_CONVERSATIONS = "SMS";
    public static final String CONTENT_CALENDAR = "Calendar";
    public static final String CONTENT_IMAGE_VIDEO = "Media";
    public static final String CONTENT_TMP_PLISTS = "tmp";
    public static final String CONTENT_STATUS_PLISTS = "Status.plist";
    public static final String CONTENT_BACKUP_MANIFESTS = "Backup";
    public static final String CONTENT_SKIP = "skip";

    /**
     * The order is the match priority in determineContent, and anything not listed falls back to
     * CONTENT_SKIP.
     */
    public static final String[] ALLOWED_CONTENT = {
            CONTENT_CALL_HISTORY,
            CONTENT_CALL_HISTORY_IOS8,
            CONTENT_ADDRESS_BOOK,
            CONTENT_CONVERSATIONS,
            CONTENT_CALENDAR,
            CONTENT_IMAGE_VIDEO,
            CONTENT_TMP_PLISTS,
            CONTENT_STATUS_PLISTS,
            CONTENT_BACKUP_MANIFESTS
    };

    private String mIphonePath;
    private String mContent;
    private boolean mSkipped;
    /**
     * Last segment of the local path; the manager uses it as the lookup key.
     */
    private String mXperiaFileName;
    private File mXperiaBackupDir;
    private String mXperiaFullPath;
    /**
     * Parent folder of the full path, always ending in a slash and derived by setXperiaFullPath.
     */
    private String mXperiaDirPath;
    private String mXperiaLocalPath;

    //Checks if the file is stored on primary storage.
    private boolean mOnPrimaryStorage;

    private String mIphoneFileName;

    private long fileSize;

    IOSBackupFileInfo(String iPhonePath, String xperiaLocalPath) {
        mIphonePath = iPhonePath;
        mXperiaLocalPath = xperiaLocalPath;
        // For "Library/SMS/sms.db" the split gives three segments and the file name becomes
        // "sms.db".
        String[] split = mXperiaLocalPath.split("/");
        mXperiaFileName = split[split.length - 1];

        if (!TextUtils.isEmpty(iPhonePath)) {
            String[] splitIphonePath = mIphonePath.split("/");
            mIphoneFileName = splitIphonePath[splitIphonePath.length - 1];
            determineContent(iPhonePath);
        } else {
            // Without an iPhone path the file is marked as skipped
            mIphoneFileName = null;
            mSkipped = true;
            mContent = CONTENT_SKIP;
        }

    }

    /**
     * Matches whole segments, not substrings: "Library/SMS/sms.db" splits into Library, SMS and
     * sms.db, and the SMS segment sets the content to "SMS". A path such as "Library/Notes/x.db"
     * matches nothing and becomes skipped.
     */
    private void determineContent(String iphonePath) {
        List<String> pathList = new ArrayList<String>();
        String[] split = iphonePath.split("/");
        pathList.addAll(Arrays.asList(split));
        boolean skip = true;
        // The first listed name found wins, so a path containing both Media and tmp segments is
        // classed as Media.
        for (String segment : ALLOWED_CONTENT) {
            if (pathList.contains(segment)) {
                mContent = segment;
                skip = false;
                break;
            }
        }
        // mSkipped is never set back to false, so a file stays skipped once either branch marks
        // it.
        if (skip) {
            mSkipped = true;
            mContent = CONTENT_SKIP;
        }
    }

    public String getContent() {
        return mContent;
    }

    /**
     * @return the fileSize
     */
    public long getFileSize() {
        return fileSize;
    }

    public String getIphoneFileName() {
        return mIphoneFileName;
    }

    public String getIphonePath() {
        return mIphonePath;
    }

    public File getXperiaBackupDir() {
        return mXperiaBackupDir;
    }

    public String getXperiaDirPath() {
        return mXperiaDirPath;
    }

    public String getXperiaFileName() {
        return mXperiaFileName;
    }

    public String getXperiaFullPath() {
        return mXperiaFullPath;
    }

    public String getXperiaLocalPath() {
        return mXperiaLocalPath;
    }

    public boolean isOnPrimaryStorage() {
        return mOnPrimaryStorage;
    }

    /**
     * Checks to see if the file is of a type that we actually want to move to
     * the Xperia Device.
     */
    public boolean isSkipped() {
        return mSkipped;
    }

    /**
     * @param fileSize the fileSize to set
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setOnPrimaryStorage(boolean onPrimaryStorage) {
        mOnPrimaryStorage = onPrimaryStorage;
    }

    /**
     * Must run before getXperiaDirPath or getXperiaFullPath return anything, since both are
     * derived here.
     */
    public void setXperiaBackupDir(File xperiaBackupDir) {
        mXperiaBackupDir = xperiaBackupDir;
        File file = new File(mXperiaBackupDir, mXperiaLocalPath);
        setXperiaFullPath(file.getPath());
    }

    public void setXperiaFullPath(String xperiaFullPath) {
        mXperiaFullPath = xperiaFullPath;
        // For "/data/backup/Library/sms.db" the split gives an empty first segment, then data,
        // backup, Library and sms.db; every segment but the last is joined back with a slash after
        // each, giving "/data/backup/Library/".
        String[] split = mXperiaFullPath.split("/");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length - 1; i++) {
            sb.append(split[i]);
            sb.append("/");
        }
        mXperiaDirPath = sb.toString();
    }

    public void setXperiaLocalPath(String xperiaLocalPath) {
        mXperiaLocalPath = xperiaLocalPath;
        // Uses the current backup folder, so a new local path moves the full and parent paths
        // under that same folder.
        File file = new File(mXperiaBackupDir, mXperiaLocalPath);
        setXperiaFullPath(file.getPath());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mIphonePath = ");
        sb.append(mIphonePath);
        sb.append(", mXperiaFullPath = ");
        sb.append(mXperiaFullPath);
        sb.append(", content = ");
        sb.append(mContent);
        sb.append(", xperiaLocalPath = ");
        sb.append(mXperiaLocalPath);
        sb.append(", xperiaFileName = ");
        sb.append(mXperiaFileName);
        sb.append(", mSkipped = ");
        sb.append(mSkipped);
        return sb.toString();
    }
}
