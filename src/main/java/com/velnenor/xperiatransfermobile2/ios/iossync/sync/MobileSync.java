/*
 * Drives the device's data-class sync protocol, in which each message is a binary plist array
 * whose first element names the message and whose second is the data class. The host calls
 * versionExchange (delegated to DeviceLink on the same channel) and startSync to learn anchors and
 * sync type. It then requests records and repeats receiveChanges and acknowledgeChanges until
 * nothing more is coming. It finishes with readyToReceiveChanges and finishSession. Protocol
 * failures raise SyncException, an IOException subclass that carries a cause code.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.sync;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile2.ios.iossync.devicelink.DeviceLink;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.IOSService;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.Plist;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MobileSync extends IOSService {
    private static final boolean DEBUG = false;

    /**
     * Placed in the last slot of the start request when no host version is given, so that array
     * always has six elements.
     */
    private static final String EMPTY_PARAMETER_STRING = "___EmptyParameterString___";
    private static final String SD_MESSAGE_DEVICE_READY_TO_RECEIVE_CHANGES = "SDMessageDeviceReadyToReceiveChanges";
    private static final String SD_MESSAGE_CANCEL_SESSION = "SDMessageCancelSession";
    private static final String SD_MESSAGE_PROCESS_CHANGES = "SDMessageProcessChanges";
    private static final String SD_MESSAGE_REFUSE_TO_SYNC = "SDMessageRefuseToSyncDataClassWithComputer";
    private static final String SD_MESSAGE_SYNC_DATA_CLASS_WITH_DEVICE = "SDMessageSyncDataClassWithDevice";
    private static final String SD_MESSAGE_SYNC_DATA_CLASS_WITH_COMPUTER = "SDMessageSyncDataClassWithComputer";
    private static final String SD_MESSAGE_GET_ALL_RECORDS = "SDMessageGetAllRecordsFromDevice";
    private static final String SD_MESSAGE_GET_CHANGES = "SDMessageGetChangesFromDevice";
    private static final String SD_MESSAGE_ACKNOWLEDGE_CHANGES = "SDMessageAcknowledgeChangesFromDevice";
    private static final String SD_MESSAGE_FINISH_SESSION = "SDMessageFinishSessionOnDevice";
    private static final String SD_MESSAGE_SESSION_FINISHED = "SDMessageDeviceFinishedSession";

    /**
     * Wire names of the sync types, which getSyncType maps to the int constants below.
     */
    private static final String SD_SYNC_TYPE_RESET = "SDSyncTypeReset";
    private static final String SD_SYNC_TYPE_SLOW = "SDSyncTypeSlow";
    private static final String SD_SYNC_TYPE_FAST = "SDSyncTypeFast";

    /**
     * Values of SyncSession.syncType; SYNC_TYPE_INVALID marks a missing or unrecognised wire name.
     */
    public static final int SYNC_TYPE_INVALID = -1;
    public static final int SYNC_TYPE_RESET = 1;
    public static final int SYNC_TYPE_SLOW = 2;
    public static final int SYNC_TYPE_FAST = 3;

    public static final String DC_CONTACTS = "com.apple.Contacts";
    public static final String DC_CALENDARS = "com.apple.Calendars";
    public static final String RECORD_ENTITY_NAME = "com.apple.syncservices.RecordEntityName";

    /**
     * The version SyncBase sends in startSync; the version from the device's reply is stored in
     * SyncSession.dataClassVersion.
     */
    public static final int DEFAULT_DATA_CLASS_VERSION = 106;

    /**
     * Filled by startSync from the device's reply, except computerAnchor, which holds the caller's
     * argument and so stays null when the caller passed null, even though a timestamp was sent.
     */
    public class SyncSession {
        public String computerAnchor;
        public String deviceAnchor;
        public int syncType;
        public String dataClass;
        public int dataClassVersion;
    }

    /**
     * One batch from receiveChanges: items is the record dictionary from the reply, and actions is
     * the device's action dictionary or null. SyncBase reuses one instance, so each call
     * overwrites the previous batch.
     */
    public class Changes {
        public NSDictionary items;
        public NSDictionary actions;
    }

    /**
     * getExceptionCause separates a device cancel (1), a device refusal (3) and any other protocol
     * failure (2).
     */
    public class SyncException extends IOException {
        public static final int CAUSE_DEVICE_CANCELLED = 1;
        public static final int CAUSE_OTHER = 2;
        public static final int CAUSE_DEVICE_REFUSED = 3;

        private int mCause;

        public SyncException(int cause, String message) {
            super(message);
            mCause = cause;
        }

        public int getExceptionCause() {
            return mCause;
        }
    }

    private DeviceLink mDeviceLink;

    public MobileSync(IOSSocketManager manager, IOSDevice device, ServiceDescriptor descriptor) {
        super(manager, device, descriptor, true);
        getPlist().setMode(Plist.MODE_BINARY);
        // DeviceLink wraps this service's own plist channel, so the version exchange and the sync
        // messages travel in order over one connection.
        mDeviceLink = new DeviceLink(getPlist());
    }

    /**
     * Maps a wire name to a sync type constant: for example SDSyncTypeSlow gives 2, and null or
     * any unlisted name gives -1.
     */
    private int getSyncType(String string) {
        if (string == null) {
            return SYNC_TYPE_INVALID;
        } else if (string.equals(SD_SYNC_TYPE_FAST)) {
            return SYNC_TYPE_FAST;
        } else if (string.equals(SD_SYNC_TYPE_RESET)) {
            return SYNC_TYPE_RESET;
        } else if (string.equals(SD_SYNC_TYPE_SLOW)) {
            return SYNC_TYPE_SLOW;
        } else {
            return SYNC_TYPE_INVALID;
        }
    }

    private String getTimeStamp() {
        // Local time with a numeric zone offset, used as the computer anchor when the caller
        // supplies none.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        Date dt = new Date(System.currentTimeMillis());
        return sdf.format(dt);
    }

    /**
     * Tells the device that the last batch was taken; SyncBase sends this after every batch, the
     * final one included.
     */
    public void acknowledgeChanges(SyncSession session) throws IOException {
        NSArray array = new NSArray(2);

        array.setValue(0, new NSString(SD_MESSAGE_ACKNOWLEDGE_CHANGES));
        array.setValue(1, new NSString(session.dataClass));

        getPlist().sendPlist(array);
    }

    /**
     * An inner-class instance needs an enclosing MobileSync, so callers obtain one through this
     * method.
     */
    public Changes allocateChanges() {
        return new Changes();
    }

    /**
     * Sends the finish message and expects a reply whose first element is
     * SDMessageDeviceFinishedSession; a non-array reply, or any other first element, throws
     * SyncException with CAUSE_OTHER.
     */
    public void finishSession(SyncSession session) throws IOException {
        NSArray array = new NSArray(2);

        array.setValue(0, new NSString(SD_MESSAGE_FINISH_SESSION));
        array.setValue(1, new NSString(session.dataClass));

        getPlist().sendPlist(array);

        NSObject recv = getPlist().receivePlist();
        if (!(recv instanceof NSArray)) {
            throw new SyncException(SyncException.CAUSE_OTHER, "finishSession> invalid response");
        }

        NSArray array2 = (NSArray) recv;

        NSString recvCommand = (NSString) array2.objectAtIndex(0);
        if (!SD_MESSAGE_SESSION_FINISHED.equals(recvCommand.toString())) {
            throw new SyncException(SyncException.CAUSE_OTHER, "finishSession> invalid response: \"" + recvCommand + "\" should be " + SD_MESSAGE_SESSION_FINISHED);
        }
    }

    /**
     * Only sends the request for the full record set; the records arrive through receiveChanges.
     * The data class comes from the argument rather than from the session, and the session is
     * returned unchanged.
     */
    public SyncSession getAllRecordsFromDevice(SyncSession session, String dataClass) throws IOException {

        NSArray array = new NSArray(2);

        array.setValue(0, new NSString(SD_MESSAGE_GET_ALL_RECORDS));
        array.setValue(1, new NSString(dataClass));

        getPlist().sendPlist(array);

        return session;
    }

    /**
     * Asks only for changes, using the session's data class; nothing is read here, and the batches
     * arrive through receiveChanges.
     */
    public void getChangesFromDevice(SyncSession session) throws IOException {
        NSArray array = new NSArray(2);

        array.setValue(0, new NSString(SD_MESSAGE_GET_CHANGES));
        array.setValue(1, new NSString(session.dataClass));

        getPlist().sendPlist(array);
    }

    /**
     * Reads one reply and checks, through DeviceLink, that its command is
     * SDMessageDeviceReadyToReceiveChanges; any other reply throws CAUSE_OTHER. The session
     * argument is not read.
     */
    public void readyToReceiveChanges(SyncSession session) throws SyncException {
        NSObject recv = getPlist().receivePlist();

        if (!(recv instanceof NSArray)) {
            // A null reply is reported through the SyncException as well.
            throw new SyncException(SyncException.CAUSE_OTHER, "readyToReceiveChanges> Invalid response: " + (recv == null ? null : recv.toXMLPropertyList()));
        }

        NSArray response = (NSArray) recv;

        String responseCommand = mDeviceLink.getDLCommand(response);

        if (!SD_MESSAGE_DEVICE_READY_TO_RECEIVE_CHANGES.equals(responseCommand)) {
            throw new SyncException(SyncException.CAUSE_OTHER, "readyToReceiveChanges> Invalid response: " + responseCommand);
        }
    }

    /**
     * Reads one batch laid out as [command, dataClass, items, moreComing, actions]. A cancel
     * command throws CAUSE_DEVICE_CANCELLED with the reason from slot 2. Otherwise a non-null chg
     * gets items from slot 2 if that slot is a dictionary, or null if not. Its actions are set
     * from slot 4 if that slot is a dictionary, set to null for a string, and left as they were
     * for any other type. The slot 3 flag is returned, so true means another call is needed.
     */
    public boolean receiveChanges(SyncSession session, Changes chg) throws SyncException {
        NSObject recv = getPlist().receivePlist();
        if (!(recv instanceof NSArray)) {
            throw new SyncException(SyncException.CAUSE_OTHER, "receiveChanges> Invalid response: " + (recv == null ? null : recv.toXMLPropertyList()));
        }

        NSArray array = (NSArray) recv;

        NSString recvCommand = (NSString) array.objectAtIndex(0);
        NSString recvDataClass = (NSString) array.objectAtIndex(1);
        NSDictionary dict = null;
        if (recvCommand != null && SD_MESSAGE_CANCEL_SESSION.equals(recvCommand.toString())) {
            NSString reason = (NSString) array.objectAtIndex(2);
            TransferLog.e("Device cancelled: " + reason);
            throw new SyncException(SyncException.CAUSE_DEVICE_CANCELLED, "Device cancelled: " + reason);
        }

        if (array.objectAtIndex(2) instanceof NSDictionary) {
            dict = (NSDictionary) array.objectAtIndex(2);
            if (chg != null) {
                chg.items = dict;
            }
        } else {
            if (chg != null) {
                chg.items = null;
            }
        }

        NSNumber moreComing = (NSNumber) array.objectAtIndex(3);
        boolean moreComingBool = moreComing.boolValue();

        NSObject actionsObj = array.objectAtIndex(4);

        if (actionsObj instanceof NSString) {
            NSString actions = (NSString) actionsObj;
            if (chg != null) {
                chg.actions = null;
            }
        } else if (actionsObj instanceof NSDictionary) {
            NSDictionary actions = (NSDictionary) actionsObj;
            if (chg != null) {
                chg.actions = actions;
            }
        }
        return moreComingBool;
    }

    /**
     * Sends [SDMessageSyncDataClassWithDevice, dataClass, deviceName or ---, computerAnchor or the
     * current timestamp, version, {HostVersion} or the empty-parameter marker] and reads one
     * reply. A refusal throws CAUSE_DEVICE_REFUSED with the reason from slot 2. Any reply other
     * than SDMessageSyncDataClassWithComputer throws CAUSE_OTHER, with the reply command as its
     * message.
     */
    public SyncSession startSync(String dataClass, String deviceName, String computerAnchor, int version, String hostVersion) throws IOException {

        NSArray array = new NSArray(6);

        array.setValue(0, new NSString(SD_MESSAGE_SYNC_DATA_CLASS_WITH_DEVICE));
        array.setValue(1, new NSString(dataClass));
        array.setValue(2, new NSString((deviceName == null) ? "---" : deviceName));
        array.setValue(3, new NSString((computerAnchor != null) ? computerAnchor : getTimeStamp()));
        array.setValue(4, new NSNumber(version));

        if (hostVersion != null) {
            NSDictionary dict = new NSDictionary();
            dict.put("HostVersion", hostVersion);
            array.setValue(5, dict);
        } else {
            array.setValue(5, new NSString(EMPTY_PARAMETER_STRING));
        }

        getPlist().sendPlist(array);

        NSObject recv = getPlist().receivePlist();

        if (!(recv instanceof NSArray)) {
            TransferLog.e("Invalid response");
            throw new SyncException(SyncException.CAUSE_OTHER, SD_MESSAGE_SYNC_DATA_CLASS_WITH_DEVICE + "> Invalid response");
        }

        NSArray acknowledge = (NSArray) recv;

        String responseCommand = ((NSString) acknowledge.objectAtIndex(0)).toString();

        if (SD_MESSAGE_REFUSE_TO_SYNC.equals(responseCommand)) {
            String reason = ((NSString) acknowledge.objectAtIndex(2)).toString();
            throw new SyncException(SyncException.CAUSE_DEVICE_REFUSED, "cmd: " + responseCommand + " reason: " + reason);
        }

        if (!SD_MESSAGE_SYNC_DATA_CLASS_WITH_COMPUTER.equals(responseCommand)) {
            throw new SyncException(SyncException.CAUSE_OTHER, responseCommand);
        }

        // A successful reply is laid out as [command, dataClass, computerAnchor, deviceAnchor,
        // syncType, dataClassVersion, actions]; the session takes its data class, version, type
        // and device anchor from these slots.
        String responseDataClass = ((NSString) acknowledge.objectAtIndex(1)).toString();
        String responseComputerAnchor = ((NSString) acknowledge.objectAtIndex(2)).toString();
        String responseDeviceAnchor = ((NSString) acknowledge.objectAtIndex(3)).toString();
        String responseSyncType = ((NSString) acknowledge.objectAtIndex(4)).toString();
        int responseDataClassVersion = ((NSNumber) acknowledge.objectAtIndex(5)).intValue();
        NSObject actions = acknowledge.objectAtIndex(6);

        SyncSession session = new SyncSession();
        session.dataClass = responseDataClass;
        session.dataClassVersion = responseDataClassVersion;
        session.syncType = getSyncType(responseSyncType);
        session.deviceAnchor = responseDeviceAnchor;
        // Keeps the caller's argument, not the anchor echoed in slot 2 and not the generated
        // timestamp.
        session.computerAnchor = computerAnchor;
        return session;
    }

    /**
     * SyncBase calls this first, before startSync, on a new connection.
     */
    public void versionExchange() throws IOException {
        mDeviceLink.versionExchange();
    }

}
