/*
 * Extracts personal-data content through a library ContentExtractor into encrypted files in the
 * app's files directory, then records those files in the content information. startExtraction runs
 * permission, backup manager, version and support checks. If they pass, an AsyncTask on the thread
 * pool sets the extractor's output path, encryption type and key, and extracts. On completion the
 * library result code is mapped to an ExtractorResult, each output file is renamed with a random
 * hex salt and sent to the media scanner, and the listener is notified through the base class.
 * Subclasses change what is extracted by overriding getContentExtractor.
 */
package com.velnenor.xperiatransfermobile2.content.sender.extraction.pim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.libxtadditionals.util.InvalidEncryptionKeyException;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentInfo;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ConversationsMetaData;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.file.ExtractionInformation;
import com.velnenor.xperiatransfermobile2.content.file.FileInformation;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.Extractor;
import com.velnenor.xperiatransfermobile2.util.ContentMap;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.io.File;
import java.util.Random;

public class PimExtractor extends Extractor {

    protected ExtractContentTask mExtractContent;
    protected ContentExtractor mContentExtractor;
    protected Context mContext;
    protected Encryption mEncryption;

    public PimExtractor(Context context, Content content, Encryption encryption) {
        super(content);
        mContext = context;
        mEncryption = encryption;
    }

    /**
     * Created on first use and then reused for every later run of this extractor; ContentMap maps
     * the content to the library's content type.
     */
    protected ContentExtractor getContentExtractor() {
        if (mContentExtractor == null) {
            mContentExtractor = new ContentExtractor(ContentMap.getExtractionContentType(getContent()));
        }
        return mContentExtractor;
    }

    private class ExtractContentTask extends AsyncTask<Void, Void, SaltedResult> {

        /**
         * Set only once doInBackground starts, so a cancel issued earlier stops only the
         * AsyncTask.
         */
        private ContentExtractor mExtractor;

        /**
         * Cancels the library extraction first so a running extractContent call can stop, then
         * cancels the task itself so onCancelled fires instead of onPostExecute.
         */
        public void cancelTask(boolean mayInterruptIfRunning) {
            if (mExtractor != null) {
                mExtractor.cancel();
            }
            this.cancel(mayInterruptIfRunning);
        }

        @Override
        protected SaltedResult doInBackground(Void... params) {
            mExtractor = getContentExtractor();
            byte[] key = mEncryption.getEncryptionKey();
            ContentExtractor.Result result = null;
            if (mExtractor != null) {
                try {
                    // Output goes to the files directory, encrypted with the type and key supplied
                    // by Encryption; the last argument is passed as null.
                    mExtractor.setOutputPath(
                            FileUtil.getFilesDirPath(mContext),
                            mEncryption.getExtractionEncryptionType(),
                            key,
                            null);
                    // Skips extraction when a cancel arrived during setup; the result stays null.
                    if (!isCancelled()) {
                        result = mExtractor.extractContent(mContext);
                    }
                } catch(InvalidEncryptionKeyException e){
                    // A rejected key is logged and sent as an error event; the result stays null,
                    // which onExtractionDone reports as NO_DATA.
                    TransferLog.e(e.getMessage());
                    IddManager.sendErrorEvent(IddManager.createErrorMessageWithContentInfo(mContentInformation.getContentType(),
                            IddConstants.ErrorTypes.SENDER_SECRETKEYSPEC_ERROR));
                }
            }
            // The IV is always null here, so the setIV calls in onExtractionDone receive null.
            return new SaltedResult(result, null);
        }

        @Override
        protected void onCancelled(SaltedResult result) {
            super.onCancelled(result);
            onExtractionDone(ExtractorResult.CANCELED);
        }

        @Override
        protected void onPostExecute(SaltedResult result) {
            super.onPostExecute(result);
            // Calls the SaltedResult overload, which ends by calling the base onExtractionDone
            // with the mapped result.
            onExtractionDone(result);
        }
    }

    protected class SaltedResult {
        private ContentExtractor.Result mResult;
        private byte[] mInitializationVector;

        public SaltedResult(ContentExtractor.Result result, byte[] initializationVector) {
            mResult = result;
            mInitializationVector = initializationVector;

        }

        public byte[] getIV() {
            return mInitializationVector;
        }

        public ContentExtractor.Result getResult() {
            return mResult;
        }
    }

    /**
     * Maps the library result and fills the content information before notifying. An empty
     * ExtractionInformation is stored even on failure, replacing any earlier info. Library errors
     * become NO_DATA, so the listener gets onNoContentFound rather than onExtractionFailed; a code
     * matched by no case keeps UNKNOWN, which the base class reports as a failure.
     */
    protected void onExtractionDone(SaltedResult saltedExtractionResult) {
        ContentExtractor.Result result = saltedExtractionResult.getResult();
        ExtractorResult extractResult = ExtractorResult.UNKNOWN;
        ExtractionInformation extractionInformation = new ExtractionInformation();
        FileInformation attachmentInformation = null;
        if (result == null) {
            // failed to extract any data
            extractResult = ExtractorResult.NO_DATA;
        } else {
            // 4 is canceled, 5 is success, 6 is partial success, 0 to 3 yield no data
            switch (result.result) {
                case ContentExtractor.Result.CANCELED:
                    extractResult = ExtractorResult.CANCELED;
                    break;
                case ContentExtractor.Result.UNKNOWN:
                case ContentExtractor.Result.ERROR:
                case ContentExtractor.Result.ERROR_SETUP_INCOMPLETE:
                case ContentExtractor.Result.NO_DATA:
                    extractResult = ExtractorResult.NO_DATA;
                    break;
                case ContentExtractor.Result.PARTIAL_SUCCESS:
                case ContentExtractor.Result.SUCCESS:
                    // Only a full success records a checksum, taken from the first output.
                    if (result.result == ContentExtractor.Result.SUCCESS) {
                        getContentInformation().setChecksum(result.outputs.get(0).checksum);
                        extractResult = ExtractorResult.SUCCESS;
                    } else {
                        extractResult = ExtractorResult.PARTIAL_SUCCESS;
                    }
                    // The first output file is the content data. When exactly two outputs are
                    // returned, the second is stored as the attachment, and both files get the
                    // same IV.
                    String pathToExtractedFile = result.outputFiles.get(0);
                    File encryptedContentFile = renameToRandom(new File(pathToExtractedFile));
                    scanFile(encryptedContentFile);

                    extractionInformation = new ExtractionInformation(encryptedContentFile, result.primaryRowCount);
                    extractionInformation.setIV(saltedExtractionResult.getIV());

                    if (result.outputFiles.size() == 2) {
                        pathToExtractedFile = result.outputFiles.get(1);
                        File encryptedAttachmentFile = renameToRandom(new File(pathToExtractedFile));
                        scanFile(encryptedAttachmentFile);
                        attachmentInformation = new FileInformation(encryptedAttachmentFile);
                        attachmentInformation.setIV(saltedExtractionResult.getIV());
                    }
                    break;
            }
        }

        getContentInformation().updateExtractionInfo(extractionInformation);
        if (attachmentInformation != null) {
            getContentInformation().updateExtractionAttachment(attachmentInformation, true);
        }
        // Conversations keep SMS and MMS counts in their metadata; the cast expects
        // ConversationsMetaData for this content type.
        if (result != null && getContentInformation().getContentType() == Content.CONVERSATIONS) {
            ConversationsMetaData meta = (ConversationsMetaData) getContentInformation().getMetaData();

            // Counts are only read when the library returned a result.
            meta.setMmsCount(result.getContentInfoCount(ContentInfo.ContentInfoType.MMSMessages));
            meta.setSmsCount(result.getContentInfoCount(ContentInfo.ContentInfoType.SMSMessages));
        }

        onExtractionDone(extractResult);
    }

    protected File renameToRandom(File oldFile) {

        // Inserts an eight-digit hex salt before the last dot: if nextInt gives 42, "data.bin"
        // becomes "data0000002a.bin", and a name without a dot gets the salt appended. A negative
        // int prints in its unsigned hex form, so -1 gives "ffffffff".
        String salt = String.format("%08x", new Random().nextInt());
        String fileName = oldFile.getName();
        int pos = fileName.lastIndexOf('.');
        if (pos < 0) {
            fileName += salt;
        } else {
            fileName = fileName.substring(0, pos) + salt + fileName.substring(pos);
        }
        File newFile = new File(oldFile.getParentFile(), fileName);
        // If the rename fails, the original file is returned unchanged.
        if (oldFile.renameTo(newFile)) {
            return newFile;
        }
        return oldFile;
    }

    protected void scanFile(File file) {
        // Broadcasts a media scanner scan request for the file's URI.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        mContext.sendBroadcast(mediaScanIntent);
    }

    @Override
    public void startExtraction() {
        // Same checks as media extraction plus a support check; each failure reports its own
        // result and returns before any task starts.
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
        if (!getContentInformation().isSupported()) {
            TransferLog.i("Content " + getContent().toString() + " not supported.");
            onExtractionDone(ExtractorResult.NOT_SUPPORTED);
            return;
        }
        TransferLog.d("PimExtractor.startExtraction, content: " + getContent());

        mExtractContent = new ExtractContentTask();
        mExtractContent.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void stopExtracting() {
        if (mExtractContent != null) {
            // Uses cancelTask rather than cancel so the library extraction is stopped as well.
            mExtractContent.cancelTask(true);
        }
    }
}
