/*
 * Keeps this phone's SMS, MMS, MMS parts and addresses, and conversation threads in SQLite, served
 * through the sms, mms and mms-sms authorities. Each URI is matched to a code, and target maps the
 * code to a table plus a row clause that is ANDed with the caller's selection. Inserts put a
 * message into the thread of its recipients, then recompute that thread's count, date, snippet,
 * read state and attachment flag from its messages; updates and deletes recompute every thread.
 * Each part that is not text or SMIL gets a file path, which openFile later opens.
 */
package com.velnenor.xperiatransfermobile2.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.provider.Telephony.TextBasedSmsColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in (stubs/host) for Android's telephony provider: SMS ({@code content://sms}), MMS with
 * their parts and addresses ({@code content://mms}) and the conversations
 * ({@code content://mms-sms}) of this phone in SQLite. As on a phone, each message belongs to the
 * thread of its recipients (an SMS without a thread gets the thread of its address; the
 * canonical addresses and threadID give one thread per set of recipients), a thread's date,
 * snippet and message count follow its messages, the box URIs (inbox, sent, ...) read and write
 * messages of that box, and the data of an MMS part that is not text is kept in a file
 * ({@code app_parts/PART_<id>}) opened through content://mms/part/ID.
 */
public class TelephonyProvider extends SqliteProvider {

    /** Installs the telephony provider of this phone. */
    public static void install() {
        install(TelephonyProvider.class, "sms;mms;mms-sms");
    }

    private static final int SMS = 1;
    private static final int SMS_ID = 2;
    private static final int SMS_BOX = 3;
    private static final int MMS = 4;
    private static final int MMS_ID = 5;
    private static final int MMS_BOX = 6;
    private static final int PARTS = 7;
    private static final int PART_ID = 8;
    private static final int MESSAGE_PARTS = 9;
    private static final int MESSAGE_ADDRESSES = 10;
    private static final int CONVERSATIONS = 11;
    private static final int CANONICAL_ADDRESSES = 12;
    private static final int THREAD_ID = 13;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /** SMS boxes by the last segment of their URI, in the order of their type values 1 to 6. */
    private static final List<String> SMS_BOXES =
            List.of("inbox", "sent", "draft", "outbox", "failed", "queued");

    /** MMS boxes by the last segment of their URI, in the order of their msg_box values 1 to 4. */
    private static final List<String> MMS_BOXES = List.of("inbox", "sent", "drafts", "outbox");

    static {
        sMatcher.addURI("sms", null, SMS);
        sMatcher.addURI("sms", "#", SMS_ID);
        sMatcher.addURI("sms", "*", SMS_BOX);
        sMatcher.addURI("mms", null, MMS);
        sMatcher.addURI("mms", "#", MMS_ID);
        sMatcher.addURI("mms", "part", PARTS);
        sMatcher.addURI("mms", "part/#", PART_ID);
        sMatcher.addURI("mms", "#/part", MESSAGE_PARTS);
        sMatcher.addURI("mms", "#/addr", MESSAGE_ADDRESSES);
        sMatcher.addURI("mms", "*", MMS_BOX);
        sMatcher.addURI("mms-sms", "conversations", CONVERSATIONS);
        sMatcher.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
        sMatcher.addURI("mms-sms", "threadID", THREAD_ID);
    }

    @Override
    String getDatabaseName() {
        return "mmssms.db";
    }

    @Override
    String[] getSchema() {
        return new String[] {
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
                    + " recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                    + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0,"
                    + " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)",
            "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                    + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                    + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                    + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                    + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                    + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                    + " date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER,"
                    + " read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT,"
                    + " ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                    + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER,"
                    + " st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                    + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT,"
                    + " d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0,"
                    + " sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0, creator TEXT,"
                    + " text_only INTEGER DEFAULT 0)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER,"
                    + " seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT,"
                    + " cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
                    + " contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)"
        };
    }

    private static int match(Uri uri) {
        int code = sMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH || code == SMS_BOX && !SMS_BOXES.contains(uri.getLastPathSegment())
                || code == MMS_BOX && !MMS_BOXES.contains(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** @return the table of a URI and the clause that picks its rows, or null for all rows */
    private static String[] target(Uri uri, int code) {
        String segment = uri.getLastPathSegment();
        switch (code) {
            case SMS: return new String[] {"sms", null};
            case SMS_ID: return new String[] {"sms", "_id = " + ContentUris.parseId(uri)};
            case SMS_BOX: return new String[] {"sms", "type = " + (SMS_BOXES.indexOf(segment) + 1)};
            case MMS: return new String[] {"pdu", null};
            case MMS_ID: return new String[] {"pdu", "_id = " + ContentUris.parseId(uri)};
            case MMS_BOX: return new String[] {"pdu", "msg_box = " + (MMS_BOXES.indexOf(segment) + 1)};
            case PARTS: return new String[] {"part", null};
            case PART_ID: return new String[] {"part", "_id = " + ContentUris.parseId(uri)};
            case MESSAGE_PARTS:
                return new String[] {"part", "mid = " + Long.parseLong(uri.getPathSegments().get(0))};
            case MESSAGE_ADDRESSES:
                return new String[] {"addr", "msg_id = " + Long.parseLong(uri.getPathSegments().get(0))};
            case CONVERSATIONS: return new String[] {"threads", null};
            case CANONICAL_ADDRESSES: return new String[] {"canonical_addresses", null};
            default: throw new IllegalArgumentException("Unsupported URI " + uri);
        }
    }

    private static String where(String[] target, String selection) {
        return target[1] == null ? selection : and(selection, target[1]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        int code = match(uri);
        if (code == THREAD_ID) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {getOrCreateThreadId(uri.getQueryParameters("recipient"))});
            return cursor;
        }
        String[] target = target(uri, code);
        return query(uri, target[0], projection, where(target, selection), args,
                sortOrder != null ? sortOrder : code <= MMS_BOX ? "date DESC" : null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        ContentValues row = new ContentValues(values);
        String segment = uri.getLastPathSegment();
        switch (code) {
            case SMS:
            case SMS_BOX: {
                if (code == SMS_BOX) {
                    row.put(TextBasedSmsColumns.TYPE, SMS_BOXES.indexOf(segment) + 1);
                }
                if (row.getAsLong(Sms.THREAD_ID) == null || row.getAsLong(Sms.THREAD_ID) <= 0) {
                    row.put(Sms.THREAD_ID, getOrCreateThreadId(
                            Collections.singletonList(row.getAsString(Sms.ADDRESS))));
                }
                if (row.getAsLong(Sms.DATE) == null) {
                    row.put(Sms.DATE, System.currentTimeMillis());
                }
                long id = insert(uri, "sms", row);
                updateThread(row.getAsLong(Sms.THREAD_ID));
                return ContentUris.withAppendedId(Sms.CONTENT_URI, id);
            }
            case MMS:
            case MMS_BOX: {
                if (code == MMS_BOX) {
                    row.put(Mms.MESSAGE_BOX, MMS_BOXES.indexOf(segment) + 1);
                }
                if (row.getAsLong(Mms.DATE) == null) {
                    row.put(Mms.DATE, System.currentTimeMillis() / 1000);
                }
                long id = insert(uri, "pdu", row);
                updateThread(row.getAsLong(Mms.THREAD_ID));
                return ContentUris.withAppendedId(Mms.CONTENT_URI, id);
            }
            case MESSAGE_PARTS: {
                row.put(Mms.Part.MSG_ID, Long.parseLong(uri.getPathSegments().get(0)));
                row.remove(Mms.Part._DATA);
                long id = insert(uri, "part", row);
                String type = row.getAsString(Mms.Part.CONTENT_TYPE);
                if (!"text/plain".equals(type) && !"application/smil".equals(type)) {
                    File file = new File(getPartsDir(), "PART_" + id);
                    mDb.execSQL("UPDATE part SET _data = ? WHERE _id = ?",
                            new Object[] {file.getAbsolutePath(), id});
                }
                return Uri.parse("content://mms/part/" + id);
            }
            case MESSAGE_ADDRESSES: {
                row.put(Mms.Addr.MSG_ID, Long.parseLong(uri.getPathSegments().get(0)));
                return ContentUris.withAppendedId(uri, insert(uri, "addr", row));
            }
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] target = target(uri, match(uri));
        int count = mDb.update(target[0], values, where(target, selection), args);
        updateAllThreads();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] target = target(uri, match(uri));
        int count = mDb.delete(target[0], where(target, selection), args);
        if ("pdu".equals(target[0])) {
            // Part rows of deleted messages are removed, but their files in app_parts stay on
            // disk, unlike Android, which deletes a part's file along with its row.
            mDb.execSQL("DELETE FROM part WHERE mid NOT IN (SELECT _id FROM pdu)");
            mDb.execSQL("DELETE FROM addr WHERE msg_id NOT IN (SELECT _id FROM pdu)");
        }
        updateAllThreads();
        return count;
    }

    /** Opens the file of an MMS part (content://mms/part/ID) that is not text. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (sMatcher.match(uri) != PART_ID) {
            throw new FileNotFoundException("No file at " + uri);
        }
        String path = queryValue("SELECT _data FROM part WHERE _id = ?", ContentUris.parseId(uri));
        if (path == null) {
            throw new FileNotFoundException("The part " + uri + " has no file");
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** The folder of the part files, named as on a phone. */
    private File getPartsDir() {
        File dir = new File(getContext().getDatabasePath(getDatabaseName()).getParentFile(),
                "com.android.providers.telephony/app_parts");
        dir.mkdirs();
        return dir;
    }

    /**
     * @return the thread of exactly these recipients, made when there is none yet
     */
    private long getOrCreateThreadId(List<String> recipients) {
        List<Long> ids = new ArrayList<>();
        for (String recipient : recipients) {
            // Addresses match only when the strings are exactly equal, so the same number written
            // with and without its country code gives two threads; Android compares phone numbers
            // loosely.
            String id = queryValue("SELECT _id FROM canonical_addresses WHERE address = ?", recipient);
            if (id == null) {
                ContentValues address = new ContentValues();
                address.put("address", recipient);
                ids.add(mDb.insertOrThrow("canonical_addresses", null, address));
            } else {
                ids.add(Long.parseLong(id));
            }
        }
        Collections.sort(ids);
        StringBuilder recipientIds = new StringBuilder();
        for (Long id : ids) {
            recipientIds.append(recipientIds.length() > 0 ? " " : "").append(id);
        }
        String thread = queryValue("SELECT _id FROM threads WHERE recipient_ids = ?", recipientIds);
        if (thread != null) {
            return Long.parseLong(thread);
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds.toString());
        values.put("date", System.currentTimeMillis());
        values.put("type", ids.size() > 1 ? 1 : 0);
        return mDb.insertOrThrow("threads", null, values);
    }

    private void updateAllThreads() {
        try (Cursor threads = mDb.rawQuery("SELECT _id FROM threads", null)) {
            while (threads.moveToNext()) {
                updateThread(threads.getLong(0));
            }
        }
    }

    /** Sets a thread's date, snippet, count, read state and attachment flag from its messages. */
    private void updateThread(Long threadId) {
        if (threadId == null) {
            return;
        }
        String messages = "SELECT date, body AS snippet, read, 0 AS attachment FROM sms"
                + " WHERE thread_id = ?1 AND type != 3 UNION ALL SELECT date * 1000, sub, read,"
                + " EXISTS (SELECT 1 FROM part WHERE mid = pdu._id AND _data IS NOT NULL)"
                + " FROM pdu WHERE thread_id = ?1";
        Object[] id = {threadId};
        mDb.execSQL("UPDATE threads SET message_count = (SELECT COUNT(*) FROM (" + messages + ")),"
                + " date = COALESCE((SELECT MAX(date) FROM (" + messages + ")), date),"
                + " snippet = (SELECT snippet FROM (" + messages + ") ORDER BY date DESC LIMIT 1),"
                + " read = (SELECT COALESCE(MIN(read), 1) FROM (" + messages + ")),"
                + " has_attachment = (SELECT COALESCE(MAX(attachment), 0) FROM (" + messages + "))"
                + " WHERE _id = ?1", id);
    }
}
