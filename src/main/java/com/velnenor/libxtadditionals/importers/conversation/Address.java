package com.velnenor.libxtadditionals.importers.conversation;

import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Address {
    long mId;

    String mAddress;

    List<ConversationThread> mThreads = new ArrayList<>();

    Address() {
    }

    /**
     * Creates an Address object by parsing XmlPullParser object
     *
     * @param id the id of the address that is to be created
     * @param parser XmlPullParser object that contains Address information
     * @throws IOException if there were some error while stepping through the input
     * @throws XmlPullParserException if the initial parsing failed
     */
    public Address(long id, XmlPullParser parser) throws IOException, XmlPullParserException {
        mId = id;
        String nodeName;

        // The parser must start on an address start tag; otherwise require throws.
        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "address");
        int nextTag;
        // Stops at the first end tag, which belongs to the outer element, because child elements
        // are consumed in full by readNode or skip. It also stops at the document end on truncated
        // input.
        while ((nextTag = parser.next()) != XmlPullParser.END_TAG
            && nextTag != XmlPullParser.END_DOCUMENT) {

            // Text, comments and whitespace between elements are ignored.
            if (nextTag != XmlPullParser.START_TAG) {
                continue;
            }
            nodeName = parser.getName();

            switch (nodeName) {
                case "address":
                    mAddress = XmlParserHelper.readNode(parser, nodeName);
                    break;
                default:
                    // Unknown child elements are skipped with their whole subtree, so nesting does
                    // not end the loop early.
                    XmlParserHelper.skip(parser);
                    break;
            }
        }
    }
}
