package com.google.android.mms.pdu;

/**
 * Wrapper over the framework's hidden {@link NotificationInd}, the notification of a new MMS.
 */
public class NotificationIndProxy extends GenericPduProxy {

    NotificationIndProxy(NotificationInd pdu) {
        super(pdu);
    }

    /**
     * @return the location the MMS can be downloaded from
     */
    public byte[] getContentLocation() {
        // The cast cannot fail, because the only constructor takes a NotificationInd.
        return ((NotificationInd) mPdu).getContentLocation();
    }
}
