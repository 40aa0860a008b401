package com.velnenor.xperiatransfermobile2.communication.transfer;

/**
 * Collection of constants which are used for identification between the sending and receiving
 * device.
 */
public class Transferable {

    /**
     * Result code for a successful MTP content transfer.
     */
    public static final int MTP_TRANSFER_OK = 0;

    /**
     * Used for sending an app versionName for overwrite verification purposes for premium apps.
     */
    public static final int MSG_APK_NAME = 36;

    /**
     * This is a message ID on the wire. Its value must stay stable and not collide with other MSG_
     * IDs.
     */
    public static final int MSG_AVAILABLE_CONTENT = 21;
    /**
     * This shares the value 2 with SEND_FILE_ON_DATASTREAM, so the two must be used on different
     * channels or message contexts.
     */
    public static final int MSG_AVAILABLE_SPACE = 2;

    /**
     * Contains the Builds brand information.
     */
    public static final int MSG_BUILD_BRAND = 11;

    /**
     * Contains the Builds Id information.
     */
    public static final int MSG_BUILD_ID = 10;

    /**
     * Contains the Builds model information.
     */
    public static final int MSG_BUILD_MODEL = 9;

    /**
     * This is a key string exchanged between devices. Changing it breaks compatibility with the
     * peer.
     */
    public static final String CONTENT_APP_INFO = "app_info";
    public static final String CONTENT_BACKUPMANAGER_COMPATIBLE = "is_backup_manager_compatible";

    /**
     * Flag for knowing if content should be transferred.
     */
    public static final String CONTENT_DO_TRANSFER = "do_transfer";

    /**
     * The key strings must match exactly on both devices, since they identify fields in
     * transferred data.
     */
    public static final String CONTENT_EXTRACTION_COUNT = "extraction_count";

    public static final String CONTENT_FILE_SIZE = "file_size";

    public static final String CONTENT_INFO_OBJECTS = "content_info_objects";

    /**
     * Information about real extraction possibility. False if any part extraction was requested,
     * but is actually not possible.
     */
    public static final String CONTENT_IS_REAL_EXTRACTION_POSSIBLE = "is_real_extraction_possible";

    public static final String CONTENT_MMS_COUNT = "mms_count";

    /**
     * Key for the content type.
     */
    public static final String CONTENT_TYPE = "content";

    /**
     * Flag for storing contents state
     */
    public static final String CONTENT_STATE = "content_state";

    public static final String CONTENT_SMS_COUNT = "sms_count";

    /**
     * Count of not transferable because of doesn't exist or not readable.
     */
    public static final String CONTENT_UNTRANSFERABLE_FILE_COUNT = "untransferable_file_count";

    /**
     * For knowing if content files got version matching.
     */
    public static final String CONTENT_VERSION_MATCH = "content_version_match";

    /**
     * Signals that a device has got the id of the device it's connected to.
     */
    public static final int IDD_DEVICE = 32;

    /**
     * Signals that a device has got the manufacturer of the device it's connected to.
     */
    public static final int IDD_MANUFACTURER = 30;

    /**
     * Signals that a device has got the model of the device it's connected to.
     */
    public static final int IDD_MODEL = 31;

    /**
     * Preparation time information.
     */
    public static final int IDD_PREPARATION_TIME = 37;

    /**
     * The class version 2 receivers listens to for device product information.
     */
    public static final int IDD_PRODUCT = 33;

    /**
     * The class version 2 receivers listens to for device release info.
     */
    public static final int IDD_RELEASE = 34;

    /**
     * A transmission of content is done.
     */
    @Deprecated
    public static final int MSG_FILE_TRANSFERRED = 13;

    /**
     * Telling the other side that the transfer is about to complete.
     */
    public static final int MSG_GOOD_BYE = 18;

    /**
     * Sending home grid information from sender to receiver.
     */
    public static final int MSG_HOME_GRID_SIZE = 20;

    /**
     * Message contains a list of apps.
     */
    public static final int MSG_APP_LIST = 8;

    /**
     * The message containing the ContentInformation object from the sender side.
     */
    public static final int MSG_CONTENT_INFORMATION = 1;

    /**
     * Messages containing a SecretKey for use in encryption.
     */
    public static final int MSG_ENCRYPTION_KEY = 5;

    /**
     * Flag to tell the sender that the receiver is expecting a string using UTF encoding, even
     * though the message itself isn't UTF encoded.
     */
    public static final int MSG_EXPECTING_UTF = -2;

    /**
     * Message containing progress of extraction.
     */
    public static final int MSG_EXTRACTION_PROGRESS = 25;

    /**
     * Extraction is to be started on sender's side.
     */
    public static final int MSG_EXTRACTION_START = 24;

    /**
     * Null message, usually signals something has timed out.
     */
    public static final int MSG_UNDEFINED = -1;

    /**
     * Receiver sending a list of apps it has received, and updating state on decryption.
     */
    @Deprecated
    public static final int MSG_PREV_RECEIVED_CONTENT = 4;

    /**
     * When setting up a transfer, first comes this one, whose response tells whether it's possible
     * to perform the transfer.
     */
    public static final int MSG_PROTOCOL_VERSION = 3;

    /**
     * Sending SDCard availability from sender to receiver.
     */
    @Deprecated
    public static final int MSG_SDCARD_AVAILABLE = 23;

    /**
     * Sending Android OS SDK version from sender to receiver.
     */
    public static final int MSG_SDK_VERSION = 22;

    /**
     * Transfer has been cancelled.
     */
    public static final int MSG_TRANSFER_CANCELLED = 7;

    /**
     * The transfer process terminates here.
     */
    public static final int MSG_TRANSFER_END = 666;

    /**
     * A transmission of content has started.
     */
    public static final int MSG_TRANSFER_CONTENT_INFO_START = 17;

    /**
     * The receiver cannot perform the transfer, so it sends this message with the reason why.
     */
    public static final int MSG_TRANSFER_PREREQUISITE_FAILED = 6;

    /**
     * The transfer process begins when the receiver sends this message, then waits for a response.
     */
    public static final int MSG_TRANSFER_START = 0;

    /**
     * Signals that MTP is used.
     */
    @Deprecated
    public static final int MSG_USING_MTP = 12;

    /**
     * Communication event message sent when a communication event has occured.
     */
    public static final int MSG_COMMUNICATION_EVENT = 555;

    /** Signals that a file is sent on the data stream. */
    public static final int SEND_FILE_ON_DATASTREAM = 2;

}
