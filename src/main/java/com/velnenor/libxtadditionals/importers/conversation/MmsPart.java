/*
 * Parses one "mmspart" XML element into the fields of a single MMS part and maps them to
 * ContentValues for the part table, deriving the content ID from the part name. getFileName gives
 * the last segment of the stored file path.
 */
package com.velnenor.libxtadditionals.importers.conversation;

import android.content.ContentValues;

import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*package*/ class MmsPart {

    long mId;

    long mMessage;

    String mAddress;

    String mName;

    String mCharset;

    String mText;

    String mIdentifier;

    String mType;

    String mFilepath;

    String mSeq;

    /* package */ MmsPart(final long id, final XmlPullParser parser) throws IOException, XmlPullParserException {

        // save an assigned ID used for cross-references
        mId = id;

        // Throws unless the parser is on the opening mmspart tag.
        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "mmspart");

        // Stops at the first END_TAG at this level, so each case has to consume its child element
        // completely; unknown children are skipped.
        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            switch (name) {
                case "message":
                    // A non-numeric message value throws NumberFormatException.
                    mMessage = Long.parseLong(XmlParserHelper.readNode(parser, name));
                    break;
                case "address":
                    mAddress = XmlParserHelper.readNode(parser, name);
                    break;
                case "name":
                    mName = XmlParserHelper.readNode(parser, name);
                    break;
                case "charset":
                    mCharset = XmlParserHelper.readNode(parser, name);
                    break;
                case "text":
                    mText = XmlParserHelper.readNode(parser, name);
                    break;
                case "identifier":
                    mIdentifier = XmlParserHelper.readNode(parser, name);
                    break;
                case "type":
                    mType = XmlParserHelper.readNode(parser, name);
                    break;
                case "filepath":
                    mFilepath = XmlParserHelper.readNode(parser, name);
                    break;
                case "seq":
                    mSeq = XmlParserHelper.readNode(parser, name);
                    break;
                default:
                    XmlParserHelper.skip(parser);
                    break;
            }
        }
    }

    ContentValues getContentValues(final String messageId) {

        ContentValues values = new ContentValues();

        // The caller supplies this value; the mMessage field parsed above is not used here.
        values.put("mid", messageId);

        values.put("cid", mIdentifier);

        values.put("name", mName);

        values.put("cl", mName);

        // the CID is finally derived from the part name
        values.put("cid", "<" + mName + ">");

        values.put("chset", mCharset);

        values.put("text", mText);

        // Stored as the full path from the XML, not the short name that getFileName returns.
        values.put("fn", mFilepath);

        values.put("seq", mSeq);

        values.put("ct", mType);

        return values;
    }

    /*package*/ String getFileName() {
        // With no filepath the result stays empty; "/a/b/pic.jpg" yields "pic.jpg".
        String fileName = "";
        if (mFilepath != null) {
            File file = new File(mFilepath);
            fileName = file.getName();
        }

        return fileName;
    }

}
