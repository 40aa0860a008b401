package com.google.android.mms.pdu;

/**
 * Wrapper over the framework's hidden {@link ReadOrigInd}, the read report of a sent MMS.
 */
public class ReadOrigIndProxy extends GenericPduProxy {

    ReadOrigIndProxy(ReadOrigInd pdu) {
        super(pdu);
    }

    /**
     * @return the message id of the MMS the report is about
     */
    public byte[] getMessageId() {
        // The cast cannot fail, because the only constructor takes a ReadOrigInd.
        return ((ReadOrigInd) mPdu).getMessageId();
    }
}
