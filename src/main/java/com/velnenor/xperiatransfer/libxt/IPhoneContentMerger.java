package com.velnenor.xperiatransfer.libxt;

import android.content.Context;

import java.util.ArrayList;

/**
 * This class is used for merging extracted iPhone contacts, call log and text messages data
 *
 */
public class IPhoneContentMerger {
    /**
     * Enum of content to merge from iPhone
     */
    public enum ContentType {
        Contacts,
        CallLog,
        ContactsAndCallLog,
        BookmarksBrowser,
        BookmarksChrome,
        Messages,
        Calendar,
        NotesVersionOlder,
        NotesVersionNewer,
        Bookmarks,
        Notes,
        NotesGoogleKeep
    }

    /**
     * Class with result of content merge
     */
    public class Result {
        /**
         * Details of completed result
         */
        public static final int UNKNOWN               = 0;
        public static final int ERROR                 = 1;
        public static final int ERROR_SETUP_INCOMPLETE= 2;
        public static final int NO_DATA               = 3;
        public static final int CANCELED              = 4;
        public static final int SUCCESS               = 5;
        public static final int PARTIAL_SUCCESS       = 6;

        /**
         * Public members
         */
        public int result = UNKNOWN;
        public int addedContentCount = 0;
        public int filteredContentCount = 0;
        public int mergedContentCount = 0;
        public int secondaryAddedContentCount = 0;
        public int secondaryFilteredContentCount = 0;
        public int secondaryMergedContentCount = 0;

        /**
         * @return Contacts that were merged if ContentType was Contacts, null otherwise
         */
        public ArrayList<MergedContact> getMergedContacts() { return mMergedContacts; }

        /**
         * @return Merged messages if ContentType was Messages, null otherwise.
         */
        public ArrayList<MergedMessage> getMergedMessages() { return mMergedMessages; }

        /**
         * Private members
         */
        private ArrayList<MergedMessage> mMergedMessages = null;
        private ArrayList<MergedContact> mMergedContacts = null;
    }

    /**
     * Constructor
     *
     * @param contentType type of content to merge
     */
    public IPhoneContentMerger(ContentType contentType) {
        mContentType = contentType;
        mXTContentType = "Contacts";
        mProgress = 0.0;
        mCanceled = false;
        mPassword = null;
        mBackupInfo = null;
        mContext = null;
        mContentProviderMerge = false;
        mAndroidVersion = 5000;
    }

    /**
     * Destructor, close and release resources
     */
    @Override
    protected void finalize() {
        close();
    }

    /**
     * Store a reference to Android context for accessing content providers
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Merge to location content providers rather than backup data file
     */
    public void setContentProviderMerge(Context context) {
        mContext = context;
        mContentProviderMerge = true;
    }

    /**
     * Set destination Android OS version
     *
     * @param version Android version of the destination device
     */
    public void setAndroidVersion(int version) {
        mAndroidVersion = version;
    }

    /**
     * Set scratch path for temporary files
     *
     * @param tempDirectory is path to use for placing temporary files for saving extracted content
     */
    public void setScratchPath(String tempDirectory) {
        mTempPath = tempDirectory;
    }

    /**
     * Set file path of existing backup data file
     *
     * @param inputFile is existing backup data file with unmerged content
     */
    public void setInputBackupDataFilePath(String inputFile) {
        mInputBackupPath = inputFile;
    }

    /**
     * Set file path of backup data file that will be created
     *
     * @param outputFile is path of backup data file to be created with merged content
     */
    public void setOutputBackupDataFilePath(String outputFile) {
        mOutputFilePath = outputFile;
    }

    /**
     * Set path of iPhone backup file
     *
     * @param iPhoneBackupPath is path of iPhone backup containing content to merge
     */
    public void setInputIPhoneBackupPath(String iPhoneBackupPath) {
        mIPhoneBackupPath = iPhoneBackupPath;
    }

    /**
     * Save iPhone backup info
     *
     * @param backupInfo loaded or scanned information about iPhone backup that will be merged
     */
    public void setBackupInfo(IPhoneBackupInfo backupInfo) {
        mBackupInfo = backupInfo;
    }

    /**
     * Set password of iPhone merge content file
     *
     * @param password for encrypted backup file or null if not encrypted
     */
    public void setPassword(byte[] password) {
        mPassword = password;
    }

    /**
     * Start the content merge process
     *
     * @return Result of merge operation
     */
    public Result mergeContent() {
        // A fresh Result starts as UNKNOWN with zero counts and null merged lists, so any early
        // return carries only the status it sets.
        Result result = new Result();

        // Content provider merge bypasses the native session entirely, so the file path setters
        // are not required on this path and progress is forced to 1.0 on return.
        if (mContentProviderMerge) {
            result = mergeContentProvider();
            setProgressSync(1.0);
            return result;
        }

        String contentType = null;
        String existingContactsPath = null;

        // Check that pre-requisites for merge content have been completed
        if (mOutputFilePath == null || mInputBackupPath == null || mIPhoneBackupPath == null ||
                mTempPath == null) {
            // Set up not completed
            result.result = Result.ERROR_SETUP_INCOMPLETE;
            return result;
        }

        // Create a merge session object if none exists yet and if correct content type
        if (mSessionObject == null) {
            // Session creation is skipped if a session already exists, so contentType stays null
            // then and all counts and merged lists below are left at their defaults.
            contentType = getContentTypeString(mContentType);
            if (contentType != null) {
                // Holds the lock while the native session is created, so getProgress and cancel on
                // another thread see either no session or a complete one.
                createSessionSync(contentType);
            }
        }

        // Return if no session object, failed to create
        if (mSessionObject == null) {
            // Also reached when getContentTypeString returns null for the content type, since no
            // session is then created.
            result.result = Result.ERROR;
            return result;
        }

        // Must be applied before runMerge so the native merge targets the destination Android
        // version (default 5000).
        xtSetAndroidVersion(mSessionObject, mAndroidVersion);

        // Extract existing Android contacts if a context is available
        if (mContext != null && (mContentType == ContentType.Contacts ||
                mContentType == ContentType.ContactsAndCallLog)) {
            //Extract Android contacts, file will be in temp path
            ContentExtractor extractor = new ContentExtractor(ContentExtractor.ContentType.Contacts);
            extractor.setOutputPath(mTempPath, ContentExtractor.EncryptionType.NoEncryption, null, null);
            ContentExtractor.Result extractResult = extractor.extractContent(mContext);
            // Success, partial success and no data go on; any other status leaves existing
            // contacts unmerged without failing the merge.
            int extractStatus = extractResult.result;
            // 5: success, 6: partial success, 3: no data
            if (extractStatus == ContentExtractor.Result.SUCCESS ||
                    extractStatus == ContentExtractor.Result.PARTIAL_SUCCESS ||
                    extractStatus == ContentExtractor.Result.NO_DATA) {
                // Close extractor, needed to flush output data before we can use it
                extractor.close();
                // With no data the extractor writes no usable contacts file, so no existing path
                // is passed and iPhone contacts are merged alone.
                if (extractResult.result != ContentExtractor.Result.NO_DATA) {
                    existingContactsPath = mTempPath + "/contacts.xml";
                }
            }
        }

        // Set existing contacts file for merging it with iPhone contacts
        if (existingContactsPath != null) {
            // Must be set before runMerge, otherwise the native merge does not see the existing
            // Android contacts.
            xtSetExistingContactsPath(mSessionObject, existingContactsPath);
        }

        // Run the merge content process
        runMerge();

        // Count of merged items
        result.result = Result.SUCCESS;
        // Counts are read only when this call created the session; mergedContentCount and the
        // secondary merged count are never filled here.
        if (contentType != null) {
            result.addedContentCount = xtGetAddedCount(mSessionObject, contentType);
            result.filteredContentCount = xtGetSkippedCount(mSessionObject, contentType);

            // Count secondary merged items
            if (contentType.equals("Contacts") || contentType.equals("ContactsAndCallLog")) {
                result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "CallLog");
                result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "CallLog");
            } else if (contentType.equals("CallLog")) {
                result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "Contacts");
                result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "Contacts");
            } else if (contentType.equals("Messages")) {
                result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "MessagesMessages");
                result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "MessagesMessages");

                // Get added messages
                result.mMergedMessages = new ArrayList<MergedMessage>();
                // At most 5 added messages are reported; a null text at index i ends the list.
                for (int i=0;i<5;i++) {
                    // Message text at index
                    String xmlString = xtGetString(mSessionObject,0,i,0);
                    if (xmlString == null) {
                        // No more messages
                        break;
                    }

                    boolean validRecipient = false;
                    MergedMessage msg = new MergedMessage();

                    // Field 0 of category 0 is the message text, and field 1 being non-null marks
                    // the message as sent by the user.
                    msg.messageText = new String(xmlString);
                    // Loop over all recipient slots of the message
                    for (int r=0;r<5;r++) {
                        // All 5 recipient slots are read without stopping at a gap, so a null slot
                        // in the middle does not hide later recipients.
                        xmlString = xtGetString(mSessionObject,1,i,r);
                        if (xmlString != null) {
                            validRecipient = true;
                            msg.recipients.add(new String(xmlString));
                        }
                    }

                    xmlString = xtGetString(mSessionObject,0,i,1);
                    if (xmlString != null) {
                        msg.isFromMe = true;
                    }

                    // Message with one or multiple valid recipients not empty, add added message
                    if (validRecipient) {
                        // Messages without any recipient are dropped from the report even though
                        // their text was read.
                        result.mMergedMessages.add(msg);
                    }
                }
            } else if (contentType.equals("BookmarksChrome") || contentType.equals("BookmarksBrowser")) {
                result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "BookmarkFolders");
                result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "BookmarkFolders");
            }
        }

        // Get merged contacts if content type is contacts, CallLog or contactsAndCallLog
        if (contentType != null && (contentType.equals("Contacts") || contentType.equals("CallLog") ||
                contentType.equals("ContactsAndCallLog"))) {
            String xmlString;
            ArrayList<MergedContact> mergedContacts = new ArrayList<MergedContact>();
            // Loop to iterate possible 5 entries
            for (int i=0;i<5;i++) {
                MergedContact contact = new MergedContact();

                // Name fields: last, first, middle, prefix, suffix
                xmlString = xtGetString(mSessionObject,3,i,0);
                if (xmlString!=null) {
                    contact.name.last = new String(xmlString);
                }
                xmlString = xtGetString(mSessionObject,3,i,256);
                if (xmlString!=null) {
                    contact.name.first = new String(xmlString);
                }
                xmlString = xtGetString(mSessionObject,3,i,512);
                if (xmlString!=null) {
                    contact.name.middle = new String(xmlString);
                }
                xmlString = xtGetString(mSessionObject,3,i,768);
                if (xmlString!=null) {
                    contact.name.prefix = new String(xmlString);
                }
                xmlString = xtGetString(mSessionObject,3,i,1024);
                if (xmlString!=null) {
                    contact.name.suffix = new String(xmlString);
                }

                // Loop the phone numbers within the contact
                for (int j=0;j<5;j++) {
                    MergedContact.PhoneNumber phoneNumber = new MergedContact.PhoneNumber();

                    xmlString = xtGetString(mSessionObject,3,i,(j*256) + 0 + 1);
                    if (xmlString!=null) {
                        phoneNumber.phoneNumber = new String(xmlString);
                    }
                    xmlString = xtGetString(mSessionObject,3,i,(j*256) + 65536 + 1);
                    if (xmlString!=null) {
                        phoneNumber.label = new String(xmlString);
                    }

                    // Reading stops at the first entry with an empty number, so at most 5 numbers
                    // are kept and none after a gap.
                    if (phoneNumber.phoneNumber.length() > 0) {
                        contact.phoneNumbers.add(phoneNumber);
                    }
                    else {
                        break;
                    }
                }

                // Loop the email addresses within the contact
                for (int j=0;j<5;j++) {
                    MergedContact.Email email = new MergedContact.Email();

                    xmlString = xtGetString(mSessionObject,3,i,(j*256) + 0 + 2);
                    if (xmlString!=null) {
                        email.address = new String(xmlString);
                    }
                    xmlString = xtGetString(mSessionObject,3,i,(j*256) + 65536 + 2);
                    if (xmlString!=null) {
                        email.label = new String(xmlString);
                    }

                    if (email.address.length() > 0) {
                        contact.emails.add(email);
                    }
                    else {
                        break;
                    }
                }

                // Get photo data of the contact
                byte[] data = xtGetBytes(mSessionObject,3,i);
                if (data != null && data.length > 0) {
                    // Photo bytes are cloned so the contact holds its own array rather than the
                    // one from the native call.
                    contact.photoData = data.clone();
                }

                // If either a first or last name is set add the contact to the list of added contacts
                if (contact.name.last.length() > 0 || contact.name.first.length() > 0) {
                    mergedContacts.add(contact);
                }
            }
            result.mMergedContacts = mergedContacts;
        }

        // Release the session
        close();

        // Progress is fixed at 1.0 only after close, since getProgress reads the native progress
        // while a session exists.
        setProgressSync(1.0);

        return result;
    }

    /**
     * Get content unit name from content type
     *
     * @param contentType content type to use
     */
    public static String getContentTypeString(ContentType contentType) {
        String type = null;

        switch (contentType) {
            case ContactsAndCallLog:
                type = "ContactsAndCallLog";
                break;
            case Contacts:
                type = "Contacts";
                break;
            case CallLog:
                type = "CallLog";
                break;
            case Messages:
                type = "Messages";
                break;
            case BookmarksChrome:
            case Bookmarks:
                type = "BookmarksChrome";
                break;
            case BookmarksBrowser:
                type = "BookmarksBrowser";
                break;
            case Calendar:
                type = "Calendar";
                break;
            case NotesVersionOlder:
                type = "NotesOlder";
                break;
            case Notes:
            case NotesVersionNewer:
                type = "NotesNewer";
                break;
            case NotesGoogleKeep:
                type = "NotesGoogleKeep";
                break;
            default:
                break;
        }

        return type;
    }

    /**
     * Get package name from content type
     *
     * @param contentType content type to use
     */
    public static String getBackupPackage(ContentType contentType) {
        String package_name = null;

        switch (contentType) {
            case ContactsAndCallLog:
            case Contacts:
            case CallLog:
                package_name = "com.sonyericsson.android.socialphonebook";
                break;
            case Messages:
                package_name = "com.android.providers.telephony";
                break;
            case BookmarksChrome:
            case Bookmarks:
                package_name = "com.android.chrome";
                break;
            case BookmarksBrowser:
                package_name = "com.android.browser";
                break;
            case Calendar:
                package_name = "com.android.providers.calendar";
                break;
            case Notes:
            case NotesVersionNewer:
                package_name = "com.velnenor.notes";
                break;
            case NotesVersionOlder:
                package_name = "com.sonyericsson.notes";
                break;
            case NotesGoogleKeep:
                package_name = "com.google.android.keep";
                break;
            default:
                break;
        }

        return package_name;
    }

    /**
     * Returns native session progress while a session exists, otherwise the last stored value.
     */
    public double getProgress() {
        return getProgressSync();
    }

    /**
     * Flags cancellation and forwards it to the native session if one is active; mergeContent does
     * not check the flag itself.
     */
    public void cancel() {
        cancelSync();
    }

    /**
     * Close merge content, releasing the native merge session
     */
    public void close() {
        closeSync();
    }

    private ContentType mContentType;
    private String mXTContentType;
    private double mProgress;
    private boolean mCanceled;
    private byte[] mPassword;
    private Context mContext;
    private boolean mContentProviderMerge;
    private int mAndroidVersion;
    private IPhoneBackupInfo mBackupInfo;

    private Object mSessionObject = null;

    private String mOutputFilePath = null;
    private String mInputBackupPath = null;
    private String mIPhoneBackupPath = null;
    private String mTempPath = null;

    /**
     * Synchronized with the other session accessors so a session is not destroyed while progress
     * or cancel uses it.
     */
    private synchronized void setProgressSync(double progress) {
        mProgress = progress;
    }

    private synchronized double getProgressSync() {
        if (mSessionObject != null) {
            mProgress = xtGetProgress(mSessionObject);
        }
        return mProgress;
    }

    private synchronized void cancelSync() {
        mCanceled = true;
        if (mSessionObject != null) {
            xtCancel(mSessionObject);
        }
    }

    private synchronized void createSessionSync(String contentType) {
        mSessionObject = xtCreateMerge(contentType, mOutputFilePath, mInputBackupPath, mTempPath, mIPhoneBackupPath, mPassword);
        if (mSessionObject != null && mBackupInfo != null) {
            // Set session object for saved backup info on successful merge session creation
            Object backupSession = mBackupInfo.getInternalSession();
            if (backupSession != null) {
                xtSetBackupInfo(mSessionObject, backupSession);
            }
        }
    }

    /**
     * Not synchronized, so getProgress and cancel can reach the session from other threads while
     * the merge runs.
     */
    private void runMerge() {
        if (mSessionObject != null) {
            xtMerge(mSessionObject);
        }
    }

    /**
     * Nulls the session after destroying it so close is idempotent, including the second call from
     * finalize.
     */
    private synchronized void closeSync() {
        if (mSessionObject != null) {
            xtDestroyMerge(mSessionObject);
            mSessionObject = null;
        }
    }

    /**
     * Run the platform dependent merge of extracted content from iPhone
     *
     */
    private Result mergeContentProvider() {
        Result result = new Result();

        if (mContext == null || mTempPath == null || mIPhoneBackupPath == null) {
            // Set up not completed
            result.result = Result.ERROR_SETUP_INCOMPLETE;
            return result;
        }

        // Only Chrome bookmarks are supported here; every other type reports
        // ERROR_SETUP_INCOMPLETE.
        if (mContentType == ContentType.Bookmarks || mContentType == ContentType.BookmarksChrome) {
            ContentProviderMerger merger = new ContentProviderMerger(mContext);
            merger.setScratchPath(mTempPath);
            merger.addIOSSource(mIPhoneBackupPath, ContentProviderMerger.ContentType.BookmarksChrome, mBackupInfo);
            merger.mergeContent();
            result.addedContentCount = merger.addedContentCount;
            result.filteredContentCount = merger.filteredContentCount;
            result.result = Result.SUCCESS;
        }
        else {
            result.result = Result.ERROR_SETUP_INCOMPLETE;
        }
        return result;
    }

    private static native Object xtCreateMerge(String type, String outputDataFile, String inputDataFile,
            String scratchPath, String backupDir, byte[] password);
    private static native double xtGetProgress(Object session);
    private static native void xtCancel(Object session);
    private static native void xtSetAndroidVersion(Object session, int version);
    private static native void xtSetExistingContactsPath(Object session, String contactsFilePath);
    private static native void xtSetBackupInfo(Object session, Object backupInfo);
    private static native void xtMerge(Object session);
    private static native int xtGetAddedCount(Object session, String type);
    private static native int xtGetSkippedCount(Object session, String type);
    private static native String xtGetString(Object session, int type, int index, int field);
    private static native byte[] xtGetBytes(Object session, int type, int index);
    private static native void xtDestroyMerge(Object session);
}
