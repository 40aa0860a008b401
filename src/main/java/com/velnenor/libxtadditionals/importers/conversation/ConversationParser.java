package com.velnenor.libxtadditionals.importers.conversation;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Telephony;

import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.importers.conversation.data.ParsedConversations;
import com.velnenor.libxtadditionals.importers.keys.ConversationKeys;
import com.velnenor.libxtadditionals.importers.keys.ConversationMmsKeys;
import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the messages file into conversation threads. Its collection element holds thread,
 * address, sms, mms and mmspart elements in this order, each with an id attribute. The
 * references between them are ids: sms/thread and mms/thread name a thread element,
 * thread/address the address elements of the recipients (separated by spaces) and
 * mmspart/message an mms element. Messages this device already has are left out.
 *
 * @hide
 */
class ConversationParser {

    private static final String SEPARATOR = "\u0000";

    private final ContentResolver mContentResolver;

    ConversationParser(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /**
     * Parses the whole collection element.
     *
     * @param parser positioned on the collection start tag, or null if the file could not be
     *            opened
     * @return the threads that have messages to insert, and the number of those messages
     * @throws XmlPullParserException if the file is not a messages file
     * @throws IOException if there were some error while stepping through the input
     */
    ParsedConversations parseData(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser == null) {
            throw new XmlPullParserException("The messages file could not be opened");
        }
        Map<Long, ConversationThread> threads = new LinkedHashMap<>();
        Map<Long, Address> addresses = new HashMap<>();
        List<SmsChild> smsList = new ArrayList<>();
        Map<Long, MmsChild> mmsById = new LinkedHashMap<>();
        List<MmsPart> parts = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, XmlParserHelper.ROOT_ELEMENT);
        long elementCount = 0;
        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            long id = getId(parser, ++elementCount);
            switch (parser.getName()) {
                case ConversationKeys.TAG_THREAD:
                    threads.put(id, new ConversationThread(id, parser));
                    break;
                case ConversationKeys.TAG_ADDRESS:
                    addresses.put(id, new Address(id, parser));
                    break;
                case ConversationKeys.TAG_SMS:
                    smsList.add(new SmsChild(id, parser));
                    break;
                case ConversationKeys.TAG_MMS:
                    mmsById.put(id, new MmsChild(id, threads, parser));
                    break;
                case ConversationKeys.TAG_MMSPART:
                    parts.add(new MmsPart(id, parser));
                    break;
                default:
                    XmlParserHelper.skip(parser);
                    break;
            }
        }

        for (ConversationThread thread : threads.values()) {
            thread.attachRealAddresses(addresses);
        }
        for (MmsPart part : parts) {
            MmsChild mms = mmsById.get(part.mMessage);
            if (mms != null) {
                mms.mMmsParts.add(part);
            }
        }

        int operations = 0;
        Set<String> existingSms = getExistingSms();
        for (SmsChild sms : smsList) {
            if (!isTimestamp(sms.mTimestamp)
                    || existingSms.contains(getSmsKey(sms.mAddress, sms.mTimestamp, sms.mText))) {
                continue;
            }
            ConversationThread thread = threads.get(sms.mThreadId);
            if (thread == null) {
                // The SMS table finds the thread by the address, so no thread element is needed.
                thread = new ConversationThread(sms.mThreadId);
                threads.put(sms.mThreadId, thread);
            }
            thread.mChildren.add(sms);
            operations++;
        }
        Map<String, List<Long>> existingMms = getExistingMms();
        for (MmsChild mms : mmsById.values()) {
            if (mms.mConversationThread == null || !isTimestamp(mms.mTimestamp)) {
                LibLog.w("Skipping an MMS without thread or timestamp");
                continue;
            }
            mms.attachRealAddress();
            if (!isExistingMms(mms, existingMms)) {
                mms.mConversationThread.mChildren.add(mms);
                operations++;
            }
        }

        List<ConversationThread> conversations = new ArrayList<>();
        for (ConversationThread thread : threads.values()) {
            if (!thread.mChildren.isEmpty()) {
                Collections.sort(thread.mChildren);
                conversations.add(thread);
            }
        }
        return new ParsedConversations(conversations, operations);
    }

    /**
     * @return the id attribute of the current element, or a negative stand-in when it has none
     */
    private static long getId(XmlPullParser parser, long elementNumber) {
        String id = parser.getAttributeValue(XmlParserHelper.NS, ConversationKeys.ATTRIBUTE_ID);
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return -elementNumber;
        }
    }

    private static boolean isTimestamp(String timestamp) {
        return timestamp != null && timestamp.matches("\\d+");
    }

    private static String getSmsKey(String address, String date, String body) {
        return address + SEPARATOR + date + SEPARATOR + body;
    }

    /**
     * @return address, date and body of every SMS on this device, joined as in getSmsKey
     */
    private Set<String> getExistingSms() {
        Set<String> keys = new HashSet<>();
        Cursor cursor = query(Telephony.Sms.CONTENT_URI, new String[] {
                Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                keys.add(getSmsKey(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
            cursor.close();
        }
        return keys;
    }

    /**
     * @return the ids of the MMS on this device by their date in seconds
     */
    private Map<String, List<Long>> getExistingMms() {
        Map<String, List<Long>> idsByDate = new HashMap<>();
        Cursor cursor = query(Telephony.Mms.CONTENT_URI, new String[] {
                Telephony.Mms._ID, Telephony.Mms.DATE});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String date = cursor.getString(1);
                if (!idsByDate.containsKey(date)) {
                    idsByDate.put(date, new ArrayList<Long>());
                }
                idsByDate.get(date).add(cursor.getLong(0));
            }
            cursor.close();
        }
        return idsByDate;
    }

    /**
     * Checks whether an MMS of this device has the date of the parsed one and one of its
     * addresses.
     */
    private boolean isExistingMms(MmsChild parsedMms, Map<String, List<Long>> existingMms) {
        String date = String.valueOf(Long.parseLong(parsedMms.mTimestamp) / 1000);
        List<Long> ids = existingMms.get(date);
        if (ids == null) {
            return false;
        }
        for (Long id : ids) {
            MmsChild existing = new MmsChild();
            existing.mTimestamp = date;
            Cursor cursor = query(Uri.parse(ConversationMmsKeys.MMS_URI + id
                    + ConversationMmsKeys.MMS_PART_ADDR_SUFFIX), new String[] {"address"});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getString(0) != null) {
                        Address address = new Address();
                        address.mAddress = cursor.getString(0);
                        existing.mAddresses.add(address);
                    }
                }
                cursor.close();
            }
            if (existing.equalsWithParsed(parsedMms)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the cursor, or null if this device's messages cannot be read
     */
    private Cursor query(Uri uri, String[] projection) {
        try {
            return mContentResolver.query(uri, projection, null, null, null);
        } catch (SQLiteException | SecurityException | IllegalArgumentException e) {
            LibLog.e("Could not read the messages of this device", e);
            return null;
        }
    }
}
