package com.google.android.mms.pdu;

/**
 * Wrapper over the framework's hidden {@link DeliveryInd}, the delivery report of a sent MMS.
 */
public class DeliveryIndProxy extends GenericPduProxy {

    DeliveryIndProxy(DeliveryInd pdu) {
        super(pdu);
    }

    /**
     * @return the message id of the MMS the report is about
     */
    public byte[] getMessageId() {
        // The cast cannot fail, because the only constructor takes a DeliveryInd.
        return ((DeliveryInd) mPdu).getMessageId();
    }
}
