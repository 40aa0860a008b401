package com.velnenor.xperiatransfermobile2.ios.iossync.devicelink;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.Plist;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;

/**
 * This class is used to talk with iOS devices via DeviceLink.
 */
public class DeviceLink {
    private static final boolean DEBUG = false;

    private static final String DL_VERSIONS_OK = "DLVersionsOk";

    private static final String DL_MESSAGE_VERSION_EXCHANGE = "DLMessageVersionExchange";

    private static final String DL_MESSAGE_DEVICE_READY = "DLMessageDeviceReady";

    private static final String DL_MESSAGE_PROCESS_MESSAGE = "DLMessageProcessMessage";

    private Plist mPlist;

    /**
     * @param plist the plist connection.
     */
    public DeviceLink(Plist plist) {
        mPlist = plist;
    }

    /**
     * Returns 0 when the element at index i is not an NSNumber, so a malformed version field reads
     * as version 0 rather than failing.
     */
    private int getInt(NSArray plist, int i) {
        int result = 0;
        NSObject nsObject = plist.objectAtIndex(i);
        if (nsObject instanceof NSNumber) {
            NSNumber nsNumber = (NSNumber) nsObject;
            result = nsNumber.intValue();
        }
        return result;
    }

    /**
     * Takes the command name from element 0; returns null when that element is not a string. An
     * empty array makes objectAtIndex throw.
     */
    public String getDLCommand(NSArray plist) {
        String result = null;

        NSObject nsObject = plist.objectAtIndex(0);
        if (nsObject instanceof NSString) {
            NSString nsString = (NSString) nsObject;
            result = nsString.toString();
        }
        return result;
    }

    /**
     * Waits for a DeviceLink message from the device.
     *
     * @return the answer.
     */
    public NSArray receiveDLMessage() {
        // Returns null both when nothing is received and when the reply is not an array, so
        // callers cannot tell the two apart.
        NSArray result = null;
        NSObject nsObject = mPlist.receivePlist();
        if (nsObject != null && (nsObject instanceof NSArray)) {
            result = (NSArray) nsObject;
        }
        return result;
    }

    /**
     * Waits for a DLMessageProcessMessage message from the device and returns the message.
     *
     * @return the message.
     * @throws DeviceLinkException if there is a transfer error.
     */
    public NSObject receiveDLProcessMessage() throws DeviceLinkException {
        NSObject nsObject;
        try {
            // receivePlist declares no IOException; this keeps the catch below valid
            if (false) {
                throw (IOException) null;
            }
            nsObject = mPlist.receivePlist();
        } catch (IOException e) {
            throw new DeviceLinkException("Error in receivePlist", e);
        }
        // Null when the received object is not an array, which the equals check below turns into a
        // "Not a" error before the type check runs.
        String command = getDLCommand(nsObject);

        if (!DL_MESSAGE_PROCESS_MESSAGE.equals(command)) {
            throw new DeviceLinkException("Not a " + DL_MESSAGE_PROCESS_MESSAGE + " got: "
                    + command);
        }
        if (!(nsObject instanceof NSArray)) {
            throw new DeviceLinkException("Invalid " + DL_MESSAGE_PROCESS_MESSAGE
                    + " not of type NSArray");
        }
        NSArray ar = (NSArray) nsObject;
        // Element 1 carries the payload, so an array holding only the command name is rejected.
        if (ar.count() < 2) {
            throw new DeviceLinkException("Invalid " + DL_MESSAGE_PROCESS_MESSAGE + " count: " +
                    ar.count());
        }
        return ar.objectAtIndex(1);
    }

    /**
     * Sends a DeviceLink message to the device.
     *
     * @throws IOException if there is a connection error.
     */
    public void sendDLMessage(NSObject messagePlist) throws IOException {
        mPlist.sendPlist(messagePlist);
    }

    /**
     * Wraps the message in a DLMessageProcessMessage and sends it to the device.
     *
     * @throws IOException if there is a connection error.
     */
    public void sendDLProcessMessage(NSObject messagePlist) throws IOException {
        // Mirrors the layout checked by receiveDLProcessMessage: index 0 is the command name,
        // index 1 the payload.
        final NSArray processMessagePlist = new NSArray(2);
        processMessagePlist.setValue(0, new NSString(DL_MESSAGE_PROCESS_MESSAGE));
        processMessagePlist.setValue(1, messagePlist);
        mPlist.sendPlist(processMessagePlist);
    }

    /**
     * The device sends:
     * [
     * 0: DLMessageVersionExchange
     * 1: major version
     * 2: minor version
     * ]
     * <p>
     * and we answer:
     * [
     * 0: DLMessageVersionExchange
     * 1: DLVersionsOk
     * 2: major version
     * ]
     * <p>
     * after which the device is expected to send DLMessageDeviceReady.
     *
     * @throws IOException if the connection breaks or the version exchange fails.
     */
    public void versionExchange() throws IOException {
        boolean success = false;
        // The cast runs before the instanceof check, so a non-array reply throws
        // ClassCastException instead of reaching the logging branch; a null reply does reach it.
        NSArray res = (NSArray) mPlist.receivePlist();

        if (res instanceof NSArray) {
            // A reply of any length other than 3 skips the answer and ends in the IOException
            // below.
            if (res.count() == 3) {
                // The command name is read but not compared with DLMessageVersionExchange, so any
                // 3-element array is answered.
                String operation = getDLCommand(res);
                int version_major = getInt(res, 1);
                int version_minor = getInt(res, 2);

                NSArray plist = new NSArray(3);
                plist.setValue(0, new NSString(DL_MESSAGE_VERSION_EXCHANGE));
                plist.setValue(1, new NSString(DL_VERSIONS_OK));
                // Echoes the device's major version back. The minor version is read but never
                // sent.
                plist.setValue(2, new NSNumber(version_major));

                // Encodes and re-parses the reply locally. Failures are only printed, and the
                // reply is sent regardless.
                try {
                    byte[] testb = BinaryPropertyListWriter.writeToArray(plist);
                    NSObject o = BinaryPropertyListParser.parse(testb);
                    NSArray testa = (NSArray) o;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mPlist.sendPlist(plist);

                NSObject o = mPlist.receivePlist();

                if (o instanceof NSArray) {
                    String operation2 = getDLCommand((NSArray) o);
                    if (DL_MESSAGE_DEVICE_READY.equals(operation2)) {
                        success = true;
                    }
                }
            }
        } else {
            TransferLog.e("Error: Expected NSArray, was: " + (res != null ?
                    res.toXMLPropertyList() : null) + ", pList = " + mPlist);
        }
        // Covers every path that did not end with DLMessageDeviceReady: wrong type, wrong length,
        // or another command.
        if (success == false) {
            throw new IOException("Version exchange failed");
        }

    }

    /**
     * Overload for untyped replies; non-arrays give null, which no command constant equals.
     */
    public String getDLCommand(NSObject o) {
        if (o instanceof NSArray) {
            return getDLCommand((NSArray) o);
        }
        return null;
    }
}
