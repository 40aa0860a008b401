package com.velnenor.libxtadditionals.importers.conversation;

import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A conversation of the messages file: a thread element with its snippet, its timestamp and the
 * ids of the address elements of its recipients ("3 7"), together with the SMS and MMS of the
 * thread once they are parsed.
 *
 * @hide
 */
public class ConversationThread {

    long mId;

    String mSnippet;

    String mTimestamp;

    /** The ids of the recipients' address elements, as written in the thread. */
    List<Long> mAddressIds = new ArrayList<>();

    /** The recipients, resolved from {@link #mAddressIds}. */
    List<Address> mRealAddresses = new ArrayList<>();

    /** The SMS and MMS of the thread, oldest first once sorted. */
    List<Child> mChildren = new ArrayList<>();

    /**
     * Creates a thread holding only its id, for messages whose thread element is missing.
     */
    ConversationThread(long id) {
        mId = id;
    }

    /**
     * Creates a ConversationThread by parsing a thread element.
     *
     * @param id the id of the thread element
     * @param parser positioned on the thread start tag
     * @throws IOException if there were some error while stepping through the input
     * @throws XmlPullParserException if the element is malformed
     */
    ConversationThread(long id, XmlPullParser parser) throws IOException, XmlPullParserException {
        mId = id;
        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "thread");

        // Relies on readNode and skip leaving the parser on the child's end tag, so the next end
        // tag reached here closes the thread. END_DOCUMENT ends a truncated file.
        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            switch (name) {
                case "snippet":
                    mSnippet = XmlParserHelper.readNode(parser, name);
                    break;
                case "timestamp":
                    mTimestamp = XmlParserHelper.readNode(parser, name);
                    break;
                case "address":
                    // Trimmed first, since " 3 7" split on whitespace starts with an empty string.
                    // "3 7" gives ids 3 and 7; an empty node gives only "", which adds nothing.
                    String addressIds = XmlParserHelper.readNode(parser, name).trim();
                    for (String addressId : addressIds.split("\\s+")) {
                        // Anything but an id cannot refer to an address element and is left out.
                        if (addressId.matches("\\d+")) {
                            mAddressIds.add(Long.parseLong(addressId));
                        }
                    }
                    break;
                default:
                    XmlParserHelper.skip(parser);
                    break;
            }
        }
    }

    /**
     * Looks up the recipients of the thread among the parsed addresses; ids without an address
     * element are left out.
     *
     * @param addresses the parsed addresses by their id
     */
    void attachRealAddresses(Map<Long, Address> addresses) {
        // Appends on every call, so it runs once per thread. A repeated call, or an id listed
        // twice, puts the address twice into mRealAddresses.
        for (Long addressId : mAddressIds) {
            Address address = addresses.get(addressId);
            if (address != null && address.mAddress != null) {
                mRealAddresses.add(address);
                // The address keeps a back link to each thread that names it.
                address.mThreads.add(this);
            }
        }
    }

    /**
     * @return the recipients' addresses, as the telephony provider identifies a thread by them
     */
    Set<String> getRecipients() {
        // A set, so an address listed twice counts as one recipient.
        Set<String> recipients = new HashSet<>();
        for (Address address : mRealAddresses) {
            recipients.add(address.mAddress);
        }
        return recipients;
    }
}
