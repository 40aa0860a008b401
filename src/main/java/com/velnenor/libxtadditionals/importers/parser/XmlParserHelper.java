package com.velnenor.libxtadditionals.importers.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class for parsing the xml file.
 */
public class XmlParserHelper {

    // We don't use namespaces
    public static final String NS = null;
    /**
     * Every importer expects the document's root element to have this name.
     */
    public static final String ROOT_ELEMENT = "collection";

    /**
     * This method assumes that the parser's event type is START_TAG.
     */
    public static String readNode(XmlPullParser parser, String tagName)
            throws IOException, XmlPullParserException {
        // An element with no text, such as <title/>, gives an empty string rather than null.
        String result = "";
        parser.require(XmlPullParser.START_TAG, NS, tagName);
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // This moves to the end tag; any child element inside the node makes the next require
            // fail.
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, NS, tagName);
        return result;
    }

    /**
     * Skip the XMLPullParser until the matching END_TAG of the current START_TAG.
     */
    public static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Calling this anywhere but on a start tag would lose the depth count, so it fails at
        // once.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // The count starts at 1 for the current tag; the loop stops on its matching end tag, and
        // the parser is left there.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
