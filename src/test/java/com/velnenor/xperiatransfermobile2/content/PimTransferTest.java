/*
 * Runs each kind of personal data through a full send and receive on one Robolectric app. Helpers
 * seed the contacts, messaging, calendar, call log and blocked number providers, and an extractor
 * writes that data out with the sender's Encryption. receive then wipes every database, reinstalls
 * the providers and requires the import, made with a copy of the key, to report "done". Assertions
 * read the providers back through rows, which returns a sorted, pipe-joined string, so each
 * expected value lists its rows in the order of the queried expression. Further tests cover a tar
 * archive with a folder entry, repeated imports, a foreign key and a hand-written calendar file.
 */
package com.velnenor.xperiatransfermobile2.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BlockedNumberContract;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;

import com.velnenor.libxtadditionals.importers.decompress.TarDecompress;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.file.ExtractionInformation;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.Extractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.PimExtractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.calendar.CalendarExtractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.calls.CallLogsExtractor;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.contact.ContactExtractor;
import com.velnenor.xperiatransfermobile2.host.BlockedNumberProvider;
import com.velnenor.xperiatransfermobile2.host.CalendarProvider;
import com.velnenor.xperiatransfermobile2.host.CallLogProvider;
import com.velnenor.xperiatransfermobile2.host.ContactsProvider;
import com.velnenor.xperiatransfermobile2.host.DefaultApps;
import com.velnenor.xperiatransfermobile2.host.TelephonyProvider;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The transfer of the personal content, one test per content type: the sender's extractor
 * writes the content from this phone's providers, then the phone is wiped and becomes the
 * receiver, whose import puts the received files into its providers.
 */
@RunWith(RobolectricTestRunner.class)
public class PimTransferTest {

    /**
     * Eight bytes serve as both the contact photo and the MMS picture; the tests compare them byte
     * for byte after import, so any re-encoding of the image on either path fails the assertions.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x10, 0, 1, 2, 3};

    private Application mApp;

    private ContentResolver mResolver;

    /**
     * Holds the session key used for extraction; importContent hands the receiver a new Encryption
     * built from this key, and a test wanting a mismatch passes a different Encryption instead.
     */
    private final Encryption mSenderEncryption = new Encryption();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        // Grants read and write for contacts and calendar, read for SMS, and read and write for
        // the call log; every extraction and import in these tests runs under these grants.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_SMS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        // Android to Android over Wi-Fi, as the transfer screens set it.
        XTPreferences.setTransferType(mApp, 3);
    }

    @Test
    public void contactsArriveWithPhonesEmailsAddressesAndPhoto() throws Exception {
        // Ann has every optional part, while Åsa has only a name and a home number; this checks
        // non-ASCII names and that an absent email, address or photo produces no row at all.
        addContact("Ann", "Lee", "+46701112233", Phone.TYPE_MOBILE, "ann@example.com",
                "Main St 1", "Lund", PHOTO);
        addContact("\u00c5sa", "\u00d6berg", "040-123 45", Phone.TYPE_HOME, null, null, null, null);

        ContentInformation sent = extract(new ContactExtractor(mApp, mSenderEncryption));
        // The count is of contacts, not data rows: two contacts with several rows each give 2.
        assertEquals(2, sent.getExtractionInfo().getCount());
        receive(sent);

        // The display name is read back rather than the given and family names, sorted so that
        // "Ann Lee" comes before the accented name.
        assertEquals("Ann Lee|\u00c5sa \u00d6berg",
                dataRows(StructuredName.DISPLAY_NAME, StructuredName.CONTENT_ITEM_TYPE));
        // The SQL || concatenation yields number:type; TYPE_MOBILE is 2 and TYPE_HOME is 1, so
        // "+46701112233:2|040-123 45:1" shows that both numbers kept their types.
        assertEquals("+46701112233:2|040-123 45:1",
                dataRows(Phone.NUMBER + " || ':' || " + Phone.TYPE, Phone.CONTENT_ITEM_TYPE));
        assertEquals("ann@example.com", dataRows(Email.ADDRESS, Email.CONTENT_ITEM_TYPE));
        assertEquals("Main St 1 Lund", dataRows(StructuredPostal.STREET + " || ' ' || "
                + StructuredPostal.CITY, StructuredPostal.CONTENT_ITEM_TYPE));
        // The photo is read as a blob through its own query, because rows uses getString and
        // cannot compare binary content.
        try (Cursor photo = mResolver.query(Data.CONTENT_URI, new String[] {Photo.PHOTO},
                Data.MIMETYPE + " = ?", new String[] {Photo.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(photo.moveToFirst());
            assertArrayEquals(PHOTO, photo.getBlob(0));
        }
    }

    @Test
    public void smsAndMmsWithPictureArriveInTheirThreads() throws Exception {
        // The body mixes XML-special characters, CR LF and a surrogate pair, and each must come
        // back unchanged after export and import.
        addSms("+46701112233", Telephony.Sms.MESSAGE_TYPE_INBOX, 1000L, "Fish & chips <tonight>?\r\nOK \uD83D\uDE00");
        addSms("+46701112233", Telephony.Sms.MESSAGE_TYPE_SENT, 2000L, "Yes");
        addSms("+46709998877", Telephony.Sms.MESSAGE_TYPE_INBOX, 3000L, "Call me");
        // The MMS has the same address as the third SMS, so after import both must sit in one
        // thread.
        addMms("+46709998877", 4L, "Holiday", "Look!", PHOTO);

        ContentInformation sent = extract(new PimExtractor(mApp, Content.CONVERSATIONS,
                mSenderEncryption));
        // Only the MMS holds binary content, so this checks that the extraction flagged an
        // attachment.
        assertTrue(sent.hasAttachment());
        receive(sent);

        // Rows sort by the whole expression, so both messages from +46701112233 come before the
        // third; type 1 is inbox and type 2 is sent.
        assertEquals("+46701112233:1:1000:Fish & chips <tonight>?\r\nOK \uD83D\uDE00"
                + "|+46701112233:2:2000:Yes|+46709998877:1:3000:Call me",
                rows(Telephony.Sms.CONTENT_URI, "address || ':' || type || ':' || date || ':' || body",
                        null));
        // Two distinct addresses must give exactly two conversations after import, so the SMS and
        // the MMS from +46709998877 must not open separate threads.
        assertEquals("2", rows(Uri.parse("content://mms-sms/conversations?simple=true"),
                "COUNT(*)", null));
        // Reads "id:thread_id" of the single MMS; index 0 of the split builds its address URI and
        // index 1 is compared with the SMS thread.
        String mms = rows(Telephony.Mms.CONTENT_URI, "_id || ':' || thread_id", null);
        // The date stays 4, in seconds, and msg_box 1 shows the MMS was restored into the inbox,
        // where it was inserted.
        assertEquals("Holiday:4:1", rows(Telephony.Mms.CONTENT_URI,
                "sub || ':' || date || ':' || msg_box", null));
        assertEquals(rows(Telephony.Sms.CONTENT_URI, "thread_id", "address = '+46709998877'"),
                mms.split(":")[1]);
        assertEquals("+46709998877", rows(Uri.parse("content://mms/" + mms.split(":")[0] + "/addr"),
                "address", null));
        // Parts sort by content type; each COALESCE drops the ':' and the value when name or text
        // is null, so the image shows its name and the other parts their text.
        assertEquals("application/smil:<smil><body/></smil>|image/jpeg:photo.jpg|text/plain:Look!",
                rows(Uri.parse("content://mms/part"), "ct || COALESCE(':' || name, '')"
                        + " || COALESCE(':' || text, '')", null));
        // The image bytes are checked by opening the part's own URI, because they are stored as a
        // file and not in a column.
        String image = rows(Uri.parse("content://mms/part"), "_id", "ct = 'image/jpeg'");
        try (java.io.InputStream in = mResolver.openInputStream(
                Uri.parse("content://mms/part/" + image))) {
            assertArrayEquals(PHOTO, org.apache.commons.io.IOUtils.toByteArray(in));
        }
    }

    @Test
    public void attachmentsInAFolderOfTheArchiveAreUnpackedWhole() throws Exception {
        // 100 000 seeded random bytes, far larger than a 512-byte tar block, so a truncated or
        // partly copied entry shows up as a mismatch; the fixed seed keeps the data the same on
        // every run.
        byte[] picture = new byte[100_000];
        new Random(7).nextBytes(picture);
        File archive = new File(mApp.getCacheDir(), "attachments.tar");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new FileOutputStream(archive))) {
            // The directory entry comes first and carries no data; untar must not list it, since
            // exactly one file is expected back.
            tar.putArchiveEntry(new TarArchiveEntry("parts/"));
            tar.closeArchiveEntry();
            TarArchiveEntry entry = new TarArchiveEntry("parts/photo.jpg");
            entry.setSize(picture.length);
            tar.putArchiveEntry(entry);
            tar.write(picture);
            tar.closeArchiveEntry();
        }

        List<File> files = TarDecompress.untar(mApp, archive);

        assertEquals(1, files.size());
        assertArrayEquals(picture, Files.readAllBytes(files.get(0).toPath()));
    }

    @Test
    public void calendarEventsArriveWithRecurrenceRemindersAndAttendees() throws Exception {
        // Sets the manufacturer that Build reports, before the calendar is created and the
        // extractor runs.
        ShadowBuild.setManufacturer("Sony");
        long calendar = addCalendar();
        // Dentist has a fixed end, while Standup has a duration and a weekly rule instead; the
        // assertion checks that the unused one of dtend and duration stays empty on each event.
        long dentist = addEvent(calendar, "Dentist", 1718000000000L, 1718003600000L, null, null,
                "Main St 1", "Check-up & cleaning");
        addEvent(calendar, "Standup", 1718100000000L, null, "P900S", "FREQ=WEEKLY;BYDAY=MO",
                null, null);
        // Both the reminder and the attendee belong to Dentist, which is why only that event
        // expects hasAlarm 1 and hasAttendeeData 1 after import.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, dentist);
        values.put(CalendarContract.Reminders.MINUTES, 30);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        mResolver.insert(CalendarContract.Reminders.CONTENT_URI, values);
        values = new ContentValues();
        values.put(CalendarContract.Attendees.EVENT_ID, dentist);
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, "Dr Bo");
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, "bo@example.com");
        values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
        mResolver.insert(CalendarContract.Attendees.CONTENT_URI, values);

        ContentInformation sent = extract(new CalendarExtractor(mApp, mSenderEncryption));
        receive(sent);

        // Fields are comma-joined, with COALESCE turning nulls into empty fields. The last two
        // fields are hasAlarm and hasAttendeeData. Standup's 0 for attendee data follows from
        // addEvent setting that flag only when a location is given.
        assertEquals("Dentist,1718000000000,1718003600000,,,0,Europe/Stockholm,Main St 1,"
                + "Check-up & cleaning,1,1|Standup,1718100000000,,P900S,FREQ=WEEKLY;BYDAY=MO,0,"
                + "Europe/Stockholm,,,0,0", rows(CalendarContract.Events.CONTENT_URI, "title || ','"
                + " || dtstart || ',' || COALESCE(dtend, '') || ',' || COALESCE(duration, '') || ','"
                + " || COALESCE(rrule, '') || ',' || allDay || ',' || eventTimezone || ','"
                + " || COALESCE(eventLocation, '') || ',' || COALESCE(description, '') || ','"
                + " || hasAlarm || ',' || hasAttendeeData", null));
        // Method 1 is METHOD_ALERT, as inserted above.
        assertEquals("30:1", rows(CalendarContract.Reminders.CONTENT_URI,
                "minutes || ':' || method", null));
        assertEquals("Dr Bo:bo@example.com", rows(CalendarContract.Attendees.CONTENT_URI,
                "attendeeName || ':' || attendeeEmail", null));
    }

    @Test
    public void callLogArrivesWithBlockedNumbers() throws Exception {
        // On Android, blocked numbers are open only to the default dialer or messaging app, so the
        // dialer role request is answered before the blocked number is inserted or extracted.
        Intent role = mApp.getSystemService(RoleManager.class)
                .createRequestRoleIntent(RoleManager.ROLE_DIALER);
        DefaultApps.answer(mApp, role, true);
        addCall("+46701112233", CallLog.Calls.INCOMING_TYPE, 1000L, 75);
        addCall("+46709998877", CallLog.Calls.MISSED_TYPE, 2000L, 0);
        addCall("+46700000666", CallLog.Calls.BLOCKED_TYPE, 3000L, 0);
        ContentValues blocked = new ContentValues();
        blocked.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, "+46700000666");
        mResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, blocked);

        ContentInformation sent = extract(new CallLogsExtractor(mApp, mSenderEncryption));
        receive(sent);

        // Sorted by the number string; the types are 6 for blocked, 1 for incoming and 3 for
        // missed. The blocked call arrives as a call log row besides its entry in the blocked
        // list.
        assertEquals("+46700000666:6:3000:0|+46701112233:1:1000:75|+46709998877:3:2000:0",
                rows(CallLog.Calls.CONTENT_URI,
                        "number || ':' || type || ':' || date || ':' || duration", null));
        assertEquals("+46700000666", rows(BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, null));
    }

    @Test
    public void importingTheSameContentAgainAddsNothing() throws Exception {
        ShadowBuild.setManufacturer("Sony");
        addContact("Ann", "Lee", "+46701112233", Phone.TYPE_MOBILE, null, null, null, PHOTO);
        addSms("+46701112233", Telephony.Sms.MESSAGE_TYPE_INBOX, 1000L, "Hi");
        addMms("+46709998877", 4L, "Holiday", "Look!", PHOTO);
        addCall("+46701112233", CallLog.Calls.OUTGOING_TYPE, 1000L, 75);
        addEvent(addCalendar(), "Dentist", 1718000000000L, 1718003600000L, null, null, null, null);
        List<ContentInformation> sent = new ArrayList<>();
        sent.add(extract(new ContactExtractor(mApp, mSenderEncryption)));
        sent.add(extract(new PimExtractor(mApp, Content.CONVERSATIONS, mSenderEncryption)));
        sent.add(extract(new CallLogsExtractor(mApp, mSenderEncryption)));
        sent.add(extract(new CalendarExtractor(mApp, mSenderEncryption)));

        // Only this first import wipes the phone; the other three import into the same providers,
        // so all five counts are 1 before the repeat.
        receive(sent.get(0));
        for (int i = 1; i < sent.size(); i++) {
            assertEquals("done", importContent(sent.get(i), mSenderEncryption));
        }
        String counts = counts();
        assertEquals("1 1 1 1 1", counts);
        // All four are imported again, contacts included, and every count must stay the same, so
        // each import has to recognise items it already holds.
        for (ContentInformation content : sent) {
            assertEquals("done", importContent(content, mSenderEncryption));
        }
        assertEquals(counts, counts());
    }

    @Test
    public void contentOfAnotherSessionFailsToImport() throws Exception {
        addContact("Ann", "Lee", "+46701112233", Phone.TYPE_MOBILE, null, null, null, null);
        addCall("+46701112233", CallLog.Calls.OUTGOING_TYPE, 1000L, 75);
        ContentInformation contacts = extract(new ContactExtractor(mApp, mSenderEncryption));
        ContentInformation calls = extract(new CallLogsExtractor(mApp, mSenderEncryption));

        // A different Encryption instance from the one used to extract; importContent copies its
        // key, so the import decrypts with a key the content was not written with.
        Encryption otherSession = new Encryption();
        // Both imports must report "failed"; the settings import in BackupMergeRestoreTest instead
        // reports "done" with a foreign key.
        assertEquals("failed", importContent(contacts, otherSession));
        assertEquals("failed", importContent(calls, otherSession));
    }

    @Test
    public void calendarImportSkipsEventsItCannotPlace() throws Exception {
        // The file is written by hand through the sender's cipher stream, so the import decrypts
        // it exactly as it would decrypt extractor output.
        File file = new File(mApp.getFilesDir(), "calendar.xml");
        try (OutputStream out = mSenderEncryption.cipherOutputStream(new FileOutputStream(file))) {
            // Event 1 has a start but neither an end nor a duration, the note element is of an
            // unknown kind, and the first reminder points to event 9, which does not exist. Only
            // event 2 and its 10-minute reminder may arrive.
            out.write(("<collection><event id=\"1\"><title>No end</title><allDay>0</allDay>"
                    + "<startTimestamp>1000</startTimestamp><timezone>UTC</timezone></event>"
                    + "<note>unknown</note><event id=\"2\"><title>Lunch</title><allDay>0</allDay>"
                    + "<startTimestamp>1000</startTimestamp><endTimestamp>2000</endTimestamp>"
                    + "<hasAlarm>1</hasAlarm></event><reminder><event>9</event><minutes>5</minutes>"
                    + "</reminder><reminder><event>2</event><minutes>10</minutes>"
                    + "<method>1</method></reminder></collection>").getBytes("UTF-8"));
        }
        ContentInformation sent = new ContentInformation(Content.CALENDAR);
        // The count of 2 matches the two events in the file, although only one of them can be
        // imported.
        sent.setExtractionInfo(new ExtractionInformation(file, 2));

        receive(sent);

        assertEquals("Lunch", rows(CalendarContract.Events.CONTENT_URI, "title", null));
        assertEquals("10", rows(CalendarContract.Reminders.CONTENT_URI, "minutes", null));
    }

    /**
     * Five counts separated by spaces, in the order contacts, SMS, MMS, calls, events, so that two
     * snapshots can be compared as one string.
     */
    private String counts() {
        return rows(ContactsContract.Contacts.CONTENT_URI, "COUNT(*)", null) + " "
                + rows(Telephony.Sms.CONTENT_URI, "COUNT(*)", null) + " "
                + rows(Telephony.Mms.CONTENT_URI, "COUNT(*)", null) + " "
                + rows(CallLog.Calls.CONTENT_URI, "COUNT(*)", null) + " "
                + rows(CalendarContract.Events.CONTENT_URI, "COUNT(*)", null);
    }

    private long addCalendar() {
        // Android allows calendars to be inserted only by a sync adapter, hence the query
        // parameter.
        Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "SYNCML-ORPHANED");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL");
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone");
        return ContentUris.parseId(mResolver.insert(calendars, values));
    }

    /**
     * end is a Long and duration a String, so either can be null; putting null stores an explicit
     * null column, which the later COALESCE turns into an empty field.
     */
    private long addEvent(long calendar, String title, long start, Long end, String duration,
            String rrule, String location, String description) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendar);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.DURATION, duration);
        values.put(CalendarContract.Events.RRULE, rrule);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Stockholm");
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        // hasAttendeeData follows the location argument, so Dentist gets 1 and Standup 0.
        values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, location != null);
        return ContentUris.parseId(mResolver.insert(CalendarContract.Events.CONTENT_URI, values));
    }

    private void addCall(String number, int type, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        mResolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** Adds an SMS as the phone's messaging app does. */
    private void addSms(String address, int type, long date, String body) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.TYPE, type);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.READ, 1);
        mResolver.insert(Telephony.Sms.CONTENT_URI, values);
    }

    /** Adds a received MMS with a SMIL, a text and a picture part as the messaging app does. */
    private void addMms(String from, long dateSeconds, String subject, String text, byte[] picture)
            throws Exception {
        ContentValues values = new ContentValues();
        // getOrCreateThreadId returns the thread already used by an SMS stored for this address,
        // which the thread assertion in the message test relies on.
        values.put(Telephony.Mms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(mApp, from));
        // MMS dates are in seconds, unlike the SMS dates, which are in milliseconds.
        values.put(Telephony.Mms.DATE, dateSeconds);
        values.put(Telephony.Mms.SUBJECT, subject);
        values.put(Telephony.Mms.READ, 1);
        // Inserting through the inbox URI gives msg_box 1, which the message test expects back.
        Uri mms = mResolver.insert(Telephony.Mms.Inbox.CONTENT_URI, values);
        values = new ContentValues();
        values.put(Telephony.Mms.Addr.ADDRESS, from);
        values.put(Telephony.Mms.Addr.TYPE, 0x89);
        mResolver.insert(Uri.withAppendedPath(mms, "addr"), values);
        Uri parts = Uri.withAppendedPath(mms, "part");
        mResolver.insert(parts, part("application/smil", null, "<smil><body/></smil>"));
        mResolver.insert(parts, part("text/plain", null, text));
        // The image row is created first, with a name and no text, and its bytes are then written
        // through the URI the insert returned.
        Uri image = mResolver.insert(parts, part("image/jpeg", "photo.jpg", null));
        try (java.io.OutputStream out = mResolver.openOutputStream(image)) {
            out.write(picture);
        }
    }

    private static ContentValues part(String type, String name, String text) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.Part.CONTENT_TYPE, type);
        values.put(Telephony.Mms.Part.NAME, name);
        values.put(Telephony.Mms.Part.TEXT, text);
        return values;
    }

    /** Adds a contact as the phone's contacts app does. */
    private void addContact(String given, String family, String number, int phoneType,
            String email, String street, String city, byte[] photo) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw contact must be operation 0, because every row built by data() takes its
        // RAW_CONTACT_ID from the result at index 0.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.ACCOUNT_TYPE, null).build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, given)
                .withValue(StructuredName.FAMILY_NAME, family).build());
        ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, phoneType).build());
        if (email != null) {
            ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email)
                    .withValue(Email.TYPE, Email.TYPE_HOME).build());
        }
        if (street != null) {
            ops.add(data(StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.STREET, street)
                    .withValue(StructuredPostal.CITY, city)
                    .withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME).build());
        }
        if (photo != null) {
            ops.add(data(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
        }
        // applyBatch runs the operations in list order, so each back reference resolves to the raw
        // contact created first in the same batch.
        mResolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mimeType);
    }

    /** @return the values of an expression over the rows of one MIME type, joined by '|' */
    private String dataRows(String expression, String mimeType) {
        // The MIME type is quoted into the selection instead of being bound as an argument; the
        // constants passed in contain no quotes.
        return rows(Data.CONTENT_URI, expression, Data.MIMETYPE + " = '" + mimeType + "'");
    }

    /** @return the values of an expression over the selected rows, sorted, joined by '|' */
    private String rows(Uri uri, String expression, String selection) {
        List<String> values = new ArrayList<>();
        // The expression is both the single projected column and the sort order, so values come
        // back ordered as SQL compares them. When no rows match, the result is "".
        try (Cursor cursor = mResolver.query(uri, new String[] {expression}, selection, null,
                expression)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return String.join("|", values);
    }

    private static ContentInformation extract(Extractor extractor) {
        // Every test obtains its sent content through ContentJobs.extract, which runs the
        // extractor and returns what would be sent.
        return ContentJobs.extract(extractor);
    }

    /** Wipes this phone, which then receives the content as the receiver's import does. */
    private void receive(ContentInformation sent) throws Exception {
        // Every database is deleted before the providers are reinstalled, so the assertions
        // afterwards see only what the import wrote.
        for (String database : mApp.databaseList()) {
            mApp.deleteDatabase(database);
        }
        ContactsProvider.install();
        CalendarProvider.install();
        TelephonyProvider.install();
        CallLogProvider.install();
        BlockedNumberProvider.install();
        // The import must succeed here; tests that expect "failed" call importContent directly
        // instead.
        assertEquals("done", importContent(sent, mSenderEncryption));
    }

    /** @return how the receiver's import of the content ended */
    private String importContent(ContentInformation sent, Encryption senderEncryption) {
        // The receiver gets its own Encryption built from the given key, so a mismatch arises only
        // when a different Encryption is passed in.
        return ContentJobs.importContent(mApp, sent,
                new Encryption(senderEncryption.getEncryptionKey()));
    }
}
