package com.velnenor.xperiatransfermobile2.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

/**
 * Stand-in (stubs/host) for Android's calendar provider ({@code content://com.android.calendar}):
 * calendars, events, attendees and reminders of this phone in SQLite, with the platform's rules:
 * only a sync adapter adds calendars; an event needs a start, a time zone and either an end or a
 * duration; events and attendees are read together with their calendar's account; an
 * added reminder marks its event as having an alarm.
 */
public class CalendarProvider extends SqliteProvider {

    /** Installs the calendar provider of this phone. */
    public static void install() {
        install(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int ATTENDEES = 3;
    private static final int REMINDERS = 4;

    /** The tables by match code; a code + 10 is the URI of one row. */
    private static final String[] TABLES = {null, "calendars", "events", "attendees", "reminders"};

    /** What a query reads by match code: a table or a view with the calendar's account. */
    private static final String[] VIEWS = {null, "calendars", "view_events", "view_attendees",
        "reminders"};

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int code = CALENDARS; code <= REMINDERS; code++) {
            sMatcher.addURI(CalendarContract.AUTHORITY, TABLES[code], code);
            sMatcher.addURI(CalendarContract.AUTHORITY, TABLES[code] + "/#", code + 10);
        }
    }

    @Override
    String getDatabaseName() {
        return "calendar.db";
    }

    @Override
    String[] getSchema() {
        return new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, _sync_id TEXT, dirty INTEGER, name TEXT,"
                    + " calendar_displayName TEXT, calendar_color INTEGER,"
                    + " calendar_access_level INTEGER, visible INTEGER NOT NULL DEFAULT 1,"
                    + " sync_events INTEGER NOT NULL DEFAULT 0, calendar_timezone TEXT,"
                    + " ownerAccount TEXT, isPrimary INTEGER, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " calendar_id INTEGER NOT NULL, _sync_id TEXT, dirty INTEGER, title TEXT,"
                    + " eventLocation TEXT, description TEXT, eventColor INTEGER,"
                    + " eventStatus INTEGER, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0,"
                    + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, eventEndTimezone TEXT,"
                    + " duration TEXT, allDay INTEGER NOT NULL DEFAULT 0,"
                    + " accessLevel INTEGER NOT NULL DEFAULT 0,"
                    + " availability INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0,"
                    + " hasExtendedProperties INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT,"
                    + " exrule TEXT, exdate TEXT, original_id INTEGER, original_sync_id TEXT,"
                    + " originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER,"
                    + " hasAttendeeData INTEGER NOT NULL DEFAULT 0, organizer TEXT,"
                    + " isOrganizer INTEGER, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " event_id INTEGER NOT NULL, attendeeName TEXT, attendeeEmail TEXT,"
                    + " attendeeStatus INTEGER, attendeeRelationship INTEGER, attendeeType INTEGER)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " event_id INTEGER NOT NULL, minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)",
            "CREATE VIEW view_events AS SELECT events.*, calendars.account_name AS account_name,"
                    + " calendars.account_type AS account_type, calendars.ownerAccount AS ownerAccount,"
                    + " calendars.calendar_displayName AS calendar_displayName,"
                    + " calendars.calendar_access_level AS calendar_access_level,"
                    + " calendars.visible AS visible FROM events JOIN calendars"
                    + " ON events.calendar_id = calendars._id",
            "CREATE VIEW view_attendees AS SELECT attendees.*, events.calendar_id AS calendar_id,"
                    + " calendars.account_name AS account_name,"
                    + " calendars.account_type AS account_type FROM attendees"
                    + " JOIN events ON attendees.event_id = events._id"
                    + " JOIN calendars ON events.calendar_id = calendars._id"
        };
    }

    private static int match(Uri uri) {
        int code = sMatcher.match(uri);
        // Only calendars, events, attendees and reminders, each with its one-row form, match in
        // this stub; other paths the Android calendar provider serves, such as instances, end in
        // IllegalArgumentException here.
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String select(Uri uri, int code, String selection) {
        return code > 10 ? and(selection, "_id = " + ContentUris.parseId(uri)) : selection;
    }

    /**
     * No READ_CALENDAR permission is checked in this stub, unlike Android, which throws
     * SecurityException to a caller without it; insert, update and delete here likewise skip
     * Android's WRITE_CALENDAR check.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        int code = match(uri);
        return query(uri, VIEWS[code % 10], projection, select(uri, code, selection), args,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        ContentValues row = new ContentValues(values);
        if (code == CALENDARS) {
            if (!uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false)) {
                throw new UnsupportedOperationException(
                        "Inserting into calendars is only allowed by sync adapters");
            }
        } else if (code == EVENTS) {
            validateEvent(row);
            if (row.getAsLong(Events.DTEND) != null && row.getAsString(Events.RRULE) == null
                    && row.getAsLong(Events.LAST_DATE) == null) {
                row.put(Events.LAST_DATE, row.getAsLong(Events.DTEND));
            }
        } else if (code != ATTENDEES && code != REMINDERS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = insert(uri, TABLES[code], row);
        if (code == REMINDERS) {
            mDb.execSQL("UPDATE events SET hasAlarm = 1 WHERE _id = ?",
                    new Object[] {row.getAsLong(CalendarContract.Reminders.EVENT_ID)});
        }
        return ContentUris.withAppendedId(
                Uri.parse("content://" + CalendarContract.AUTHORITY + "/" + TABLES[code]), id);
    }

    /** The platform's checks of a new event. */
    private static void validateEvent(ContentValues event) {
        if (event.getAsLong(Events.CALENDAR_ID) == null) {
            throw new IllegalArgumentException("Events need a calendar_id");
        }
        if (event.getAsLong(Events.DTSTART) == null) {
            throw new IllegalArgumentException("DTSTART cannot be empty.");
        }
        if (event.getAsString(Events.EVENT_TIMEZONE) == null) {
            throw new IllegalArgumentException("EVENT_TIMEZONE cannot be empty.");
        }
        boolean hasEnd = event.getAsLong(Events.DTEND) != null;
        boolean hasDuration = event.getAsString(Events.DURATION) != null;
        if (hasEnd && hasDuration) {
            throw new IllegalArgumentException("Cannot have both DTEND and DURATION in an event");
        }
        if (!hasEnd && !hasDuration) {
            throw new IllegalArgumentException(
                    "DTEND and DURATION cannot both be null for an event.");
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int code = match(uri);
        return mDb.update(TABLES[code % 10], values, select(uri, code, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int code = match(uri);
        String where = select(uri, code, selection);
        if (code % 10 == EVENTS) {
            String events = "SELECT _id FROM events" + (where != null ? " WHERE " + where : "");
            mDb.execSQL("DELETE FROM attendees WHERE event_id IN (" + events + ")",
                    args != null ? args : new Object[0]);
            mDb.execSQL("DELETE FROM reminders WHERE event_id IN (" + events + ")",
                    args != null ? args : new Object[0]);
        }
        return mDb.delete(TABLES[code % 10], where, args);
    }
}
