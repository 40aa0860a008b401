package com.velnenor.libxtadditionals.importers;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibEncryptionHelper;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.xperiatransfer.libxt.v2.ContentSink;
import com.velnenor.xperiatransfer.libxt.v2.ContentSource;
import com.velnenor.xperiatransfer.libxt.v2.ContentType;
import com.velnenor.xperiatransfer.libxt.v2.XT2;
import com.velnenor.xperiatransfer.libxt.v2.XTSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This is the common class for all importers. It contains common code for
 * preparing a parser, and execute importing in a background thread.
 */
public abstract class ContentProviderBaseImporter extends AsyncTask<Void, Void, Boolean> {

    /**
     * Timer interval for checking time since last progress update
     */
    private static final long CANCEL_TIMER_INTERVAL_MS = 60000;

    /**
     * Error in the midst of downloading to decrypt the file downloaded till that point.
     */
    protected static final String WINDOWS_PHONE_DECRYPT_CIPHER_ERROR = "Error while finalizing cipher";

    /**
     * Error in the midst of downloading which breaks the xml file for backup.
     */
    protected static final String WINDOWS_PHONE_DECRYPT_END_TAG_ERROR = "position:END_TAG ";

    /**
     * Current contents file path of the backup folder.
     */
    protected String mCurrentContentFilePath;

    /**
     * Context for current content that is being imported.
     */
    protected Context mContext;

    /**
     * Object of the classs that encapsulates the data required for the files encryption.
     */
    protected Encryption mEncryption;

    /**
     * Timer for detecting if no progress has been made for a long time.
     */
    protected Timer mCancelTimer;

    /** Set when the watchdog found no progress and reported the import as failed. */
    private volatile boolean mIsStalled;

    /**
     * Content id of this importer.
     */
    private Integer mContentId;

    /**
     * Listener for interested callbacks defined in ProviderImportListener
     */
    private ProviderImportListener mListener;

    private boolean mCompressed;

    /**
     * Initialization vector used for decrypting the content.
     */
    protected byte[] mIV;

    /**
     * Content count which is calculated when we update the progress of the items.
     */
    protected int mCurrentCount = 0;

    /**
     * Content resolver which will be used for all importers.
     */
    protected ContentResolver mContentResolver;

    /**
     * This is the base constructor for all other importers. It initializes all the variables.
     *
     * @param contentId is an integer corresponding to the importer's type.
     * @param context is the Context object for many application level operations.
     * @param encryption holds the data required for decrypting the files.
     * @param initializationVector is the initialization vector used for decryption.
     * @param currentContentFilePath is a string which represents the file path of the current content.
     * @param compressed is a boolean specifying whether the content file is compressed.
     */
    public ContentProviderBaseImporter(Integer contentId, Context context, Encryption encryption,
            byte[] initializationVector, String currentContentFilePath, boolean compressed) {
        mContentId = contentId;
        mContext = context;
        mEncryption = encryption;
        // The vector is cloned so later changes to the caller's array cannot alter the one used
        // for decryption; a null vector stays null.
        mIV = initializationVector != null ? initializationVector.clone() : null;
        mCurrentContentFilePath = currentContentFilePath;
        mCompressed = compressed;
        // The resolver is taken once here, so the context must be non-null when the importer is
        // built.
        mContentResolver = context.getContentResolver();
    }

    /**
     * A method for adding listener for the import process. It should be called before the import
     * process is started.
     *
     * @param listener for the import process.
     */
    public void addImportListener(ProviderImportListener listener) {
        // Only one listener is kept; a second call replaces the first. onCancelled, onPostExecute
        // and the cancel timer call it without a null check, so it must be set before the task
        // runs.
        mListener = listener;
    }

    /**
     * Creates a parser for the specified stream
     *
     * @param stream from the file which is restored.
     * @return a parser object.
     * @throws XmlPullParserException is an error occurred while prepping the parser.
     * @throws IOException if there were some error while stepping through the input.
     */
    protected XmlPullParser createParser(InputStream stream) throws XmlPullParserException,
        IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is off, so element names are matched by their plain tag text.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(stream, null);
        // Moves to the first start tag, so restore receives a parser already positioned on the
        // root element.
        parser.nextTag();
        return parser;
    }

    /**
     * Method to get the content Id.
     *
     * @return an integer which is the content id of the current importer.
     */
    public Integer getContentId() {
        return mContentId;
    }

    /**
     * Method to get the listener for the import process.
     *
     * @return the the object of the listener which got added.
     */
    public ProviderImportListener getImportListener() {
        return mListener;
    }

    /**
     * This method is used for importing an individual content and is called from the background
     * thread.
     *
     * @return true if it was a successful restore and false otherwise.
     * @throws XmlPullParserException is an error occurred while prepping the parser.
     * @throws IOException if there were some error while stepping through the input.
     */
    protected boolean importContent() throws XmlPullParserException, IOException {
        InputStream inStream = null;
        boolean result = false;
        try {
            XmlPullParser parser;
            // Each transfer type reads its source differently: iOS backups are converted to XML
            // first, Windows Phone files are decrypted as a stream, and Android or SD card files
            // are decrypted to a file that is then opened.
            TransferUtils.TransferType transferType = TransferUtils.getTransferType();
            switch (transferType) {
                case IPHONE:
                    parser = prepareIosParser();
                    break;
                case WINDOWS_PHONE:
                    inStream = mEncryption.cipherInputStream(new FileInputStream(mCurrentContentFilePath));
                    parser = createParser(inStream);
                    break;
                case ANDROID:
                case SDCARD:
                    inStream = new FileInputStream(LibEncryptionHelper.decrypt(mContext,
                            mCurrentContentFilePath, mEncryption.getEncryptionKey(), mIV,
                            mCompressed));
                    parser = createParser(inStream);
                    break;
                default:
                    LibLog.e("Transfer type not defined");
                    // An unknown transfer type fails the import without throwing; the finally
                    // block still runs and closes nothing, because no stream was opened.
                    return false;
            }
            result = restore(parser);
        } catch (GeneralSecurityException e) {
            // Decryption failures are logged and reported as a failed import rather than rethrown.
            LibLog.e("Failed to decrypt the xml file.", e);
        } catch (XmlPullParserException | IOException e) {
            // Check if it was because of interrupted transfer
            String message = e.getMessage();
            // A Windows Phone download cut off partway ends in a cipher-finalizing error or a
            // broken end tag. Whatever restore had written before that point is kept, and the
            // import counts as successful.
            if (TransferUtils.isWindowsPhoneTransfer() && message != null
                    && (message.contains(WINDOWS_PHONE_DECRYPT_CIPHER_ERROR)
                    || message.contains(WINDOWS_PHONE_DECRYPT_END_TAG_ERROR))) {
                // An interrupted Windows Phone download is not treated as fatal
                result = true;
            } else {
                LibLog.e("Error parsing and restoring file: ", e);
                // Any other parse or IO error is rethrown, so doInBackground logs it and returns
                // false.
                throw e;
            }
        } catch (Throwable th) {
            LibLog.e("Error parsing and restoring file: ", th);
            throw th;
        } finally {
            if (inStream != null) {
                // Only the stream opened here is closed. The iOS parser's stream is opened inside
                // prepareIosParser, so inStream stays null for that path.
                inStream.close();
            }
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        // Runs on the main thread after cancel(); onPostExecute is not called in that case, so
        // this is the only callback for a cancelled import.
        mListener.onImportCancelled(mContentId);
    }

    /**
     * Method that handles the case if no progress has been made for too long we finish the
     * restore as failed.
     */
    protected void startCancelTimer() {
        // Any earlier timer is stopped first, so at most one watchdog is pending at a time.
        stopCancelTimer();
        mCancelTimer = new Timer();
        // The task fires once after 60000 ms; CancelTask reschedules it only if progress was made
        // in that interval.
        mCancelTimer.schedule(new CancelTask(), CANCEL_TIMER_INTERVAL_MS);
    }

    /**
     * Method for stopping the timing function.
     */
    protected void stopCancelTimer() {
        if (mCancelTimer != null) {
            mCancelTimer.cancel();
        }
        // Cleared even if already null, so repeated stops are harmless.
        mCancelTimer = null;
    }

    /**
     * Runs the import of the current content in the background thread.
     *
     * @param updateText unused.
     * @return true if the restore succeeded and false otherwise.
     */
    @Override
    protected Boolean doInBackground(Void... updateText) {

        try {
            return importContent();
        } catch (XmlPullParserException | IOException e) {
            LibLog.e("Error importing content from "
                    + mCurrentContentFilePath, e);
            // Returning false instead of throwing makes onPostExecute still report a result.
            return false;
        }
    }

    /**
     * A function which shows the result of the import process.
     *
     * @param result of the restoring process.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (mIsStalled) {
            return;
        }
        mListener.onImportFinished(mContentId, result);
    }

    /**
     * Prepares iOS parser and returns it.
     *
     * @return iOS parser that is prepared using the mCurrentContentFilePath.
     */
    protected XmlPullParser prepareIosParser() {
        // The backup is converted to XML at getFilePath() by running the session synchronously,
        // and that file is then parsed.
        ContentSource source = XT2.LoadiOSBackup(mCurrentContentFilePath);
        ContentSink sink = createIosXmlOutput();
        XTSession session = new XTSession();

        ContentType contentType = getContentType();
        session.setInput(source, contentType);
        session.setOutput(sink, contentType);
        session.run();

        XmlPullParser parser = null;
        File inputFile = new File(getFilePath());
        try {
            InputStream stream = new FileInputStream(inputFile);
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            // On failure the error is only logged and null is returned, so restore must handle a
            // null parser. The stream opened here is not closed by this method.
            parser.nextTag();
        } catch (XmlPullParserException | IOException e) {
            LibLog.e("Error while preparing iOS parser: ", e);
        }
        return parser;
    }

    /**
     * Creates XML output for the current iOS content type. This method should be implemented by
     * subclasses.
     *
     * @return Xml output created for the current content type.
     */
    protected abstract ContentSink createIosXmlOutput();

    /**
     * Gets the type of item being transfered. This method should be implemented by subclasses.
     *
     * @return the type of item transfered in the current content.
     */
    protected abstract ContentType getContentType();

    /**
     * Gets file path of the current content.
     *
     * @return file path of the current content.
     */
    protected abstract String getFilePath();

    /**
     * Handles restoring the current content. This method should be implemented by subclasses.
     *
     * @param parser is prepared for the current content.
     * @return true if it was a successful restore and false otherwise.
     * @throws XmlPullParserException if there was an error with the parser
     * @throws IOException if there were some error while stepping through the input
     */
    public abstract boolean restore(XmlPullParser parser) throws XmlPullParserException,
            IOException;

    /**
     * Task that finishes the import as failed if no progress has been made since it was
     * scheduled, and reschedules itself otherwise.
     */
    private class CancelTask extends TimerTask {

        /**
         * Snapshot of the progress count taken when the task is created, so run compares against
         * the count at scheduling time.
         */
        private int mPreviousCount = mCurrentCount;

        @Override
        public void run() {
            if (mCurrentCount == mPreviousCount) {
                // Reported on the main thread, once: the result of doInBackground is then not
                // reported again.
                mIsStalled = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        getImportListener().onImportFinished(getContentId(), false);
                    }
                });
                stopCancelTimer();
            } else {
                startCancelTimer();
            }
        }
    }
}
