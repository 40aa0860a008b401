package com.velnenor.xperiatransfermobile2.communication.transfer;

/**
 * Class used for passing information about why a transfer was aborted.
 *
 */
public class TransferAbortedInfo implements TransferInformation {

    /**
     * Transfer abort reasons.
     */
    public enum Reason {
        /**
         * Not enough space for the transfer.
         */
        NOT_ENOUGH_SPACE,

        /**
         * Lost connection.
         */
        CONNECTION_INTERRUPTED,

        /**
         * Receiver device cancelled the transfer.
         */
        TRANSFER_CANCELLED,

        /**
         * The used protocol versions don't match between devices.
         */
        INVALID_PROTOCOL_VERSION,

        /**
         * The connected XTM used to migrate isn't supported for this version of the app.
         */
        INCOMPATIBLE_WITH_XTM,

        /**
         * There was a fatal error with the MTP transfer.
         */
        MTP_FATAL_ERROR
    }

    /**
     * The reason is never null only if callers pass one; the constructor does no check.
     */
    private Reason mReason;
    /**
     * Free-form payload whose type depends on the reason; null is passed when there is nothing
     * extra to report.
     */
    private Object mData;

    public TransferAbortedInfo(Reason reason, Object data) {
        mReason = reason;
        mData = data;
    }

    /**
     * Get accompanying data.
     * @return accompanying data
     */
    public Object getData() {
        return mData;
    }

    /**
     * Get reason for aborting transfer.
     * @return abort reason
     */
    public Reason getReason() {
        return mReason;
    }
}
