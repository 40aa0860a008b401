/*
 * Reads device content through Android content providers and streams it, row by row and file by
 * file, into a native session that writes the transfer files in a target directory. The
 * constructor copies the caller's Settings and turns each enabled content type into a
 * ContentContainer of ContentFile entries, each listing the ContentSource queries to run.
 * extractContent then walks containers, files, sources and cursor rows in that order. At each
 * level it opens a native handle and feeds columns, vCards, photos and MMS part data through the
 * xtext calls, and it releases those handles innermost first. Progress, the current content type
 * and the cancel flag are reached from the extraction through synchronized methods, so other
 * threads can poll or cancel while it runs, and every output path is deleted and rescanned before
 * writing and scanned again at the end of a completed run.
 */
package com.velnenor.xperiatransfer.libxt.v2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Extractor component for content transfers.
 * This component can be used anywhere in code, passing in a context, to
 * read content and store it to files.
 * Progress and cancellation can be accessed from other threads,
 * while extraction itself runs synchronously, one file at a time.
 */
public class Extractor {

    /**
     * Content type names. The constructor checks each one against Settings.disabledContentTypes
     * and passes it to xtextNewContent as the container's content type, and extractContent reports
     * it through getProgressContentType while rows of that type are read.
     */
    public static final String CONTENT_CONTACTS = "contacts";
    public static final String CONTENT_CALL_LOG = "call_log";
    public static final String CONTENT_BOOKMARKS = "bookmarks";
    public static final String CONTENT_MESSAGES = "messages";
    public static final String CONTENT_CALENDAR = "calendar";
    public static final String CONTENT_IMAGES = "images";
    public static final String CONTENT_VIDEOS = "videos";
    public static final String CONTENT_MUSIC = "music";

    /**
     * Private copy made by copySettings in the constructor, so changes the caller makes to its own
     * Settings object afterwards do not reach this Extractor or a running extraction.
     */
    private Settings mSettings;

    /** List of container entries to extract content for. */
    private ArrayList<ContentContainer> mContentContainers;

    /** Internal progress indicator. */
    private double mProgress;

    /** Internal flag to cancel the synchronized work. */
    private boolean mCanceled;

    /** Internal variable to keep track of what the extraction is working on. */
    private String mProgressContentType;

    static {
        // Runs once when the class is initialized; every xtext native method below depends on it,
        // and if the library cannot be loaded the error propagates and the class cannot be
        // initialized or used.
        System.loadLibrary("xt");
    }

    /**
     * Implements a listener for the MediaScannerConnection results.
     */
    private static class MediaScanListener implements
            MediaScannerConnection.OnScanCompletedListener {

        /* Internal semaphore for completion signaling */
        private Semaphore mSemaphore;

        /**
         * Starts with zero permits, so waitComplete blocks until onScanCompleted has released one
         * or its timeout has passed.
         */
        public MediaScanListener() {
            mSemaphore = new Semaphore(0);
        }

        /**
         * Called by the media scanner when the scan of the path finishes; releasing one permit
         * wakes the thread waiting in waitComplete, and any exception from the release is
         * swallowed.
         */
        @Override
        public void onScanCompleted(String path, Uri uri) {
            try {
                mSemaphore.release();
            } catch (Exception e) {
                // Nothing
            }
        }

        /**
         * Waits at most 500 ms for the completion permit and returns either way, ignoring both the
         * tryAcquire result and interruption, so a scanner that never reports back delays the
         * caller by no more than that. scanFile makes a new listener for every scan, so a
         * completion arriving after the timeout only releases a permit no one takes.
         */
        public void waitComplete() {
            try {
                mSemaphore.tryAcquire(500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Nothing
            }
        }
    }

    /**
     * Type of content source, useful to modify processing.
     */
    private enum ContentSourceType {
        /**
         * Default sources are copied column by column in extractContent; Contacts sources go
         * through extractContacts as vCards; MMSAttachments sources write each part as a file
         * entry; RawContacts sources call extractContactByLookup once per contact row.
         */
        Default,
        Contacts,
        MMSAttachments,
        RawContacts
    }

    /**
     * Filter types for contacts.
     */
    public enum ContentFilterType {
        /**
         * IncludeMatches keeps only contacts whose account matches some filter; ExcludeMatches
         * drops contacts whose account matches any filter. skipContactByFilter applies both.
         */
        IncludeMatches,
        ExcludeMatches
    }

    /**
     * Content filter for contacts. When filtering contacts,
     * at least one of accountType and accountName must be set.
     */
    public static class ContactFilter {
        /**
         * A filter with both fields null changes nothing in skipContactByFilter: neither branch of
         * its match test is taken, so the skip flag keeps whatever value it had.
         */
        String accountType = null;
        String accountName = null;

        /**
         * Builds a filter from an account type and name; pass null for a part that should not be
         * compared. copySettings also uses it to rebuild each filter in the copy.
         */
        public static ContactFilter CreateFilter(String accType, String accName) {
            ContactFilter f = new ContactFilter();
            f.accountType = accType;
            f.accountName = accName;
            return f;
        }
    }

    /**
     * Overall settings to configure the extractor.
     */
    public static class Settings {
        /** Name of the calling app, for logging and identification. */
        public String appName;

        /** Version of the calling app, for logging and identification. */
        public String appVersion;

        /** Set this to point to .xt files in a target directory. */
        public String targetDirectory;

        /** Settings for native support. */
        public EncryptionType encryptionType;
        /**
         * Both enums are turned into the strings handed to the native side by
         * setContentFileDefaults; a null value matches none of its tests and leaves the
         * ContentFile defaults in place.
         */
        public CompressionType compressionType;

        /** Settings for content type(s) to disable. */
        public ArrayList<String> disabledContentTypes;

        /**
         * Enable optional filtering of contacts. Before enabling
         * this the filter variables need to be filled by client code.
         */
        public boolean enableContactFilter;
        /**
         * Only read when enableContactFilter and enableRawContacts are both set and contactFilters
         * is not null, and then only for the raw contacts source; the vCard source is never
         * filtered this way.
         */
        public ContentFilterType contactFilterType;
        /**
         * The list object is shared by reference with the raw contacts source built from the
         * Extractor's copy. With IncludeMatches an empty list skips every raw contact; with
         * ExcludeMatches it skips none.
         */
        public ArrayList<ContactFilter> contactFilters;

        /* Enable extracting of raw contacts. */
        public boolean enableRawContacts;

        /**
         * Debug logging, may be excessive so use only temporarily.
         */
        public boolean debugLogs;
        /**
         * Gates debugLogRow, which is called once per cursor row and once per contact.
         */
        public boolean debugLogsRows;
        /**
         * Gates debugLogAttachment, used only while MMS part files are read.
         */
        public boolean debugLogsAttachmentFiles;

        /**
         * External settings, strongly recommended to read and display
         * when a content transfer is about to start, so that a user
         * can verify that this is correct. This enables communicating
         * what is transferred between devices.
         */
        /** Selection for raw contacts, to give an external contact restriction. */
        public String rawContactsSelection;
        /**
         * Bound in order to the ? placeholders of rawContactsSelection when getValidContactIds
         * queries the raw contacts table, so the number of arguments must match the number of
         * placeholders.
         */
        public String[] rawContactsSelectionArgs;

        /** Selection for calendar (and related tables), null = all. */
        public String calendarSelection;
        /**
         * Applied to both the events and the attendees queries, so the selection must be valid for
         * both tables; reminders are always queried with no selection.
         */
        public String[] calendarSelectionArgs;

        /**
         * Create new extractor settings with default values.
         * Fill with actual values for other members before attempting to use.
         * @param targetDir the target directory as a path fragment
         */
        public Settings(String targetDir) {
            // Empty app name and version are passed to xtextCreateContentSession as they are if
            // the caller never fills them in.
            this.appVersion = "";
            this.appName = "";
            this.targetDirectory = targetDir;

            // Defaults are static AES encryption and deflate compression, the same pair a new
            // ContentFile starts with before setContentFileDefaults runs.
            this.encryptionType = EncryptionType.StaticAES;
            this.compressionType = CompressionType.Deflate;

            // By default no content type is disabled, no contact filtering takes place, raw
            // contacts extraction is off and all debug logging is quiet.
            this.disabledContentTypes = new ArrayList<String>();
            this.enableContactFilter = false;
            this.contactFilterType = ContentFilterType.ExcludeMatches;
            this.contactFilters = new ArrayList<ContactFilter>();
            this.enableRawContacts = false;
            this.debugLogs = false;
            this.debugLogsRows = false;
            this.debugLogsAttachmentFiles = false;

            // Default raw contacts selection: non-deleted rows from one local account, identified
            // by the type and name in the two arguments below. getValidContactIds applies it to
            // choose which contacts the vCard source exports.
            this.rawContactsSelection = "deleted = 0 AND ("
                    + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND "
                    + ContactsContract.RawContacts.ACCOUNT_NAME + " = ?)";
            // The two arguments fill the account type and account name placeholders of the
            // selection above, in that order.
            this.rawContactsSelectionArgs
                    = new String [] {
                    "com.sonyericsson.localcontacts",
                    "Phone contacts"
            };

            // A null selection and null arguments mean every calendar event and attendee row is
            // read.
            this.calendarSelection = null;
            this.calendarSelectionArgs = null;
        }

        /**
         * Create a copy of the settings.
         */
        public Settings copySettings() {
            // Starts from a fresh Settings so every field has a default, then overwrites each
            // field from this object; the target directory goes in through the constructor.
            Settings copiedSettings = new Settings(this.targetDirectory);

            copiedSettings.appVersion = this.appVersion;
            copiedSettings.appName = this.appName;

            copiedSettings.rawContactsSelection = this.rawContactsSelection;
            // Selection argument arrays are copied element by element, so a later change to the
            // original array does not reach the copy; a null array stays null.
            copiedSettings.rawContactsSelectionArgs = null;
            if (this.rawContactsSelectionArgs != null) {
                copiedSettings.rawContactsSelectionArgs = new String[this.rawContactsSelectionArgs.length];
                for (int i = 0; i < this.rawContactsSelectionArgs.length; i++) {
                    copiedSettings.rawContactsSelectionArgs[i] = this.rawContactsSelectionArgs[i];
                }
            }

            copiedSettings.calendarSelection = this.calendarSelection;
            copiedSettings.calendarSelectionArgs = null;
            if (this.calendarSelectionArgs != null) {
                copiedSettings.calendarSelectionArgs = new String[this.calendarSelectionArgs.length];
                for (int i = 0; i < this.calendarSelectionArgs.length; i++) {
                    copiedSettings.calendarSelectionArgs[i] = this.calendarSelectionArgs[i];
                }
            }

            copiedSettings.encryptionType = this.encryptionType;
            copiedSettings.compressionType = this.compressionType;

            // Lists get new ArrayList objects and each ContactFilter is rebuilt through
            // CreateFilter, so mutating the original lists or filters afterwards leaves the copy
            // alone. disabledContentTypes and contactFilters must not be null here, since both are
            // iterated.
            copiedSettings.disabledContentTypes = new ArrayList<String>(this.disabledContentTypes);
            copiedSettings.enableContactFilter = this.enableContactFilter;
            copiedSettings.contactFilterType = this.contactFilterType;
            copiedSettings.contactFilters = new ArrayList<ContactFilter>();
            for (ContactFilter f : this.contactFilters) {
                copiedSettings.contactFilters.add(ContactFilter.CreateFilter(f.accountType, f.accountName));
            }
            copiedSettings.enableRawContacts = this.enableRawContacts;

            copiedSettings.debugLogs = this.debugLogs;
            copiedSettings.debugLogsRows = this.debugLogsRows;
            copiedSettings.debugLogsAttachmentFiles = this.debugLogsAttachmentFiles;

            return copiedSettings;
        }
    }

    /**
     * Definition of a content source for a file.
     */
    private static class ContentSource {
        /**
         * Parameters of one ContentResolver.query: projection, selection and selectionArgs are
         * passed through as they are, with null meaning all columns or all rows, and rowName
         * labels each row written for this source.
         */
        public Uri contentURI;
        public String rowName;
        public String selection;
        public String selectionArgs[];
        public String projection[];
        public ContentSourceType sourceType;

        /**
         * Optional filter, predecided inclusion.
         * Contacts only, not recommended for others.
         */
        public boolean enableFilter;
        /**
         * Read by skipContactByFilter only when enableFilter is true; the constructor sets both
         * only for the raw contacts source.
         */
        public ContentFilterType filterType;
        public ArrayList<ContactFilter> contactFilters;

        /**
         * Defaults describe an unfiltered Default source; addSource fills the query fields after
         * construction and callers set the rest on the returned object.
         */
        public ContentSource() {
            this.contentURI = null;
            this.rowName = null;
            this.selection = null;
            this.selectionArgs = null;
            this.projection = null;
            this.sourceType = ContentSourceType.Default;
            this.enableFilter = false;
            this.filterType = ContentFilterType.ExcludeMatches;
            this.contactFilters = null;
        }
    }

    /**
     * Definition of content for a file.
     */
    private static class ContentFile {
        /**
         * fileName is both the name passed to xtextStartContentFile and, appended to the target
         * directory, the path that extractContent deletes, rescans and later scans again.
         */
        public String fileName;
        /**
         * Empty unless set; only the messages attachments file sets it.
         */
        public String subContent;
        /**
         * True for the xml file of every container; only the messages attachments file is built
         * with false.
         */
        public boolean primaryFile;
        /**
         * "xml" for every primary file and "tar" for the attachments file.
         */
        public String fileType;
        /**
         * Strings handed to xtextStartContentFile; setContentFileDefaults overwrites both from
         * Settings right after each file is created.
         */
        public String contentEncryption;
        public String contentCompression;
        /**
         * Row names passed one by one to xtextSetRowCounter after the native file is started and
         * before any row is written.
         */
        public ArrayList<String> contentCountRows;
        /**
         * Random 32 bytes per ContentFile, passed to xtextStartContentFile together with the
         * encryption setting.
         */
        public byte encryptionSalt[];

        public ArrayList<ContentSource> contentSources;

        public ContentFile(String fileName, boolean primaryFile, String fileType) {
            this.fileName = fileName;
            this.subContent = "";
            this.primaryFile = primaryFile;
            this.fileType = fileType;
            this.contentEncryption = "saes";
            this.contentCompression = "deflate";
            this.contentCountRows = new ArrayList<String>();

            // The salt is drawn once here, when the constructor builds the file list, so repeated
            // extractContent calls on one Extractor pass the same salt for the same file.
            this.encryptionSalt = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(this.encryptionSalt);

            this.contentSources = new ArrayList<ContentSource>();
        }

        /**
         * Appends a source and returns it so the caller can set sourceType, projection or filter
         * fields. It returns null only if building the source throws; callers treat null as the
         * source being unavailable. Nothing here contacts the provider, so a missing provider only
         * shows up when extractContent's query throws or returns null.
         */
        public ContentSource addSource(Uri contentURI, String rowName, String selection, String selectionArgs[]) {
            try {
                ContentSource cs = new ContentSource();
                cs.contentURI = contentURI;
                cs.rowName = rowName;
                cs.selection = selection;
                cs.selectionArgs = selectionArgs;

                contentSources.add(cs);
                return cs;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Parses the URI text first and returns null when parsing throws or yields null; otherwise
         * it delegates to the Uri overload.
         */
        public ContentSource addSource(String contentURI, String rowName, String selection, String selectionArgs[]) {
            try {
                Uri uri = Uri.parse(contentURI);
                if (uri != null) {
                    return addSource(uri, rowName, selection, selectionArgs);
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Internal structure for iterating through content.
     */
    private static class ContentContainer {
        /**
         * Passed to xtextNewContent and reported as the progress content type while this
         * container's rows are read.
         */
        public String contentType;
        /**
         * Passed to xtextNewContent; every container built in the constructor keeps the value 1.
         */
        public int contentVersion;
        /**
         * Files in the order they are written by extractContent.
         */
        public ArrayList<ContentFile> contentFiles;

        /**
         * Containers start empty; the constructor adds files and sources and keeps a container
         * only when its key sources were created.
         */
        public ContentContainer(String contentType) {
            this.contentType = contentType;
            this.contentVersion = 1;
            this.contentFiles = new ArrayList<ContentFile>();
        }

        /**
         * Creates and appends a file; call order is also the order extractContent starts the
         * native files.
         */
        public ContentFile addFile(String fileName, boolean primaryFile, String fileType) {
            ContentFile cf = new ContentFile(fileName, primaryFile, fileType);
            contentFiles.add(cf);
            return cf;
        }
    }

    /* Following interfaces are all native functions, used to
       create and fill a native object graph. */
    private static native Object xtextCreateContentSession(
            String targetDirectory,
            String appName, String appVersion, String libVersion,
            String deviceVersion, String deviceApi, String deviceManuf, String deviceModel, String deviceProduct, String deviceBuild);
    /**
     * Handles from these calls are opaque Objects. extractContent treats null from the create, new
     * and start calls as failure and releases each non-null handle once, file first, then content,
     * then session.
     */
    private static native void xtextDestroyContentSession(Object contentSession);
    private static native Object xtextNewContent(
            Object contentSession,
            String contentType, long contentVersion);
    private static native void xtextReleaseContent(
            Object content);
    private static native Object xtextStartContentFile(
            Object content,
            String fileName, String subContent,
            boolean primaryFile, String fileType, String contentEncryption,
            byte[] encryptionSalt,
            String contentCompression);
    /**
     * Called with each name in a file's contentCountRows right after the file is started and
     * before any row is written.
     */
    private static native void xtextSetRowCounter(Object file, String name);
    private static native void xtextReleaseContentFile(
            Object file);
    /**
     * extractContactByLookup opens dictionary rows inside an open contact row; each one is closed
     * with xtextFinishRow, the same call that closes a plain row.
     */
    private static native void xtextInputBeginDictionaryRow(Object file,
            String rowName);
    private static native void xtextInputBeginRow(Object file,
            String rowName);
    private static native void xtextFinishRow(Object file);
    private static native void xtextInputColumnDouble(Object file,
            String columnName, double value);
    private static native void xtextInputColumnInteger(Object file,
            String columnName, long value);
    private static native void xtextInputColumnString(Object file,
            String columnName, String value);
    private static native void xtextInputColumnBlob(Object file,
            String columnName, byte[] value);
    /**
     * Writes only the first length bytes of value, which lets extractContacts reuse a buffer
     * larger than the vCard it holds.
     */
    private static native void xtextInputColumnBlobLength(Object file,
            String columnName, byte[] value, int length);
    private static native void xtextInputColumnNull(Object file,
            String columnName);
    /**
     * Starts a file entry with a size and date given up front; its bytes follow in
     * xtextInputWriteData calls.
     */
    private static native void xtextInputBeginFile(Object file,
            String filePath, long fileSize, long fileDate);
    private static native void xtextInputWriteData(Object file,
            byte[] dataBlob, int length);

    /**
     * Thin private wrappers; the extraction code calls these rather than the xtext methods
     * directly.
     */
    private static void inputBeginDictionaryRow(Object file, String rowName) {
        xtextInputBeginDictionaryRow(file, rowName);
    }

    private static void inputBeginRow(Object file, String rowName) {
        xtextInputBeginRow(file, rowName);
    }

    private static void inputEndRow(Object file) {
        xtextFinishRow(file);
    }

    private static void inputDoubleColumn(Object file, String columnName, double value) {
        xtextInputColumnDouble(file, columnName, value);
    }

    private static void inputLongColumn(Object file, String columnName, long value) {
        xtextInputColumnInteger(file, columnName, value);
    }

    private static void inputStringColumn(Object file, String columnName, String value) {
        xtextInputColumnString(file, columnName, value);
    }

    private static void inputBlobColumn(Object file, String columnName, byte[] value) {
        xtextInputColumnBlob(file, columnName, value);
    }

    private static void inputBlobColumnLength(Object file, String columnName, byte[] value,
            int length) {
        xtextInputColumnBlobLength(file, columnName, value, length);
    }

    private static void inputNullColumn(Object file, String columnName) {
        xtextInputColumnNull(file, columnName);
    }

    private static void inputBeginFile(Object file, String filePath, long fileSize, long fileDate) {
        xtextInputBeginFile(file, filePath, fileSize, fileDate);
    }

    private static void inputWriteData(Object file, byte[] dataBlob, int length) {
        xtextInputWriteData(file, dataBlob, length);
    }

    /**
     * Configure the extractor with basic parameters.
     * @param settings normally needs a target directory set
     */
    public Extractor(Settings settings) {
        // Builds the container list in a fixed order: contacts, call log, bookmarks, messages,
        // calendar, images, videos, music. Each block is skipped when its name is in
        // disabledContentTypes and has its own try/catch, so a failure in one leaves the others in
        // place. settings must not be null, since copySettings is called on it.
        mContentContainers = new ArrayList<ContentContainer>();

        // Make a copy of the settings
        mSettings = settings.copySettings();

        // Initialize progress
        mProgress = 0;
        // The cancel flag starts false and no code resets it, so once cancel is called this
        // instance stays canceled and every later extractContent on it stops at its first
        // container check and returns CANCELED.
        mCanceled = false;
        mProgressContentType = "";

        // Handle contacts
        try {
            // The vCard source reads the Contacts table but is limited through
            // rawContactsSelection, which extractContacts resolves against the raw contacts table
            // into a list of contact IDs.
            if (!mSettings.disabledContentTypes.contains(CONTENT_CONTACTS)) {
                ContentContainer cc = new ContentContainer(
                        CONTENT_CONTACTS);
                setContentDefaults(cc, mSettings);
                ContentFile cf = cc.addFile("contacts.xml", true, "xml");
                setContentFileDefaults(cf, mSettings);

                // Becomes true as soon as either of the two contact sources below is created.
                boolean addContainer = false;

                ContentSource cs = cf.addSource(ContactsContract.Contacts.CONTENT_URI,
                        "AndroidContact",
                        mSettings.rawContactsSelection,
                        mSettings.rawContactsSelectionArgs);
                if (cs != null) {
                    cs.sourceType = ContentSourceType.Contacts;
                    // Row counting is registered for the vCard rows only; rows written for raw
                    // contacts are not in contentCountRows.
                    cf.contentCountRows.add("AndroidContact");
                    addContainer = true;
                }

                if (mSettings.enableRawContacts) {
                    // Raw contacts read the Contacts table with no selection; the account filter,
                    // when enabled, is applied per contact in extractContactByLookup and does not
                    // use rawContactsSelection.
                    cs = cf.addSource(ContactsContract.Contacts.CONTENT_URI,
                            "AndroidRawContact",
                            null, null);
                    if (cs != null) {
                        cs.sourceType = ContentSourceType.RawContacts;
                        // The filter list is shared by reference with mSettings, which is this
                        // Extractor's own copy.
                        if (mSettings.enableContactFilter && mSettings.contactFilters != null) {
                            cs.enableFilter = true;
                            cs.filterType = mSettings.contactFilterType;
                            cs.contactFilters = mSettings.contactFilters;
                        }
                        addContainer = true;
                    }
                }

                // Only add the container if there are sources
                if (addContainer) {
                    mContentContainers.add(cc);
                }
            }
        } catch (Exception e) {
        }

        // Call logging
        try {
            // Every call log row with every column, written as AndroidCall rows and counted under
            // that name.
            if (!mSettings.disabledContentTypes.contains(CONTENT_CALL_LOG)) {
                ContentContainer cc = new ContentContainer(
                        CONTENT_CALL_LOG);
                setContentDefaults(cc, mSettings);
                ContentFile cf = cc.addFile("call_log.xml", true, "xml");
                setContentFileDefaults(cf, mSettings);

                // The call log container is kept only when this source was created.
                ContentSource cs = cf.addSource(CallLog.Calls.CONTENT_URI, "AndroidCall", null, null);
                if (cs != null) {
                    cf.contentCountRows.add("AndroidCall");
                    mContentContainers.add(cc);
                }
            }
        } catch (Exception e) {
        }

        // Bookmarks
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_BOOKMARKS)) {
                ContentContainer cc = new ContentContainer(
                        CONTENT_BOOKMARKS);
                setContentDefaults(cc, mSettings);
                ContentFile cf = cc.addFile("bookmarks.xml", true, "xml");
                setContentFileDefaults(cf, mSettings);

                // Two browser bookmark providers are listed and only rows with bookmark = 1 are
                // read. Both row names are registered for counting whenever either source exists;
                // a provider absent from the device is skipped later when its query fails.
                ContentSource browserSource = cf.addSource("content://com.android.browser/bookmarks", "BrowserBookmark", "bookmark = 1", null);
                ContentSource chromeSource = cf.addSource("content://com.android.chrome.browser/bookmarks", "ChromeBookmark", "bookmark = 1", null);
                if (browserSource != null || chromeSource != null) {
                    cf.contentCountRows.add("BrowserBookmark");
                    cf.contentCountRows.add("ChromeBookmark");
                    mContentContainers.add(cc);
                }
            }
        } catch (Exception e) {
        }

        // Messages
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_MESSAGES)) {
                ContentContainer cc = new ContentContainer(
                        CONTENT_MESSAGES);
                setContentDefaults(cc, mSettings);
                ContentFile cf = cc.addFile("messages.xml", true, "xml");
                setContentFileDefaults(cf, mSettings);

                // Messages with MMS attachments as subcontent
                ContentFile attachmentsFile = cc.addFile("attachments.tar", false, "tar");
                setContentFileDefaults(attachmentsFile, mSettings);
                attachmentsFile.subContent = "attachments";

                // Threads, addresses and SMS
                ContentSource threadSource = cf.addSource("content://mms-sms/conversations?simple=true", "AndroidThread", null, null);
                ContentSource addressSource = cf.addSource("content://mms-sms/canonical-addresses", "AndroidAddress", null, null);
                ContentSource smsSource = cf.addSource("content://sms", "AndroidSMS", null, null);

                // MMS
                ContentSource mmsSource = cf.addSource("content://mms", "AndroidMMS", null, null);
                ContentSource mmsPartSource = cf.addSource("content://mms/part", "AndroidMMSPart", null, null);
                // Selects only parts that have a stored data path; its rows take the
                // MMSAttachments branch in extractContent, which never reads rowName.
                ContentSource attachmentSource = attachmentsFile.addSource("content://mms/part", "unused", "_data IS NOT NULL", null);

                // The messages container is kept only when all six sources were created; only
                // thread rows are registered for counting.
                if (threadSource != null && addressSource != null && smsSource != null
                        && mmsSource != null && mmsPartSource != null && attachmentSource != null) {
                    attachmentSource.sourceType = ContentSourceType.MMSAttachments;
                    cf.contentCountRows.add("AndroidThread");
                    mContentContainers.add(cc);
                }
            }
        } catch (Exception e) {
        }

        // Calendar
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_CALENDAR)) {
                ContentContainer cc = new ContentContainer(
                        CONTENT_CALENDAR);
                setContentDefaults(cc, mSettings);
                ContentFile cf = cc.addFile("calendar.xml", true, "xml");
                setContentFileDefaults(cf, mSettings);

                // Only the events source decides whether the calendar container is kept; the
                // attendee and reminder sources are added either way.
                ContentSource eventSource = cf.addSource(CalendarContract.Events.CONTENT_URI, "AndroidCalendarEvent",
                        mSettings.calendarSelection,
                        mSettings.calendarSelectionArgs);

                cf.addSource(CalendarContract.Attendees.CONTENT_URI, "AndroidCalendarAttendee",
                        mSettings.calendarSelection,
                        mSettings.calendarSelectionArgs);

                // Reminders are not filtered by the calendar selection
                cf.addSource(CalendarContract.Reminders.CONTENT_URI, "AndroidCalendarReminder",
                        null, null);

                if (eventSource != null) {
                    cf.contentCountRows.add("AndroidCalendarEvent");
                    mContentContainers.add(cc);
                }
            }
        } catch (Exception e) {
        }

        // Captured images
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_IMAGES)) {
                ContentContainer cc = new ContentContainer(
                        CONTENT_IMAGES);
                setContentDefaults(cc, mSettings);
                ContentFile cf = cc.addFile("images.xml", true, "xml");
                setContentFileDefaults(cf, mSettings);

                // The projection limits image rows to ID, bucket, path, MIME type and size; these
                // rows are all that extractContent writes for images, the image bytes are not
                // read.
                ContentSource cs = cf.addSource(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "AndroidImageExternal",
                        null, null);
                if (cs != null) {
                    final String projection[] = new String[] {
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.MIME_TYPE,
                            MediaStore.Images.Media.SIZE
                    };
                    if (cs != null) {
                        cs.projection = projection;
                    }

                    cf.contentCountRows.add("AndroidImageExternal");
                    mContentContainers.add(cc);
                }
            }
        } catch (Exception e) {
        }

        // Captured videos
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_VIDEOS)) {
                ContentContainer cc = new ContentContainer(
                        CONTENT_VIDEOS);
                setContentDefaults(cc, mSettings);
                ContentFile cf = cc.addFile("videos.xml", true, "xml");
                setContentFileDefaults(cf, mSettings);

                // Video rows use the same six-column projection as images, through the video
                // columns.
                ContentSource cs = cf.addSource(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "AndroidVideoExternal",
                        null, null);
                if (cs != null) {
                    final String projection[] = new String[] {
                            MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.BUCKET_ID,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Video.Media.DATA,
                            MediaStore.Video.Media.MIME_TYPE,
                            MediaStore.Video.Media.SIZE
                    };
                    if (cs != null) {
                        cs.projection = projection;
                    }

                    cf.contentCountRows.add("AndroidVideoExternal");
                    mContentContainers.add(cc);
                }
            }
        } catch (Exception e) {
        }

        // Music
        try {
            if (!mSettings.disabledContentTypes.contains(CONTENT_MUSIC)) {
                ContentContainer cc = new ContentContainer(
                        CONTENT_MUSIC);
                setContentDefaults(cc, mSettings);
                ContentFile cf = cc.addFile("music.xml", true, "xml");
                setContentFileDefaults(cf, mSettings);

                // Only audio rows flagged as music are read, with a four-column projection of ID,
                // path, MIME type and size.
                ContentSource cs = cf.addSource(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "AndroidSongExternal",
                        MediaStore.Audio.Media.IS_MUSIC + " != 0", null);
                if (cs != null) {
                    final String projection[] = new String[] {
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.MIME_TYPE,
                            MediaStore.Audio.Media.SIZE
                    };
                    if (cs != null) {
                        cs.projection = projection;
                    }

                    cf.contentCountRows.add("AndroidSongExternal");
                    mContentContainers.add(cc);
                }
            }
        } catch (Exception e) {
        }
    }

    // Template for additional code to set defaults for all deliveries
    private static void setContentDefaults(ContentContainer cc, Settings settings) {
    }

    // Apply the configured encryption and compression to a content file
    private static void setContentFileDefaults(ContentFile cf, Settings settings) {

        // Maps the enums to the strings the native side receives: None to none, StaticAES to saes,
        // Deflate to deflate. A null setting matches neither test, so the ContentFile defaults
        // saes and deflate stay.
        if (settings.encryptionType == EncryptionType.None) {
            cf.contentEncryption = "none";
        } else {
            if (settings.encryptionType == EncryptionType.StaticAES) {
                cf.contentEncryption = "saes";
            }
        }

        if (settings.compressionType == CompressionType.None) {
            cf.contentCompression = "none";
        } else {
            if (settings.compressionType == CompressionType.Deflate) {
                cf.contentCompression = "deflate";
            }
        }
    }

    /**
     * Cancel an ongoing sync.
     */
    public void cancel() {
        // Sets the flag that extractContent checks before each container, file, source and row,
        // and extractContacts before each contact. The current row finishes first, and this method
        // returns at once without waiting for extraction to stop.
        cancelSync();
    }

    /**
     * Cancel a sync operation, thread safe.
     */
    private synchronized void cancelSync() {
        // Synchronized on this Extractor like extractionCanceledSync, so the write is seen by the
        // extracting thread at its next check.
        mCanceled = true;
    }

    /**
     * Internal log if debug logs are configured.
     * @param s message to print
     */
    private void debugLog(String s) {
        // All three debug helpers log at info level under the libxt tag, each gated by its own
        // Settings flag.
        if (mSettings.debugLogs) {
            Log.i("libxt", s);
        }
    }

    /**
     * Internal attachment related debug log.
     * @param s message to print
     */
    private void debugLogAttachment(String s) {
        if (mSettings.debugLogsAttachmentFiles) {
            Log.i("libxt", s);
        }
    }

    /**
     * Internal row debug log for each row, potentially very excessive.
     * @param s message to print
     */
    private void debugLogRow(String s) {
        if (mSettings.debugLogsRows) {
            Log.i("libxt", s);
        }
    }

    /**
     * Simple helper for clamping a progress value
     * @param d value to clamp
     * @return clamped value
     */
    private double myClamp(double d) {
        // Clamps into 0..1: -0.25 becomes 0.0, 1.2 becomes 1.0 and 0.4 stays 0.4.
        // setProgressHelper relies on it to turn the negative terms of levels given index 0 into
        // zero.
        return (d <= 0.0) ? 0.0 : ((d >= 1.0) ? 1.0 : d);
    }

    /**
     * Extract the contacts as vcard.
     * @param contentResolver to query and find the contact table
     * @param cs contact source definition
     * @param contFile the codec file to write vcard data to
     * @param contentContainerIndex index in current sync, for progress work
     * @param contentFileIndex index in current sync, for progress work
     * @param contentSourceIndex index in current sync, for progress work
     * @param progressContainer contribution to overall progress
     * @param progressFile contribution to overall progress
     * @param progressSource contribution to overall progress
     */
    private void extractContacts(
            ContentResolver contentResolver, ContentSource cs,
            Object contFile,
            int contentContainerIndex, double progressContainer,
            int contentFileIndex, double progressFile,
            int contentSourceIndex, double progressSource) {

        // Resolves the raw contacts selection into contact IDs first, then queries the Contacts
        // table for those IDs and writes one row per contact holding its MIME type, vCard and
        // photo.
        String sel = null;

        // Acquire a list of account specific contact IDs first
        String idList = getValidContactIds(contentResolver, cs);
        // null means the ID query failed and an empty string means it matched nothing; either way
        // this source writes no rows.
        if (idList == null) {
            debugLog("Null contact IDs, skipping contacts extraction");
            return;
        }

        // Empty list (no error) -> no valid contacts
        if (idList.isEmpty()) {
            debugLog("No valid contact IDs, skipping contacts extraction");
            return;
        }

        // Build a selection to limit the query strictly to these contactIDs
        sel = BaseColumns._ID + " IN " + idList;

        // Set up the vcard query and related variables first
        Cursor cur = null;

        debugLog("Will query contacts from " + cs.contentURI.toString());
        try {
            // Projection order matters: column 0 is the lookup key used to build the vCard URI,
            // column 1 the contact ID used for the photo. With IDs 3, 7 and 12 the selection reads
            // _id IN (3, 7, 12).
            cur = contentResolver.query(cs.contentURI,
                    new String[] {
                    ContactsContract.Contacts.LOOKUP_KEY,
                    BaseColumns._ID
            }, sel, null, null);
        } catch (Exception e) {
            Log.i("libxt", "extractContacts exception for " + cs.contentURI.toString());
            return;
        }
        if (cur == null) {
            debugLog("Null cursor from contacts");
            return;
        }

        try {
            // innerProgress is the share of one contact within this source: with 40 contacts each
            // adds 1/40 = 0.025 of the source's slice, while with one contact the share stays 1.0.
            final int cnt = cur.getCount();
            int progressRow = 0;
            double innerProgress = 1.0;
            if (cnt == 0) {
                debugLog("Zero contacts found");
            } else {
                debugLog("" + cnt + " contacts found, will iterate");
                // The content type is reported only when at least one contact was found.
                setProgressContentTypeSync(CONTENT_CONTACTS);
                if (cnt > 1) {
                    innerProgress = 1.0 / cnt;
                }
            }

            // Read buffer shared by every contact; it only grows, so after a large vCard later
            // contacts reuse the bigger array.
            byte[] buf = new byte[4096];

            // Iterate and write data for each row
            while (cur.moveToNext()) {
                debugLogRow("Begin contact " + progressRow);
                // Incremented before setProgressHelper, which treats indices as 1 based, so the
                // first contact reports zero rows done.
                progressRow++;

                setProgressHelper(
                        contentContainerIndex, progressContainer,
                        contentFileIndex, progressFile,
                        contentSourceIndex, progressSource,
                        progressRow, innerProgress);

                // Check early for other thread cancel
                if (extractionCanceledSync()) {
                    break;
                }

                // Rows whose lookup key is null are passed over without writing anything.
                final String lookupKey = cur.getString(0);
                if (lookupKey != null) {
                    Uri contUri = null;
                    String contType = null;
                    AssetFileDescriptor assetFD = null;
                    FileInputStream fisVcard = null;

                    // The vCard URI is the vCard content URI with the lookup key appended as a
                    // path segment.
                    contUri = Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_VCARD_URI,
                            lookupKey);
                    if (contUri != null) {
                        try {
                            // The MIME type is optional; when it is null or cannot be read the row
                            // is written without a mimetype column.
                            contType = contentResolver.getType(contUri);
                            if (contType == null) {
                                contType = null;
                            }
                        } catch (Exception e) {
                            debugLogRow("Exception obtaining MIME type for vCard URI");
                            contType = null;
                        }

                        try {
                            // Up to five attempts to open the vCard; after each failed one the
                            // thread sleeps attempt * 100 ms, that is 0, 100, 200, 300 and 400 ms,
                            // about one second at most. An interrupted sleep lands in the outer
                            // catch and skips this contact.
                            for (int attempt = 0; attempt < 5; attempt++) {
                                try {
                                    assetFD = contentResolver
                                            .openAssetFileDescriptor(contUri, "r");
                                    if (assetFD != null) {
                                        break;
                                    }
                                } catch (Exception e) {
                                    // Just try again in case of transient error
                                }

                                // Back off a bit longer on each attempt
                                Thread.sleep(attempt * 100);
                            }

                            if (assetFD != null) {
                                // A declared length of 0 or less is treated as unknown; a positive
                                // length above the current buffer size grows buf to fit before the
                                // read.
                                int vcardDataLen = (int)assetFD.getDeclaredLength();
                                try {
                                    fisVcard = assetFD.createInputStream();
                                } catch (Exception e) {
                                    fisVcard = null;
                                }
                                if (fisVcard != null) {
                                    try {
                                        if (vcardDataLen > buf.length) {
                                            buf = new byte[vcardDataLen];
                                        }

                                        // Start with a single read attempt into the buffer
                                        int origLen = fisVcard.read(buf);

                                        // Without a declared length, keep reading until the stream ends
                                        int rdLen = origLen;
                                        // With a known length, one read supplies the vCard and
                                        // rdLen is whatever it returned. With no length, reading
                                        // continues: a first read of 4096 bytes gives newLen 8192,
                                        // which is at least buf.length, so an 8192 byte array is
                                        // allocated and the 4096 bytes copied into it.
                                        if (rdLen > 0 && vcardDataLen <= 0) {
                                            // Allocate 2x what we got
                                            byte[] vcardBuf = buf;

                                            // If buf is already larger than twice the first read,
                                            // it is reused as vcardBuf and nothing is copied,
                                            // since the first read already sits at its start.
                                            int newLen = rdLen * 2;

                                            // But if we have buf already bigger than this, use that
                                            if (newLen >= buf.length) {
                                                vcardBuf = new byte[newLen];
                                                System.arraycopy(buf, 0, vcardBuf, 0, origLen);
                                            }

                                            // Read the rest in 4k chunks
                                            byte[] pBuf = new byte[4096];
                                            int pLen = fisVcard.read(pBuf);
                                            while (pLen > 0) {
                                                // When the next chunk does not fit, the array grows
                                                // to twice the needed size: with rdLen 8192 and pLen
                                                // 4096 the 12288 bytes exceed 8192, so a 24576 byte
                                                // array receives the old data and the new chunk.
                                                if ((rdLen + pLen) > vcardBuf.length) {
                                                    // Make more room in vcardBuf
                                                    byte[] oldVcardBuf = vcardBuf;
                                                    vcardBuf = new byte[2 * (rdLen + pLen)];
                                                    System.arraycopy(oldVcardBuf, 0, vcardBuf, 0, rdLen);
                                                    System.arraycopy(pBuf, 0, vcardBuf, rdLen, pLen);
                                                } else {
                                                    System.arraycopy(pBuf, 0, vcardBuf, rdLen, pLen);
                                                }
                                                rdLen += pLen;
                                                pLen = fisVcard.read(pBuf);
                                            }

                                            // buf keeps the grown array, so the write below and
                                            // later contacts use it.
                                            buf = vcardBuf;
                                        }

                                        // A vCard with no bytes read writes no row at all.
                                        if (rdLen > 0) {
                                            debugLogRow("Writing vcard for contact");

                                            // Row layout: optional mimetype string, vcard blob of
                                            // rdLen bytes, then an optional photo blob, closed by
                                            // inputEndRow.
                                            inputBeginRow(contFile, cs.rowName);
                                            if (contType != null) {
                                                inputStringColumn(contFile, "mimetype", contType);
                                            }
                                            inputBlobColumnLength(contFile, "vcard", buf, rdLen);

                                            // Open the full size photo, if any
                                            try {
                                                // Cursor column 1 is the contact ID; the photo is
                                                // looked up through the contact URI with the
                                                // full-size image requested.
                                                Uri contactUri = ContentUris
                                                        .withAppendedId(ContactsContract.Contacts.CONTENT_URI, cur
                                                                .getLong(1));
                                                if (contactUri != null) {
                                                    InputStream photoDataStream = ContactsContract.Contacts
                                                            .openContactPhotoInputStream(contentResolver, contactUri, true);
                                                    if (photoDataStream != null) {
                                                        try {
                                                        // The photo is gathered in memory first so the photo
                                                        // column is written only when at least one byte was
                                                        // read; any photo failure leaves the row without a
                                                        // photo but the row is still ended.
                                                        ByteArrayOutputStream photoBuf = new ByteArrayOutputStream();
                                                        byte[] photoTmpBuf = new byte[4096];
                                                        int photoLen = photoDataStream.read(photoTmpBuf);
                                                        while (photoLen > 0) {
                                                            photoBuf.write(photoTmpBuf, 0, photoLen);
                                                            photoLen = photoDataStream.read(photoTmpBuf);
                                                        }

                                                        photoBuf.flush();
                                                        if (photoBuf.size() > 0) {
                                                            byte[] photoBytes = photoBuf.toByteArray();
                                                            if (photoBytes != null && photoBytes.length > 0) {
                                                                inputBlobColumn(contFile, "photo", photoBytes);
                                                            }
                                                        }
                                                        } finally {
                                                            // Closed in finally so a read error does not leave
                                                            // the photo stream open.
                                                            photoDataStream.close();
                                                        }
                                                    }
                                                }
                                            } catch (Exception e5) {
                                                // Ignore
                                            }

                                            inputEndRow(contFile);
                                        }
                                    } catch (Exception e) {
                                        // Ignore, the stream is closed below
                                    }

                                    // The vCard stream and then the descriptor are closed after
                                    // each contact, whether or not its row was written.
                                    try {
                                        fisVcard.close();
                                    } catch (Exception e) {
                                    }
                                }
                                try {
                                    assetFD.close();
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                            // Just ignore in case of exceptions
                        }
                    }
                }
            }
        } catch (Exception e2) {
            // An exception outside the per-contact handlers ends the remaining contacts; the
            // cursor is still closed below.
            Log.i("libxt", "extractContacts exception during vcard extraction");
        }

        // Clean out after use
        try {
            cur.close();
        } catch (Exception e) {
        }
    }

    /**
     * Extract a row given the contact's lookupkey. The first query reads the
     * account columns (used for filtering), the second the entity data rows.
     *
     * @param cr to extract data from
     * @param contFile to write data to
     * @param cs contact source definition
     * @param contactID id to get data for
     * @param lookupKey (semi)stable lookup for contacts, use this
     * @return true if a row was started for the contact
     */
    private boolean extractContactByLookup(
            ContentResolver cr, Object contFile, ContentSource cs,
            long contactID, String lookupKey) {

        // The entity directory of the lookup URI is queried twice: pass 0 reads the account
        // columns, applies the filter and opens the contact row, pass 1 writes the data rows
        // inside it. Pass 1 does not run once the filter has skipped the contact.
        Uri contLookupUri = ContactsContract.Contacts.getLookupUri(
                contactID, lookupKey);
        Uri contUri = Uri.withAppendedPath(contLookupUri,
                    ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);

        // skipContact stops the loop before pass 1; foundRows records that pass 0 opened the outer
        // contact row, which must be closed after the photo.
        boolean skipContact = false;
        boolean foundRows = false;

        debugLog("Will attempt to query contact data from URI " + contUri.toString());

        for (int tryScheme = 0; tryScheme < 2 && !skipContact; tryScheme++) {
            String[] fields = null;
            final String[] accountFields = new String[] {
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                    ContactsContract.RawContacts.ACCOUNT_NAME,
                    ContactsContract.Contacts.STARRED
            };
            final String[] dataFields = new String[] {
                    ContactsContract.Contacts.Entity.MIMETYPE,
                    ContactsContract.Contacts.Entity.DATA1,
                    ContactsContract.Contacts.Entity.DATA2,
                    ContactsContract.Contacts.Entity.DATA3,
                    ContactsContract.Contacts.Entity.DATA4,
                    ContactsContract.Contacts.Entity.DATA5,
                    ContactsContract.Contacts.Entity.DATA6,
                    ContactsContract.Contacts.Entity.DATA7,
                    ContactsContract.Contacts.Entity.DATA8,
                    ContactsContract.Contacts.Entity.DATA9,
                    ContactsContract.Contacts.Entity.DATA10,
                    ContactsContract.Contacts.Entity.DATA11,
                    ContactsContract.Contacts.Entity.DATA12,
                    ContactsContract.Contacts.Entity.DATA13,
                    ContactsContract.Contacts.Entity.DATA14,
                    ContactsContract.Contacts.Entity.DATA15
            };

            // Pass 0 asks only for account type, account name and starred; pass 1 asks for the
            // MIME type and the fifteen data columns.
            if (tryScheme == 0) {
                fields = accountFields;
            } else {
                fields = dataFields;
            }

            Cursor cur = null;
            try {
                cur = cr.query(contUri, fields, null, null, null);
            } catch (Exception e) {
                Log.i("libxt", "Exception for " + contUri.toString());
                Log.i("libxt", "", e);
                // A failed or null query skips only this pass; the other pass still runs.
                continue;
            }

            if (cur == null) {
                debugLog("Null cursor for " + contUri.toString());
                continue;
            }

            debugLog("Cursor ready");
            try {
                final int cnt = cur.getCount();
                int progressRow = 0;
                if (cnt <= 0) {
                    debugLog("No content available, row count = " + cnt);
                } else {
                    debugLog("" + cnt + " rows in cursor");
                    final String[] columnNames = cur.getColumnNames();
                    final int columnCount = cur.getColumnCount();

                    while (cur.moveToNext()) {
                        debugLogRow("Begin content row " + progressRow);
                        progressRow++;

                        // In pass 0 the filter decides first; a skipped contact writes nothing and
                        // the method returns false.
                        if (tryScheme == 0) {
                            // Look for an excluded account, bail if found
                            skipContact = skipContactByFilter(cur, cs);
                            if (skipContact) {
                                break;
                            }

                            // Begin the contact row and its raw data part
                            inputBeginRow(contFile, cs.rowName);
                            // Opens the outer contact row, then a ContactRawData dictionary row
                            // for the account columns. The dictionary row is closed by the
                            // inputEndRow after the column loop; the contact row stays open until
                            // after the photo.
                            foundRows = true;
                            inputBeginDictionaryRow(contFile, "ContactRawData");
                            foundRows = true;
                        } else {
                            // Use a named list for each data row
                            inputBeginDictionaryRow(contFile, "ContactEntityRow");
                        }

                        // In pass 1 every data row sits in its own ContactEntityRow dictionary row
                        // inside the open contact row. An exception at any column stops the
                        // remaining columns of that row, but the row is still closed.
                        for (int colNo = 0; colNo < columnCount; colNo++) {
                            try {
                                // Leave out data columns in the account scheme
                                final String colName = columnNames[colNo];
                                // In scheme 0 the cursor may return data columns as well, so
                                // anything named in dataFields is dropped to keep only the
                                // account-level values.
                                if (tryScheme == 0) {
                                    boolean foundCol = false;

                                    for (int i = 0; i < dataFields.length; i++) {
                                        if (colName.equals(dataFields[i])) {
                                            foundCol = true;
                                            break;
                                        }
                                    }

                                    if (foundCol) {
                                        continue;
                                    }
                                }

                                if (cur.isNull(colNo)) {
                                    inputNullColumn(contFile, colName);
                                } else {
                                    // Cursor types map to the matching native input: integer to
                                    // long, float to double, string and blob as they are.
                                    // FIELD_TYPE_NULL cannot reach here after isNull, and any
                                    // other type writes nothing.
                                    final int colType = cur.getType(colNo);

                                    switch (colType) {
                                    case Cursor.FIELD_TYPE_INTEGER:
                                        inputLongColumn(contFile, colName, cur.getLong(colNo));
                                        break;

                                    case Cursor.FIELD_TYPE_FLOAT:
                                        inputDoubleColumn(contFile, colName, cur.getDouble(colNo));
                                        break;

                                    case Cursor.FIELD_TYPE_STRING:
                                        inputStringColumn(contFile, colName, cur.getString(colNo));
                                        break;

                                    case Cursor.FIELD_TYPE_BLOB:
                                        inputBlobColumn(contFile, colName, cur.getBlob(colNo));
                                        break;

                                    case Cursor.FIELD_TYPE_NULL:
                                        // Fall through
                                    default:
                                        break;
                                    }
                                }
                            } catch (Exception e4) {
                                // Handle all exceptions as breaks
                                break;
                            }
                        }

                        // Closes the dictionary row opened for this cursor row.
                        inputEndRow(contFile);

                        // Only the first row is used in the account scheme
                        if (tryScheme == 0) {
                            // Pass 0 uses only the first account row, so a contact with several
                            // raw contacts is filtered by whichever the provider returns first.
                            break;
                        }
                    }
                }
            } catch (Exception e2) {
                debugLog("Exception during cursor iteration");
            }

            debugLog("Will close cursor");
            // Clean out after use
            try {
                // The cursor is closed after each pass, including when iteration threw.
                cur.close();
            } catch (Exception e) {
            }
        }

        // The photo is read through the lookup URI at full size and written as DisplayPhoto into
        // the open contact row before inputEndRow closes it; photo errors leave the row without
        // it.
        if (foundRows) {
            // From the lookup URI we can connect to the photo, if any
            try {
                InputStream isPhoto = ContactsContract.Contacts.
                        openContactPhotoInputStream(cr, contLookupUri, true);
                if (isPhoto != null) {
                    try {
                    ByteArrayOutputStream baDataPhoto = new ByteArrayOutputStream();
                    byte[] tmpBuf = new byte[4096];
                    int photoLen = isPhoto.read(tmpBuf);
                    while (photoLen > 0) {
                        baDataPhoto.write(tmpBuf, 0, photoLen);
                        photoLen = isPhoto.read(tmpBuf);
                    }

                    baDataPhoto.flush();
                    if (baDataPhoto.size() > 0) {
                        // Write the photo data
                        byte[] photoData = baDataPhoto.toByteArray();
                        if (photoData != null) {
                            if (photoData.length > 0) {
                                inputBlobColumn(contFile, "DisplayPhoto", photoData);
                            }
                        }
                    }
                    } finally {
                        isPhoto.close();
                    }
                }
            } catch (Exception e) {
            }
            inputEndRow(contFile);
        }

        // True only when pass 0 opened a contact row.
        return foundRows;
    }

    /**
     * Does account type filtering for contacts.
     * Include: skip unless a filter matches. Exclude: skip if a filter matches.
     * @param cur contact cursor to inspect (must be at valid position)
     * @param cs contact source raw
     * @return true if the contact should be skipped
     */
    private boolean skipContactByFilter(Cursor cur, ContentSource cs) {
        // No filter means no skipping. With IncludeMatches skip starts true and the first matching
        // filter clears it; with ExcludeMatches the first matching filter sets it. A filter
        // matches on type and name when both are set, otherwise on whichever one is set.
        boolean skip = false;
        if (cs.enableFilter) {
            try {
                // If reading either account column throws, skip is still false, so the contact is
                // kept.
                String accType = cur.getString(cur.getColumnIndex(
                        ContactsContract.RawContacts.ACCOUNT_TYPE));
                String accName = cur.getString(cur.getColumnIndex(
                        ContactsContract.RawContacts.ACCOUNT_NAME));

                if (cs.filterType == ContentFilterType.IncludeMatches) {
                    // Skip until a filter matches
                    skip = true;
                    // For example, with filters {type A} and {type B, name x} and a contact of
                    // type B, name x, the first filter leaves skip true, the second sets it false
                    // and stops the loop, so the contact is kept. With an empty list, skip stays
                    // true.
                    for (ContactFilter cf : cs.contactFilters) {
                        // Test for exact type and name match in one go if possible
                        // or separately on type or name
                        if (cf.accountType != null && cf.accountName != null) {
                            skip = !(cf.accountType.equals(accType) &&
                                    cf.accountName.equals(accName));
                        } else if (cf.accountType != null) {
                            skip = !cf.accountType.equals(accType);
                        } else if (cf.accountName != null) {
                            skip = !cf.accountName.equals(accName);
                        }
                        if (!skip) {
                            break;
                        }
                    }
                } else if (cs.filterType == ContentFilterType.ExcludeMatches) {
                    // Just exclude on type or account name match as such
                    for (ContactFilter cf : cs.contactFilters) {
                        // Test for exact type and name match in one go if possible
                        // or separately on type or name
                        if (cf.accountType != null && cf.accountName != null) {
                            // With ExcludeMatches, a filter with type B and name x drops only a
                            // contact with both values; a filter with type B alone drops any
                            // contact of type B, whatever its name.
                            skip = cf.accountType.equals(accType) &&
                                    cf.accountName.equals(accName);
                        } else if (cf.accountType != null) {
                            skip = cf.accountType.equals(accType);
                        } else if (cf.accountName != null) {
                            skip = cf.accountName.equals(accName);
                        }
                        if (skip) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Just let it run
            }
        }

        return skip;
    }

    /**
     * Get the list of valid contact IDs for a given filter criteria.
     * @param cr content resolver to query raw contacts from
     * @param cs contact source definition
     * @return null on error, or sql (...) compatible list as string
     */
    private String getValidContactIds(ContentResolver cr, ContentSource cs) {
        // Returns null when the query throws or yields no cursor, an empty string when it matches
        // no rows, otherwise a parenthesized ID list. A contact backed by several raw contacts
        // appears more than once, which an IN list accepts.
        String rList = null;

        debugLog("Will query for valid contact IDs from " + ContactsContract.RawContacts.CONTENT_URI.toString());

        // Set up the contact ID query and related variables first
        Cursor cur = null;
        try {
            // cs.selection and cs.selectionArgs, i.e. rawContactsSelection and its arguments,
            // filter the raw contacts table here and not the Contacts table that extractContacts
            // reads later.
            cur = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] {
                    ContactsContract.RawContacts.CONTACT_ID
            }, cs.selection, cs.selectionArgs, null);
        } catch (Exception e) {
            Log.i("libxt", "getValidContactIds exception for " +
                    ContactsContract.RawContacts.CONTENT_URI.toString());
            return null;
        }

        if (cur == null) {
            debugLog("null cursor for contact IDs");
            return null;
        }

        try {
            StringBuilder sbrList = null;
            final int cnt = cur.getCount();

            if (cnt == 0) {
                debugLog("No valid contact IDs found");
                rList = "";
            } else {
                debugLog("Found " + cnt + " valid contact IDs, building selection");

                // IDs 3, 7, 7 and 12 give (3, 7, 7, 12): the first ID opens the parenthesis and
                // each later one is preceded by a comma and a space.
                while (cur.moveToNext()) {
                    long contactID = cur.getLong(0);

                    if (sbrList == null) {
                        sbrList = new StringBuilder();
                        sbrList.append("(");
                        sbrList.append(contactID);
                    } else {
                        sbrList.append(", ");
                        sbrList.append(contactID);
                    }
                }

                // If the count was positive but no row could be read, sbrList stays null and null
                // is returned, which the caller treats like an error.
                if (sbrList != null) {
                    sbrList.append(")");
                    rList = sbrList.toString();
                }
            }
        } catch (Exception e) {
            Log.i("libxt", "Exception for " +
                    ContactsContract.RawContacts.CONTENT_URI.toString());
            return null;
        }

        // Clean out after use
        try {
            cur.close();
        } catch (Exception e) {
        }

        return rList;
    }

    /**
     * Run the extraction synchronously on the calling thread.
     * @param context application/service context
     * @return success/error flag
     */
    public Result extractContent(Context context) {

        // Make sure progress retains defaults to protect from re-entry
        setProgressSync(0);
        setProgressContentTypeSync("");

        // Result starts as UNKNOWN and every return sets it: ERROR_SETUP_INCOMPLETE for a null
        // context, ERROR when the resolver or native session is missing, then CANCELED or SUCCESS.
        Result extractResult = new Result();
        if (context == null) {
            Log.i("libxt", "extractContent error null context supplied");
            extractResult.result = Result.ERROR_SETUP_INCOMPLETE;
            return extractResult;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Log.i("libxt", "extractContent error failed to get content resolver");
            extractResult.result = Result.ERROR;
            return extractResult;
        }

        // For visibility, manifest needs removing and rescan first of all
        String outputFileName = mSettings.targetDirectory;
        // Fall back to not changing externally supplied paths
        if (outputFileName.length() > 0) {
            // A slash is added unless the directory already ends with one, so /sdcard/out becomes
            // /sdcard/out/manifest.xml; an empty directory gives just manifest.xml.
            // targetDirectory must not be null.
            if (outputFileName.charAt(outputFileName.length() - 1) != '/') {
                outputFileName += '/';
            }
        }
        outputFileName += "manifest.xml";
        // The old manifest is deleted and the scanner notified before the session starts; the
        // manifest path is also the first entry scanned at the end.
        removeAndScanFile(context, outputFileName);

        // Set up device info, and make an attempt to fill it
        DeviceInfo di = null;
        // DeviceInfo only reads Build fields, so di is null only if its constructor throws; then
        // empty strings stand in for all six device fields.
        try {
            di = new DeviceInfo();
        } catch (Exception e) {
        }

        Log.i("libxt", "Extractor.extractContent version " + "2.0.0.4");
        Object contentSession;
        if (di != null) {
            contentSession = xtextCreateContentSession(
                    mSettings.targetDirectory,
                    mSettings.appName, mSettings.appVersion, "2.0.0.4",
                    di.version, di.api, di.manufacturer, di.model, di.product, di.build);
        } else {
            contentSession = xtextCreateContentSession(
                    mSettings.targetDirectory,
                    mSettings.appName, mSettings.appVersion, "2.0.0.4",
                    "", "", "", "", "", "");
        }

        // Without a session nothing is written, and the files are not scanned again at the end.
        if (contentSession == null) {
            Log.i("libxt", "extractContent error failed to create content session");
            extractResult.result = Result.ERROR;
            return extractResult;
        }

        // Make a list in the order it is created in native
        ArrayList<String> outputFileNames = new ArrayList<String>();
        // Kept in the order files are created: the manifest first, then every content file whose
        // native start succeeded.
        outputFileNames.add(outputFileName);

        int progressCount = 0;
        // Each container gets an equal share: with 8 containers progressContainer is 0.125, and
        // files, sources and rows are split the same way inside that share.
        double progressContainer = 1.0;

        if (mContentContainers.size() > 1) {
            progressContainer = 1.0 / mContentContainers.size();
        }

        for (ContentContainer cc : mContentContainers) {
            // Counters are incremented before setProgressHelper, which subtracts one, so entering
            // the third of 8 containers reports 2 * 0.125 = 0.25.
            progressCount++;
            setProgressHelper(
                    progressCount, progressContainer,
                    0, 0,
                    0, 0,
                    0, 0);

            // Check early for other thread cancel
            if (extractionCanceledSync()) {
                // A cancel seen at any level breaks that loop; the enclosing loops see the flag at
                // their next check, so handles are still released innermost first and the session
                // is destroyed.
                break;
            }

            debugLog("Begin extract " + cc.contentType);

            // A null content handle skips the whole container with a log entry and the loop moves
            // on to the next one.
            Object contentSetHandle = xtextNewContent(contentSession, cc.contentType, cc.contentVersion);
            if (contentSetHandle != null) {
                int progressFiles = 0;
                double progressFile = 1.0;

                if (cc.contentFiles.size() > 1) {
                    progressFile = 1.0 / cc.contentFiles.size();
                }

                // Loop through and dump content files one by one
                debugLog("" + cc.contentFiles.size() + " content files for " + cc.contentType);
                for (ContentFile cf : cc.contentFiles) {
                    debugLog("Begin file " + progressFiles + " named " + cf.fileName);
                    progressFiles++;

                    setProgressHelper(
                            progressCount, progressContainer,
                            progressFiles, progressFile,
                            0, 0,
                            0, 0);

                    // Check early for other thread cancel
                    if (extractionCanceledSync()) {
                        break;
                    }

                    Object contentFileHandle = null;
                    String fileName = mSettings.targetDirectory;
                    if (fileName.length() > 0) {
                        if (fileName.charAt(fileName.length() - 1) != '/') {
                            fileName += '/';
                        }
                    }
                    fileName += cf.fileName;

                    debugLog("Will remove and rescan");

                    // Each output file is deleted and rescanned before its native file is started,
                    // the same way as the manifest.
                    removeAndScanFile(context, fileName);

                    debugLog("Will start native content file");

                    contentFileHandle = xtextStartContentFile(
                            contentSetHandle,
                            cf.fileName,
                            cf.subContent,
                            cf.primaryFile,
                            cf.fileType,
                            cf.contentEncryption,
                            cf.encryptionSalt,
                            cf.contentCompression);

                    // A failed native start leaves that file's sources unread and keeps it out of
                    // the final scan.
                    if (contentFileHandle != null) {
                        // Remember the output file for the final scan
                        outputFileNames.add(fileName);

                        // Enable row counter for this file?
                        if (!cf.contentCountRows.isEmpty()) {
                            for (String cntName : cf.contentCountRows) {
                                // Every registered name is passed before any row goes in.
                                xtextSetRowCounter(contentFileHandle, cntName);
                            }
                        }

                        int progressSources = 0;
                        double progressSource = 1.0;

                        if (cf.contentSources.size() > 1) {
                            // Sources share the file's slice equally; for messages.xml with five
                            // sources each gets 0.2 of it.
                            progressSource = 1.0 / cf.contentSources.size();
                        }
                        debugLog("" + cf.contentSources.size() + " sources for " + cf.fileName);

                        // Complete filling the file given the sources for it
                        for (ContentSource cs : cf.contentSources) {
                            debugLog("Begin content source " + progressSources);
                            progressSources++;

                            setProgressHelper(
                                    progressCount, progressContainer,
                                    progressFiles, progressFile,
                                    progressSources, progressSource,
                                    0, 0);

                            // Check early for other thread cancel
                            if (extractionCanceledSync()) {
                                break;
                            }

                            // Contacts sources go to extractContacts, which runs its own queries;
                            // every other source is queried here with its own projection and
                            // selection.
                            if (cs.sourceType == ContentSourceType.Contacts) {
                                debugLog("Content is contacts");
                                extractContacts(contentResolver, cs, contentFileHandle,
                                        progressCount, progressContainer,
                                        progressFiles, progressFile,
                                        progressSources, progressSource);
                            } else {
                                debugLog("Will attempt to query " + cs.contentURI.toString());

                                Cursor cur = null;
                                try {
                                    cur = contentResolver.query(cs.contentURI,
                                            cs.projection, cs.selection, cs.selectionArgs, null);
                                } catch (Exception e5) {
                                    Log.i("libxt", "Exception for " + cs.contentURI.toString());
                                    // A throwing query skips only this source; there is no cursor
                                    // to close.
                                    continue;
                                }
                                if (cur == null) {
                                    debugLog("Null cursor for " + cs.contentURI.toString());
                                } else {
                                    debugLog("Cursor ready");

                                    try {
                                        final int cnt = cur.getCount();
                                        int progressRow = 0;
                                        double progressRows = 1.0;
                                        // An empty cursor writes nothing and leaves the reported
                                        // content type unchanged.
                                        if (cnt <= 0) {
                                            debugLog("No content available, row count = " + cnt);
                                        } else {
                                            debugLog("" + cnt + " rows in cursor");
                                            setProgressContentTypeSync(cc.contentType);
                                            final String[] columnNames = cur.getColumnNames();
                                            final int columnCount = cur.getColumnCount();

                                            // With 200 rows each row is 1/200 = 0.005 of the
                                            // source's share; a single row keeps 1.0.
                                            if (cnt > 1) {
                                                progressRows /= cnt;
                                            }

                                            // Each part row becomes a file entry rather than a
                                            // row: its _id builds the part URI read for the data,
                                            // and its _data path, shortened below, names the
                                            // entry.
                                            if (cs.sourceType == ContentSourceType.MMSAttachments) {
                                                debugLog("Content is MMS attachments");

                                                // MMS attachments are a special case
                                                byte[] tmpBuf = new byte[4096];
                                                while (cur.moveToNext()) {
                                                    debugLogRow("Begin content row " + progressRow);
                                                    progressRow++;

                                                    setProgressHelper(
                                                            progressCount, progressContainer,
                                                            progressFiles, progressFile,
                                                            progressSources, progressSource,
                                                            progressRow, progressRows);

                                                    // Check early for other thread cancel
                                                    if (extractionCanceledSync()) {
                                                        break;
                                                    }

                                                    // attLen, attFile and attUri are reset per row; a
                                                    // row missing either _id or _data is logged and
                                                    // skipped.
                                                    int attLen = -1;
                                                    String attFile = null;
                                                    Uri attUri = null;

                                                    for (int colNo = 0; colNo < columnCount; colNo++) {
                                                        final String colName = columnNames[colNo];
                                                        if (colName.equals("_id")) {
                                                            attUri = Uri.parse("content://mms/part/"
                                                                    + cur.getLong(colNo));
                                                        } else if (colName.equals("_data")) {
                                                            attFile = cur.getString(colNo);
                                                        }
                                                    }

                                                    if (attUri != null && attFile != null) {
                                                        // A path such as
                                                        // /data/x/com.android.providers.telephony/app_parts/PART_1
                                                        // becomes
                                                        // apps/com.android.providers.telephony/r/app_parts/PART_1;
                                                        // paths without that segment, or ending right after
                                                        // it, are kept as they are.
                                                        int fileIndex = attFile.indexOf("/com.android.providers.telephony/app_parts/");
                                                        if (fileIndex >= 0) {
                                                            fileIndex += "/com.android.providers.telephony/app_parts/".length();
                                                            if (fileIndex < attFile.length()) {
                                                                attFile = "apps/com.android.providers.telephony/r/app_parts/" +
                                                                        attFile.substring(fileIndex);
                                                            }
                                                        }

                                                        boolean mmsOk = false;
                                                        debugLogAttachment("Will read attachment");
                                                        try {
                                                            AssetFileDescriptor mmsFD = contentResolver.
                                                                    openAssetFileDescriptor(attUri, "r");

                                                            // attLen is the descriptor's length cast to int;
                                                            // parts with a length of 0 or less are not read and
                                                            // write no entry.
                                                            attLen = (int)mmsFD.getLength();
                                                            debugLogAttachment("Attachment file descriptor opened with size " + attLen);

                                                            if (attLen > 0) {
                                                                try {
                                                                    debugLogAttachment("Will create input stream");
                                                                    FileInputStream mmsFIS = mmsFD.createInputStream();
                                                                    debugLogAttachment("Input stream created, will read data");

                                                                    int mmsTotal = 0;
                                                                    try {
                                                                        int mmsRd = mmsFIS.read(tmpBuf);
                                                                        while (mmsRd > 0) {
                                                                            if (!mmsOk) {
                                                                                // The entry is begun on the first non-empty read,
                                                                                // with the size already known, so a part that yields
                                                                                // no data writes no entry at all; the date argument
                                                                                // is a fixed constant.
                                                                                inputBeginFile(contentFileHandle, attFile, attLen, 1234567890L);
                                                                                mmsOk = true;
                                                                            }
                                                                            inputWriteData(contentFileHandle, tmpBuf, mmsRd);
                                                                            mmsTotal += mmsRd;

                                                                            mmsRd = mmsFIS.read(tmpBuf);
                                                                        }

                                                                        debugLogAttachment("Attachment file data read, total " + mmsTotal + " bytes written to extracted data");
                                                                    } catch (Exception e6) {
                                                                        debugLogAttachment("Exception during reading attachment file data");
                                                                    }

                                                                    // Is the data we got shy of the expected length? if so pad it
                                                                    if (mmsOk) {
                                                                        // If fewer bytes arrived than attLen, the remainder
                                                                        // is filled so the data written matches the size
                                                                        // given to inputBeginFile: with attLen 10000 and
                                                                        // 1000 bytes read, 9000 bytes follow as 4096, 4096
                                                                        // and 808. The filler is tmpBuf's current contents.
                                                                        if (mmsTotal < attLen && attLen > 0 && mmsTotal >= 0) {
                                                                            Log.i("libxt", "Error writing MMS part, padding...");
                                                                            mmsTotal = attLen - mmsTotal;
                                                                            while (mmsTotal > 0) {
                                                                                if (mmsTotal > tmpBuf.length) {
                                                                                    inputWriteData(contentFileHandle, tmpBuf, tmpBuf.length);
                                                                                    mmsTotal -= tmpBuf.length;
                                                                                } else {
                                                                                    inputWriteData(contentFileHandle, tmpBuf, mmsTotal);
                                                                                    mmsTotal = 0;
                                                                                }
                                                                            }
                                                                        }
                                                                    } else {
                                                                        debugLogAttachment("Attachment file was skipped");
                                                                    }

                                                                    mmsFIS.close();
                                                                } catch (Exception e4) {
                                                                    debugLogAttachment("Exception reading attachment data");
                                                                }
                                                            }

                                                            mmsFD.close();
                                                        } catch (Exception e4) {
                                                            debugLogAttachment("Exception in attachment file");
                                                        }
                                                    } else {
                                                        debugLogAttachment("Failed to get filename and URI for attachment");
                                                    }
                                                }

                                                debugLog("MMS attachment rows complete");
                                            } else {
                                                // Every other source writes one row per cursor row,
                                                // apart from raw contacts, which are handed off
                                                // below.
                                                while (cur.moveToNext()) {
                                                    debugLogRow("Begin content row " + progressRow);
                                                    progressRow++;

                                                    setProgressHelper(
                                                            progressCount, progressContainer,
                                                            progressFiles, progressFile,
                                                            progressSources, progressSource,
                                                            progressRow, progressRows);

                                                    // Check early for other thread cancel
                                                    if (extractionCanceledSync()) {
                                                        break;
                                                    }

                                                    // Raw contacts are extracted per contact lookup key
                                                    if (cs.sourceType == ContentSourceType.RawContacts) {
                                                        try {
                                                            long contactID = cur.getLong(cur
                                                                    .getColumnIndex(ContactsContract.Contacts._ID));
                                                            String lookupKey = cur.getString(cur
                                                                    .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                                                            // A missing or empty lookup key skips the contact.
                                                            if (lookupKey != null) {
                                                                if (lookupKey.length() > 0) {

                                                                    // Dump all rows for this contact
                                                                    extractContactByLookup(contentResolver,
                                                                            contentFileHandle, cs,
                                                                            contactID, lookupKey);
                                                                }
                                                            }
                                                        } catch (Exception e1) {
                                                            // Just go on if a single contact fails
                                                        }

                                                        continue;
                                                    }

                                                    // Try to begin our rows
                                                    inputBeginRow(contentFileHandle, cs.rowName);

                                                    // One row per cursor row under the source's rowName,
                                                    // with columns in cursor order, each keyed by its
                                                    // column name; an exception at a column ends the
                                                    // column loop early but the row is still closed.
                                                    for (int colNo = 0; colNo < columnCount; colNo++) {
                                                        try {
                                                            final String colName = columnNames[colNo];

                                                            if (cur.isNull(colNo)) {
                                                                inputNullColumn(contentFileHandle, colName);
                                                            } else {
                                                                final int colType = cur.getType(colNo);

                                                                switch (colType) {
                                                                case Cursor.FIELD_TYPE_INTEGER:
                                                                    inputLongColumn(contentFileHandle, colName,
                                                                            cur.getLong(colNo));
                                                                    break;

                                                                case Cursor.FIELD_TYPE_FLOAT:
                                                                    inputDoubleColumn(contentFileHandle, colName,
                                                                            cur.getDouble(colNo));
                                                                    break;

                                                                case Cursor.FIELD_TYPE_STRING:
                                                                    inputStringColumn(contentFileHandle, colName,
                                                                            cur.getString(colNo));
                                                                    break;

                                                                case Cursor.FIELD_TYPE_BLOB:
                                                                    inputBlobColumn(contentFileHandle, colName,
                                                                            cur.getBlob(colNo));
                                                                    break;

                                                                case Cursor.FIELD_TYPE_NULL:
                                                                    // Fall through
                                                                default:
                                                                    break;
                                                                }
                                                            }
                                                        } catch (Exception e4) {
                                                            // Handle all exceptions as breaks
                                                            break;
                                                        }
                                                    }

                                                    // End the row
                                                    inputEndRow(contentFileHandle);
                                                }
                                            }
                                        }
                                    } catch (Exception e2) {
                                        // An exception while iterating abandons the rest of this
                                        // source's rows; the cursor is closed and the next source
                                        // starts.
                                        debugLog("Exception during cursor iteration");
                                    }

                                    debugLog("Will close cursor for " + cs.contentURI.toString());
                                    // Clean out after use
                                    try {
                                        cur.close();
                                    } catch (Exception e) {
                                    }
                                    debugLog("Cursor closed");
                                }
                            }
                        }

                        debugLog("Will release native content file");
                        // Released after the file's sources, also after a cancel, before the next
                        // file is started.
                        xtextReleaseContentFile(contentFileHandle);
                    } else {
                        debugLog("Error native file setup failed for " + cf.fileName);
                    }
                }

                debugLog("Will release native content container");
                // Released after all files of the container have been handled.
                xtextReleaseContent(contentSetHandle);
            } else {
                debugLog("Error native setup failed for " + cc.contentType);
            }
        }

        debugLog("Will destroy content session");
        // Destroy the entire session
        xtextDestroyContentSession(contentSession);

        // Short pause after destroying the session
        try {
            // Pauses 10 ms after destroying the session, before the cancel check and the final
            // scan.
            Thread.sleep(10);
        } catch (Exception e1) {
        }

        // Canceled runs skip the final scan; completed runs wait 100 ms and then scan the manifest
        // and each started file. SUCCESS is also returned when some containers or files failed
        // native setup, since those failures are only logged.
        if (extractionCanceledSync()) {
            debugLog("Extraction was canceled, exiting");
            extractResult.result = Result.CANCELED;
        } else {
            debugLog("Extraction was completed, will scan files");
            // Rescan all output files after a short delay
            try {
                Thread.sleep(100);
            } catch (Exception e1) {
            }

            for (String s : outputFileNames) {
                debugLog("Output file " + s);
                // Paths are scanned one after another, so the final scan can take up to about 540
                // ms per file.
                scanFile(context, s);
            }

            extractResult.result = Result.SUCCESS;
        }

        debugLog("All done");
        setProgressContentTypeSync("");
        // Progress ends at 1.0 and the content type at empty for both canceled and completed runs.
        setProgressSync(1.0);

        return extractResult;
    }

    /**
     * Helper for processing sync progress for each and every level.
     * Level progress is 1 based, containers, files and then sources.
     *
     * @param progressContainerIndex 1 based
     * @param progressContainerValue relative progress within all containers
     * @param progressFileIndex 1 based
     * @param progressFileValue relative progress within all files of this container
     * @param progressSourceIndex 1 based
     * @param progressSourceValue relative progress within all sources
     * @param progressContentIndex 1 based
     * @param progressContentValue relative progress within all content of this source
     */
    private void setProgressHelper(
            int progressContainerIndex, double progressContainerValue,
            int progressFileIndex, double progressFileValue,
            int progressSourceIndex, double progressSourceValue,
            int progressContentIndex, double progressContentValue) {
        // Level progress is 1 based always
        progressContainerIndex--;
        // For container 2 of 4 (0.25), file 1 of 2 (0.5), source 3 of 4 (0.25) and row 5 of 10
        // (0.1), the decremented indices give 0.25, plus 0, plus 0.5 * 0.5 * 0.25 = 0.0625, plus
        // 0.4 * 0.25 * 0.5 * 0.25 = 0.0125, a total of 0.325.
        progressFileIndex--;
        progressSourceIndex--;
        progressContentIndex--;

        // Each term is clamped before scaling, so a level never exceeds its parent's slice, and
        // the sum is clamped again; a level passed as index 0 and value 0 adds nothing, which is
        // how callers report coarser levels.
        double progress = 0
                + myClamp(progressContainerIndex * progressContainerValue)
                + myClamp(progressFileIndex * progressFileValue) *
                    progressContainerValue
                + myClamp(progressSourceIndex * progressSourceValue) *
                    progressFileValue * progressContainerValue
                + myClamp(progressContentIndex * progressContentValue) *
                    progressSourceValue * progressFileValue * progressContainerValue;

        setProgressSync(myClamp(progress));
    }

    /**
     * Set progress safely across threads.
     * @param value progress 0..1
     */
    private synchronized void setProgressSync(double value) {
        // Written by the extracting thread and read by getProgress on others; both sides
        // synchronize on this Extractor.
        mProgress = value;
    }

    /**
     * Get the current progress, safe across threads.
     * @return progress 0..1
     */
    public double getProgress() {
        // Can be polled from any thread; values run from 0 to 1 and drop back to 0 when
        // extractContent starts again.
        return getProgressSync();
    }

    /**
     * Read the thread safe progress variable in a an atomic bit of code.
     * @return the current progress value
     */
    private synchronized double getProgressSync() {
        return mProgress;
    }

    /**
     * Internal save of progress content type.
     * @param value the type we're working on
     */
    private synchronized void setProgressContentTypeSync(String value) {
        mProgressContentType = value;
        // Logs every change whatever debugLogs says; it is called at most once per source, not per
        // row.
        Log.i("libxt", "Content type = " + value);
    }

    /**
     * See what the extractor is doing right now.
     * @return content type we're working on
     */
    public String getProgressContentType() {
        // Returns an empty string before the first source with rows and after extraction ends.
        return getProgressContentTypeSync();
    }

    /**
     * Read the thread safe progress content type variable
     * in a an atomic bit of code.
     * @return the current type we're working on
     */
    private synchronized String getProgressContentTypeSync() {
        return mProgressContentType;
    }

    /* Helper to check extraction cancellation */
    private synchronized boolean extractionCanceledSync() {
        // Read at every loop level and per row; once true it stays true for this instance.
        return mCanceled;
    }

    /**
     * Remove the file with low level delete, followed by a short sleep.
     * Then trigger a Media Scan refresh.
     * @param context to remove file
     * @param path to file to remove and rescan
     */
    private void removeAndScanFile(Context context, String path) {
        // Only a regular file is deleted; a directory at that path is left. The scan runs even
        // when nothing was deleted, and with the two 100 ms pauses each call takes at least 200 ms
        // plus the scan wait.
        try {
            File f = new File(path);
            if (f != null) {
                if (f.exists()) {
                    if (f.isFile()) {
                        debugLog("File exists, will delete");
                        f.delete();
                    }
                }
            }

            // Short pause after deleting the old file
            Thread.sleep(100);
        } catch (Exception e1) {
        }

        scanFile(context, path);

        try {
            // Short pause after scanning the file
            Thread.sleep(100);
        } catch (Exception e1) {
        }
    }

    /**
     * Scan a file with the media scanner and wait briefly for completion.
     * Errors are ignored.
     * @param context to rescan file in
     * @param path to full file name, as a single complete absolute path
     */
    private void scanFile(Context context, String path) {
        // Blocks for up to 500 ms waiting for the scanner callback and then 40 ms more; no MIME
        // types are given, and any exception, including an interrupted pause, is swallowed.
        try {
            debugLog("Will scan file");
            MediaScanListener scanListener = new MediaScanListener();
            MediaScannerConnection.scanFile(context, new String [] {
                    path
            }, null, scanListener);
            debugLog("Scan started");
            scanListener.waitComplete();
            debugLog("Scan completed");

            // Short pause after the scan
            Thread.sleep(40);
        } catch (Exception e) {
        }
    }

    /**
     * Helper to track device information in simple variables, just a record holder.
     */
    private static class DeviceInfo {
        public String version;
        public String api;
        public String manufacturer;
        public String model;
        public String product;
        public String build;

        /**
         * Each field falls back to an empty string when its Build value is null or reading it
         * throws; api is SDK_INT as text, so 29 becomes "29", and build comes from Build.DISPLAY.
         */
        public DeviceInfo() {
            this.version = "";
            this.api = "";
            this.manufacturer = "";
            this.model = "";
            this.product = "";
            this.build = "";

            try {
                String s = Build.VERSION.RELEASE;
                if (s != null) {
                    this.version = s;
                }
            } catch (Exception e) {
            }
            try {
                String s = Build.VERSION.SDK_INT + "";
                if (s != null) {
                    this.api = s;
                }
            } catch (Exception e) {
            }
            try {
                String s = Build.MANUFACTURER;
                if (s != null) {
                    this.manufacturer = s;
                }
            } catch (Exception e) {
            }
            try {
                String s = Build.MODEL;
                if (s != null) {
                    this.model = s;
                }
            } catch (Exception e) {
            }
            try {
                String s = Build.PRODUCT;
                if (s != null) {
                    this.product = s;
                }
            } catch (Exception e) {
            }
            try {
                String s = Build.DISPLAY;
                if (s != null) {
                    this.build = s;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Encryption options for .xt transfers.
     */
    public enum EncryptionType {
        /**
         * setContentFileDefaults turns None into "none" and StaticAES into "saes".
         */
        None,
        StaticAES
    }

    /**
     * Compression options for .xt transfers.
     */
    public enum CompressionType {
        /**
         * setContentFileDefaults turns None into "none" and Deflate into "deflate".
         */
        None,
        Deflate
    }

    /**
     * Overall result for a sync.
     */
    public class Result {
        /**
         * Codes are not ordered by outcome: SUCCESS is 5 and CANCELED is 4, so results are
         * compared with the constants and not by size.
         */
        public static final int UNKNOWN = 0;
        public static final int ERROR = 1;
        public static final int SUCCESS = 5;
        public static final int CANCELED = 4;
        public static final int ERROR_SETUP_INCOMPLETE = 2;

        public int result;

        /**
         * Result is an inner class, so instances are created through an Extractor, as
         * extractContent does; a new one reads UNKNOWN until a path sets it.
         */
        public Result() {
            this.result = UNKNOWN;
        }
    }
}
