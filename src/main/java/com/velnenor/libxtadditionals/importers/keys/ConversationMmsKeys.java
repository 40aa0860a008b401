/*
 * Fixed values for writing imported MMS messages: the MMS content URI and its part and address
 * suffixes, numeric defaults for header fields and message types, and a default transaction id.
 */
package com.velnenor.libxtadditionals.importers.keys;

/**
 * Keys related to MMS conversation.
 */
public class ConversationMmsKeys {
    //Mms Keys
    public static final String MMS_URI = "content://mms/";
    public static final String MMS_PART_URI_SUFFIX = "/part";
    public static final String MMS_PART_ADDR_SUFFIX = "/addr";
    public static final Integer MMS_ADDR_DEFAULT_ADDR_TYPE = 0x97;
    public static final String MMS_TRANSACTION_ID_PREFIX = "T";
    public static final String EMPTY_STRING_FILE_NAME = "";
    public static final String MMS_DEFAULT_CHARSET = "106";
    public static final String MMS_DEFAULT_CONTENT_TYPE = "application/vnd.wap.multipart.related";
    public static final Integer MMS_SENT_MESSAGE_TYPE = 0x80;
    public static final Integer MMS_RECEIVED_MESSAGE_TYPE = 0x84;
    public static final Integer MMS_DEFAULT_EXPIRY = 604800;
    public static final Integer MMS_DEFAULT_MMS_VERSION = 18;
    public static final String MMS_DEFAULT_MESSAGE_CLASS = "personal";
    public static final Integer MMS_DEFAULT_PRIORITY = 0x81;
    /**
     * The read report, delivery report and response status defaults are aliases of other
     * constants. Changing MMS_DEFAULT_PRIORITY or MMS_SENT_MESSAGE_TYPE changes them too.
     */
    public static final Integer MMS_DEFAULT_READ_REPORT = MMS_DEFAULT_PRIORITY;
    /**
     * This value is built once, when the class is initialized, from the clock in hex, so every use
     * in the process shares it. For example, a clock reading of 255 ms would give "Tff".
     */
    public static final String MMS_DEFAULT_TRANSACTION_ID =
            MMS_TRANSACTION_ID_PREFIX + Long.toHexString(System.currentTimeMillis());
    public static final Integer MMS_DEFAULT_DELIVERY_REPORT = MMS_DEFAULT_READ_REPORT;
    public static final Integer MMS_DEFAULT_RESPONSE_STATUS = MMS_SENT_MESSAGE_TYPE;
}
