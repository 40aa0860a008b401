/*
 * Constants for calendar import: the element and attribute names expected in the calendar XML,
 * grouped by the event, attendee and reminder records they belong to, plus fixed values for the
 * local calendar account. The strings are matched or written exactly as they stand, so changing
 * one changes which XML names are recognized.
 */
package com.velnenor.libxtadditionals.importers.keys;

/**
 * Keys related to calendar.
 */
public class CalendarKeys {
    public static final String ACCOUNT_NAME = "SYNCML-ORPHANED";
    public static final String LOCAL_CALENDAR_NAME = "Device calendar";
    /**
     * The access level and sync flag are kept as strings rather than ints, so any caller needing a
     * number has to parse them.
     */
    public static final String CALENDAR_ACCESS_LEVEL = "5000";
    public static final String SYNC_EVENTS = "1";
    /**
     * The only int in this class: -1 marks that no local calendar account exists, apart from the
     * string settings above.
     */
    public static final int LOCAL_CALENDAR_ACCOUNT_NOT_EXISTS = -1;

    //Calendar tags
    public static final String ATTRIBUTE_ID = "id";
    /**
     * These are the element names for the three record kinds in the calendar XML.
     * XmlPullParser.require compares names exactly, so the child tags below match only with the
     * same spelling and case.
     */
    public static final String TAG_EVENT = "event";
    public static final String TAG_ATTENDEE = "attendee";
    public static final String TAG_REMINDER = "reminder";

    //XTM tags for Event.class
    public static final String TAG_EVENT_TIMEZONE = "timezone";
    public static final String TAG_EVENT_TITLE = "title";
    public static final String TAG_EVENT_LOCATION = "location";
    public static final String TAG_EVENT_ALL_DAY = "allDay";
    public static final String TAG_EVENT_HAS_ALARM = "hasAlarm";
    public static final String TAG_EVENT_START_TIMESTAMP = "startTimestamp";
    public static final String TAG_EVENT_END_TIMESTAMP = "endTimestamp";
    public static final String TAG_EVENT_DURATION = "durationString";
    public static final String TAG_EVENT_DESCRIPTION = "description";
    public static final String TAG_EVENT_ORGANIZER = "organizer";
    public static final String TAG_EVENT_RECURRENCE_RULE = "recurrenceRule";
    public static final String TAG_EVENT_LAST_TIME_STAMP = "lastTimestamp";
    public static final String TAG_EVENT_HAS_ATENDEE_DATA = "hasAttendeeData";
    public static final String TAG_EVENT_SELF_ATENDEE_STATUS = "selfAttendeeStatus";

    //XTM tags for Attendee.class
    public static final String TAG_ATTENDEE_NAME = "name";
    public static final String TAG_ATTENDEE_EMAIL = "email";
    public static final String TAG_ATTENDEE_TYPE = "type";
    public static final String TAG_ATTENDEE_RELATIONSHIP = "relationship";
    public static final String TAG_ATTENDEE_STATUS = "status";

    //XTM tags for Reminder.class
    public static final String TAG_REMINDER_MINUTES = "minutes";
    public static final String TAG_REMINDER_METHOD = "method";

}
