/*
 * Returns the text of the first element named securitystate in an XML file at the root of external
 * storage. A pull parser streams the file and stops at the first matching start tag, so later
 * matches are ignored. If no such tag exists, the result is null. IO and parse errors reach the
 * caller, and the stream is closed in every case.
 */
package com.velnenor.xperiatransfermobile2.ios.util;

import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads values from the default capability XML file on external storage.
 */

public class XMLParserUtil {

    private static final String SECURITYSTATE_TAG = "securitystate";

    /**
     * The path is built once, when the class loads.
     */
    private static final String DEFAULT_CAPABILITY =
            Environment.getExternalStorageDirectory() + "/default-capability.xml";


    public static String getSecurityState() throws IOException, XmlPullParserException {
        return getValueFromFileXML(SECURITYSTATE_TAG, DEFAULT_CAPABILITY);
    }

    private static String getValueFromFileXML(String tag, final String file)
            throws IOException, XmlPullParserException {

        FileInputStream in = null;

        String text = null;

        try {
            File mountableFile = new File(file);
            in = new FileInputStream(mountableFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput(in, null);

            // Moves to the root start tag and throws if the document does not begin with an
            // element.
            parser.nextTag();

            int next = parser.getEventType();
            while (next != XmlPullParser.END_DOCUMENT) {
                if (next == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(tag)) {
                        // Only the event right after the start tag is read, so text placed after a
                        // child element is not returned.
                        next = parser.next();
                        text = parser.getText();
                        break;
                    }
                }
                next = parser.next();
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return text;
    }
}
