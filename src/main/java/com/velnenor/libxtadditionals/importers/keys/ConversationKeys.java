/*
 * Constants for importing message conversations: XML element names for threads, SMS, MMS and MMS
 * parts, an id attribute name, and the SMS type values read from the XML. Several constants share
 * one string, such as "address", "thread", "timestamp", "type", "text" and "read". An element is
 * therefore identified by its name together with the element it sits in.
 */
package com.velnenor.libxtadditionals.importers.keys;

/**
 * Keys related to conversation.
 */
public class ConversationKeys {
    //Conversation tags
    public static final String TAG_ADDRESS = "address";
    public static final String TAG_THREAD = "thread";
    public static final String TAG_SMS = "sms";
    public static final String TAG_MMS = "mms";

    /**
     * This is an attribute name, not an element name, and it has the same value as
     * CalendarKeys.ATTRIBUTE_ID.
     */
    public static final String ATTRIBUTE_ID = "id";

    //XTM Tags for Thread
    public static final String TAG_THREAD_SNIPPET = "snippet";
    public static final String TAG_THREAD_ADDRESS = "address";
    public static final String TAG_THREAD_TIMESTAMP = "timestamp";

    //XTM Tags for sms
    public static final String TAG_SMS_THREAD = "thread";
    public static final String TAG_SMS_ADDRESS = "address";
    public static final String TAG_SMS_TEXT = "text";
    public static final String TAG_SMS_TYPE = "type";
    public static final String TAG_SMS_TIMESTAMP = "timestamp";
    public static final String TAG_SMS_TYPE2 = "type2";
    public static final String TAG_SMS_READ = "read";

    //sms type from XTM
    public static final String SMS_TYPE_FAILED = "failed";
    /**
     * Together with "failed" above, these are text values of an sms type element, not tag names.
     */
    public static final String SMS_TYPE_OUTGOING = "outgoing";
    public static final String SMS_TYPE_DRAFT = "draft";

    //XTM Tags for mms
    public static final String TAG_MMS_THREAD = "thread";
    public static final String TAG_MMS_SUBJECT = "subject";
    public static final String TAG_MMS_TYPE = "type";
    public static final String TAG_MMS_TIMESTAMP = "timestamp";
    public static final String TAG_MMS_READ = "read";

    //XTM Tags for mmsPart
    public static final String TAG_MMSPART = "mmspart";
    /**
     * The mmspart children include "address" and "text", the same strings used for sms children,
     * so a parser has to know the current parent element.
     */
    public static final String TAG_MMSPART_IDENTIFIER = "identifier";
    public static final String TAG_MMSPART_MESSAGE = "message";
    public static final String TAG_MMSPART_TYPE = "type";
    public static final String TAG_MMSPART_NAME = "name";
    public static final String TAG_MMSPART_SEQ = "seq";
    public static final String TAG_MMSPART_ADDRESS = "address";
    public static final String TAG_MMSPART_FILEPATH = "filepath";
    public static final String TAG_MMSPART_TEXT = "text";
    public static final String TAG_MMSPART_CHARSET = "charset";
}
