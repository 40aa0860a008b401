/*
 * Restores calendar events from an XML backup into the Android calendar provider. restore first
 * finds or creates a local calendar and keeps its id in mCalendarID. createEventList then reads
 * the whole collection into CalendarEvent objects and attaches each reminder and attendee element
 * to an event already read, matched by id. insertContentToProvider walks that list, skips events
 * already present in the calendar, and writes each remaining event with its attendees and
 * reminders as one batch. The overridden hooks at the end give the base importer the file path and
 * content type.
 */
package com.velnenor.libxtadditionals.importers;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;
import com.velnenor.xperiatransfer.libxt.v2.ContentSink;
import com.velnenor.xperiatransfer.libxt.v2.ContentType;
import com.velnenor.xperiatransfer.libxt.v2.XT2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CalendarImporter extends ContentProviderBaseImporter {

    public CalendarImporter(Integer contentId, Context context, Encryption encryption, byte[]
            iv, String currentContentFilePath, boolean compressed) {
        super(contentId, context, encryption, iv, currentContentFilePath, compressed);
    }

    /**
     * Id of the target calendar row. -1 means not yet found. restore sets it before any insert,
     * because both eventExists and the event inserts filter or write on it.
     */
    private int mCalendarID = -1;

    private static final String CALENDAR_FILE_NAME = "calendar.xml";

    /**
     * Holds the child values of one event element as raw strings, plus the reminders and attendees
     * that createEventList links to it afterwards.
     */
    private class CalendarEvent {
        private int eventId;
        private String allDay;
        private String description;
        private String endTimestamp;
        private String hasAlarm;
        private String hasAttendeeData;
        private String lastTimestamp;
        private String location;
        private String organizer;
        private String selfAttendeeStatus;
        private String startTimestamp;
        private String timezone;
        private String title;
        private String duration;
        private String recurrenceRule;

        /**
         * Only createEventList fills these lists; the constructor never touches them.
         */
        private ArrayList<Reminder> remindersList = new ArrayList<Reminder>();
        private ArrayList<Attendee> attendeesList = new ArrayList<Attendee>();

        @Override
        public String toString() {
            // Joins every field, then each linked reminder and attendee. It is used in the log
            // message when an event is dropped for having neither an end time nor a duration.
            String ret = "Event: " +
                    "eventId: " + eventId +
                    " allDay: " + allDay +
                    " description: " + description +
                    " endTimestamp: " + endTimestamp +
                    " hasAlarm: " + hasAlarm +
                    " hasAttendeeData: " + hasAttendeeData +
                    " lastTimestamp: " + lastTimestamp +
                    " location: " + location +
                    " organizer: " + organizer +
                    " selfAttendeeStatus: " + selfAttendeeStatus +
                    " startTimestamp: " + startTimestamp +
                    " timezone: " + timezone +
                    " title: " + title +
                    " duration: " + duration +
                    " recurrenceRule: " + recurrenceRule;
            for (Reminder rem : remindersList) {
                ret += " " + rem;
            }
            for (Attendee at : attendeesList) {
                ret += " " + at;
            }

            return ret;
        }

        /**
         * Reads the children of one event element; the parser must be on the event's start tag.
         * The loop relies on each readNode or skip call consuming a whole child, so the next
         * END_TAG it meets is the event's own closing tag.
         */
        public CalendarEvent(int eventId, XmlPullParser parser) throws IOException,
                XmlPullParserException {
            this.eventId = eventId;
            // Both flags default to "0" because insertContentToProvider parses them as integers.
            // Without the default, a missing tag would reach Integer.parseInt as null and throw.
            hasAttendeeData = "0"; // default value
            hasAlarm = "0"; // default value
            parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "event");

            while (parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                String type = parser.getName();
                switch (type) {
                    case "allDay":
                        allDay = XmlParserHelper.readNode(parser, "allDay");
                        break;
                    case "description":
                        description = XmlParserHelper.readNode(parser, "description");
                        break;
                    case "endTimestamp":
                        endTimestamp = XmlParserHelper.readNode(parser, "endTimestamp");
                        break;
                    case "hasAlarm":
                        hasAlarm = XmlParserHelper.readNode(parser, "hasAlarm");
                        break;
                    case "hasAttendeeData":
                        hasAttendeeData = XmlParserHelper.readNode(parser, "hasAttendeeData");
                        break;
                    case "lastTimestamp":
                        lastTimestamp = XmlParserHelper.readNode(parser, "lastTimestamp");
                        break;
                    case "location":
                        location = XmlParserHelper.readNode(parser, "location");
                        break;
                    case "organizer":
                        organizer = XmlParserHelper.readNode(parser, "organizer");
                        break;
                    case "selfAttendeeStatus":
                        selfAttendeeStatus = XmlParserHelper
                                .readNode(parser, "selfAttendeeStatus");
                        break;
                    case "startTimestamp":
                        startTimestamp = XmlParserHelper.readNode(parser, "startTimestamp");
                        break;
                    case "timezone":
                        timezone = XmlParserHelper.readNode(parser, "timezone");
                        break;
                    case "title":
                        title = XmlParserHelper.readNode(parser, "title");
                        break;
                    // The XML tag is durationString but the value is stored in duration. It is
                    // written to the DURATION column only together with a recurrence rule.
                    case "durationString":
                        duration = XmlParserHelper.readNode(parser, "durationString");
                        break;
                    case "recurrenceRule":
                        recurrenceRule = XmlParserHelper.readNode(parser, "recurrenceRule");
                        break;
                    // Unknown children are skipped whole, so the loop stays aligned on the event's
                    // closing tag.
                    default:
                        XmlParserHelper.skip(parser);
                        break;
                }
            }

        }
    }

    /**
     * One reminder element. Its eventId must match an event read earlier in the file, otherwise
     * createEventList drops the reminder.
     */
    private class Reminder {
        private int eventId;
        private String method;
        private String minutes;

        @Override
        public String toString() {
            return "Reminder eventId: " + eventId +
                    " method: " + method +
                    " minutes: " + minutes;
        }

        public Reminder(XmlPullParser parser) throws IOException, XmlPullParserException {
            while (parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                String type = parser.getName();
                switch (type) {
                    case "event":
                        // A missing or non-numeric event value makes Integer.parseInt throw
                        // NumberFormatException. Neither this constructor nor createEventList
                        // catches it.
                        eventId = Integer.parseInt(XmlParserHelper.readNode(parser, "event"));
                        break;
                    case "method":
                        method = XmlParserHelper.readNode(parser, "method");
                        break;
                    case "minutes":
                        minutes = XmlParserHelper.readNode(parser, "minutes");
                        break;
                    default:
                        XmlParserHelper.skip(parser);
                        break;
                }
            }
        }
    }

    /**
     * One attendee element, linked to its event by eventId in the same way as Reminder.
     */
    private class Attendee {
        private int eventId;
        private String attendeeName;
        private String email;
        private String relationship;
        private String type;
        private String status;

        @Override
        public String toString() {
            return "Attendee eventId: " + eventId +
                    " attendeeName: " + attendeeName +
                    " email: " + email +
                    " relationship: " + relationship +
                    " type: " + type +
                    " status: " + status;
        }

        public Attendee(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "attendee");

            while (parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                String type = parser.getName();
                switch (type) {
                    case "event":
                        eventId = Integer.parseInt(XmlParserHelper.readNode(parser, "event"));
                        break;
                    case "status":
                        status = XmlParserHelper.readNode(parser, "status");
                        break;
                    case "name":
                        attendeeName = XmlParserHelper.readNode(parser, "name");
                        break;
                    case "email":
                        email = XmlParserHelper.readNode(parser, "email");
                        break;
                    case "relationship":
                        relationship = XmlParserHelper.readNode(parser, "relationship");
                        break;
                    case "type":
                        // The this. prefix is needed because the local variable type, which holds
                        // the tag name, shadows the field.
                        this.type = XmlParserHelper.readNode(parser, "type");
                        break;
                    default:
                        XmlParserHelper.skip(parser);
                        break;
                }
            }
        }
    }

    /**
     * Marks the request as coming from a sync adapter for the given account. The calendar provider
     * requires this before a caller may insert into Calendars, which is why createLocalCalendar
     * builds its insert URI here.
     */
    static Uri buildUri(Uri uri, String accountName, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, String.valueOf(true))
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    /**
     * Returns the _ID of the first calendar whose account type is "LOCAL", or -1 when the query
     * returns null or no rows. restore treats -1 as the signal to create a calendar.
     */
    private int getCalendarID() {
        Uri CalendarsUri = CalendarContract.Calendars.CONTENT_URI;
        String[] columns = new String[] { CalendarContract.Calendars._ID };
        String[] whereArgs = { "LOCAL" };
        String where = Calendars.ACCOUNT_TYPE + "=?";
        Cursor cursor = mContentResolver.query(CalendarsUri, columns, where, whereArgs, null);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {// avoid resource leak
                cursor.close();
            }
            return -1;
        }
        cursor.moveToFirst();
        int calID = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
        cursor.close();
        return calID;
    }

    /**
     * Inserts a calendar with account type "LOCAL", the same value getCalendarID searches for. A
     * later restore therefore finds and reuses this calendar instead of creating another.
     */
    private int createLocalCalendar() {
        int calID = -1;
        ContentValues values = new ContentValues();
        values.put(Calendars.NAME, "Device calendar");
        values.put(Calendars.CALENDAR_DISPLAY_NAME, "Device calendar");
        String account_name = "SYNCML-ORPHANED";
        String account_type = "LOCAL";
        values.put(Calendars.ACCOUNT_NAME, account_name);
        values.put(Calendars.OWNER_ACCOUNT, " ");
        values.put(Calendars.ACCOUNT_TYPE, account_type);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, "5000");
        values.put(Calendars.SYNC_EVENTS, "1");

        Uri calenderUri = CalendarContract.Calendars.CONTENT_URI;
        calenderUri = buildUri(calenderUri, account_name, account_type);

        Uri result = mContentResolver.insert(calenderUri, values);
        if (result != null) {
            // The insert returns the new row's URI, whose last path segment is its id. A null
            // result leaves calID at -1, and restore then gives up.
            calID = Integer.parseInt(result.getLastPathSegment());
        }

        return calID;
    }

    /**
     * Treats an event as a duplicate when calendar id, title and start time match. It also matches
     * end time if the event has one; otherwise it matches the recurrence rule if the event has
     * one.
     */
    private boolean eventExists(int calID, CalendarEvent event) {
        Uri EventsUri = CalendarContract.Events.CONTENT_URI;
        String[] columns = new String[] { CalendarContract.Events.TITLE };
        String where = "((" + CalendarContract.Events.CALENDAR_ID + " =? )" + " AND ("
                + CalendarContract.Events.TITLE + " =? )" + " AND ("
                + CalendarContract.Events.DTSTART + " =? ) ";
        String titleArg = " ISNULL ";
        if (event.title != null) {
            titleArg = event.title;
        }

        // The fourth slot takes whichever extra condition is appended below. The else branch swaps
        // in a three-element array so the argument count matches its three placeholders.
        String[] whereArgs = new String[] { String.valueOf(calID), titleArg,
                event.startTimestamp, null };

        // Each branch also appends the parenthesis that closes the outer group opened by "((". For
        // example, an event with startTimestamp "100" and endTimestamp "200" is matched on
        // calendar, title, DTSTART 100 and DTEND 200.
        if (event.endTimestamp != null) {
            where += " AND  (" + CalendarContract.Events.DTEND + " =? ))";
            whereArgs[3] = event.endTimestamp;
        } else if (event.recurrenceRule != null) {
            where += " AND  (" + CalendarContract.Events.RRULE + " =? ))";
            whereArgs[3] = event.recurrenceRule;
        } else {
            where += ")";
            whereArgs = new String[] { String.valueOf(calID), titleArg, event.startTimestamp };

        }

        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(EventsUri, columns, where, whereArgs, null);

            // A null cursor counts as not existing, so the event is inserted.
            if (cursor == null)
                return false;

            if (cursor.getCount() > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the collection element into a list of events in file order. Reminders and attendees
     * are attached through findEventById only to an event already in the list. One that appears
     * before its event, or names an unknown id, is dropped.
     */
    private List<CalendarEvent> createEventList(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        List<CalendarEvent> EventsList = new ArrayList<CalendarEvent>();
        try {
            parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "collection");
            while (parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                CalendarEvent event = null;
                Reminder reminder = null;
                Attendee attendee = null;

                String type = parser.getName();
                switch (type) {
                    case "event":
                        // The event id comes from the id attribute. parseInt throws
                        // NumberFormatException if the attribute is missing or not a number.
                        int id = Integer.parseInt(parser.getAttributeValue(XmlParserHelper.NS, "id"));
                        event = new CalendarEvent(id, parser);
                        EventsList.add(event);
                        break;
                    case "reminder":
                        reminder = new Reminder(parser);
                        event = findEventById(reminder.eventId, EventsList);
                        if (event != null) {
                            event.remindersList.add(reminder);
                        }
                        break;
                    case "attendee":
                        attendee = new Attendee(parser);
                        event = findEventById(attendee.eventId, EventsList);
                        if (event != null) {
                            event.attendeesList.add(attendee);
                        }
                        break;
                    default:
                        XmlParserHelper.skip(parser);
                        break;
                }
            }
        } catch (IOException | XmlPullParserException e) {
            /**
             * if the exception message contains "Error while finalizing cipher" or
             * "position:END_TAG", do not throw exception, import current event list
             **/
            if (TransferUtils.isWindowsPhoneTransfer()) {
                // Only Windows Phone transfers get this tolerance. Any other message on those
                // transfers, and every failure on other transfers, is rethrown to restore's
                // caller.
                if (e.getMessage().contains("Error while finalizing cipher")
                        || e.getMessage().contains("position:END_TAG ")) {
                    return EventsList;
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }

        return EventsList;
    }

    /**
     * Linear search that returns the first event with the id, or null. When ids repeat, later
     * events with that id never receive reminders or attendees.
     */
    private CalendarEvent findEventById(int id, List<CalendarEvent> list) {
        for (CalendarEvent el : list) {
            if (el.eventId == id)
                return el;
        }

        return null;
    }

    /**
     * Writes each event and its children in a separate applyBatch call, so a failed batch stops
     * the import but keeps events already written. Events found by eventExists are skipped. So are
     * events with neither a recurrence rule plus duration nor an end time. Cancellation is checked
     * before each event. Returns false on cancellation or batch failure, true otherwise.
     */
    protected boolean insertContentToProvider(List events) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        if (TransferUtils.isAndroidTransfer()) {
            startCancelTimer();
        }

        for (Object item : events) {
            if (isCancelled()) {
                LibLog.d("Calendar restore has been cancelled");
                stopCancelTimer();
                return false;
            }

            CalendarEvent event = (CalendarEvent) item;

            if (eventExists(mCalendarID, event)) {
                continue; // event exists
            }

            // Only the value 1 enables reminders or attendees, so "0" and "2" both mean none. Text
            // that is not an integer throws NumberFormatException out of this method.
            int hasAlarm = Integer.parseInt(event.hasAlarm);
            boolean hasReminders = (hasAlarm == 1);

            int hasAttendees = Integer.parseInt(event.hasAttendeeData);
            boolean atts = (hasAttendees == 1);

            // fall back to the device time zone when the event has none
            String timeZone = TextUtils.isEmpty(event.timezone) ? TimeZone.getDefault().getID()
                    : event.timezone;

            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(CalendarContract.Events.CONTENT_URI)
                    .withValue(CalendarContract.Events.CALENDAR_ID, mCalendarID)
                    .withValue(CalendarContract.Events.ALL_DAY, event.allDay)
                    .withValue(CalendarContract.Events.TITLE, event.title)
                    .withValue(CalendarContract.Events.ORGANIZER, event.organizer)
                    .withValue(CalendarContract.Events.EVENT_LOCATION, event.location)
                    .withValue(CalendarContract.Events.DESCRIPTION, event.description)
                    .withValue(CalendarContract.Events.DTSTART, event.startTimestamp)
                    .withValue(CalendarContract.Events.HAS_ATTENDEE_DATA, atts)
                    .withValue(CalendarContract.Events.LAST_DATE, event.lastTimestamp)
                    .withValue(CalendarContract.Events.EVENT_TIMEZONE, timeZone);

            // A recurring event needs both RRULE and DURATION. If either is empty, the event is
            // treated as a single event and must have an end time. For example, recurrenceRule
            // "FREQ=DAILY" with no duration and no endTimestamp is logged and skipped.
            if (!TextUtils.isEmpty(event.recurrenceRule) && !TextUtils.isEmpty(event.duration))
            {
                builder = builder.withValue(CalendarContract.Events.RRULE,
                                            event.recurrenceRule)
                                .withValue(CalendarContract.Events.DURATION,
                                            event.duration);
            } else {
                if (TextUtils.isEmpty(event.endTimestamp)) {
                    LibLog.e("DTEND and DURATION cannot both be null for an event."
                             + " We will not import: " + event);
                    continue;
                } else {
                    builder = builder.withValue(CalendarContract.Events.DTEND,
                                            event.endTimestamp);
                }
            }

            // Yield is allowed only on the last operation of each event's group. That is the event
            // itself when it has neither attendees nor reminders, the last attendee when it has
            // attendees but no reminders, and otherwise the last reminder.
            if (!hasReminders && !atts) {
                builder.withYieldAllowed(true);
            }

            operationList.add(builder.build());

            if (atts) {
                ArrayList<Attendee> attendeeList = event.attendeesList;
                for (int i = 0; i < attendeeList.size(); i++) {
                    Attendee att = attendeeList.get(i);
                    // Back reference 0 takes the new event id from the result of the first
                    // operation in the list. That operation is always this event's insert, because
                    // operationList is cleared after every batch and nothing is added before the
                    // event insert.
                    ContentProviderOperation.Builder builder2 = ContentProviderOperation
                            .newInsert(CalendarContract.Attendees.CONTENT_URI)
                            .withValueBackReference(CalendarContract.Attendees.EVENT_ID, 0)
                            .withValue(CalendarContract.Attendees.ATTENDEE_NAME,
                                    att.attendeeName)
                            .withValue(CalendarContract.Attendees.ATTENDEE_EMAIL, att.email)
                            .withValue(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
                                    att.relationship)
                            .withValue(CalendarContract.Attendees.ATTENDEE_TYPE, att.type)
                            .withValue(CalendarContract.Attendees.ATTENDEE_STATUS, att.status);

                    if (!hasReminders && i == attendeeList.size() - 1) {
                        builder2.withYieldAllowed(true);
                    }
                    operationList.add(builder2.build());
                }
            }

            if (hasReminders) {
                ArrayList<Reminder> remindersList = event.remindersList;
                for (int i = 0; i < remindersList.size(); i++) {
                    Reminder rmd = remindersList.get(i);
                    // Reminders use the same back reference to index 0 and are added after any
                    // attendees.
                    ContentProviderOperation.Builder builder3 = ContentProviderOperation
                            .newInsert(CalendarContract.Reminders.CONTENT_URI)
                            .withValueBackReference(CalendarContract.Reminders.EVENT_ID, 0)
                            .withValue(CalendarContract.Reminders.METHOD, rmd.method)
                            .withValue(CalendarContract.Reminders.MINUTES, rmd.minutes);
                    if (i == remindersList.size() - 1) {
                        builder3.withYieldAllowed(true);
                    }
                    operationList.add(builder3.build());
                }
            }
            try {
                // The counter is raised before the batch runs, so an event whose batch fails is
                // still counted.
                mCurrentCount++;
                mContentResolver.applyBatch(CalendarContract.AUTHORITY, operationList);
            } catch (RemoteException e) {
                LibLog.d("Importing of calendar event in content provider failed");
                stopCancelTimer();
                return false;
            } catch (OperationApplicationException e2) {
                LibLog.d("Importing of calendar event in content provider failed");
                stopCancelTimer();
                return false;
            } finally {
                // Clearing here, on both success and failure, keeps index 0 pointing at the next
                // event's insert.
                operationList.clear();
            }
        }

        stopCancelTimer();
        return true;
    }

    @Override
    public boolean restore(XmlPullParser parser) throws IOException, XmlPullParserException {

        // Without a calendar id nothing can be inserted, so restore returns false when neither the
        // lookup nor the creation yields one.
        mCalendarID = getCalendarID();
        if (mCalendarID == -1) {
            mCalendarID = createLocalCalendar();
            if (mCalendarID == -1)
                return false;
        }

        List<CalendarEvent> EventsList = null;
        EventsList = createEventList(parser);
        // An empty collection returns false even though nothing failed.
        if (EventsList != null && EventsList.size() != 0) {
            return insertContentToProvider(EventsList);
        } else
            return false;
    }

    @Override
    protected ContentSink createIosXmlOutput() {
        return XT2.CreateLegacyXMLOutput(getFilePath());
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.Calendar;
    }

    @Override
    protected String getFilePath() {
        // For example, a content path "dir" gives "dir/calendar.xml" where the separator is "/".
        return mCurrentContentFilePath + File.separator + CALENDAR_FILE_NAME;
    }
}
