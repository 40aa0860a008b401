/*
 * Runs the merge step of content import. mergeContent builds the file paths from an
 * ImportContentInformation, picks an iOS or Android AsyncTask based on the transfer preference,
 * and starts it. The task configures a library merger on a worker thread and returns the merger's
 * result code. onPostExecute hands that code to onMergeDone on the main thread, which records
 * merge information and tells the listener whether the operation succeeded or failed.
 */
package com.velnenor.xperiatransfermobile2.content.receiver.contentimport.merge;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velnenor.xperiatransfer.libxt.ContentMerger;
import com.velnenor.xperiatransfer.libxt.IPhoneContentMerger;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.file.MergeInformation;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ContentOperation;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportContentInformation;
import com.velnenor.xperiatransfermobile2.util.ContentMap;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.io.File;

public class Merge extends ContentOperation {

    private MergeContent mMergeContent;
    /**
     * Supplies the source encryption type and key to the Android merge task; the iPhone task does
     * not use it.
     */
    private Encryption mEncryption;

    /**
     * The password goes to ContentOperation along with Operation.MERGE, and both tasks read it
     * back as mEncryptionPassword.
     */
    public Merge(Context context, Encryption encryption, String encryptionPassword) {
        super(Operation.MERGE, context, encryptionPassword);
        mEncryption = encryption;
    }

    /**
     * Maps the main content type (isMain true) or the additional content type (false) to the
     * Android merger's enum through ContentMap.
     */
    private ContentMerger.ContentType getContentType(ImportContentInformation info,
            boolean isMain) {
        return ContentMap.getMergeContentType(info.getContentType(isMain));
    }

    /**
     * Same mapping as getContentType, but to the iPhone merger's enum, for the iOS task.
     */
    private IPhoneContentMerger.ContentType getContentTypeIPhone(ImportContentInformation info,
            boolean isMain) {
        return ContentMap.getMergeContentTypeIphone(info.getContentType(isMain));
    }

    /**
     * Returns as soon as the task starts; the outcome arrives later through onMergeDone. The
     * restore file is created up front from the main content type, so both task kinds write their
     * output to the same path.
     */
    public void mergeContent(final ImportContentInformation importContentInformation) {
        File restoreFile = FileUtil.createRestoreFile(mContext,
                importContentInformation.getContentType(true));
        String restoreFilePath = restoreFile.getAbsolutePath();
        String cacheDirPath = FileUtil.getCacheDirPath(mContext);
        String binaryPath = importContentInformation.getBackupInfo().getPath();
        // The attachment and additional paths stay null when that information is absent; the
        // Android task then skips them, and the iOS task never reads them.
        String attachmentPath = (importContentInformation.getAttachmentInfo() != null) ?
                importContentInformation.getAttachmentInfo().getPath() : null;
        String additionalInformationPath = (importContentInformation
                .getAdditionalContentInformation() != null) ?
                importContentInformation.getAdditionalContentInformation().getExtractionInfo()
                        .getPath() : null;
        MergeContent mergeContent;
        // The preference, not the content itself, decides the merger: during an iOS transfer every
        // item goes through IPhoneContentMerger.
        if (XTPreferences.isIOSTransfer(mContext)) {
            mergeContent = new MergeContentIPhone(importContentInformation, restoreFile,
                    restoreFilePath, cacheDirPath, attachmentPath, binaryPath,
                    additionalInformationPath);
        } else {
            mergeContent = new MergeContentAndroid(importContentInformation, restoreFile,
                    restoreFilePath, cacheDirPath, attachmentPath, binaryPath,
                    additionalInformationPath);
        }
        mMergeContent = mergeContent;
        // AsyncTask.execute starts doInBackground on a worker thread; a task instance can be
        // executed only once, so each call builds a new one.
        mergeContent.execute();
    }

    /**
     * Result code 5 reports success; every other code reports failure.
     */
    private void onMergeDone(int result, ImportContentInformation importContentInformation,
            File restoreFile) {
        // PARTIAL_SUCCESS is treated as a failure here. Codes not listed in the switch fall to
        // default, and neither listener method is called.
        switch (result) {
            case ContentMerger.Result.UNKNOWN:
            case ContentMerger.Result.ERROR:
            case ContentMerger.Result.ERROR_SETUP_INCOMPLETE:
            case ContentMerger.Result.NO_DATA:
            case ContentMerger.Result.CANCELED:
            case ContentMerger.Result.PARTIAL_SUCCESS:
            case ContentMerger.Result.ERROR_BAD_ENCRYPTION:
                // With no listener set, the result is dropped.
                if (mListener != null) {
                    mListener.onOperationFailed(mOperation, importContentInformation);
                }
                break;
            case ContentMerger.Result.SUCCESS:
                // Result is restored through a backup/restore file instead
                importContentInformation
                        .updateMergeInfo(new MergeInformation(restoreFile, 12, 78, 5));
                // The merge information is updated before the listener is notified, so the
                // listener sees the restore file attached to the item.
                if (mListener != null) {
                    mListener.onOperationDone(mOperation, importContentInformation);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Captures all paths at creation, so later changes to the import information do not reach a
     * running task. Subclasses read these fields from doInBackground.
     */
    private abstract class MergeContent extends AsyncTask<Void, Void, Integer> {

        String restoreFilePath;

        String mainInfoPath;

        String tempDirPath;

        String attachmentPath;

        String binaryPath;

        String additionalInformationPath;

        ImportContentInformation importContentInformation;

        File restoreFile;

        protected MergeContent(ImportContentInformation importContentInformation, File restoreFile,
                String restoreFilePath, String tempDirPath, String attachmentPath,
                String binaryPath, String additionalInformationPath) {
            this.importContentInformation = importContentInformation;
            this.restoreFile = restoreFile;
            this.restoreFilePath = restoreFilePath;
            this.tempDirPath = tempDirPath;
            this.attachmentPath = attachmentPath;
            this.binaryPath = binaryPath;
            this.additionalInformationPath = additionalInformationPath;
            // The main content information and its extraction info must be non-null; otherwise
            // construction fails on the caller's thread, before any background work starts.
            mainInfoPath =
                    importContentInformation.getMainContentInformation().getExtractionInfo()
                            .getPath();
        }

        @Override
        protected abstract Integer doInBackground(Void... params);

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, so onMergeDone and the listener callbacks happen there.
            super.onPostExecute(result);
            onMergeDone(result, importContentInformation, restoreFile);
        }

    }

    private class MergeContentAndroid extends MergeContent {

        MergeContentAndroid(ImportContentInformation importContentInformation, File restoreFile,
                String restoreFilePath, String tempDirPath, String attachmentPath,
                String binaryPath, String additionalInformationPath) {
            super(importContentInformation, restoreFile, restoreFilePath, tempDirPath,
                    attachmentPath, binaryPath, additionalInformationPath);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The merger is typed by the main content type; sources are added below, each with its
            // own type.
            ContentMerger merger = new ContentMerger(getContentType(importContentInformation, true));
            merger.setContext(mContext);
            // Without a password the merger is left without one; otherwise the string is converted
            // with the platform default charset.
            if (mEncryptionPassword != null) {
                merger.setPassword(mEncryptionPassword.getBytes());
            }
            merger.setOutputBackupDataFilePath(restoreFilePath);
            ContentInformation mainContentInformation = importContentInformation
                    .getMainContentInformation();
            // Types that prefer provider merging write into the content provider, and the input
            // backup binary is not set. Other types read the backup binary at binaryPath.
            if (importContentInformation.getContentType(true).shouldMergeToProviderIfPossible()) {
                merger.setContentProviderMerge(mContext);
            } else if (mainContentInformation != null && importContentInformation != null) {
                merger.setInputBackupDataFilePath(binaryPath);
            }
            // The main extracted source is always added first. Attachments and additional content
            // are added only when their paths are non-empty.
            merger.addSourceFilePath(mainInfoPath,
                    getContentType(importContentInformation, true));
            merger.setScratchPath(tempDirPath);
            // The initialization vector comes from the backup info, while the type and key come
            // from mEncryption.
            merger.setSourceEncryption(mEncryption.getMergerEncryptionType(),
                    mEncryption.getEncryptionKey(), importContentInformation.getBackupInfo().getIV());
            if (!TextUtils.isEmpty(attachmentPath)) {
                merger.addSourceFilePath(attachmentPath, ContentMerger.ContentType.Attachments);
            }
            if (!TextUtils.isEmpty(additionalInformationPath)) {
                merger.addSourceFilePath(additionalInformationPath,
                        getContentType(importContentInformation, false));
            }
            // The result field becomes the code that onPostExecute passes to onMergeDone.
            return merger.mergeContent().result;
        }
    }

    private class MergeContentIPhone extends MergeContent {

        MergeContentIPhone(ImportContentInformation importContentInformation, File restoreFile,
                String restoreFilePath, String tempDirPath, String attachmentPath,
                String binaryPath, String additionalInformationPath) {
            super(importContentInformation, restoreFile, restoreFilePath,
                    tempDirPath, attachmentPath, binaryPath, additionalInformationPath);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            IPhoneContentMerger.ContentType type = getContentTypeIPhone(
                    importContentInformation, true);
            IPhoneContentMerger merger = new IPhoneContentMerger(type);
            if (mEncryptionPassword != null) {
                merger.setPassword(mEncryptionPassword.getBytes());
            }
            merger.setContext(mContext);
            if (importContentInformation.getContentType(true).shouldMergeToProviderIfPossible()) {
                merger.setContentProviderMerge(mContext);
            }
            merger.setOutputBackupDataFilePath(restoreFilePath);
            merger.setInputBackupDataFilePath(binaryPath);
            merger.setScratchPath(tempDirPath);
            merger.setInputIPhoneBackupPath(mainInfoPath);
            return merger.mergeContent().result;
        }
    }
}
