/*
 * Parses one "mms" XML element into a message record and turns it into ContentValues for the MMS
 * table. The constructor also looks up the ConversationThread for the parsed thread ID.
 * attachRealAddress then copies that thread's addresses, and equalsWithParsed uses them, with the
 * timestamp, to match two records.
 */
package com.velnenor.libxtadditionals.importers.conversation;

import android.content.ContentValues;
import android.provider.Telephony;

import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.libxtadditionals.importers.keys.ConversationMmsKeys;
import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @hide
 */
class MmsChild extends Child {

    /**
     * Only this exact, case-sensitive value of mType counts as received; any other value, null
     * included, is written as a sent message.
     */
    static final String XTLIB_INCOMING_TYPE_VALUE = "incoming";

    long mId;

    String mRead;

    String mSubject;

    List<MmsPart> mMmsParts = new ArrayList<>();

    /**
     * Taken from the conversations map when a thread element is read; it stays null if the element
     * is absent or its ID has no entry.
     */
    ConversationThread mConversationThread;

    List<Address> mAddresses = new ArrayList<>();

    /*package*/ MmsChild(final long id, final Map<Long, ConversationThread> conversations, final XmlPullParser parser)
            throws IOException, XmlPullParserException {

        // save an assigned ID used for cross-references
        mId = id;

        // Throws unless the parser sits on the opening mms tag, so the caller must position it
        // there.
        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "mms");

        // The loop ends at the first END_TAG seen here, which is the closing mms tag only if each
        // case consumes its child element through its own end tag; the END_DOCUMENT check stops it
        // on truncated input.
        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            switch (name) {
                case "read":
                    mRead = XmlParserHelper.readNode(parser, name);
                    break;
                case "subject":
                    mSubject = XmlParserHelper.readNode(parser, name);
                    // Each UTF-8 byte becomes one ISO-8859-1 character, so "é", two bytes in
                    // UTF-8, turns into two characters.
                    if (TransferUtils.isIPhoneTransfer()) {
                        mSubject = new String(
                                mSubject.getBytes("UTF-8"),
                                "ISO-8859-1");
                    }
                    break;
                case "thread":
                    // Long.parseLong throws NumberFormatException on a non-numeric thread value.
                    mThreadId = Long.parseLong(XmlParserHelper.readNode(parser, name));
                    mConversationThread = conversations.get(mThreadId);
                    break;
                case "timestamp":
                    mTimestamp = XmlParserHelper.readNode(parser, name);
                    break;
                case "type":
                    mType = XmlParserHelper.readNode(parser, name);
                    break;
                default:
                    XmlParserHelper.skip(parser);
                    break;
            }
        }

    }

    /**
     * Adds related {@link Address}(es) to this {@link MmsChild}.
     */
    void attachRealAddress() {
        // Needs mConversationThread to be non-null, so call it only for messages whose thread ID
        // was found in the map.
        mAddresses.addAll(mConversationThread.mRealAddresses);
    }

    /**
     * Checks if an {@link MmsChild} from an old device matches with an {@link MmsChild} from a new
     * device according to its parsed information.
     *
     * @param mmsChild Parsed {@link MmsChild} from the new device to be compared to.
     * @return {@code true} if the {@link MmsChild}s contain at least one common address
     *         and the same timestamp, return {@code false} otherwise
     */
    /* package */boolean equalsWithParsed(MmsChild mmsChild) {
        // The timestamps are compared asymmetrically: this object's value must already be in
        // seconds, while the other's is divided by 1000, e.g. "12345678" on the other side matches
        // "12345" here.
        return (compareAddresses(mAddresses, mmsChild.mAddresses) &&
                mTimestamp.equals(mmsChild.getAdaptedTimestamp()));
    }

    private boolean compareAddresses(List<Address> addressesTo, List<Address> addressesFrom) {
        // Returns true at the first pair of equal address strings; an empty list on either side
        // yields false.
        boolean found= false;
        for (Address addresseTo: addressesTo) {
            for (Address addresseFrom: addressesFrom) {
                if (addresseFrom.mAddress.equals(addresseTo.mAddress)) {
                    found = true;
                    break;
                }
            }
            if(found) {
                break;
            }
        }
        return found;
    }

    boolean isIncoming() {
        return XTLIB_INCOMING_TYPE_VALUE.equals(mType);
    }

    ContentValues getContentValues(final long threadId) {

        ContentValues values = new ContentValues();

        values.put("thread_id", threadId);

        // Integer division by 1000 turns the millisecond timestamp into seconds and drops the
        // remainder, e.g. 12345678 becomes 12345.
        values.put("date", Long.parseLong(mTimestamp) / 1000);

        // set the mandatory values:
        if (isIncoming()) {
            // values for received message
            values.put("msg_box", Telephony.Mms.MESSAGE_BOX_INBOX);
            values.put("m_type", ConversationMmsKeys.MMS_RECEIVED_MESSAGE_TYPE);
        } else {
            // values for sent message
            values.put("msg_box", Telephony.Mms.MESSAGE_BOX_SENT);
            values.put("m_type", ConversationMmsKeys.MMS_SENT_MESSAGE_TYPE);
        }

        values.put("read", mRead);

        values.put("sub", mSubject);

        values.put("sub_cs", "106");

        values.put("ct_t", "application/vnd.wap.multipart.related");

        values.put("exp", ConversationMmsKeys.MMS_DEFAULT_EXPIRY);

        values.put("m_cls", "personal");
        values.put("v", ConversationMmsKeys.MMS_DEFAULT_MMS_VERSION);
        values.put("pri", ConversationMmsKeys.MMS_DEFAULT_PRIORITY);
        values.put("rr", ConversationMmsKeys.MMS_DEFAULT_READ_REPORT);
        values.put("tr_id", ConversationMmsKeys.MMS_DEFAULT_TRANSACTION_ID);
        values.put("d_rpt", ConversationMmsKeys.MMS_DEFAULT_DELIVERY_REPORT);
        values.put("resp_st", ConversationMmsKeys.MMS_DEFAULT_RESPONSE_STATUS);

        return values;
    }

    MmsChild() {

    }

    /**
     * Converts the millisecond string to seconds as text, the form equalsWithParsed compares
     * against.
     */
    private String getAdaptedTimestamp() {
        return String.valueOf(Long.parseLong(mTimestamp) / 1000);
    }
}
