/*
 * Runs one sender extraction or one receiver import to its end for the content tests. Each helper
 * adds a listener that turns the final callback into a short result string, starts the job, and
 * polls with Await until that string is set. extract requires "completed" and returns the
 * extractor's content information. That content can then go to importContent, which gives it to a
 * fresh ImportController.
 */
package com.velnenor.xperiatransfermobile2.content;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.Await;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportController;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.ExtractionController;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.Extractor;

/**
 * The sender's extraction and the receiver's import of one content, run as the app's controllers
 * run them, for the content tests.
 */
public final class ContentJobs {

    /**
     * Only static helpers; no instances.
     */
    private ContentJobs() {
    }

    /** Runs an extractor of the sender as the extraction controller does; it must complete. */
    public static ContentInformation extract(Extractor extractor) {
        ExtractionDone done = new ExtractionDone();
        // Listener added before startExtraction, so an extraction that ends at once is still seen.
        extractor.addExtratorListener(done);
        extractor.startExtraction();
        Await.until("the extraction", () -> done.result != null);
        // Any other outcome fails and shows it, for example "failed " followed by the error code.
        assertEquals("completed", done.result);
        return extractor.getContentInformation();
    }

    /**
     * Imports the sent content as the receiver does, with the receiver's encryption.
     *
     * @return how the import ended: done, failed or canceled
     */
    public static String importContent(Context context, ContentInformation sent,
            Encryption encryption) {
        // A new controller per call, so nothing carries over between imports. As HomeLayoutTest
        // shows, an encryption with a key other than the sender's makes the import fail.
        ImportController importController = new ImportController(context, encryption);
        ImportDone done = new ImportDone();
        importController.addImportListener(done);
        importController.importContent(sent);
        // On-hold and progress callbacks leave the result null, so the wait continues until done,
        // failed or canceled.
        Await.until("the import", () -> done.result != null);
        return done.result;
    }

    /** How an extraction ended. */
    private static class ExtractionDone implements Extractor.ExtractorListener {
        /**
         * Null until an end callback arrives; a later callback replaces an earlier one.
         */
        volatile String result;

        @Override
        public void onExtractionInProgress(ContentInformation contentInformation) {
        }

        @Override
        public void onExtractionFailed(ContentInformation info, ExtractionController.ErrorCode code) {
            // Keeps the controller's error code in the text.
            result = "failed " + code;
        }

        @Override
        public void onExtractionCompleted(ContentInformation contentInformation) {
            result = "completed";
        }

        @Override
        public void onExtractionCanceled() {
            result = "canceled";
        }

        @Override
        public void onNoPermissionGranted(ContentInformation contentInformation) {
            result = "no permission";
        }

        @Override
        public void onNoContentFound(ContentInformation contentInformation) {
            result = "no content";
        }

        @Override
        public void onBackupManagerNotCompatible(ContentInformation contentInformation) {
            result = "backup manager not compatible";
        }

        @Override
        public void onVersionDoNotMatch(ContentInformation contentInformation) {
            result = "version mismatch";
        }

        @Override
        public void onContentNotSupported(ContentInformation contentInformation) {
            result = "not supported";
        }
    }

    /** How an import ended: done, failed or canceled. */
    public static class ImportDone implements ImportListener {
        /**
         * Public so a test that drives an ImportController itself can read the outcome, as
         * HomeLayoutTest's timer test does.
         */
        public volatile String result;

        @Override
        public void onImportCanceled() {
            result = "canceled";
        }

        @Override
        public void onImportDone(ContentInformation contentInformation) {
            result = "done";
        }

        @Override
        public void onImportFailed(ContentInformation contentInformation) {
            result = "failed";
        }

        @Override
        public void onImportOnHold() {
        }

        @Override
        public void onImportRestoreProgress() {
        }
    }
}
