/*
 * Talks to the mobilebackup2 service named by MOBILE_BACKUP2_SERVICE over a DeviceLink channel
 * built on the inherited Plist connection, which the constructor switches to binary plists.
 * versionExchange performs the DeviceLink handshake, sends Hello with the offered protocol
 * versions and checks the Response. Process-message dictionaries go out through either
 * sendMessage, and replies come back through receiveProcessMessage. sendDLStatusResponse reports
 * status as a four-element array. Raw bytes move through sendData and recvData, which cut a
 * ByteBuffer into bounded slices for the inherited send and recv.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.backup;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile2.ios.iossync.devicelink.DeviceLink;
import com.velnenor.xperiatransfermobile2.ios.iossync.devicelink.DeviceLinkException;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.IOSService;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.Plist;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MobileBackup2 extends IOSService {
    /**
     * Dictionary keys and message names of the DeviceLink protocol; each value goes on the wire
     * exactly as written.
     */
    public static final String DL_FILE_ERROR_CODE = "DLFileErrorCode";
    public static final String DL_FILE_ERROR_STRING = "DLFileErrorString";
    public static final String DL_FILE_MODIFICATION_DATE = "DLFileModificationDate";
    public static final String DL_FILE_SIZE = "DLFileSize";
    public static final String DL_FILE_TYPE = "DLFileType";
    public static final String DL_FILE_TYPE_DIRECTORY = "DLFileTypeDirectory";
    public static final String DL_FILE_TYPE_REGULAR = "DLFileTypeRegular";
    public static final String DL_MESSAGE_CONTENTS_OF_DIRECTORY = "DLContentsOfDirectory";
    public static final String DL_MESSAGE_COPY_ITEM = "DLMessageCopyItem";
    public static final String DL_MESSAGE_CREATE_DIRECTORY = "DLMessageCreateDirectory";
    public static final String DL_MESSAGE_DISCONNECT = "DLMessageDisconnect";
    public static final String DL_MESSAGE_DOWNLOAD_FILES = "DLMessageDownloadFiles";
    public static final String DL_MESSAGE_GET_FREE_DISK_SPACE = "DLMessageGetFreeDiskSpace";
    public static final String DL_MESSAGE_MOVE_FILES = "DLMessageMoveFiles";
    public static final String DL_MESSAGE_MOVE_ITEMS = "DLMessageMoveItems";
    public static final String DL_MESSAGE_PROCESS_MESSAGE = "DLMessageProcessMessage";
    public static final String DL_MESSAGE_REMOVE_FILES = "DLMessageRemoveFiles";
    public static final String DL_MESSAGE_REMOVE_ITEMS = "DLMessageRemoveItems";
    public static final String DL_MESSAGE_STATUS_RESPONSE = "DLMessageStatusResponse";
    public static final String DL_MESSAGE_UPLOAD_FILES = "DLMessageUploadFiles";
    /**
     * Placeholder that sendDLStatusResponse sends in place of a null status or a null objects
     * argument.
     */
    public static final String EMPTY_PARAMETER_STRING = "___EmptyParameterString___";
    public static final String ERROR_CODE = "ErrorCode";
    public static final String HELLO = "Hello";
    public static final String MESSAGE_NAME = "MessageName";
    public static final String MOBILE_BACKUP2_SERVICE = "com.apple.mobilebackup2";
    public static final String OPTIONS = "Options";
    public static final String PROTOCOL_VERSION = "ProtocolVersion";
    public static final String RESPONSE = "Response";
    public static final String SOURCE_IDENTIFIER = "SourceIdentifier";
    public static final String SUPPORTED_PROTOCOL_VERSIONS = "SupportedProtocolVersions";
    public static final String TARGET_IDENTIFIER = "TargetIdentifier";
    /**
     * Largest slice handed to one recv call in recvData: 65536 bytes.
     */
    private static final int MAX_READ_SIZE = 0x10000;
    /**
     * Largest slice handed to one send call in sendData: 12288 bytes.
     */
    private static final int MAX_WRITE_SIZE = 0x3000;
    private static final boolean DEBUG = false;
    /**
     * Created once in the constructor over the same Plist as this service, so its messages use the
     * binary mode set there.
     */
    private DeviceLink mDeviceLink;

    public MobileBackup2(IOSSocketManager socket, IOSDevice iosDevice, ServiceDescriptor serviceDescriptor) throws IOException {
        super(socket, iosDevice, serviceDescriptor);
        // Set before the DeviceLink is built, so plists sent through this Plist, including those
        // the DeviceLink sends, are binary.
        getPlist().setMode(Plist.MODE_BINARY);

        mDeviceLink = new DeviceLink(getPlist());
    }

    /**
     * Reads one DeviceLink process message and returns its dictionary only if its MessageName
     * string equals name. A non-dictionary reply, a missing or non-string MessageName, or a
     * different name each raise IOException.
     */
    private NSDictionary receiveProcessMessage(String name) throws IOException {
        try {
            NSObject obj = mDeviceLink.receiveDLProcessMessage();
            if (!(obj instanceof NSDictionary)) {
                throw new IOException("Invalid process response: " + (obj != null ? obj.toXMLPropertyList() : "NULL"));
            }
            NSDictionary dict = (NSDictionary) obj;

            // check MessageName
            obj = dict.objectForKey(MESSAGE_NAME);
            String messageName = null;

            if (obj != null && obj instanceof NSString) {
                messageName = ((NSString) obj).toString();
            } else {
                throw new IOException("Invalid MessageName");
            }
            if (!name.equals(messageName)) {
                throw new IOException("Invalid message name. " + "Expected: "
                        + name + " got " + messageName);
            }
            return dict;
        } catch (DeviceLinkException e) {
            e.printStackTrace();
            throw new IOException(e.getCause());
        }
    }

    /**
     * Stores under fileName a dictionary holding DLFileErrorString and DLFileErrorCode; a second
     * call with the same fileName replaces the earlier entry.
     */
    public void addFileError(NSDictionary dict, String fileName, int errorCode, String errorString) {
        NSDictionary fileDict = new NSDictionary();
        fileDict.put(DL_FILE_ERROR_STRING, errorString);
        fileDict.put(DL_FILE_ERROR_CODE, errorCode);
        dict.put(fileName, fileDict);
    }

    public DeviceLink getDeviceLink() {
        return mDeviceLink;
    }

    /**
     * Fills data from its current position up to its limit, reading at most MAX_READ_SIZE bytes
     * per call; returns the bytes read, or -1 when recv reports nothing (an interrupted wait) or a
     * negative count.
     */
    public int recvData(ByteBuffer data) throws IOException {
        int total = data.position();
        int newLimit = data.limit();
        while (data.hasRemaining()) {
            int recvSize = MAX_READ_SIZE;
            if (data.remaining() < recvSize) {
                recvSize = data.remaining();
            }
            // Narrows the limit so that one recv can fill at most recvSize bytes; with 100000
            // bytes remaining, the first call gets at most 65536 and the next at most 34464.
            data.limit(data.position() + recvSize);

            int received = recv(data);

            // Restores the caller's limit before the checks, so hasRemaining covers the whole
            // buffer again.
            data.limit(newLimit);
            // A zero return is tolerated only when the buffer is already full; a negative return
            // always ends with -1.
            if ((received <= 0 && data.hasRemaining()) || received < 0) {
                return -1;
            }
        }

        // Counts from the starting position, so bytes already before it are not included.
        return data.position() - total;
    }

    /**
     * Sends the array [DLMessageStatusResponse, statusCode, status, objects], putting the
     * placeholder string in place of a null status or null objects.
     */
    public void sendDLStatusResponse(int statusCode, String status, NSObject objects) throws IOException {

        NSArray arr = new NSArray(4);
        arr.setValue(0, new NSString(DL_MESSAGE_STATUS_RESPONSE));
        arr.setValue(1, new NSNumber(statusCode));
        if (status == null) {
            status = EMPTY_PARAMETER_STRING;
        }

        arr.setValue(2, new NSString(status));

        if (objects == null) {
            arr.setValue(3, new NSString(EMPTY_PARAMETER_STRING));
        } else {
            arr.setValue(3, objects);
        }

        getPlist().sendPlist(arr);
    }

    public boolean sendData(ByteBuffer data) throws IOException {

        boolean sendRet = true;

        boolean dataLeftToSend = data.hasRemaining();
        int oldLimit = data.limit();
        int oldpos = data.position();

        while (dataLeftToSend) {
            int sendSize = MAX_WRITE_SIZE;
            if (data.remaining() < sendSize) {
                sendSize = data.remaining();
            }

            data.limit(data.position() + sendSize);

            // The loop ends only when send has advanced the position to the limit; with 30000
            // bytes remaining, the slices are 12288, 12288 and 5424.
            sendRet = send(data);

            // On failure the loop stops at once; the limit is still restored below.
            if (!sendRet) {
                break;
            }

            data.limit(oldLimit);
            dataLeftToSend = data.hasRemaining();
        }

        // Position and limit are put back even after a full send, so the caller's buffer looks
        // unread after the call.
        data.position(oldpos);
        data.limit(oldLimit);

        return sendRet;
    }

    /**
     * Builds a fresh process-message dictionary holding only the non-null fields among
     * MessageName, SourceIdentifier, TargetIdentifier and Options.
     */
    public void sendMessage(String messageName, String sourceId, String targetId, NSDictionary options) throws IOException {
        NSDictionary dlData = new NSDictionary();
        if (messageName != null) {
            dlData.put(MESSAGE_NAME, messageName);
        }
        if (sourceId != null) {
            dlData.put(SOURCE_IDENTIFIER, sourceId);
        }
        if (targetId != null) {
            dlData.put(TARGET_IDENTIFIER, targetId);
        }
        if (options != null) {
            dlData.put(OPTIONS, options);
        }

        mDeviceLink.sendDLProcessMessage(dlData);
    }

    /**
     * Runs the DeviceLink handshake, offers the given versions in a Hello message and returns
     * ProtocolVersion from the Response. A nonzero ErrorCode, or an ErrorCode or ProtocolVersion
     * that is missing or not a number, raises IOException.
     */
    public double versionExchange(double[] versions) throws IOException {
        mDeviceLink.versionExchange();

        NSDictionary dict = new NSDictionary();
        // For example, {2.0, 2.1} becomes SupportedProtocolVersions = [2.0, 2.1].
        NSArray supportedVersions = new NSArray(versions.length);
        for (int i = 0; i < versions.length; i++) {
            supportedVersions.setValue(i, new NSNumber(versions[i]));
        }
        dict.put(SUPPORTED_PROTOCOL_VERSIONS, supportedVersions);

        // The two-argument sendMessage adds MessageName Hello to dict and removes it again after
        // sending.
        sendMessage(HELLO, dict);

        dict = receiveProcessMessage(RESPONSE);
        if (dict != null) {
            NSObject obj = dict.objectForKey(ERROR_CODE);
            if (obj != null) {
                if (obj instanceof NSNumber) {
                    int errorCode = ((NSNumber) obj).intValue();

                    if (errorCode != 0) {
                        throw new IOException("Suggested versions not handled, errorCode: " + errorCode);
                    }

                    obj = dict.objectForKey(PROTOCOL_VERSION);
                    if (obj != null && obj instanceof NSNumber) {
                        return ((NSNumber) obj).doubleValue();
                    } else {
                        throw new IOException("Error in version exchange, ProtocolVersion not a number");
                    }
                } else {
                    throw new IOException("Error in version excange, error code not NSNumber");
                }
            } else {
                throw new IOException("Error in version exchange, no error code");
            }
        } else {
            throw new IOException("Invalid response");
        }
    }

    // sets the "MessageName" parameter in the content dict
    public void sendMessage(String messageName, NSDictionary content) throws IOException {
        // The key goes into the caller's dictionary, not into a copy, and is taken out again at
        // the end.
        if (messageName != null) {
            content.put(MESSAGE_NAME, messageName);
        }

        mDeviceLink.sendDLProcessMessage(content);

        if (messageName != null) {
            // This step is skipped if the send throws, in which case content keeps the MessageName
            // key.
            content.remove(MESSAGE_NAME);
        }
    }
}
