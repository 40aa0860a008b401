package com.google.android.mms.pdu;

/**
 * Wrapper over the framework's hidden {@link PduParser}, which parses the raw WAP push data of an
 * MMS.
 */
public class PduParserProxy {

    private final PduParser mParser;

    /**
     * @param pushData the raw PDU bytes
     * @param parseContentDisposition whether the parts' Content-Disposition headers are parsed
     */
    public PduParserProxy(byte[] pushData, boolean parseContentDisposition) {
        mParser = new PduParser(pushData, parseContentDisposition);
    }

    /**
     * Parses the PDU.
     *
     * @return the PDU, as NotificationIndProxy, DeliveryIndProxy or ReadOrigIndProxy for those
     *         kinds and as GenericPduProxy for the others, or null when the data is not a valid
     *         PDU
     */
    public GenericPduProxy parse() {
        // A null PDU means the bytes could not be parsed. Callers then get null, never a wrapper
        // around null.
        GenericPdu pdu = mParser.parse();
        if (pdu == null) {
            return null;
        }
        // Each known kind gets its own wrapper so callers can reach its fields. Any other kind
        // falls through to the generic wrapper.
        if (pdu instanceof NotificationInd) {
            return new NotificationIndProxy((NotificationInd) pdu);
        }
        if (pdu instanceof DeliveryInd) {
            return new DeliveryIndProxy((DeliveryInd) pdu);
        }
        if (pdu instanceof ReadOrigInd) {
            return new ReadOrigIndProxy((ReadOrigInd) pdu);
        }
        return new GenericPduProxy(pdu);
    }
}
