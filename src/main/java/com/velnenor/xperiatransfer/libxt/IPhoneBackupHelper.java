package com.velnenor.xperiatransfer.libxt;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

/**
 * IPhone backup helper class. The engine behind it is {@link IPhoneBackup}; the backup object
 * handed around as {@code Object} is one of those.
 */
public class IPhoneBackupHelper {

    /**
     * Decrypt file in place (!).
     * @param backupInfo keybag of iphone.
     * @param backupPath iphone backup path.
     * @param encryptedsourceFilePath encrypted source file.
     * @return decrypted successfully.
     */
    public static boolean decryptFileInPlace(IPhoneBackupInfo backupInfo, String backupPath, String encryptedsourceFilePath) {
        // Source and destination are the same path, so the native call writes the decrypted output
        // over the encrypted file.
        int size = internalDecryptFile(backupInfo, backupPath, encryptedsourceFilePath, encryptedsourceFilePath);
        // A negative size means the keys were missing, the session was missing, or the native
        // decryption failed. The file is left as the native call left it.
        if (size < 0) {
            return false;
        }
        // The file was decrypted in place, truncate it to the decrypted size
        try {
            File decryptedFile = new File(encryptedsourceFilePath);
            // The stream is opened in append mode so that opening it does not empty the file
            // before the truncate.
            FileOutputStream fos = new FileOutputStream(decryptedFile, true);
            FileChannel channel = fos.getChannel();
            // Cuts off the leftover bytes beyond the decrypted length. For example, 1040 encrypted
            // bytes decrypting to 1024 leaves 16 trailing bytes to remove.
            channel.truncate(size);
            fos.close();
        } catch (Exception e) {
            // Assume truncate succeeded
        }
        // Returns true even when truncation threw, so the file may still hold trailing bytes.
        return true;
    }

    /**
     * Decrypt file.
     * @param backupInfo keybag of iphone.
     * @param backupPath iphone backup path.
     * @param encryptedsourceFilePath encrypted source file.
     * @param decryptedDestFilePath decrypt file to.
     * @return decrypted successfully.
     */
    public static boolean decryptFile(IPhoneBackupInfo backupInfo, String backupPath, String encryptedsourceFilePath, String decryptedDestFilePath) {
        int size = internalDecryptFile(backupInfo, backupPath, encryptedsourceFilePath, decryptedDestFilePath);
        if (size >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Decrypt file.
     * @param backupInfo keybag of iphone.
     * @param backupPath iphone backup path.
     * @param encryptedsourceFilePath encrypted source file.
     * @param decryptedDestFilePath decrypt file to, can be equal.
     * @return decrypted size if successful, negative if failure.
     */
    private static int internalDecryptFile(IPhoneBackupInfo backupInfo, String backupPath, String encryptedsourceFilePath, String decryptedDestFilePath) {
        // A backup with no unlocked keys cannot be decrypted. -1 is the same result as a native
        // failure.
        if (backupInfo == null || !backupInfo.hasKeys) {
            return -1;
        }
        Object backupObject = backupInfo.getInternalSession();
        if (backupObject == null) {
            return -1;
        }
        return xtDecryptFile(backupObject, backupPath, encryptedsourceFilePath, decryptedDestFilePath);
    }

    /**
     * Set the number of contents of valid counttype (!) found in backup.
     * @param backupObject iphone backup session.
     * @param backupInfo backup info to update.
     * @param infotype contentinfotype to calculate.
     */
    private static void setContentDetail(Object backupObject, IPhoneBackupInfo backupInfo, ContentInfo.ContentInfoType infotype) {
        String contentInfoTypeString = ContentInfo.getContentInfoTypeString(infotype);
        // A type with no string mapping is skipped, and no entry is added to contentInfos.
        if (contentInfoTypeString != null) {
            // Found valid counttype
            int contentCount = xtGetContentCount(backupObject, contentInfoTypeString);
            // Construct a ContentInfo object for each count
            ContentInfo contentInfo = new ContentInfo(infotype);
            contentInfo.valid = true;
            contentInfo.count = contentCount;

            backupInfo.contentInfos.put(contentInfoTypeString, contentInfo);
        }
    }

    /**
     * Set number of contents found in backup.
     * @param backupObject iphone backup session.
     * @param backupInfo backup info to update.
     * @param contentType content type to calculate.
     */
    private static void setContentInfo(Object backupObject, IPhoneBackupInfo backupInfo, IPhoneContentMerger.ContentType contentType) {
        String contentTypeString = IPhoneContentMerger.getContentTypeString(contentType);
        // A type with no string mapping gets no size or count entry. The getters then return 0 for
        // it.
        if (contentTypeString != null) {
            long size = xtGetContentSize(backupObject, contentTypeString);
            int count = xtGetContentCount(backupObject, contentTypeString);

            Long contentSize = new Long(size);
            Integer contentCount = new Integer(count);

            backupInfo.contentSizes.put(contentTypeString, contentSize);
            backupInfo.contentCounts.put(contentTypeString, contentCount);
        }
    }

    /**
     * Get IPhone backup information.
     * @param backupPath path to backup.
     * @param calculateContentInfo whether to get contentinfo.
     * @return backup info.
     */
    public static IPhoneBackupInfo getBackupInfo(String backupPath, boolean calculateContentInfo) {
        return getBackupInfo(backupPath, calculateContentInfo, null);
    }

    /**
     * Get IPhone backup information (auto).
     * @param backupPath path to backup.
     * @return backup info.
     */
    public static IPhoneBackupInfo getBackupInfo(String backupPath) {
        return getBackupInfo(backupPath, false);
    }

    /**
     * Get IPhone backup information (passwd).
     * @param backupPath path to backup.
     * @param calculateContentInfo whether to get contentinfo.
     * @param password to provide.
     * @return backup info.
     */
    public static IPhoneBackupInfo getBackupInfo(String backupPath, boolean calculateContentInfo, String password) {
        IPhoneBackupInfo backupInfo = new IPhoneBackupInfo();

        // Content info is passed to native code as 1 or 0. A null password is passed on unchanged.
        Object backupObject = xtCreateBackupInfo(backupPath, (calculateContentInfo?1:0), password);
        if (backupObject != null) {
            int numFiles = xtGetFileCount(backupObject);
            // A session with zero files leaves valid false, but content info and key status are
            // still read.
            if (numFiles > 0) {
                // Valid-ish backup
                backupInfo.valid = true;
                // Field indices per file: strings 0 domain, 1 directory, 2 device filename, 3
                // backup filename; longs 4 size, 5 time in milliseconds.
                for (int i = 0; i < numFiles; i++) {
                    IPhoneFileInfo fileInfo = new IPhoneFileInfo();
                    String domain = xtGetFileString(backupObject, i, 0);
                    String directory = xtGetFileString(backupObject, i, 1);
                    String iphoneFilename = xtGetFileString(backupObject, i, 2);
                    String backupFilename = xtGetFileString(backupObject, i, 3);
                    long size = xtGetFileLong(backupObject, i, 4);
                    long time = xtGetFileLong(backupObject, i, 5);

                    if (domain != null) {
                        fileInfo.iphoneDomain = domain;
                    }
                    if (directory !=  null) {
                        fileInfo.iphoneDirectory = directory;
                    }
                    if (iphoneFilename !=  null) {
                        fileInfo.iphoneFilename = iphoneFilename;
                    }
                    if (backupFilename !=  null) {
                        fileInfo.backupFilename = backupFilename;
                    }
                    // Non-positive sizes and times, and null strings, leave the IPhoneFileInfo
                    // defaults unchanged.
                    if (size > 0) {
                        fileInfo.filesize = size;
                    }
                    if (time > 0) {
                        fileInfo.filedate = new Date(time);
                    }
                    // And add to list
                    backupInfo.files.add(fileInfo);
                }
            }
            if (calculateContentInfo) {
                setContentInfo(backupObject, backupInfo, IPhoneContentMerger.ContentType.Contacts);
                setContentInfo(backupObject, backupInfo, IPhoneContentMerger.ContentType.CallLog);
                setContentInfo(backupObject, backupInfo, IPhoneContentMerger.ContentType.ContactsAndCallLog);
                setContentInfo(backupObject, backupInfo, IPhoneContentMerger.ContentType.Messages);
                setContentInfo(backupObject, backupInfo, IPhoneContentMerger.ContentType.BookmarksBrowser);
                setContentInfo(backupObject, backupInfo, IPhoneContentMerger.ContentType.BookmarksChrome);
                setContentInfo(backupObject, backupInfo, IPhoneContentMerger.ContentType.Calendar);
                setContentInfo(backupObject, backupInfo, IPhoneContentMerger.ContentType.NotesVersionOlder);
                setContentInfo(backupObject, backupInfo, IPhoneContentMerger.ContentType.NotesVersionNewer);
                // Extra content info
                setContentDetail(backupObject, backupInfo, ContentInfo.ContentInfoType.SMSMessages);
                setContentDetail(backupObject, backupInfo, ContentInfo.ContentInfoType.MMSMessages);
            }
            // The native session is kept in the info object so that later decryption can use it.
            // Nothing in this class ever calls xtDestroyBackupInfo.
            backupInfo.assignInternalSession(backupObject);
            // Key bag status: 1 means keys are available, 2 means unlock failed, and any other
            // value sets neither flag.
            int unlockStatus = xtGetKeyBagResult(backupObject);
            switch (unlockStatus) {
                case IPhoneBackup.KEYBAG_UNLOCKED:
                    // Keys available
                    backupInfo.hasKeys = true;
                    break;
                case IPhoneBackup.KEYBAG_LOCKED:
                    // Unlocking failed
                    backupInfo.unlockError = true;
                    break;
                default:
                    // Do not distinguish between other errors
                    break;
            }
        }
        return backupInfo;
    }

    // Engine calls (formerly JNI)
    private static Object xtCreateBackupInfo(String backupPath, int loadContentInfo, String password) {
        return IPhoneBackup.load(backupPath, password);
    }

    private static int xtGetFileCount(Object backupObject) {
        return ((IPhoneBackup) backupObject).getFiles().size();
    }

    /**
     * @param stringType 0 domain, 1 directory, 2 file name, 3 name of the stored file.
     */
    private static String xtGetFileString(Object backupObject, int index, int stringType) {
        IPhoneBackup.Entry entry = ((IPhoneBackup) backupObject).getFiles().get(index);
        switch (stringType) {
            case 0:
                return entry.domain;
            case 1:
                return entry.getDirectory();
            case 2:
                return entry.getFileName();
            case 3:
                return entry.fileId;
            default:
                return null;
        }
    }

    /**
     * @param longType 4 size in bytes, 5 modification time in milliseconds.
     */
    private static long xtGetFileLong(Object backupObject, int index, int longType) {
        IPhoneBackup.Entry entry = ((IPhoneBackup) backupObject).getFiles().get(index);
        return longType == 4 ? entry.size : longType == 5 ? entry.time : 0;
    }

    /**
     * Decrypts one stored file of the backup.
     *
     * @return the decrypted size, or -1 when the file is no file of the backup or fails.
     */
    private static int xtDecryptFile(Object backupObject, String backupPath, String encryptedSourceFilePath, String decryptedDestFilePath) {
        IPhoneBackup backup = (IPhoneBackup) backupObject;
        File source = new File(encryptedSourceFilePath);
        if (!source.isAbsolute()) {
            source = new File(backupPath, encryptedSourceFilePath);
        }
        IPhoneBackup.Entry entry = backup.findStored(source);
        if (entry == null) {
            return -1;
        }
        try {
            return (int) backup.decryptFile(entry, source, new File(decryptedDestFilePath));
        } catch (Exception e) {
            return -1;
        }
    }

    private static void xtDestroyBackupInfo(Object backupObject) {
        ((IPhoneBackup) backupObject).close();
    }

    private static int xtGetContentCount(Object backupObject, String contentType) {
        return ((IPhoneBackup) backupObject).getContentCount(contentType);
    }

    private static long xtGetContentSize(Object backupObject, String contentType) {
        return ((IPhoneBackup) backupObject).getContentSize(contentType);
    }

    /** @return 0 not encrypted, 1 keys unlocked, 2 the password did not unlock them. */
    private static int xtGetKeyBagResult(Object backupObject) {
        return ((IPhoneBackup) backupObject).getKeyBagResult();
    }
}
