/*
 * Merges backed-up content into a new backup, either through a native merge session or, for
 * provider-based merges, through ContentProviderMerger. Callers configure the instance first:
 * paths, encryption, compression and input files through the setters. Then mergeContent validates
 * that setup and may extract the contacts already on the device with ContentExtractor. On the
 * native path it creates the session, applies the settings, runs the merge, copies counts and
 * sample items into a Result, and destroys the session. The synchronized methods cancel,
 * getProgress and close share the session handle, so they coordinate access to it.
 */
package com.velnenor.xperiatransfer.libxt;

import android.content.Context;

import java.util.ArrayList;

public class ContentMerger {

    /**
     * Outcome of one mergeContent call; result holds one of the constants below and starts as
     * UNKNOWN until a path sets it.
     */
    public static class Result {
        public static final int UNKNOWN = 0;
        public static final int ERROR = 1;
        public static final int ERROR_SETUP_INCOMPLETE = 2;
        public static final int NO_DATA = 3;
        public static final int CANCELED = 4;
        public static final int SUCCESS = 5;
        public static final int PARTIAL_SUCCESS = 6;
        public static final int ERROR_BAD_ENCRYPTION = 7;
        /**
         * Stays UNKNOWN only if a result is returned before any status is set; every shown return
         * path assigns one.
         */
        public int result = UNKNOWN;
        public int addedContentCount = 0;
        public int filteredContentCount = 0;
        public int mergedContentCount = 0;
        // Used by contacts, call log, messages and bookmarks
        public int secondaryAddedContentCount = 0;
        public int secondaryFilteredContentCount = 0;
        public int secondaryMergedContentCount = 0;
        // Used by ContentType.Contacts and ContentType.CallLog
        private ArrayList<MergedContact> mMergedContacts = null;
        // Used by ContentType.Messages and ContentType.Attachments
        private ArrayList<MergedMessage> mMergedMessages = null;

        /**
         * Null unless the native path merged Messages or Attachments; may hold fewer than five
         * entries because messages without recipients are dropped.
         */
        public ArrayList<MergedMessage> getMergedMessages() {
            return mMergedMessages;
        }

        /**
         * Null unless the native path merged Contacts or CallLog.
         */
        public ArrayList<MergedContact> getMergedContacts() {
            return mMergedContacts;
        }
    }

    public enum EncryptionType {
        NoEncryption,
        AESEncryption
    }

    /**
     * Not every value has a native merge string: Bookmarks is merged as BookmarksChrome and Notes
     * as NotesVersionNewer. Settings and BackupContainer map to no string, so a native merge of
     * them ends in ERROR.
     */
    public enum ContentType {
        Contacts,
        // Call log
        CallLog,
        // Bookmarks (stock browser)
        BookmarksBrowser,
        // Bookmarks (Chrome)
        BookmarksChrome,
        // Messages
        Messages,
        // Message attachment data, if any
        Attachments,
        // Calendar
        Calendar,
        // Notes older format
        NotesVersionOlder,
        // Notes newer format
        NotesVersionNewer,
        // Bookmarks (from content provider)
        Bookmarks,
        // Notes
        Notes,
        // Settings (from content provider)
        Settings,
        // Backup container
        BackupContainer,
        // Wifi networks
        WifiNetworks,
        // Notes from Google Keep
        NotesGoogleKeep

    }

    /**
     * Native merge handle; null before mergeContent creates it and again after close destroys it.
     */
    private Object mSessionObject = null;
    private String mOutputFilePath = null;
    /**
     * Passed to xtCreateMerge as its xmlPath argument.
     */
    private String mInputBackupPath = null;
    /**
     * Order matters: index 0 supplies the contacts path, index 1 the call log path, and each index
     * is the slot used by xtSetPerFileEncryption.
     */
    private ArrayList<InputFile> mInputFiles = new ArrayList<InputFile>();
    private String mTempPath = null;
    private EncryptionType mEncryptionType = EncryptionType.NoEncryption;
    private byte[] mEncryptionKey = null;
    private byte[] mEncryptionIV = null;
    private EncryptionType mCompatibilityEncryptionType = EncryptionType.NoEncryption;
    private byte[] mCompatibilityEncryptionKey = null;
    private byte[] mCompatibilityEncryptionIV = null;
    /**
     * True once either setLegacySourceEncryption overload has run; only then are the compatibility
     * fields checked and applied.
     */
    private boolean mHasCompatibilityEncryption = false;
    /**
     * 1 for compressed sources, 0 otherwise, as set by setSourceCompressed.
     */
    private int mCompressionType = 0;
    private ContentType mContentType = null;
    /**
     * Last progress value read from the native session, kept so getProgress still answers after
     * the session is gone.
     */
    private double mProgress = 0.0;
    /**
     * Volatile because cancel can set it from another thread while mergeContent is running.
     */
    private volatile boolean mCanceled = false;
    private byte[] mPassword = null;
    private Context mContext = null;
    private boolean mContentProviderMerge = false;
    private int mAndroidVersion = 0;

    /**
     * The type given here is used only when the first input is a BackupContainer, or on the
     * provider path; the Android version defaults to 5000 until setAndroidVersion is called.
     */
    public ContentMerger(ContentType type) {
        mContentType = type;
        mProgress = 0.0;
        mCanceled = false;
        mPassword = null;
        mContext = null;
        mContentProviderMerge = false;
        mAndroidVersion = 5000;
    }

    public void cancel() {
        cancelSync();
    }

    public void close() {
        closeSync();
    }

    /**
     * Releases the native session if the caller never called close; this is harmless after close
     * because closeSync clears the handle.
     */
    @Override protected void finalize() {
        close();
    }

    /**
     * Live native progress while a session exists; once mergeContent finishes it returns the
     * stored 1.0.
     */
    public double getProgress() {
        return getProgressSync();
    }

    /**
     * Checks for bad encryption settings and incomplete setup before any native work, so a
     * rejected call creates no session.
     */
    public Result mergeContent() {
        Result result = new Result();

        // Check that encryption keys and IVs have correct sizes
        if (!testEncryption(mEncryptionType, mEncryptionKey, mEncryptionIV)) {
            result.result = Result.ERROR_BAD_ENCRYPTION;
            return result;
        }
        // Only files added through the encryption overload are checked; plain files carry no key.
        for (InputFile file : mInputFiles) {
            if (file.hasEncryption) {
                if (!testEncryption(file.encryptionType, file.encryptionKey, file.encryptionIV)) {
                    result.result = Result.ERROR_BAD_ENCRYPTION;
                    return result;
                }
            }
        }
        // Unlike testEncryption, the compatibility key length is not checked here, and an empty IV
        // array is accepted.
        if (mHasCompatibilityEncryption) {
            if (mCompatibilityEncryptionType != EncryptionType.NoEncryption) {
                // Compatibility encryption has to have a key; if it's not there, data can't
                // have been encrypted so configuration is bad
                if (mCompatibilityEncryptionKey == null) {
                    result.result = Result.ERROR_SETUP_INCOMPLETE;
                    return result;
                }
                // A non-empty IV, if given, has to be 16 bytes
                if (mCompatibilityEncryptionIV != null) {
                    if (mCompatibilityEncryptionIV.length > 0
                            && mCompatibilityEncryptionIV.length != 16) {
                        result.result = Result.ERROR_SETUP_INCOMPLETE;
                        return result;
                    }
                }
            } else {
                // A key given together with NoEncryption is treated as incomplete setup rather
                // than bad encryption.
                if (mCompatibilityEncryptionKey != null) {
                    result.result = Result.ERROR_SETUP_INCOMPLETE;
                    return result;
                }
            }
        }

        // The native path is taken unless a provider merge was requested; even then, a first input
        // of type Contacts forces the native path.
        if (!mContentProviderMerge
                || ((!mInputFiles.isEmpty()) && mInputFiles.get(0).contentType == ContentType.Contacts)) {
            ArrayList<MergedContact> mergedContacts = null;

            // Native merges need all four settings; an empty input list fails here before any
            // index is read.
            if (mOutputFilePath == null || mInputBackupPath == null
                    || mInputFiles.isEmpty() || mTempPath == null) {
                result.result = Result.ERROR_SETUP_INCOMPLETE;
                return result;
            }

            String existingContactsPath = null;

            // Extract the contacts already on the device so the merge can take them into account
            if (mContext != null
                    && ((mInputFiles.size() == 1 && mInputFiles.get(0).contentType == ContentType.Contacts)
                    || mInputFiles.size() == 2 && mInputFiles.get(1).contentType == ContentType.Contacts)) {
                ContentExtractor extractor = new ContentExtractor(ContentExtractor.ContentType.Contacts);
                // The extractor writes unencrypted output into the scratch directory; the merge
                // then reads contacts.xml from there.
                extractor.setOutputPath(mTempPath, ContentExtractor.EncryptionType.NoEncryption,
                        null, null);
                ContentExtractor.Result extractorResult = extractor.extractContent(mContext);
                // 5 = success, 6 = partial success, 3 = no data
                if (extractorResult.result == ContentExtractor.Result.SUCCESS
                        || extractorResult.result == ContentExtractor.Result.PARTIAL_SUCCESS
                        || extractorResult.result == ContentExtractor.Result.NO_DATA) {
                    extractor.close();
                    // NO_DATA leaves existingContactsPath null, so the merge runs without device
                    // contacts; a failed extraction does the same.
                    if (extractorResult.result != ContentExtractor.Result.NO_DATA) {
                        existingContactsPath = mTempPath + "/" + "contacts.xml";
                    }
                }
            }

            String contentTypeString = null;
            // A session is created only when none exists; if one were already open,
            // contentTypeString would stay null and no counts would be read.
            if (mSessionObject == null) {
                // The first two files are passed as contacts and call log paths whatever their
                // declared types; any further files reach the session only through per-file
                // encryption.
                String contactsPath = mInputFiles.get(0).filePath;
                String callLogPath = (mInputFiles.size() > 1) ? mInputFiles.get(1).filePath : null;

                ContentType type = mInputFiles.get(0).contentType;
                int isBackupContainer = 0;
                // For a container input, the flag becomes 1 and the content type set in the
                // constructor decides which merge runs.
                if (type == ContentType.BackupContainer) {
                    isBackupContainer = 1;
                    type = mContentType;
                }

                switch (type) {
                    case Contacts:
                        contentTypeString = "Contacts";
                        break;

                    case CallLog:
                        contentTypeString = "CallLog";
                        break;

                    case BookmarksBrowser:
                        contentTypeString = "BookmarksBrowser";
                        break;

                    case BookmarksChrome:
                    case Bookmarks:
                        contentTypeString = "BookmarksChrome";
                        break;

                    case Messages:
                        contentTypeString = "Messages";
                        break;

                    case Attachments:
                        contentTypeString = "Attachments";
                        break;

                    case Calendar:
                        contentTypeString = "Calendar";
                        break;

                    case NotesVersionOlder:
                        contentTypeString = "NotesOlder";
                        break;

                    case NotesVersionNewer:
                    case Notes:
                        contentTypeString = "NotesNewer";
                        break;

                    case NotesGoogleKeep:
                        contentTypeString = "NotesGoogleKeep";
                        break;

                    case WifiNetworks:
                        contentTypeString = "Wifi";
                        break;

                    default:
                        contentTypeString = null;
                        break;
                }

                // An unmapped type leaves the session null, which the next check reports as ERROR.
                if (contentTypeString != null) {
                    mSessionObject = xtCreateMerge(contentTypeString, mOutputFilePath,
                            mInputBackupPath, mTempPath,
                            contactsPath, callLogPath,
                            mEncryptionKey,
                            mEncryptionIV,
                            mCompressionType,
                            isBackupContainer,
                            mPassword);
                }
            }

            // Covers both an unmapped content type and a null handle returned by xtCreateMerge.
            if (mSessionObject == null) {
                result.result = Result.ERROR;
                return result;
            }

            xtSetAndroidVersion(mSessionObject, mAndroidVersion);

            if (existingContactsPath != null) {
                xtSetExistingContactsPath(mSessionObject, existingContactsPath);
            }

            // A legacy setup with NoEncryption passed validation above but sends nothing to the
            // session.
            if (mHasCompatibilityEncryption) {
                if (mCompatibilityEncryptionType != EncryptionType.NoEncryption) {
                    xtSetLegacyEncryption(mSessionObject, mCompatibilityEncryptionKey, mCompatibilityEncryptionIV);
                }
            }

            // Position i in mInputFiles is the file slot the native side receives, so files must
            // be added in the order the session expects them.
            for (int i = 0; i < mInputFiles.size(); ++i) {
                InputFile file = mInputFiles.get(i);
                if (file.hasEncryption) {
                    xtSetPerFileEncryption(mSessionObject, i, file.encryptionKey,
                            file.encryptionIV);
                }
            }

            runMerge();

            // CANCELED is reported when cancel was requested, otherwise SUCCESS, because no
            // native status is read back.
            result.result = mCanceled ? Result.CANCELED : Result.SUCCESS;

            // Counts must be read before close below destroys the session.
            if (contentTypeString != null) {
                result.addedContentCount = xtGetAddedCount(mSessionObject, contentTypeString);
                result.filteredContentCount = xtGetSkippedCount(mSessionObject, contentTypeString);

                // Contacts and call log merges report each other's counts as the secondary
                // figures.
                if (contentTypeString.equals("Contacts")) {
                    result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "CallLog");
                    result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "CallLog");
                } else if (contentTypeString.equals("CallLog")) {
                    result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "Contacts");
                    result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "Contacts");
                } else if (contentTypeString.equals("Messages") || contentTypeString.equals("Attachments")) {
                    result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "MessagesMessages");
                    result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "MessagesMessages");

                    // Read back up to five merged messages
                    result.mMergedMessages = new ArrayList<MergedMessage>();
                    for (int i = 0; i < 5; ++i) {
                        String messageText = xtGetString(mSessionObject, 0, i, 0);
                        if (messageText == null) {
                            break;
                        }
                        MergedMessage newMessage = new MergedMessage();
                        newMessage.messageText = new String(messageText);
                        // Only messages with at least one recipient are kept
                        boolean foundRecipients = false;
                        // Recipients sit at type 1; unlike message text, a null recipient is
                        // skipped rather than ending the loop.
                        for (int recipient = 0; recipient < 5; ++recipient) {
                            String recipientString = xtGetString(mSessionObject, 1, i, recipient);
                            if (recipientString == null) {
                                continue;
                            }
                            newMessage.recipients.add(new String(recipientString));
                            foundRecipients = true;
                        }
                        // A non-null string at sub-index 1 marks the message as sent by the device
                        // owner; its content is not used.
                        if (xtGetString(mSessionObject, 0, i, 1) != null) {
                            newMessage.isFromMe = true;
                        }
                        if (foundRecipients) {
                            result.mMergedMessages.add(newMessage);
                        }
                    }
                } else if (contentTypeString.equals("BookmarksChrome") || contentTypeString.equals("BookmarksBrowser")) {
                    result.secondaryAddedContentCount = xtGetAddedCount(mSessionObject, "BookmarkFolders");
                    result.secondaryFilteredContentCount = xtGetSkippedCount(mSessionObject, "BookmarkFolders");
                }

                // Read back merged contacts
                if (contentTypeString.equals("Contacts") || contentTypeString.equals("CallLog")) {
                    mergedContacts = new ArrayList<MergedContact>();
                    // Read back up to five merged contacts; only those with a first or last name are kept
                    for (int i = 0; i < 5; ++i) {
                        MergedContact contact = new MergedContact();
                        String lastName = xtGetString(mSessionObject, 3, i, 0);
                        if (lastName != null) {
                            contact.name.last = new String(lastName);
                        }
                        String firstName = xtGetString(mSessionObject, 3, i, 256);
                        if (firstName != null) {
                            contact.name.first = new String(firstName);
                        }
                        String middleName = xtGetString(mSessionObject, 3, i, 512);
                        if (middleName != null) {
                            contact.name.middle = new String(middleName);
                        }
                        String namePrefix = xtGetString(mSessionObject, 3, i, 768);
                        if (namePrefix != null) {
                            contact.name.prefix = new String(namePrefix);
                        }
                        String nameSuffix = xtGetString(mSessionObject, 3, i, 1024);
                        if (nameSuffix != null) {
                            contact.name.suffix = new String(nameSuffix);
                        }
                        for (int pn = 0; pn < 5; ++pn) {
                            MergedContact.PhoneNumber number = new MergedContact.PhoneNumber();
                            // Number slot pn uses sub-index pn*256+1 and its label adds 65536; for
                            // pn = 2 that gives 513 for the number and 66049 for the label.
                            String numberString = xtGetString(mSessionObject, 3, i, pn * 256 + 0 + 1);
                            if (numberString != null) {
                                number.phoneNumber = new String(numberString);
                            }
                            String numberLabel = xtGetString(mSessionObject, 3, i, pn * 256 + 65536 + 1);
                            if (numberLabel != null) {
                                number.label = new String(numberLabel);
                            }
                            // Stop at the first empty phone number
                            if (number.phoneNumber.length() <= 0) {
                                break;
                            }
                            contact.phoneNumbers.add(number);
                        }
                        for (int em = 0; em < 5; ++em) {
                            MergedContact.Email email = new MergedContact.Email();
                            // Email slot em uses em*256+2 and its label adds 65536; for em = 1
                            // that gives 258 and 65794.
                            String emailString = xtGetString(mSessionObject, 3, i, em * 256 + 0 + 2);
                            if (emailString != null) {
                                email.address = new String(emailString);
                            }
                            String emailLabel = xtGetString(mSessionObject, 3, i, em * 256 + 65536 + 2);
                            if (emailLabel != null) {
                                email.label = new String(emailLabel);
                            }
                            // Stop at the first empty email address
                            if (email.address.length() <= 0) {
                                break;
                            }
                            contact.emails.add(email);
                        }
                        // The photo bytes are copied; a null or zero-length array leaves the
                        // contact without a photo.
                        byte[] imageData = xtGetBytes(mSessionObject, 3, i);
                        if (imageData != null && imageData.length > 0) {
                            contact.photoData = imageData.clone();
                        }
                        // Contacts with neither a last nor a first name are read but dropped, so
                        // the list can hold fewer than five.
                        if (contact.name.last.length() > 0 || contact.name.first.length() > 0) {
                            mergedContacts.add(contact);
                        }
                    }
                    result.mMergedContacts = mergedContacts;
                }
            }

            // The session is destroyed before progress is stored, so getProgress returns 1.0 from
            // the cached field afterwards.
            close();
            setProgressSync(1.0);

            return result;
        } else {
            // The provider path sets its own status and never opens a native session.
            Result mergeResult = mergeContentProvider();
            setProgressSync(1.0);
            return mergeResult;
        }
    }

    /**
     * Applied to the native session just before merging; the provider path does not use it.
     */
    public void setAndroidVersion(int versionNumber) {
        mAndroidVersion = versionNumber;
    }

    /**
     * Turns on the provider path; no shown method turns it off again.
     */
    public void setContentProviderMerge(Context context) {
        mContext = context;
        mContentProviderMerge = true;
    }

    /**
     * Needed on the native path only for extracting device contacts before a Contacts merge.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public void setInputBackupDataFilePath(String path) {
        mInputBackupPath = path;
    }

    /**
     * Clears any earlier IV; the three-argument overload sets its IV after this call, so calling
     * this overload afterwards drops the IV.
     */
    public void setLegacySourceEncryption(EncryptionType encryptionType, byte[] key) {
        mCompatibilityEncryptionType = encryptionType;
        mCompatibilityEncryptionKey = key;
        mCompatibilityEncryptionIV = null;
        mHasCompatibilityEncryption = true;
    }

    public void setOutputBackupDataFilePath(String path) {
        mOutputFilePath = path;
    }

    public void setPassword(byte[] password) {
        mPassword = password;
    }

    /**
     * Required on both paths; it is also where extracted device contacts are written.
     */
    public void setScratchPath(String path) {
        mTempPath = path;
    }

    /**
     * On the provider path, any non-zero value is passed on as compressed.
     */
    public void setSourceCompressed(boolean compressed) {
        if (compressed) {
            mCompressionType = 1;
        } else {
            mCompressionType = 0;
        }
    }

    /**
     * Resets the IV to null; the three-argument overload sets its IV after this call.
     */
    public void setSourceEncryption(EncryptionType encryptionType, byte[] key) {
        mEncryptionType = encryptionType;
        mEncryptionKey = key;
        mEncryptionIV = null;
    }

    public void setSourceEncryption(EncryptionType encryptionType, byte[] key, byte[] iv) {
        setSourceEncryption(encryptionType, key);
        mEncryptionIV = iv;
    }

    public void setLegacySourceEncryption(EncryptionType encryptionType, byte[] key, byte[] iv) {
        setLegacySourceEncryption(encryptionType, key);
        mCompatibilityEncryptionIV = iv;
    }

    /**
     * Without per-file encryption, the native path sends no key for this slot, and the provider
     * path falls back to the main source key.
     */
    public void addSourceFilePath(String path, ContentType contentType) {
        InputFile newFile = new InputFile();
        newFile.filePath = path;
        newFile.contentType = contentType;
        newFile.encryptionType = EncryptionType.NoEncryption;
        newFile.encryptionKey = null;
        newFile.encryptionIV = null;
        newFile.hasEncryption = false;
        mInputFiles.add(newFile);
    }

    /**
     * Key and IV are copied, so later changes to the caller's arrays do not affect the merge.
     * hasEncryption is true even for NoEncryption, in which case mergeContent requires both key
     * and IV to be null.
     */
    public void addSourceFilePath(String path, ContentType contentType, EncryptionType encryptionType,
            byte[] key, byte[] iv) {
        InputFile newFile = new InputFile();
        newFile.filePath = path;
        newFile.contentType = contentType;
        newFile.encryptionType = encryptionType;
        newFile.encryptionKey = null;
        if (key != null) {
            newFile.encryptionKey = key.clone();
        }
        newFile.encryptionIV = null;
        if (iv != null) {
            newFile.encryptionIV = iv.clone();
        }
        newFile.hasEncryption = true;
        mInputFiles.add(newFile);
    }

    /**
     * Both add methods overwrite every default here.
     */
    private class InputFile {
        public String filePath = ".xml";
        ContentType contentType = ContentType.Contacts;
        public EncryptionType encryptionType = EncryptionType.NoEncryption;
        public byte[] encryptionKey = null;
        public byte[] encryptionIV = null;
        public boolean hasEncryption = false;
    }

    /**
     * Setting the flag works even before a session exists; mergeContent reads mCanceled after merging.
     */
    private synchronized void cancelSync() {
        mCanceled = true;
        if (mSessionObject != null) {
            // The native cancel is sent only while a session exists; otherwise only the flag is
            // set.
            xtCancel(mSessionObject);
        }
    }

    /**
     * Clearing the handle makes repeated close and finalize calls do nothing.
     */
    private synchronized void closeSync() {
        if (mSessionObject != null) {
            xtDestroyMerge(mSessionObject);
            mSessionObject = null;
        }
    }

    /**
     * Maps content types to the package that owns their data; Contacts and CallLog share one
     * package, and so do Messages and Attachments. Settings and BackupContainer return null.
     */
    public static String getBackupPackage(ContentType contentType) {
        switch (contentType) {
            case Contacts:
            case CallLog:
                return "com.sonyericsson.android.socialphonebook";

            case BookmarksBrowser:
                return "com.android.browser";

            case BookmarksChrome:
            case Bookmarks:
                return "com.android.chrome";

            case Messages:
            case Attachments:
                return "com.android.providers.telephony";

            case Calendar:
                return "com.android.providers.calendar";

            case NotesVersionOlder:
                return "com.sonyericsson.notes";

            case NotesVersionNewer:
            case Notes:
                return "com.velnenor.notes";

            case WifiNetworks:
                return "com.android.providers.settings";

            case NotesGoogleKeep:
                return "com.google.android.keep";

            default:
                return null;
        }
    }
    /**
     * Synchronized with closeSync, so the native handle cannot be destroyed while progress is
     * being read.
     */
    private synchronized double getProgressSync() {
        if (mSessionObject != null) {
            mProgress = xtGetProgress(mSessionObject);
        }
        return mProgress;
    }

    /**
     * Supported types come from the constructor's content type, not the input file's type; only
     * the first input file is used.
     */
    private Result mergeContentProvider() {
        Result result = new Result();

        if (mContext == null || mTempPath == null) {
            result.result = Result.ERROR_SETUP_INCOMPLETE;
            return result;
        }

        if (!mInputFiles.isEmpty()) {
            ContentType type = mContentType;
            if (type == ContentType.Bookmarks || type == ContentType.BookmarksChrome
                    || type == ContentType.Settings || type == ContentType.WifiNetworks) {
                ContentProviderMerger merger = new ContentProviderMerger(mContext);
                merger.setScratchPath(mTempPath);
                boolean sourceCompressed = (mCompressionType == 0 ? false : true);
                ContentProviderMerger.ContentType providerContentType =
                        ContentProviderMerger.ContentType.BookmarksChrome;
                if (type == ContentType.Settings) {
                    providerContentType = ContentProviderMerger.ContentType.Settings;
                } else if (type == ContentType.WifiNetworks) {
                    providerContentType = ContentProviderMerger.ContentType.WifiNetworks;
                }
                byte[] encryptionKey = mEncryptionKey;
                byte[] encryptionIV = mEncryptionIV;
                InputFile inputFile = mInputFiles.get(0);
                // A file's own key and IV replace the main source key and IV, even when they are
                // null.
                if (inputFile.hasEncryption) {
                    encryptionKey = inputFile.encryptionKey;
                    encryptionIV = inputFile.encryptionIV;
                }
                merger.addSourceFilePath(inputFile.filePath, providerContentType,
                        encryptionKey, encryptionIV, sourceCompressed);
                if (mHasCompatibilityEncryption) {
                    if (mCompatibilityEncryptionType != EncryptionType.NoEncryption) {
                        // Any encryption type other than NoEncryption is passed to the provider
                        // merger as AESEncryption.
                        merger.setLegacySourceEncryption(ContentProviderMerger.EncryptionType.AESEncryption,
                                mCompatibilityEncryptionKey, mCompatibilityEncryptionIV);
                    }
                }
                merger.mergeContent();
                // Only added and filtered counts are copied; this path sets no secondary counts or
                // sample items.
                result.addedContentCount = merger.addedContentCount;
                result.filteredContentCount = merger.filteredContentCount;
            } else {
                // Content type unsupported
                result.result = Result.ERROR_SETUP_INCOMPLETE;
                return result;
            }
        } else {
            // No data
            result.result = Result.ERROR_SETUP_INCOMPLETE;
            return result;
        }

        result.result = Result.SUCCESS;
        return result;
    }

    /**
     * Does nothing when no session exists; mergeContent checks for a session before calling this.
     */
    private void runMerge() {
        if (mSessionObject != null) {
            xtMerge(mSessionObject);
        }
    }

    /**
     * Synchronized so it does not interleave with getProgressSync writing the same field.
     */
    private synchronized void setProgressSync(double progress) {
        mProgress = progress;
    }

    /**
     * AES keys must be 16, 24 or 32 bytes, and an IV is optional but must be 16 bytes if given.
     * For example, a 32-byte key with a null IV passes, while a 12-byte IV fails. With
     * NoEncryption, both key and IV must be null.
     */
    private boolean testEncryption(EncryptionType encType, byte[] key, byte[] iv) {
        if (encType != EncryptionType.NoEncryption) {
            if (key == null) {
                return false;
            }
            if (key.length != 16 && key.length != 24 && key.length != 32) {
                return false;
            }
            if (iv != null) {
                if (iv.length != 16) {
                    return false;
                }
            }
        } else {
            if (key != null || iv != null) {
                return false;
            }
        }
        return true;
    }

    private static native void xtCancel(Object xtContent);
    /**
     * compression receives 0 or 1 from mCompressionType, isBackupContainer receives 0 or 1, and
     * xmlPath receives the input backup path.
     */
    private static native Object xtCreateMerge(String contentType,
            String outputPath,
            String xmlPath,
            String tempPath,
            String contactsPath,
            String callLogPath,
            byte[] key,
            byte[] iv,
            int compression,
            int isBackupContainer,
            byte[] password);
    private static native void xtDestroyMerge(Object xtContent);
    private static native int xtGetAddedCount(Object xtContent, String contentType);
    /**
     * Used here only with type 3, to read a contact's photo.
     */
    private static native byte[] xtGetBytes(Object xtContent, int type, int index);
    private static native double xtGetProgress(Object xtContent);
    private static native int xtGetSkippedCount(Object xtContent, String contentType);
    /**
     * As used here, type 0 holds message fields, type 1 recipients and type 3 contact fields; a
     * null return ends or skips a slot.
     */
    private static native String xtGetString(Object xtContent, int type, int index, int subIndex);
    private static native void xtMerge(Object xtContent);
    private static native void xtSetAndroidVersion(Object xtContent, int versionNumber);
    private static native void xtSetExistingContactsPath(Object xtContent, String path);
    private static native void xtSetLegacyEncryption(Object xtContent, byte[] key, byte[] iv);
    private static native void xtSetPerFileEncryption(Object xtContent, int index, byte[] key, byte[] iv);
}
