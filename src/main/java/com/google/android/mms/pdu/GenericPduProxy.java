package com.google.android.mms.pdu;

/**
 * The project's wrapper over the framework's hidden {@link GenericPdu}, a parsed MMS PDU.
 * {@link PduParserProxy#parse()} gives the subclass that matches the PDU's kind.
 */
public class GenericPduProxy {

    /** The wrapped framework PDU. */
    protected final GenericPdu mPdu;

    /**
     * Package-private so that wrappers come from PduParserProxy.parse(), which picks the subclass
     * that matches the PDU.
     */
    GenericPduProxy(GenericPdu pdu) {
        mPdu = pdu;
    }

    /**
     * @return the framework's PDU, for the framework's own calls such as PduPersister.persist
     */
    public GenericPdu getPdu() {
        // This is the same instance the wrapper was built on.
        return mPdu;
    }

    /**
     * @return the X-Mms-Message-Type, e.g. 130 notification, 134 delivery, 136 read-origination
     */
    public int getMessageType() {
        return mPdu.getMessageType();
    }
}
