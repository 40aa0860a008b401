package com.velnenor.xperiatransfermobile2.ios.iossync.backup;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.file.IOSBackupFileInfo;
import com.velnenor.xperiatransfermobile2.content.file.IOSBackupFileManager;
import com.velnenor.xperiatransfermobile2.content.receiver.ios.IOSMediaReceiver;
import com.velnenor.xperiatransfermobile2.ios.backup.app.App;
import com.velnenor.xperiatransfermobile2.ios.backup.music.MusicParser;
import com.velnenor.xperiatransfermobile2.ios.backup.music.Track;
import com.velnenor.xperiatransfermobile2.ios.iossync.afc.AFC;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.IOSSyncHelper;
import com.velnenor.xperiatransfermobile2.ios.iossync.devicelink.DeviceLink;
import com.velnenor.xperiatransfermobile2.ios.iossync.housearrest.HouseArrest;
import com.velnenor.xperiatransfermobile2.ios.iossync.housearrest.IOSDocumentFile;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.Lockdown;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Fetches a backup of the device over mobilebackup2 and serves the other jobs that need the
 * device's files: music over AFC and documents over house_arrest.
 * <p>
 * <b>Backup session.</b> DeviceLink messages are binary property lists framed by a 4-byte
 * big-endian length; each is an array whose first element names the message.
 * <ol>
 * <li>Version exchange (see {@link MobileBackup2#versionExchange}): the device sends
 * ["DLMessageVersionExchange", 300, 0], the host answers ["DLMessageVersionExchange",
 * "DLVersionsOk", 300], the device sends ["DLMessageDeviceReady"]. The host then sends
 * ["DLMessageProcessMessage", {MessageName: "Hello", SupportedProtocolVersions: [2.0, 2.1]}] and
 * the device answers ["DLMessageProcessMessage", {MessageName: "Response", ErrorCode: 0,
 * ProtocolVersion: 2.1}].</li>
 * <li>Before the request the host reads the camera roll size and copies the music library
 * database over AFC, and writes Info.plist into the backup folder.</li>
 * <li>The host sends ["DLMessageProcessMessage", {MessageName: "Backup", TargetIdentifier: udid,
 * SourceIdentifier: udid}].</li>
 * <li>The device then drives the session. Each request below is answered with
 * ["DLMessageStatusResponse", code, text or "___EmptyParameterString___", value], code 0 and an
 * empty dictionary unless stated otherwise:
 * <ul>
 * <li>["DLMessageDownloadFiles", [paths], {}, progress]: the host sends the files (file stream
 * below), then status 0, or -13 "Multi status" with {path: {DLFileErrorCode: -6,
 * DLFileErrorString}} for files it does not have.</li>
 * <li>["DLMessageUploadFiles", {}, progress]: the device sends files (file stream below).</li>
 * <li>["DLMessageGetFreeDiskSpace"]: value = free bytes of the backup folder (integer).</li>
 * <li>["DLContentsOfDirectory", path]: value = {name: {DLFileType: "DLFileTypeDirectory" or
 * "DLFileTypeRegular", DLFileSize, DLFileModificationDate}}.</li>
 * <li>["DLMessageCreateDirectory", path].</li>
 * <li>["DLMessageMoveItems" or "DLMessageMoveFiles", {from: to}, {}, progress].</li>
 * <li>["DLMessageRemoveItems" or "DLMessageRemoveFiles", [paths], {}, progress].</li>
 * <li>["DLMessageCopyItem", from, to].</li>
 * <li>["DLMessagePurgeDiskSpace"]: status -1 "Operation not supported"; the host cannot make
 * room, and the backup ends as out of space.</li>
 * <li>["DLMessageProcessMessage", {ErrorCode, ErrorDescription}]: the backup is over, ErrorCode 0
 * meaning success; no answer. The host then sends ["DLMessageDisconnect",
 * "___EmptyParameterString___"] and closes.</li>
 * <li>["DLMessageDisconnect"]: the device gave up; no answer.</li>
 * </ul></li>
 * </ol>
 * <b>File streams</b> are raw bytes on the same connection, integers being big-endian u32. Per
 * file: u32 length + device path (UTF-8, uploads only), u32 length + backup path, then blocks of
 * u32 (1 + n), one code byte and n bytes: 0x0C file data, 0x00 end of file (n = 0), 0x0B error
 * text of the device, 0x06 error text of the host (the file is missing). A u32 0 in place of the
 * next path ends the stream.
 * <p>
 * Backup paths are relative to the backup folder and start with the device's UDID, so the
 * backup ends up in {@code TransferApplication.IOSBackupDirectory + udid}. Each uploaded file is
 * registered with {@link IOSBackupFileManager} by its device path; photos and videos may go to
 * the secondary storage it picks. Files whose device path holds none of the contents the app
 * imports ({@link IOSBackupFileInfo#ALLOWED_CONTENT}) are read and dropped, except the backup's
 * own files (names that are not 40-digit hashes).
 */
public class BackupEngine2 {
    /**
     * Callbacks of the engine; all are called on the thread running the job.
     */
    public interface BackupEngine2Listener {
        /** The backup and the documents scan are over. */
        void onBackupComplete(BackupResult result);

        /**
         * A document could not be copied by the documents transfer.
         */
        void onDocumentsTransferFileTransferFailed(IOSDocumentFile document);

        /**
         * A document was copied; the argument is its size in bytes.
         */
        void onDocumentsTransferFileTransferred(long size);

        /** Info.plist was written; the argument is its path. */
        void onInforPlistCompleted(String result);

        /** Total size of the photos and videos on the device, in bytes. */
        void onImageVideoSizeCalculated(long iosPhotoSize);

        /**
         * The music transfer is over.
         */
        void onMusicTransferComplete(BackupResult result);

        /**
         * The track could not be copied, and no local file was left.
         */
        void onMusicTransferFileTransferFailed(Track track);

        /**
         * A track was copied; the argument is the length of the local file.
         */
        void onMusicTransferFileTransferred(long size);

        /** The backup folder ran out of space. */
        void onOutOfMemory();

        /** Backup progress reported by the device, 0 to 100. */
        void onProgress(double percents);
    }

    /**
     * These are the versions offered in Hello; the device picks one of them.
     */
    private static final double[] PROTOCOL_VERSIONS = {2.0, 2.1};

    private static final byte CODE_SUCCESS = 0x00;
    private static final byte CODE_ERROR_LOCAL = 0x06;
    private static final byte CODE_FILE_DATA = 0x0C;

    /** Device error codes for "no such file" and "multi status". */
    private static final int ERROR_NO_SUCH_FILE = -6;
    private static final int ERROR_MULTI_STATUS = -13;
    private static final int ERROR_FAILED = -1;

    private static final String DL_MESSAGE_PURGE_DISK_SPACE = "DLMessagePurgeDiskSpace";

    private static final String LABEL = "BackupEngine2";

    /** Folder of the music library database on the AFC root. */
    private static final String MUSIC_LIBRARY_PATH = "/iTunes_Control/iTunes/";
    private static final String[] MUSIC_LIBRARY_FILES = {
            MusicParser.MEDIA_LIBRARY, MusicParser.MEDIA_LIBRARY_WAL, MusicParser.MEDIA_LIBRARY_SHM
    };

    /** Info.plist key and the lockdown property it is taken from. */
    private static final String[][] INFO_PLIST_KEYS = {
            {"Build Version", "BuildVersion"},
            {"Device Name", "DeviceName"},
            {"Display Name", "DeviceName"},
            {"ICCID", "IntegratedCircuitCardIdentity"},
            {"IMEI", "InternationalMobileEquipmentIdentity"},
            {"Phone Number", "PhoneNumber"},
            {"Product Type", "ProductType"},
            {"Product Version", "ProductVersion"},
            {"Serial Number", "SerialNumber"},
            {"Unique Identifier", "UniqueDeviceID"}
    };

    private static final Pattern HASHED_NAME = Pattern.compile("[0-9a-fA-F]{40}");

    /**
     * When sending, 5 bytes of each buffer hold the header, so at most 65531 data bytes go into
     * one block.
     */
    private static final int BLOCK_SIZE = 0x10000;

    /** Longest path accepted in a file stream. */
    private static final int MAX_PATH_LENGTH = 4096;

    private final MobileBackup2 mMobileBackup2;
    private final IOSSocketManager mSocketManager;
    private final IOSDevice mDevice;
    private final IOSBackupFileManager mFileManager = IOSBackupFileManager.getInstance();
    private final List<BackupEngine2Listener> mListeners =
            new CopyOnWriteArrayList<BackupEngine2Listener>();
    /**
     * This buffer is shared by sending and receiving, which both run only on the job's thread.
     */
    private final ByteBuffer mBlock = ByteBuffer.allocate(BLOCK_SIZE);

    private volatile boolean mStopped;
    /**
     * Read by stop() from another thread.
     */
    private volatile Thread mWorker;
    /** The AFC or house_arrest connection in use, closed by {@link #stop()}. */
    private volatile AFC mAfc;
    /**
     * Set on DLMessagePurgeDiskSpace or on a failed write, and read by start() to choose the
     * result.
     */
    private boolean mOutOfSpace;
    /** Folder of the uploaded file being written. */
    private String mTargetDir;

    /**
     * @param mobileBackup2 a fresh mobilebackup2 connection; the engine owns and closes it.
     */
    public BackupEngine2(MobileBackup2 mobileBackup2) {
        mMobileBackup2 = mobileBackup2;
        mSocketManager = mobileBackup2.getSocketManager();
        mDevice = mobileBackup2.getDevice();
    }

    /**
     * The listener list tolerates changes made while callbacks iterate over it.
     */
    public void addBackupEngine2Listener(BackupEngine2Listener listener) {
        mListeners.add(listener);
    }

    public void removeBackupEngine2Listener(BackupEngine2Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Runs the whole backup on the calling thread, then scans the documents of the apps, and
     * reports the result through {@link BackupEngine2Listener#onBackupComplete}.
     *
     * @param mode the mobilebackup2 request, "Backup".
     */
    public void start(String mode) {
        mWorker = Thread.currentThread();
        BackupResult result;
        try {
            result = runBackup(mode);
        } catch (Exception e) {
            // the link broke, or stop() closed it
            TransferLog.e("Backup failed", e);
            // The out-of-space flag decides which error a broken link is reported as.
            result = mOutOfSpace ? BackupResult.ERROR_NOT_ENOUGH_DISK_SPACE
                    : BackupResult.ERROR_NETWORK;
        }
        // The connection is closed before the documents scan, which uses its own house_arrest
        // connections.
        disconnect();
        if (mOutOfSpace) {
            for (BackupEngine2Listener listener : mListeners) {
                listener.onOutOfMemory();
            }
        }
        // Documents are scanned only after a successful backup.
        if (result == BackupResult.SUCCESS) {
            scanDocuments();
        }
        TransferLog.d("backup result: " + result);
        for (BackupEngine2Listener listener : mListeners) {
            listener.onBackupComplete(result);
        }
        // Cleared so that a later stop() does not interrupt this thread while it runs other work.
        mWorker = null;
    }

    /**
     * Stops the running job by closing its connections; the job then ends with an error result.
     */
    public void stop() {
        // The flag is set before the connections are closed, so a loop woken by the close sees it.
        mStopped = true;
        mMobileBackup2.close();
        AFC afc = mAfc;
        if (afc != null) {
            afc.close();
        }
        // wakes a read that waits for data on a connection closed above
        Thread worker = mWorker;
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * Starts house_arrest on the device; the idle mobilebackup2 connection is closed first.
     *
     * @return a house_arrest connection, to be closed by the caller.
     * @throws IOException if the service cannot be started.
     */
    public HouseArrest startHouseArrest() throws IOException {
        mMobileBackup2.close();
        ServiceDescriptor descriptor = startService(HouseArrest.HOUSE_ARREST_SERVICE_NAME);
        if (descriptor == null) {
            throw new IOException("Cannot start house_arrest");
        }
        return new HouseArrest(mSocketManager, mDevice, descriptor);
    }

    /**
     * Relays a failed document from the documents transfer to the listeners.
     */
    public void signalDocumentsTransferFileTransferFailed(IOSDocumentFile document) {
        for (BackupEngine2Listener listener : mListeners) {
            listener.onDocumentsTransferFileTransferFailed(document);
        }
    }

    /**
     * Relays a copied document's size to the listeners.
     */
    public void signalDocumentsTransferFileTransferred(long size) {
        for (BackupEngine2Listener listener : mListeners) {
            listener.onDocumentsTransferFileTransferred(size);
        }
    }

    /**
     * Copies the tracks from the device over AFC into destDir on the calling thread, reporting
     * each file and then the result.
     *
     * @param tracks  the tracks, with their device folder and file name.
     * @param destDir the local music folder.
     */
    public void startMusicTransfer(List<Track> tracks, File destDir) {
        mWorker = Thread.currentThread();
        mMobileBackup2.close();
        BackupResult result = BackupResult.SUCCESS;
        AFC afc = startAfc();
        if (afc == null) {
            result = BackupResult.ERROR_NETWORK;
        } else {
            destDir.mkdirs();
            for (Track track : tracks) {
                // Stopping is checked between files; a file already being copied is finished or
                // fails first.
                if (mStopped || mDevice.isStopped()) {
                    result = BackupResult.ERROR_NETWORK;
                    break;
                }
                File target = FileUtil.uniqueFile(destDir, getMusicFileName(track)).first;
                boolean copied = false;
                try {
                    copied = copyFromDevice(afc, track.getPath() + "/" + track.getFileName(),
                            target);
                } catch (Exception e) {
                    TransferLog.e("Music file not copied: " + track.getFileName(), e);
                }
                if (copied) {
                    for (BackupEngine2Listener listener : mListeners) {
                        listener.onMusicTransferFileTransferred(target.length());
                    }
                } else {
                    // A failed copy leaves no partial file, and the remaining tracks are still
                    // copied.
                    target.delete();
                    result = BackupResult.ERROR_NOT_ALL_FILES_TRANSFERRED;
                    for (BackupEngine2Listener listener : mListeners) {
                        listener.onMusicTransferFileTransferFailed(track);
                    }
                }
            }
            // mAfc is cleared so that a later stop() does not close this connection again.
            afc.close();
            mAfc = null;
        }
        for (BackupEngine2Listener listener : mListeners) {
            listener.onMusicTransferComplete(result);
        }
        mWorker = null;
    }

    private BackupResult runBackup(String mode) throws IOException {
        String udid = mDevice.getUuid();
        double version = mMobileBackup2.versionExchange(PROTOCOL_VERSIONS);
        TransferLog.d("mobilebackup2 protocol version " + version);

        readMediaInformation(udid);
        writeInfoPlist(udid);

        mMobileBackup2.sendMessage(mode, udid, udid, null);
        DeviceLink deviceLink = mMobileBackup2.getDeviceLink();
        while (true) {
            NSArray message = deviceLink.receiveDLMessage();
            // stop() closes the connection, so a pending receive ends here either with null or
            // with an exception.
            if (message == null || mStopped) {
                throw new IOException("Backup connection lost");
            }
            String name = deviceLink.getDLCommand(message);
            // The final DLMessageProcessMessage carries the result of the backup and is not
            // answered.
            if (MobileBackup2.DL_MESSAGE_PROCESS_MESSAGE.equals(name)) {
                return getProcessResult(message);
            }
            // The device gave up the session; no answer is sent.
            if (MobileBackup2.DL_MESSAGE_DISCONNECT.equals(name)) {
                return BackupResult.ERROR_NETWORK;
            }
            handleRequest(name, message);
        }
    }

    private void handleRequest(String name, NSArray message) throws IOException {
        switch (name) {
            case MobileBackup2.DL_MESSAGE_DOWNLOAD_FILES:
                // In DLMessageDownloadFiles, DLMessageMoveItems and DLMessageRemoveItems the
                // progress is element 3; in DLMessageUploadFiles it is element 2.
                signalProgress(message, 3);
                sendFiles((NSArray) message.objectAtIndex(1));
                break;
            case MobileBackup2.DL_MESSAGE_UPLOAD_FILES:
                signalProgress(message, 2);
                receiveFiles();
                break;
            case MobileBackup2.DL_MESSAGE_GET_FREE_DISK_SPACE:
                mMobileBackup2.sendDLStatusResponse(0, null, new NSNumber(
                        StorageUtils.getFreeSpaceByPath(getBackupRoot().getPath())));
                break;
            case MobileBackup2.DL_MESSAGE_CONTENTS_OF_DIRECTORY:
                listDirectory(message.objectAtIndex(1).toString());
                break;
            case MobileBackup2.DL_MESSAGE_CREATE_DIRECTORY:
                File dir = new File(getBackupRoot(), message.objectAtIndex(1).toString());
                // An existing directory counts as success.
                sendStatus(dir.isDirectory() || dir.mkdirs(), "Cannot create directory");
                break;
            case MobileBackup2.DL_MESSAGE_MOVE_ITEMS:
            case MobileBackup2.DL_MESSAGE_MOVE_FILES:
                signalProgress(message, 3);
                moveItems((NSDictionary) message.objectAtIndex(1));
                break;
            case MobileBackup2.DL_MESSAGE_REMOVE_ITEMS:
            case MobileBackup2.DL_MESSAGE_REMOVE_FILES:
                signalProgress(message, 3);
                // Paths are removed from every root, since photos and videos may sit in the
                // secondary one. Missing paths are ignored and the status is always 0.
                for (NSObject path : ((NSArray) message.objectAtIndex(1)).getArray()) {
                    for (File root : getRoots()) {
                        FileUtil.deleteFile(new File(root, path.toString()));
                    }
                }
                sendStatus(true, null);
                break;
            case MobileBackup2.DL_MESSAGE_COPY_ITEM:
                copyItem(message.objectAtIndex(1).toString(), message.objectAtIndex(2).toString());
                break;
            // Space cannot be freed here. The flag makes the failing result that follows come out
            // as ERROR_NOT_ENOUGH_DISK_SPACE.
            case DL_MESSAGE_PURGE_DISK_SPACE:
                mOutOfSpace = true;
                mMobileBackup2.sendDLStatusResponse(ERROR_FAILED, "Operation not supported",
                        new NSDictionary());
                break;
            // Unknown requests are only logged and get no answer.
            default:
                TransferLog.w("Unhandled backup message: " + name);
        }
    }

    private BackupResult getProcessResult(NSArray message) {
        NSObject content = message.count() > 1 ? message.objectAtIndex(1) : null;
        NSObject errorCode = content instanceof NSDictionary
                ? ((NSDictionary) content).objectForKey(MobileBackup2.ERROR_CODE) : null;
        // Success needs an ErrorCode that is a number equal to 0. A missing dictionary or code
        // counts as a failure.
        if (errorCode instanceof NSNumber && ((NSNumber) errorCode).intValue() == 0) {
            return BackupResult.SUCCESS;
        }
        TransferLog.e("Backup ended with: "
                + (content == null ? null : content.toXMLPropertyList()));
        return mOutOfSpace ? BackupResult.ERROR_NOT_ENOUGH_DISK_SPACE : BackupResult.ERROR_OTHER;
    }

    private void signalProgress(NSArray message, int index) {
        // Progress is reported only when that element is present and is a number.
        if (message.count() > index && message.objectAtIndex(index) instanceof NSNumber) {
            double progress = ((NSNumber) message.objectAtIndex(index)).doubleValue();
            for (BackupEngine2Listener listener : mListeners) {
                listener.onProgress(progress);
            }
        }
    }

    /**
     * Receives an upload stream and answers it.
     */
    private void receiveFiles() throws IOException {
        String devicePath;
        // A u32 0 in place of the device path ends the stream. A missing backup path ends it too.
        while ((devicePath = readString()) != null) {
            String backupPath = readString();
            if (backupPath == null) {
                break;
            }
            IOSBackupFileInfo info = mFileManager.addNew(devicePath, backupPath);
            OutputStream out = null;
            // The data is written unless the file manager skips the file and its name is a
            // 40-digit hash. The backup's own files, which have no hashed names, are always kept.
            if (!info.isSkipped() || !HASHED_NAME.matcher(info.getXperiaFileName()).matches()) {
                File target = mFileManager.getInfoAsFile(info, true, true);
                // Kept for the free-space check done when a write fails.
                mTargetDir = target.getParent();
                out = new FileOutputStream(target);
            }
            try {
                // The data is read even when out is null, so that the stream stays aligned at the
                // next path.
                info.setFileSize(receiveFileData(out, backupPath));
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
        // One status answers the whole upload stream.
        sendStatus(true, null);
    }

    /**
     * Reads the blocks of one uploaded file.
     *
     * @param out where the data goes, null to drop it.
     * @return the number of data bytes.
     */
    private long receiveFileData(OutputStream out, String backupPath) throws IOException {
        long size = 0;
        while (true) {
            int length = readInt();
            // A zero-length block ends the file with the bytes read so far.
            if (length == 0) {
                return size;
            }
            byte code = readByte();
            int remaining = length - 1;
            if (code != CODE_FILE_DATA) {
                // end of the file; after data an error code is only an end mark
                String text = readText(remaining);
                if (code != CODE_SUCCESS && size == 0) {
                    TransferLog.e("Device could not send " + backupPath + ": " + text);
                }
                return size;
            }
            // A block can be larger than the buffer, so it is read in 64 KiB chunks. For example,
            // a length of 150001 gives 150000 data bytes, read as 65536, 65536 and 18928.
            while (remaining > 0) {
                int chunk = Math.min(remaining, BLOCK_SIZE);
                ((Buffer) mBlock).clear();
                ((Buffer) mBlock).limit(chunk);
                readFully(mBlock);
                if (out != null) {
                    try {
                        out.write(mBlock.array(), 0, chunk);
                    } catch (IOException e) {
                        // A failed write is counted as out of space only when the target folder
                        // has less free room than the chunk. start() then reports
                        // ERROR_NOT_ENOUGH_DISK_SPACE and onOutOfMemory.
                        mOutOfSpace = StorageUtils.getFreeSpaceByPath(mTargetDir) < chunk;
                        throw e;
                    }
                }
                remaining -= chunk;
                size += chunk;
            }
        }
    }

    /**
     * Sends the requested files from the backup folder, then the status.
     */
    private void sendFiles(NSArray paths) throws IOException {
        NSDictionary errors = new NSDictionary();
        for (NSObject pathObject : paths.getArray()) {
            String path = pathObject.toString();
            // Every requested path is written, even for a missing file, so that each path is
            // followed by its blocks.
            writeString(path);
            File file = resolve(path);
            if (file.isFile()) {
                FileInputStream in = new FileInputStream(file);
                try {
                    int read;
                    // The file data is read straight into the buffer at offset 5, leaving room for
                    // the block header (u32 length, code byte) in front, so nothing is copied. For
                    // example, 1000 bytes read give a length of 1001 and a limit of 1005.
                    while ((read = in.read(mBlock.array(), 5, BLOCK_SIZE - 5)) > 0) {
                        ((Buffer) mBlock).clear();
                        // These absolute puts leave the position at 0 after clear(), so sendRaw
                        // sends the header and the data from the start.
                        mBlock.putInt(0, read + 1);
                        mBlock.put(4, CODE_FILE_DATA);
                        ((Buffer) mBlock).limit(read + 5);
                        sendRaw(mBlock);
                    }
                } finally {
                    in.close();
                }
                // This is the end-of-file block: u32 1, code 0x00 and no text.
                sendBlock(CODE_SUCCESS, "");
            } else {
                String text = "No such file or directory";
                // A missing file gets a host error block and a DLFileErrorCode -6 entry, which
                // turns the final status into -13 "Multi status".
                sendBlock(CODE_ERROR_LOCAL, text);
                mMobileBackup2.addFileError(errors, path, ERROR_NO_SUCH_FILE, text);
            }
        }
        // A freshly allocated buffer holds four zero bytes. A u32 0 in place of the next path ends
        // the stream.
        sendRaw(ByteBuffer.allocate(4));
        if (errors.count() == 0) {
            sendStatus(true, null);
        } else {
            mMobileBackup2.sendDLStatusResponse(ERROR_MULTI_STATUS, "Multi status", errors);
        }
    }

    private void listDirectory(String path) throws IOException {
        NSDictionary listing = new NSDictionary();
        for (File root : getRoots()) {
            // listFiles gives null for a folder that does not exist in this root. Entries of both
            // roots are merged, and a name found in the secondary root replaces the one from the
            // primary root.
            File[] files = new File(root, path).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                NSDictionary entry = new NSDictionary();
                entry.put(MobileBackup2.DL_FILE_TYPE, file.isDirectory()
                        ? MobileBackup2.DL_FILE_TYPE_DIRECTORY
                        : MobileBackup2.DL_FILE_TYPE_REGULAR);
                entry.put(MobileBackup2.DL_FILE_SIZE, new NSNumber(file.length()));
                entry.put(MobileBackup2.DL_FILE_MODIFICATION_DATE,
                        new NSDate(new Date(file.lastModified())));
                listing.put(file.getName(), entry);
            }
        }
        mMobileBackup2.sendDLStatusResponse(0, null, listing);
    }

    /**
     * Renames in both backup folders and keeps the file manager's paths up to date.
     */
    private void moveItems(NSDictionary moves) throws IOException {
        boolean success = true;
        for (String from : moves.allKeys()) {
            String to = moves.objectForKey(from).toString();
            for (File root : getRoots()) {
                File source = new File(root, from);
                if (source.exists()) {
                    File target = new File(root, to);
                    // The target is removed first so that the rename can replace it.
                    FileUtil.deleteFile(target);
                    target.getParentFile().mkdirs();
                    // A failed rename makes the status fail, but the remaining moves are still
                    // done.
                    success &= source.renameTo(target);
                }
            }
            for (IOSBackupFileInfo info : mFileManager.getBackupFiles()) {
                String local = info.getXperiaLocalPath();
                // The "/" makes "a/b" move "a/b/c" and not "a/bc". For example, moving "a/b" to
                // "x" turns "a/b/c" into "x/c".
                if (local.equals(from) || local.startsWith(from + "/")) {
                    info.setXperiaLocalPath(to + local.substring(from.length()));
                }
            }
        }
        sendStatus(success, "Cannot move item");
    }

    private void copyItem(String from, String to) throws IOException {
        boolean success = true;
        for (File root : getRoots()) {
            File source = new File(root, from);
            if (source.exists()) {
                try {
                    copyRecursive(source, new File(root, to));
                } catch (IOException e) {
                    TransferLog.e("Cannot copy " + from, e);
                    success = false;
                }
            }
        }
        sendStatus(success, "Cannot copy item");
    }

    private static void copyRecursive(File source, File target) throws IOException {
        // A non-null listing means the source is a folder, which is copied entry by entry.
        File[] children = source.listFiles();
        if (children != null) {
            target.mkdirs();
            for (File child : children) {
                copyRecursive(child, new File(target, child.getName()));
            }
        } else {
            target.getParentFile().mkdirs();
            FileUtil.copyFile(source, target);
        }
    }

    /**
     * Reads the camera roll size and copies the music library database into
     * {@code TransferApplication.IOSMediaLibraryDirectory + udid}. Failures only leave these out.
     */
    private void readMediaInformation(String udid) {
        AFC afc = startAfc();
        if (afc == null) {
            return;
        }
        try {
            long size = 0;
            for (IOSMediaReceiver.IOSMediaItem item : new IOSMediaReceiver().getMediaItems(afc)) {
                size += item.fileSize;
            }
            for (BackupEngine2Listener listener : mListeners) {
                listener.onImageVideoSizeCalculated(size);
            }
            File dir = new File(TransferApplication.IOSMediaLibraryDirectory + udid);
            dir.mkdirs();
            // A file missing on the device is only left out, because copyFromDevice then returns
            // false.
            for (String name : MUSIC_LIBRARY_FILES) {
                copyFromDevice(afc, MUSIC_LIBRARY_PATH + name, new File(dir, name));
            }
        } catch (Exception e) {
            TransferLog.e("Media information not read", e);
        } finally {
            // AFC is closed and mAfc cleared even when reading fails, so stop() never closes a
            // stale connection.
            afc.close();
            mAfc = null;
        }
    }

    /**
     * Writes the host's Info.plist of the backup from the device properties.
     */
    private void writeInfoPlist(String udid) {
        IOSSyncHelper.DeviceInfo deviceInfo = CommandCenter.getInstance().getDeviceInfo();
        NSDictionary info = new NSDictionary();
        // Without device properties, Info.plist holds only the identifier, the type and the date.
        if (deviceInfo != null && deviceInfo.mDeviceProperties != null) {
            for (String[] key : INFO_PLIST_KEYS) {
                String value = deviceInfo.mDeviceProperties.getStringProperty(key[1]);
                if (value != null) {
                    info.put(key[0], value);
                }
            }
        }
        info.put("Target Identifier", udid);
        info.put("Target Type", "Device");
        info.put("Last Backup Date", new NSDate(new Date()));
        File file = new File(getBackupRoot(), udid + "/Info.plist");
        try {
            file.getParentFile().mkdirs();
            PropertyListParser.saveAsXML(info, file);
            for (BackupEngine2Listener listener : mListeners) {
                listener.onInforPlistCompleted(file.getPath());
            }
        } catch (IOException e) {
            TransferLog.e("Info.plist not written", e);
        }
    }

    /**
     * Looks up the documents of every app that may share them, for the documents transfer.
     */
    private void scanDocuments() {
        for (App app : CommandCenter.getInstance().getAppList()) {
            if (mStopped) {
                return;
            }
            if (!HouseArrest.isAllowedApp(app)) {
                continue;
            }
            HouseArrest houseArrest = null;
            try {
                // A new house_arrest connection is started for each app and published in mAfc so
                // that stop() can close it.
                houseArrest = startHouseArrest();
                mAfc = houseArrest;
                houseArrest.collectListOfDocuments(app);
            } catch (Exception e) {
                TransferLog.e("Documents not scanned: " + app.getBundleIdentifier(), e);
            } finally {
                if (houseArrest != null) {
                    houseArrest.close();
                }
                mAfc = null;
            }
        }
    }

    /**
     * Copies a device file; a file the device does not have gives false and no local file.
     */
    private static boolean copyFromDevice(AFC afc, String path, File target) throws IOException {
        // The old file is removed first, so a false result leaves no local file.
        target.delete();
        HashMap<String, String> info;
        try {
            info = afc.getFileInfo(path);
        } catch (FileNotFoundException e) {
            return false;
        }
        String size = info.get("st_size");
        if (size == null) {
            return false;
        }
        long length = Long.parseLong(size);
        // The copy succeeds only if the number of bytes copied equals the st_size reported by the
        // device.
        return afc.copyFile(afc.openFile(path, AFC.FILE_MODE_READ_ONLY), target, length) == length;
    }

    private static String getMusicFileName(Track track) {
        String name = track.getFileName();
        int dot = name.lastIndexOf('.');
        String title = track.getTitle() == null ? "" : track.getTitle();
        if (track.getArtist() != null && !track.getArtist().isEmpty()) {
            title = track.getArtist() + " - " + title;
        }
        title = FileUtil.removeReservedChars(title);
        // For example, the file "ABCD.mp3" with artist "X" and title "Y" becomes "X - Y.mp3". The
        // device name is kept when the cleaned title is empty or the file has no extension.
        return title.isEmpty() || dot < 0 ? name : title + name.substring(dot);
    }

    /**
     * Publishes the connection in mAfc so that stop() can close it. Returns null when the service
     * or the connection fails.
     */
    private AFC startAfc() {
        ServiceDescriptor descriptor = startService(AFC.AFC_SERVICE_NAME);
        if (descriptor == null) {
            return null;
        }
        try {
            mAfc = new AFC(mSocketManager, mDevice, descriptor);
            return mAfc;
        } catch (IOException e) {
            TransferLog.e("Cannot connect to AFC", e);
            return null;
        }
    }

    /**
     * A new lockdown connection is made for each service start.
     */
    private ServiceDescriptor startService(String serviceId) {
        return new Lockdown(mSocketManager).startService(mDevice, LABEL, serviceId);
    }

    /**
     * Sends DLMessageDisconnect, unless stopped, and closes the connection.
     */
    private void disconnect() {
        // After stop() the connection is already closed, so no disconnect is sent.
        if (!mStopped) {
            try {
                NSArray message = new NSArray(2);
                message.setValue(0, new NSString(MobileBackup2.DL_MESSAGE_DISCONNECT));
                message.setValue(1, new NSString(MobileBackup2.EMPTY_PARAMETER_STRING));
                mMobileBackup2.getDeviceLink().sendDLMessage(message);
            } catch (Exception e) {
                TransferLog.e("Disconnect not sent", e);
            }
        }
        mMobileBackup2.close();
    }

    /**
     * @return the folder the backup paths are relative to.
     */
    private File getBackupRoot() {
        return mFileManager.getPrimaryBackupDir();
    }

    /**
     * @return the backup folder and, if set, the secondary one for photos and videos.
     */
    private List<File> getRoots() {
        List<File> roots = new ArrayList<File>();
        roots.add(getBackupRoot());
        if (mFileManager.getSecondaryBackupDir() != null) {
            roots.add(mFileManager.getSecondaryBackupDir());
        }
        return roots;
    }

    /**
     * @return the local file of a backup path, wherever the file manager placed it.
     */
    private File resolve(String path) {
        IOSBackupFileInfo info = mFileManager.getInfoFromPath(path);
        // The file manager's location is used only when its local path equals the requested path
        // exactly; otherwise the path is taken as relative to the primary folder.
        if (info != null && path.equals(info.getXperiaLocalPath())) {
            return new File(info.getXperiaFullPath());
        }
        return new File(getBackupRoot(), path);
    }

    private void sendStatus(boolean success, String error) throws IOException {
        // A failure is sent as status -1 with the error text; a success as status 0.
        mMobileBackup2.sendDLStatusResponse(success ? 0 : ERROR_FAILED, success ? null : error,
                new NSDictionary());
    }

    private void sendRaw(ByteBuffer data) throws IOException {
        if (!mMobileBackup2.sendData(data)) {
            throw new IOException("Backup send failed");
        }
    }

    private void sendBlock(byte code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer block = ByteBuffer.allocate(5 + bytes.length);
        // The length counts the code byte as well as the text.
        block.putInt(bytes.length + 1);
        block.put(code);
        block.put(bytes);
        ((Buffer) block).flip();
        sendRaw(block);
    }

    private void writeString(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer data = ByteBuffer.allocate(4 + bytes.length);
        data.putInt(bytes.length);
        data.put(bytes);
        ((Buffer) data).flip();
        sendRaw(data);
    }

    private void readFully(ByteBuffer buffer) throws IOException {
        // The read must fill the buffer; a short read or end of stream is treated as a lost
        // connection.
        if (mMobileBackup2.recvData(buffer) < 0 || buffer.hasRemaining()) {
            throw new IOException("Backup connection lost");
        }
    }

    /**
     * ByteBuffer is big-endian by default, which matches the u32 integers of the stream.
     */
    private int readInt() throws IOException {
        ByteBuffer data = ByteBuffer.allocate(4);
        readFully(data);
        // Read at index 0, because readFully leaves the position at the end.
        return data.getInt(0);
    }

    private byte readByte() throws IOException {
        ByteBuffer data = ByteBuffer.allocate(1);
        readFully(data);
        return data.get(0);
    }

    private String readText(int length) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(length);
        readFully(data);
        return new String(data.array(), StandardCharsets.UTF_8);
    }

    /**
     * @return the next path of a file stream, or null at its end.
     */
    private String readString() throws IOException {
        int length = readInt();
        if (length == 0) {
            return null;
        }
        // A length outside 1 to 4096 is rejected before a buffer of that size is allocated.
        if (length < 0 || length > MAX_PATH_LENGTH) {
            throw new IOException("Invalid path length " + length);
        }
        return readText(length);
    }
}
