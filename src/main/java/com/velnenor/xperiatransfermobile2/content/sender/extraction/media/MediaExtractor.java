/*
 * Builds the list of media or document files to send for one content type and records it in the
 * content information. On start it checks permission, backup manager compatibility and version
 * match, then runs an AsyncTask on the thread pool. The task picks a file-list wrapper: either a
 * walk over the media cursor or a walk over external storage. Both wrappers drop paths under
 * blacklisted folder prefixes and count files too large for the Android transfer type. The task
 * then hashes the file names into a pseudo checksum and wraps the files in ExtractionInformation;
 * on the main thread it stores that and reports SUCCESS, or reports CANCELED after stopExtracting.
 */
package com.velnenor.xperiatransfermobile2.content.sender.extraction.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.file.ExtractionInformation;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.Extractor;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * implementation of the extractor interface, used to provide media data to the transfer
 */
public class MediaExtractor extends Extractor {

    /**
     * Task from the last startExtraction; it stays null until a start passes all checks, and
     * stopExtracting cancels it.
     */
    private ExtractContent mExtractContent;
    private Context mContext;
    /**
     * Counts files skipped for size; the inner wrappers increment it and doInBackground copies it
     * into the ExtractionInformation.
     */
    private int mUntransferableFileCount = 0;

    /**
     * Wrapper class for file lists
     */
    private abstract class FileInformation {
        /**
         * Runs before any subclass constructor body, so the blacklist is ready when
         * MediaFileInformation and DocumentFileInformation call isBlacklisted.
         */
        public FileInformation() {
            mBlacklistedFolders = getBlacklistedFolders(mContext);
        }

        protected List<File> mFiles = new ArrayList<>();
        private String[] mBlacklistedFolders = null;

        protected File[] getFiles() {
            return mFiles.toArray(new File[mFiles.size()]);
        }

        /**
         * Plain string prefix match: with "/storage/emulated/0/Android" in the list,
         * "/storage/emulated/0/Android/media/a.jpg" matches and is excluded. Null entries in the
         * list are skipped.
         */
        protected boolean isBlacklisted(String path) {
            for (String folder : mBlacklistedFolders) {
                if (folder != null && path.startsWith(folder)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * File list wrapper constructed from a database cursor
     */
    private class MediaFileInformation extends FileInformation {
        private Cursor mCursor = null;

        /**
         * A null cursor, as getContentFolder returns on SQLiteException, leaves the list empty.
         */
        public MediaFileInformation(Cursor cursor) {
            if (cursor == null) {
                return;
            }
            mCursor = cursor;
            // moveToFirst is false on an empty cursor, so the loop is skipped but the cursor is
            // still closed below.
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                while (!mCursor.isAfterLast()) {
                    // The column name comes from StorageUtils; getColumnIndexOrThrow throws
                    // IllegalArgumentException if the cursor lacks it.
                    String path = mCursor.getString(mCursor.getColumnIndexOrThrow(StorageUtils.getCursorData()));
                    if (path != null && !isBlacklisted(path)) {
                        final File file = FileUtil.getFile(path);
                        // Rows whose path no longer exists on disk, or that point to a directory,
                        // are dropped without being counted.
                        if (file != null && file.exists() && !file.isDirectory()) {
                            // The file is written to before it is listed: EXIF-capable types get a
                            // date taken from the modified time, and PNGs get a date chunk, both
                            // through FileUtil.
                            if (FileUtil.isExifSupportedExtension(path)) {
                                FileUtil.setExifFromModifiedDate(file);
                            } else if (FileUtil.isPngExtension(path)) {
                                FileUtil.writeDateChunkToPng(file);
                            }
                            // files of 4 GiB or more are not transferred with transfer type 2
                            if (XTPreferences.getTransferType(mContext) == XTConstants.TRANSFER_TYPE_ANDROID
                                    && file.length() >= XTConstants.USB_TRANSFER_MAX_FILE_SIZE) {
                                mUntransferableFileCount++;
                            } else {
                                mFiles.add(file);
                            }
                        }
                    }
                    // Advances on every row, including skipped ones, so isAfterLast eventually
                    // ends the loop.
                    mCursor.moveToNext();
                }
            }
            mCursor.close();
        }
    }

    /**
     * File list wrapper constructed from walking the external storage file system
     */
    private class DocumentFileInformation extends FileInformation {
        public DocumentFileInformation() {
            mFiles.clear();
            // Keeps only files that FileUtil allows as documents and that sit outside blacklisted
            // prefixes. As in the cursor path, oversized files are counted instead of listed when
            // the transfer type is the Android one.
            for (String filePath : FileUtil.listExternalStorageFiles()) {
                if (!FileUtil.isAllowedDocumentFile(filePath) || isBlacklisted(filePath)) {
                    continue;
                }

                if (XTPreferences.getTransferType(mContext) == XTConstants.TRANSFER_TYPE_ANDROID
                        && FileUtil.getFile(filePath).length() >= XTConstants.USB_TRANSFER_MAX_FILE_SIZE) {
                    mUntransferableFileCount++;
                } else {
                    mFiles.add(FileUtil.getFile(filePath));
                }
            }
        }
    }

    private class ExtractContent extends AsyncTask<Void, Void, ExtractionInformation> {

        @Override
        protected ExtractionInformation doInBackground(Void... params) {
            TransferLog.d();

            final FileInformation fileInfo;

            // Document content walks the file system; every other content type queries the media
            // cursor.
            if (getContent().isDocumentContent()) {
                fileInfo = new DocumentFileInformation();
            } else {
                fileInfo = new MediaFileInformation(getContentFolder());
                // On target SDK O or lower, HEIC files under the pictures directory are added
                // straight to the list, without the blacklist, existence or size filters that
                // cursor rows go through.
                if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.O)) {
                     File heicPictures = StorageUtils.getMediaStoragePublicDirectory(
                             mContext, Environment.DIRECTORY_PICTURES, 0L);
                    if (heicPictures.isDirectory()) {
                        for (String filePath : FileUtil.listExternalStorageFiles(heicPictures.getAbsolutePath())) {
                            if (FileUtil.isHeicExtension(filePath)) {
                                fileInfo.mFiles.add(FileUtil.getFile(filePath));
                            }
                        }
                    }
                }
            }

            // Computed from the final list, so the HEIC additions are part of the checksum.
            setMediaContentPseudoChecksum(fileInfo);

            final ExtractionInformation extractionInformation = new ExtractionInformation(fileInfo.getFiles());
            // Stores the skip count next to the file list so both travel together in the content
            // information.
            extractionInformation.setUntransferableFileCount(mUntransferableFileCount);
            TransferLog.d(extractionInformation.getCount() + "files, total size " + extractionInformation.getFileSize());
            return extractionInformation;
        }

        @Override
        protected void onCancelled(ExtractionInformation extractionInformation) {
            super.onCancelled(extractionInformation);
            onExtractionDone(ExtractorResult.CANCELED);
        }

        @Override
        protected void onPostExecute(ExtractionInformation extractionInformation) {
            super.onPostExecute(extractionInformation);
            getContentInformation().updateExtractionInfo(extractionInformation);
            onExtractionDone(ExtractorResult.SUCCESS);
        }
    }

    /**
     * standard constructor for MediaExtractor
     *
     * @param content of the class, should be a media one
     * @param context of the application for accessing the CP
     */
    public MediaExtractor(Content content, Context context) {
        super(content);
        mContext = context;
    }

    /**
     * Helper method for identifying files not to be included in extraction
     *
     * @return An array of absolute paths to exclude
     */
    private static String[] getBlacklistedFolders(Context context) {
        // Collects absolute path prefixes: the secondary storage root when one is reported, the
        // data directory, the Android folder on external storage, and the public alarms,
        // notifications and ringtones folders.
        final List<String> result = new ArrayList<String>();
        String[] blacklistedFolders;

        try {
            String secondaryStorage = StorageUtils.getSecondaryStoragePath(context);
            if (!TextUtils.isEmpty(secondaryStorage)) {
                result.add(secondaryStorage);
            }
            result.add(Environment.getDataDirectory().getAbsolutePath());
            result.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android");
            result.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getAbsolutePath());
            result.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath());
            result.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath());

            blacklistedFolders = result.toArray(new String[result.size()]);
        } catch (Throwable e) {
            // Any failure gives an empty array, so nothing is blacklisted and extraction still
            // goes ahead.
            blacklistedFolders = new String[]{};
        }
        return blacklistedFolders;
    }

    /**
     * The file count is added numerically to the content information's total size, then every file
     * name is appended in list order, and the string is hashed with SHA-1. For example, 3 files
     * and a total size of 1000 give "1003" followed by the names. The same count, size and names
     * in the same order give the same value.
     */
    private void setMediaContentPseudoChecksum(final FileInformation fileInfo) {
        StringBuilder sb = new StringBuilder();
        for (File file : fileInfo.getFiles()) {
            sb.append(file.getName());
        }
        String stringToChecksum = String.valueOf(fileInfo.getFiles().length
                + getContentInformation().getTotalFileSize()) + sb.toString();
        String mediaChecksum = FileUtil.sha1(stringToChecksum);
        getContentInformation().setMediaChecksum(mediaChecksum);
        TransferLog.secureLog("Generated pseudo checksum " + mediaChecksum + " for "
                + getContent().name());
    }

    /**
     * Returns the media cursor for this content, or null when the query throws SQLiteException;
     * MediaFileInformation closes a non-null cursor after reading it.
     */
    public Cursor getContentFolder() {
        Cursor cursor = null;
        Content content = getContent();
        try {
            cursor = StorageUtils.getMediaCursor(mContext, content);
            TransferLog.d("MediaExtractor.getContentFolder (" + content + ") returns: " + cursor);
        } catch (SQLiteException e) {
            TransferLog.e("MediaExtractor.getContentFolder cursor is null");
        }
        return cursor;
    }

    @Override
    public void startExtraction() {
        // Each check reports its own result through onExtractionDone and returns. The task is only
        // created when permission, backup manager compatibility and version all pass, checked in
        // that order.
        if (PermissionUtil.arePermissionsDeniedForContent(mContext, getContent())) {
            TransferLog.i("Content " + getContent().toString() + " doesn't have a permission.");
            onExtractionDone(ExtractorResult.NO_PERMISSION);
            return;
        }
        if (!getContentInformation().isBackupManagerVersionCompatible()) {
            TransferLog.i("Content " + getContent().toString() + " BackupManager are not compatible");
            onExtractionDone(ExtractorResult.BACKUP_MANAGER_NOT_COMPATIBLE);
            TransferLog.i("Content " + getContent().toString() + " version not match.");
            return;
        }
        if (!getContentInformation().isVersionMatch()) {
            TransferLog.i("Content " + getContent().toString() + " version not match.");
            onExtractionDone(ExtractorResult.VERSION_DO_NOT_MATCH);
            return;
        }
        TransferLog.d("MediaExtractor.startExtraction, content: " + getContent());
        mExtractContent = new ExtractContent();
        // Runs on the shared thread pool, so several extractors can work in parallel rather than
        // queuing on the serial default executor.
        mExtractContent.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void stopExtracting() {
        if (mExtractContent != null) {
            // cancel(true) may interrupt the background thread, and onCancelled then reports
            // CANCELED. Before a start, or after a start rejected by a check, there is nothing to
            // cancel.
            mExtractContent.cancel(true);
        }
    }
}
