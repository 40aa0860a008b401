/*
 * Parses one "sms" XML element into a message record and converts it to ContentValues for the SMS
 * table, choosing the box type from the parsed type strings. Getters and setters expose the
 * fields, and the no-argument constructor allows building a record without a parser.
 */
package com.velnenor.libxtadditionals.importers.conversation;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.provider.Telephony;

import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents an entry of the SMS table in the content provider of the Android system.
 *
 * @see android.provider.Telephony.Sms
 *
 * @hide
 */
public class SmsChild extends Child {

    /**
     * Written to the status column of every converted message.
     */
    static final int STATUS_COMPLETE = 0;

    long mId;

    String mAddress;

    int mRead;

    String mText;

    /*package*/ SmsChild(final long id, final XmlPullParser parser) throws IOException, XmlPullParserException {

        // save an assigned ID used for cross-references
        mId = id;

        // Throws unless the parser is on the opening sms tag.
        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "sms");

        // Ends at the first END_TAG at this level, so each case must read its child element
        // through its end tag; END_DOCUMENT stops it on truncated input.
        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            switch (name) {
                case "address":
                    mAddress = XmlParserHelper.readNode(parser, name);
                    break;
                case "read":
                    // read must be an integer string; anything else throws NumberFormatException.
                    mRead = Integer.parseInt(XmlParserHelper.readNode(parser, name));
                    break;
                case "text":
                    mText = XmlParserHelper.readNode(parser, name);
                    break;
                case "thread":
                    mThreadId = Integer.parseInt(XmlParserHelper.readNode(parser, name));
                    break;
                case "timestamp":
                    mTimestamp = XmlParserHelper.readNode(parser, name);
                    break;
                case "type":
                    mType = XmlParserHelper.readNode(parser, name);
                    break;
                case "type2":
                    mType2 = XmlParserHelper.readNode(parser, name);
                    break;
                default:
                    XmlParserHelper.skip(parser);
                    break;
            }
        }
    }

    @TargetApi(19)
    /*package*/ ContentValues getContentValues() {

        // Inbox is the fallback: "incoming", null or any unknown type ends up here.
        int messageType = Telephony.Sms.MESSAGE_TYPE_INBOX /* Received */;

        // The failed test has to come before the plain outgoing test, because a failed outgoing
        // message also matches that one. Type "outgoing" with type2 "failed" gives FAILED; with
        // any other type2 it gives SENT.
        if ("failed".equals(mType2) && "outgoing".equals(mType)) {
            messageType = Telephony.Sms.MESSAGE_TYPE_FAILED /* Failed */;
        } else if ("outgoing".equals(mType)) {
            messageType = Telephony.Sms.MESSAGE_TYPE_SENT /* Sent */;
        } else if ("draft".equals(mType)) {
            messageType = Telephony.Sms.MESSAGE_TYPE_DRAFT /* Draft */;
        }

        ContentValues values = new ContentValues();

        values.put("address", mAddress);
        values.put("read", mRead);
        // The same read value also marks the message as seen.
        values.put("seen", mRead);
        values.put("body", mText);
        // The timestamp string is stored as given, without the division by 1000 that MmsChild
        // applies, and serves as both the received and the sent date.
        values.put("date", mTimestamp);
        values.put("date_sent", mTimestamp);
        values.put("type", messageType);
        values.put("status", STATUS_COMPLETE);

        return values;
    }

    /**
     * Fields stay at Java defaults (null, 0) until the setters fill them.
     */
    SmsChild() {

    }

    public String getAddress() {
        return mAddress;
    }

    public long getId() {
        return mId;
    }

    public int getRead() {
        return mRead;
    }

    public String getText() {
        return mText;
    }

    /**
     * mThreadId and mTimestamp are inherited fields, set by the parsing constructor from the
     * thread and timestamp elements.
     */
    public long getThreadId() {
        return mThreadId;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getType() {
        return mType;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setRead(int read) {
        mRead = read;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setThreadId(long threadId) {
        mThreadId = threadId;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    public void setType(String type) {
        mType = type;
    }
}
