/*
 * Imports calendar data held as JSON into the Android calendar provider. prepareCalendars resolves
 * a target calendar for each collection id ("pGuid") and a fallback default calendar, and stores
 * them in fields. prepareEvents indexes the entries of mAllEventsList by recurrence id, keyed by
 * local start date, and records the first and last start time for each id. importEvent then reads
 * one entry of mAllEventDetailsList and inserts the event, its attendees and its reminders in one
 * batch. For a recurring event it then compares the provider's generated instances with the
 * prepared dates and inserts canceled or modified occurrences, so both prepare methods must run
 * before importEvent.
 */
package com.velnenor.xperiatransfer.libicloudweb;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance carries state across calls: the two prepare methods fill the maps and
 * default-calendar fields, and importEvent only reads them.
 */
public class CalendarImporter {
	/**
	 * Every calendar this class looks up or creates uses this account name together with
	 * ACCOUNT_TYPE_LOCAL, and lookups match on that pair, so changing it stops earlier-created
	 * calendars from being found.
	 */
	private static final String ACCOUNT_NAME = "SYNCML-ORPHANED";
	private static final String LOCAL_CALENDAR_NAME = "Device calendar";
	/**
	 * Stored as strings in ContentValues and builder values even though the provider columns hold
	 * integers.
	 */
	private static final String SYNC_EVENTS = "1";
	private static final String CALENDAR_ACCESS_LEVEL = "5000";

	/**
	 * Receives logged exceptions; most failures in this class are logged here and turned into a 0
	 * or null result instead of being thrown.
	 */
	protected ICloudLoginCallbacks mCallbacks;
	protected Map<String, JSONObject> mAllEventCollectionsMap;
	protected List<JSONObject> mAllEventsList;
	protected List<JSONObject> mAllEventDetailsList;
	protected long mDefaultCalendarId;
	/**
	 * Collection id to calendar row id, filled by prepareCalendars; ids are narrowed from long to
	 * int when stored.
	 */
	protected Map<String, Integer> mCalendarIdByCollectionGuid;
	/**
	 * Recurrence id (first 36 characters) to a map from "yyyy-MM-dd" start date to that date's
	 * event JSON, filled by prepareEvents.
	 */
	protected Map<String, Map<String, JSONObject>> mDatesByRecurrence;
	/**
	 * Earliest and latest start time in milliseconds per recurrence id; importEvent uses them to
	 * bound its query of generated instances.
	 */
	protected Map<String, Long> mFirstDateByRecurrence;
	protected Map<String, Long> mLastDateByRecurrence;
	protected Map<String, List<JSONObject>> mExceptionsByRecurrence;
	/**
	 * When both account fields are non-empty, importEvent inserts through a sync-adapter URI and
	 * also writes _SYNC_ID.
	 */
	protected String mDefaultAccountType;
	protected String mDefaultAccountName;

	public CalendarImporter(
			ICloudLoginCallbacks callbacks,
			Map<String, JSONObject> allEventCollectionsMap,
			List<JSONObject> allEventsList,
			List<JSONObject> allEventDetailsList) {
		mCallbacks = callbacks;
		mAllEventCollectionsMap = allEventCollectionsMap;
		mAllEventsList = allEventsList;
		mAllEventDetailsList = allEventDetailsList;
		mDefaultCalendarId = 0;
		mDefaultAccountType = null;
		mDefaultAccountName = null;
		mCalendarIdByCollectionGuid = new HashMap<String, Integer>();
		mDatesByRecurrence = new HashMap<String, Map<String, JSONObject>>();
		mFirstDateByRecurrence = new HashMap<String, Long>();
		mLastDateByRecurrence = new HashMap<String, Long>();
		mExceptionsByRecurrence = new HashMap<String, List<JSONObject>>();
	}

	/**
	 * Flags the request as coming from a sync adapter for the given account; the calendar provider
	 * accepts calendar inserts only from callers flagged this way, and it needs the account name
	 * and type alongside the flag.
	 */
	static Uri buildUri(Uri uri, String accountName, String accountType) {
		return uri.buildUpon ().appendQueryParameter (CalendarContract.CALLER_IS_SYNCADAPTER, String.valueOf (true))
			.appendQueryParameter (CalendarContract.Calendars.ACCOUNT_NAME, accountName)
			.appendQueryParameter (CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
			.build ();
	}

	/**
	 * Inserts a new visible-by-default local calendar and returns its row id, parsed from the last
	 * path segment of the returned URI, or 0 when the insert returns null. Each call adds another
	 * row and never looks for an existing one.
	 */
	private int createLocalCalendar(ContentResolver contentResolver) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.NAME, LOCAL_CALENDAR_NAME);
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, LOCAL_CALENDAR_NAME);
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
		values.put(CalendarContract.Calendars.OWNER_ACCOUNT, " ");
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		values.put(CalendarContract.Calendars.SYNC_EVENTS, SYNC_EVENTS);
		values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CALENDAR_ACCESS_LEVEL);
		Uri url = contentResolver.insert(buildUri(CalendarContract.Calendars.CONTENT_URI,
							ACCOUNT_NAME, CalendarContract.ACCOUNT_TYPE_LOCAL), values);
		if (url != null) {
			return Integer.parseInt(url.getLastPathSegment());
		} else {
			return 0;
		}
	}

	/**
	 * Reads year at index 1, month (1-based) at 2, day at 3 and hour at 4; index 0 is not read.
	 * Returns null when year, month or day is missing or the zone id is empty.
	 */
	protected Calendar dateJsonToCalendar(JSONArray jsonDate, String timeZoneId) {
		int dateArrayIndexYear = 1;
		int dateArrayIndexMonth = 2;
		int dateArrayIndexDay = 3;
		int dateArrayIndexHour = 4;
		int year = -1;
		int month = -1;
		int dayOfMonth = -1;
		int hour = -1;

		year = jsonDate.optInt(dateArrayIndexYear, -1);
		month = jsonDate.optInt(dateArrayIndexMonth, -1);
		dayOfMonth = jsonDate.optInt(dateArrayIndexDay, -1);
		hour = jsonDate.optInt(dateArrayIndexHour, -1);
		if (year < 0 || month < 0 || dayOfMonth < 0 || timeZoneId.isEmpty()) {
			return null;
		}
		try {
			TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
			Calendar calendar = Calendar.getInstance(timeZone);
			// Calendar months are 0-based, so source month 3 becomes index 2 (March); minutes and
			// seconds are set to zero in the given zone.
			calendar.set(year, month - 1, dayOfMonth, hour, 0, 0);
			return calendar;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Returns the id of the local calendar whose NAME equals the collection's "title", creating
	 * one if no match is found. Returns 0 when the title can't be read or the insert fails.
	 * Without READ_CALENDAR the lookup is skipped, so a new calendar is created on every call.
	 */
	protected long findOrCreateCalendarFromCollection(Context context,
			ContentResolver contentResolver, JSONObject collectionDetail,
			boolean useCollectionColors) {
		long calendarId = 0;
		String name;
		try {
			// A null collectionDetail or a missing "title" throws here, and the outer catch
			// returns 0 without creating anything.
			name = collectionDetail.getString("title");
			try {
				String[] projection = new String[] { CalendarContract.Calendars._ID, };
				String[] selectionArgs = new String[] { CalendarContract.ACCOUNT_TYPE_LOCAL,
						ACCOUNT_NAME,
						name, };
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
						== PackageManager.PERMISSION_GRANTED) {
					// Matches on account type, account name and calendar name, in the order of
					// selectionArgs.
					Cursor cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
							projection,
							CalendarContract.Calendars.ACCOUNT_TYPE + " = ?"
							+ " AND " + CalendarContract.Calendars.ACCOUNT_NAME + " = ?"
							+ " AND " + CalendarContract.Calendars.NAME + " = ?",
							selectionArgs,
							null);
					// Only the first matching row is used; the loop with break acts as a single
					// if.
					while (cursor.moveToNext()) {
						calendarId = cursor.getLong(0);
						break;
					}
				}
			} catch (Exception exception) {
				mCallbacks.logException("Select calendar exception", exception);
			}
		} catch (Exception exception) {
			return calendarId;
		}
		// An existing calendar is reused as is, and its colour is not updated.
		if (calendarId != 0) {
			return calendarId;
		}
		try {
			// Default grey
			int calendarColor = 0xff777777;
			boolean hasCalendarColor = false;
			if (useCollectionColors) {
				try {
					// Expects a string like "#1BADF8": characters 1 to 6 are parsed as hex to
					// 0x1BADF8, and OR-ing in 0xff000000 makes it fully opaque (0xff1badf8). On a
					// parse failure the error is logged and no colour is written, so the provider
					// chooses one.
					String collectionColor = collectionDetail.getString("color").substring(1, 7);
					calendarColor = Integer.parseInt(collectionColor, 16);
					calendarColor |= 0xff000000;
					hasCalendarColor = true;
				} catch (Exception exception) {
					mCallbacks.logException("COLOR exception", exception);
				}
			}

			// Not found.
			// Create a calendar

			ContentProviderOperation.Builder builder;
			// Same sync-adapter URI as buildUri produces, built inline; creating a calendar needs
			// the sync-adapter flag.
			builder = ContentProviderOperation.newInsert(CalendarContract.Calendars.CONTENT_URI.
					buildUpon ().appendQueryParameter (CalendarContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter (CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
					.appendQueryParameter (CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME).build());
			builder.withValue(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
			builder.withValue(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
			builder.withValue(CalendarContract.Calendars.NAME, name);
			builder.withValue(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
			builder.withValue(CalendarContract.Calendars.SYNC_EVENTS, SYNC_EVENTS);
			builder.withValue(CalendarContract.Calendars.VISIBLE, 1);
			builder.withValue(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CALENDAR_ACCESS_LEVEL);
			builder.withValue(CalendarContract.Calendars.OWNER_ACCOUNT, " ");


			builder.withValue (CalendarContract.Calendars.IS_PRIMARY, 0);
			if (hasCalendarColor) {
				builder.withValue (CalendarContract.Calendars.CALENDAR_COLOR, calendarColor);
			}
			ContentProviderOperation operation = builder.build();
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			operations.add(operation);
			// "com.android.calendar" is the calendar provider's authority; the first result's URI
			// holds the new row, whose id becomes the return value.
			ContentProviderResult[] results = contentResolver.applyBatch("com.android.calendar",
					operations);
			Uri newUri = results[0].uri;
			calendarId = ContentUris.parseId(newUri);
		} catch (Exception exception) {
			try {
				mCallbacks.logException("Insert calendar exception", exception);
			} catch (Exception exception2) {
			}
		}
		return calendarId;
	}


	/**
	 * Returns a single-operation list asserting that no undeleted event has this entry's sync id,
	 * which is the recurrence id or, for non-recurring entries, the guid. When the list is applied
	 * in a batch, applyBatch throws if such a row exists. Returns null for an out-of-range index,
	 * unreadable JSON, or when both ids are empty.
	 */
	public ArrayList<ContentProviderOperation> getEventAssertQuery (int eventIndex)
	{
		if (eventIndex < 0 || eventIndex >= mAllEventDetailsList.size ()) {
			return null;
		}
		JSONObject eventDetail = mAllEventDetailsList.get (eventIndex);

		try {
			JSONArray eventList = eventDetail.getJSONArray ("Event");
			JSONObject event = eventList.getJSONObject (0);

			String recurrence = event.optString ("recurrence", "");
			// Truncation to 36 characters matches importEvent and prepareEvents, so the sync id
			// asserted here is the one importEvent writes.
			if (recurrence.length () > 36) {
				recurrence = recurrence.substring (0, 36);
			}

			String guid;
			guid = "";
			if (recurrence.isEmpty ()) {
				guid = event.optString ("guid", "");
			}

			String syncId = recurrence;
			if (syncId.isEmpty ()) {
				syncId = guid;
			}

			if (! syncId.isEmpty ()) {
				ContentProviderOperation.Builder builder;
				builder = ContentProviderOperation.newAssertQuery (Events.CONTENT_URI);
				builder.withSelection (Events._SYNC_ID + " = ? AND " + Events.DELETED + " = ?",
									   new String [] {syncId, "0", });
				builder.withExpectedCount (0);

				ContentProviderOperation operation = builder.build ();

				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				operations.add (operation);

				return operations;
			}
		}
		catch (Exception exception) {
		}

		return null;
	}


	/**
	 * Valid indexes for importEvent and getEventAssertQuery run from 0 to this count minus one.
	 */
	public int getImportableEventCount ()
	{
		return mAllEventDetailsList.size ();
	}


	/** Import event. */
	public long importEvent (ContentResolver contentResolver,
			int eventIndex)
	{
		// Returns the new event row id, or 0 for a null resolver, an out-of-range index,
		// unreadable "Event" or "startDate" JSON, a missing start field, or when no target
		// calendar is known. If a later step fails after the main insert, the inserted id is still
		// returned.
		String title;
		String location;
		String description;
		int year;
		int month;
		int dayOfMonth;
		int hour;
		int minute;
		if (contentResolver == null) {
			return 0;
		}
		if (eventIndex < 0 || eventIndex >= mAllEventDetailsList.size ()) {
			return 0;
		}
		JSONObject eventDetail = mAllEventDetailsList.get (eventIndex);

		// Working copies of the fields: the per-collection override below changes only these
		// locals, so one event's collection calendar never becomes the default for the next event.
		long defaultCalendarId = mDefaultCalendarId;
		String defaultAccountType = mDefaultAccountType;
		String defaultAccountName = mDefaultAccountName;
		Map<String, Integer> calendarIdByCollectionGuid = mCalendarIdByCollectionGuid;
		Map<String, Map<String, JSONObject>> datesByRecurrence = mDatesByRecurrence;
		Map<String, Long> firstDateByRecurrence = mFirstDateByRecurrence;
		Map<String, Long> lastDateByRecurrence = mLastDateByRecurrence;
		Map<String, List<JSONObject>> exceptionsByRecurrence = mExceptionsByRecurrence;

		JSONObject event;
		int duracion;
		boolean allDay;
		String recurrence;
		String syncId;
		TimeZone timeZone;
		try {

			int dateArrayIndexYear = 1;
			int dateArrayIndexMonth = 2;
			int dateArrayIndexDay = 3;
			int dateArrayIndexHour = 4;
			int dateArrayIndexMinute = 5;

			JSONArray eventList = eventDetail.getJSONArray("Event");
			event = eventList.getJSONObject(0);
			title = event.optString("title", "");
			location = event.optString("location", "");
			description = event.optString("description", "");
			String timeZoneId = event.optString("tz", "");
			// The default is 60 minutes, which becomes 3600 seconds; the all-day branch later
			// overrides this with 86400.
			duracion = event.optInt("duration", 60); //in minutes
			duracion *= 60; //to get it in seconds
			allDay = event.optBoolean ("allDay", false);

			JSONArray startDate = event.getJSONArray("startDate");
			year = startDate.optInt(dateArrayIndexYear, -1);
			month = startDate.optInt(dateArrayIndexMonth, -1);
			dayOfMonth = startDate.optInt(dateArrayIndexDay, -1);
			hour = startDate.optInt(dateArrayIndexHour, -1);
			// The minute defaults to 0, but the hour is required: a missing hour stays -1 and the
			// check after the try returns 0.
			minute = startDate.optInt(dateArrayIndexMinute, 0);
			recurrence = event.optString("recurrence", "");
			if (recurrence.length() > 36) {
				recurrence = recurrence.substring(0, 36);
			}
			// Recurring events are identified by their recurrence id and single events by their
			// guid, the same rule getEventAssertQuery uses.
			if (recurrence.isEmpty()) {
				syncId = event.optString("guid", "");
			} else {
				syncId = recurrence;
			}

			timeZone = TimeZone.getDefault ();
			// An empty "tz" or the literal string "null" falls back to the device's default zone.
			if (timeZoneId != null && ! timeZoneId.isEmpty () && ! timeZoneId.equalsIgnoreCase ("null")) {
				timeZone = TimeZone.getTimeZone(timeZoneId);
			}
		}
		catch (Exception exception)
		{
			mCallbacks.logException("Exception during event handling", exception);
			return 0;
		}

		if (year < 0 || month < 0 || dayOfMonth < 0 || hour < 0) {
			return 0;
		}

		long eventId = 0;
		try {
			Calendar calendar = Calendar.getInstance(timeZone);
			calendar.set(year, month - 1, dayOfMonth, hour, minute, 0);

			String pGuid = event.optString("pGuid");
			// optString returns an empty string when "pGuid" is absent, so the lookup misses and
			// the prepared default calendar and account stay in use.
			Integer targetCalendarId = calendarIdByCollectionGuid.get(pGuid);
			if (targetCalendarId != null) {
				defaultCalendarId = targetCalendarId;
				defaultAccountType = CalendarContract.ACCOUNT_TYPE_LOCAL;
				defaultAccountName = ACCOUNT_NAME;
			}
			// 0 means prepareCalendars found or created no default calendar and the event has no
			// collection calendar.
			if (defaultCalendarId == 0) {
				return 0;
			}

			boolean supportsSyncId = false;
			Uri uri = CalendarContract.Events.CONTENT_URI;
			// The provider accepts the sync column _SYNC_ID only from callers flagged as a sync
			// adapter, so supportsSyncId records whether that URI is in use.
			if (defaultAccountType != null && defaultAccountName != null
					&& ! defaultAccountType.isEmpty () && ! defaultAccountName.isEmpty ()) {
				supportsSyncId = true;
				uri = CalendarContract.Events.CONTENT_URI.
					buildUpon ().appendQueryParameter (CalendarContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter (CalendarContract.Events.ACCOUNT_TYPE, defaultAccountType)
					.appendQueryParameter (CalendarContract.Events.ACCOUNT_NAME, defaultAccountName)
					.build();
			}
			ContentProviderOperation.Builder builder;
			builder = ContentProviderOperation.newInsert(uri);
			builder.withValue(CalendarContract.Events.CALENDAR_ID, defaultCalendarId);
			// All-day events are stored in UTC with a midnight start and a one-day span, as the
			// provider expects for ALL_DAY rows, so the source zone and hour are dropped.
			if (allDay) {
				calendar = Calendar.getInstance(TimeZone.getTimeZone ("UTC"));
				calendar.set(year, month - 1, dayOfMonth, 0, 0, 0);
				duracion = 86400;
				builder.withValue(CalendarContract.Events.ALL_DAY, 1);
				builder.withValue(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
			}
			else {
				builder.withValue(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
			}
			// Calendar.getInstance carries the current milliseconds, and this rounds them down to
			// a whole second.
			long dtStart = calendar.getTimeInMillis() / 1000 * 1000;
			// The long multiplier keeps the product in long arithmetic; 3600 seconds becomes
			// 3,600,000 ms after dtStart.
			long dtEnd = dtStart + duracion * 1000L;
			builder.withValue(CalendarContract.Events.DTSTART, dtStart);
			if (! title.isEmpty()) {
				builder.withValue(Events.TITLE, title);
			}
			if (! location.isEmpty()) {
				builder.withValue(Events.EVENT_LOCATION, location);
			}
			if (! description.isEmpty()) {
				builder.withValue(Events.DESCRIPTION, description);
			}
			builder.withValue (Events.SELF_ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);

			// Only the first Recurrence object is read, and it is turned into an RFC 5545 RRULE
			// string. Any exception while building it logs the error and drops the whole rule, so
			// the event is stored as a single occurrence with DTEND.
			JSONArray recurrenceArray = eventDetail.optJSONArray("Recurrence");
			String rrule = null;
			if (recurrenceArray != null && recurrenceArray.length() >= 1) {
				try {
					JSONObject recurrenceData = recurrenceArray.getJSONObject(0);
					String weekStart = recurrenceData.optString("weekStart", "");
					String freq = recurrenceData.optString("freq", "");
					JSONArray byDayArray = recurrenceData.optJSONArray("byDay");
					JSONArray byMonthArray = recurrenceData.optJSONArray("byMonth");
					JSONArray weekDaysArray = recurrenceData.optJSONArray("weekDays");
					int interval = recurrenceData.optInt("interval", 0);
					JSONArray until = recurrenceData.optJSONArray("until");
					int count = recurrenceData.optInt("count", 0);
					String frequencyDays = recurrenceData.optString("frequencyDays", "");
					// For example, "weekly" with count 5 and interval 2 yields
					// "FREQ=WEEKLY;COUNT=5;INTERVAL=2".
					rrule = "FREQ=" + freq.toUpperCase(Locale.ENGLISH);
					if (count > 0) {
						rrule += ";" + "COUNT=" + count;
					}
					// UNTIL is written in UTC with a trailing Z; if dateJsonToCalendar returns
					// null, getTime throws and the catch below discards the rule.
					if (until != null) {
						Calendar untilCalendar = dateJsonToCalendar(until, timeZone.getID());
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
						format.setTimeZone(TimeZone.getTimeZone("UTC"));
						String untilString = format.format(untilCalendar.getTime());
						rrule += ";" + "UNTIL=" + untilString;
					}
					if (interval > 0) {
						rrule += ";" + "INTERVAL=" + interval;
					}
					// Non-negative numbers are kept as numbers and other non-empty strings as is;
					// any entry that is neither clears the list. Numbers under a monthly frequency
					// become BYMONTHDAY, so [1,15] gives "BYMONTHDAY=1,15", while ["MO","WE"]
					// gives "BYDAY=MO,WE".
					if (byDayArray != null) {
						boolean hasDigit = false;
						String byDay = "";
						for (int index = 0; index < byDayArray.length(); index++) {
							int day = byDayArray.optInt(index, -1);
							String dayNeg = byDayArray.optString(index, "");
							if (index > 0) {
								byDay += ",";
							}
							if (day >= 0) {
								byDay += day;
								hasDigit = true;
							}
							else if (! dayNeg.isEmpty()) {
								byDay += dayNeg;
							}
							else {
								byDay = "";
								break;
							}
						}
						if (! byDay.isEmpty()) {
							if (hasDigit && freq.equalsIgnoreCase("monthly")) {
								rrule += ";" + "BYMONTHDAY=" + byDay;
							}
							else {
								rrule += ";" + "BYDAY=" + byDay;
							}
						}
					}
					// Every entry must be a non-negative number, or the whole list is dropped;
					// [1,7] gives "BYMONTH=1,7".
					if (byMonthArray != null) {
						String byMonth = "";
						for (int index = 0; index < byMonthArray.length(); index++) {
							int byMonthValue = byMonthArray.optInt(index, -1);
							if (index > 0) {
								byMonth += ",";
							}
							if (byMonthValue >= 0) {
								byMonth += byMonthValue;
							} else {
								byMonth = "";
								break;
							}
						}
						if (! byMonth.isEmpty()) {
							rrule += ";" + "BYMONTH=" + byMonth;
						}
					}
					// The first character of frequencyDays gives an ordinal for each weekday: a
					// digit from 1 to 5 becomes that number and 'l' or 'L' becomes -1, so "2" with
					// ["TU"] gives "BYDAY=2TU". Any other character leaves the days without a
					// prefix.
					if (weekDaysArray != null) {
						String byDay = "";
						String number = "";
						if (! frequencyDays.isEmpty()) {
							char dayChar = frequencyDays.charAt(0);
							int dayDigit = dayChar - '0';
							if (dayDigit >= 1 && dayDigit <= 5) {
								number = "" + dayDigit;
							} else if (dayChar == 'l' || dayChar == 'L') {
								number = "-1";
							}
						}
						for (int index = 0; index < weekDaysArray.length(); index++) {
							String weekDay = weekDaysArray.getString(index);
							if (index > 0) {
								byDay += ",";
							}
							byDay += number;
							byDay += weekDay;
						}
						if (! byDay.isEmpty()) {
							rrule += ";" + "BYDAY=" + byDay;
						}
					}
					if (! weekStart.isEmpty()) {
						rrule += ";" + "WKST=" + weekStart;
					}
				}
				catch (Exception exception) {
					mCallbacks.logException("Recurrence exception", exception);
					rrule = null;
				}
			}


			// Recurring rows get DURATION instead of DTEND, built as days plus leftover seconds.
			// For example, 5400 s gives "PT5400S", 86400 gives "P1D", and 90000 gives "P1DT3600S".
			if (rrule != null)
			{
				String duration = "P";
				for (int step = 0; step < 2; step++)
				{
					int valor = 0;
					if (step == 0) {
						valor = duracion;
						valor /= 86400;
						int dias = valor;
						dias *= 86400;
						duracion -= dias;
						if (valor > 0) {
							duration += "" + valor + "D";
						}
					}
					if (step == 1 && duracion > 0) {
						valor = duracion;
						duration += "T" + valor + "S";
					}
				}
				builder.withValue(Events.DURATION, duration);
				builder.withValue(Events.RRULE, rrule);
			}
			else
			{
				builder.withValue(Events.DTEND, dtEnd);
			}

			// Writes the sync id only through the sync-adapter URI; getEventAssertQuery relies on
			// this column to spot events imported earlier.
			if (! syncId.isEmpty() && supportsSyncId) {
				builder.withValue(Events._SYNC_ID, syncId);
			}
			ContentProviderOperation operation = builder.build();
			ArrayList<ContentProviderOperation> operations =
					new ArrayList<ContentProviderOperation>();
			// The event insert is operation 0, so the attendee and reminder inserts take its new
			// row id through this back reference.
			int firstEventBackReference = operations.size();
			operations.add(operation);

			// Invitees without an email are skipped, and only "ACCEPTED" maps to an accepted
			// status. An exception stops the remaining invitees but keeps those already added.
			JSONArray invitees = eventDetail.optJSONArray("Invitee");
			if (invitees != null) {
				try {
					for (int index = 0; index < invitees.length(); index++) {
						JSONObject invitee = invitees.getJSONObject(index);
						boolean isMe = invitee.optBoolean("isMe", false);
						boolean isOrganizer = invitee.optBoolean("isOrganizer", false);
						String commonName = invitee.optString("commonName", "");
						String email = invitee.optString("email", "");
						String status = invitee.optString("inviteeStatus");
						if (! email.isEmpty()) {
							ContentProviderOperation.Builder inviteeBuilder;
							inviteeBuilder = ContentProviderOperation.newInsert(
									CalendarContract.Attendees.CONTENT_URI);
							inviteeBuilder.withValueBackReference(Attendees.EVENT_ID,
									firstEventBackReference);
							inviteeBuilder.withValue(Attendees.ATTENDEE_EMAIL, email);
							inviteeBuilder.withValue(Attendees.ATTENDEE_RELATIONSHIP,
									isOrganizer ? Attendees.RELATIONSHIP_ORGANIZER : Attendees.RELATIONSHIP_ATTENDEE);
							inviteeBuilder.withValue(Attendees.ATTENDEE_TYPE,
									Attendees.TYPE_NONE);
							inviteeBuilder.withValue(Attendees.ATTENDEE_STATUS,
									status.equalsIgnoreCase("ACCEPTED") ? Attendees.ATTENDEE_STATUS_ACCEPTED :
									Attendees.ATTENDEE_STATUS_NONE);
							if (! commonName.isEmpty()) {
								inviteeBuilder.withValue(Attendees.ATTENDEE_NAME, commonName);
							}

							operations.add(inviteeBuilder.build());
						}
					}
				}
				catch (Exception exception)
				{
					mCallbacks.logException("Invitees exception", exception);
				}
			}
			// Only alarms that fire before the start are kept, each converted to whole minutes
			// with seconds truncated. For example, 1 day and 2 hours gives 1440 + 120 = 1560
			// minutes.
			JSONArray remindersArray = eventDetail.optJSONArray("Alarm");
			if (remindersArray != null) {
				try {
				for (int index = 0; index < remindersArray.length(); index++)
				{
					JSONObject reminder = remindersArray.getJSONObject(index);
					JSONObject measurement = reminder.getJSONObject("measurement");
					int weeks = measurement.optInt("weeks", 0);
					int days = measurement.optInt("days", 0);
					int hours = measurement.optInt("hours", 0);
					int minutes = measurement.optInt("minutes", 0);
					int seconds = measurement.optInt("seconds", 0);
					boolean before = measurement.optBoolean("before", true);
					if (before)
					{
						minutes += (weeks * 7 * 24 * 60);
						minutes += (days * 24 * 60);
						minutes += (hours * 60);
						minutes += (seconds / 60);
						ContentProviderOperation.Builder reminderBuilder = ContentProviderOperation.newInsert(
								CalendarContract.Reminders.CONTENT_URI);
						reminderBuilder.withValueBackReference(Reminders.EVENT_ID,
								firstEventBackReference);
						reminderBuilder.withValue(Reminders.MINUTES, minutes);
						reminderBuilder.withValue(Reminders.METHOD, Reminders.METHOD_DEFAULT);

						operations.add(reminderBuilder.build());
					}
				}
				}
				catch (Exception exception)
				{
					mCallbacks.logException("Reminders exception", exception);
				}
			}

			if (! recurrence.isEmpty()) {
				List<JSONObject> recurrenceExceptions = exceptionsByRecurrence.get(recurrence);
				if (recurrenceExceptions != null && recurrenceExceptions.size() > 0) {
					for (JSONObject exception2 : recurrenceExceptions) {
						try {
						}
						catch (Exception exception) {
						}
					}
				}
			}

			// The event and its attendee and reminder rows go in one applyBatch; an exception here
			// is caught at the end and the method returns 0.
			ContentProviderResult[] results = contentResolver.applyBatch("com.android.calendar",
					operations);
			Uri newUri = results[0].uri;
				eventId = ContentUris.parseId(newUri);
			// Only recurring events written with a sync id go on to reconcile their occurrences.
			if (recurrence.isEmpty() || syncId.isEmpty() || ! supportsSyncId) {
				return eventId;
			}
			// These maps come from prepareEvents; without it, or with no prepared entries for this
			// id, the method returns here.
			Map<String, JSONObject> exceptionDates = datesByRecurrence.get(recurrence);
			Long firstDate = firstDateByRecurrence.get(recurrence);
			Long lastDate = lastDateByRecurrence.get(recurrence);
			if (exceptionDates == null || firstDate == null || lastDate == null) {
				return eventId;
			}
			// Dates matched to a generated instance, so that the loop after the query can handle
			// prepared dates the rule did not produce.
			Set<String> existingDates = new HashSet<String>();

			try {
				Uri.Builder instancesUriBuilder;
				instancesUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
				// Instances URIs need begin and end times in milliseconds as path segments, and
				// the range is widened by one second on each side so the first and last starts
				// fall inside.
				instancesUriBuilder.appendPath("" + (firstDate - 1000));
				instancesUriBuilder.appendPath("" + (lastDate + 1000));
				Uri baseUri = instancesUriBuilder.build();

				String[] projection = new String[] {
					Instances.BEGIN,
					Instances.END,
				};

				Cursor cursor = contentResolver.query(baseUri,
						projection,
						Instances.EVENT_ID + " = ?",
						new String[] {
							"" + eventId,
						},
						null);
				while (cursor.moveToNext()) {
					long instanceDtStart = cursor.getLong(0);
					long instanceDtEnd = cursor.getLong(1);
					// Each instance is placed by the midpoint of its span so that an end on the
					// next day's midnight does not shift the date. It is formatted in UTC for
					// all-day events and in the event zone otherwise, matching the keys
					// prepareEvents made.
					long eventTime = (instanceDtStart + instanceDtEnd) / 2;
					Calendar instanceCalendar = Calendar.getInstance(timeZone);
					if (allDay) {
						instanceCalendar = Calendar.getInstance (TimeZone.getTimeZone ("UTC"));
					}
					instanceCalendar.setTimeInMillis (eventTime);
					DateFormat format = new SimpleDateFormat("yyyy'-'MM'-'dd");
					if (allDay) {
						format.setTimeZone (TimeZone.getTimeZone ("UTC"));
					}
					else {
						format.setTimeZone(timeZone);
					}
					String instanceDate = format.format(instanceCalendar.getTime());
					// A generated instance with no prepared entry on its date is canceled. An
					// entry flagged "recurrenceException" gets a modified copy, and any other
					// matching entry leaves the instance as generated.
					if (! exceptionDates.containsKey(instanceDate)) {
						insertCanceledEvent(contentResolver, defaultCalendarId, event,
								eventId, syncId, instanceDtStart, instanceDtEnd);
					}
					else {
						JSONObject exceptionEvent = exceptionDates.get(instanceDate);
						boolean recurrenceException = exceptionEvent.optBoolean(
								"recurrenceException", false);
						if (recurrenceException) {
							insertExceptionEvent(contentResolver, defaultCalendarId, event,
									eventId, syncId, instanceDtStart, instanceDtEnd, exceptionEvent);
						}
						existingDates.add (instanceDate);
					}
				}
				cursor.close();
			}
			catch (Exception exception) {
				mCallbacks.logException("Query event instances exception", exception);
			}

			// Prepared dates that no generated instance matched are inserted as exception events
			// without an original instance time, whether or not they are flagged
			// "recurrenceException".
			for (String instanceDate : exceptionDates.keySet()) {
				if (! existingDates.contains(instanceDate)) {
					JSONObject exceptionEvent = exceptionDates.get(instanceDate);
					insertExceptionEvent(contentResolver, defaultCalendarId, event,
							eventId, syncId, 0, 0, exceptionEvent);
				}
			}
				return eventId;
		}
		catch (Exception exception)
		{
			try {
				mCallbacks.logException("Insert event exception", exception);
			} catch (Exception exception2) {
				mCallbacks.logException("Exception during event handling", exception2);
			}
		}
		return eventId;
	}

	/**
	 * Inserts a row that cancels one occurrence of the recurring event. It is linked to the event
	 * by ORIGINAL_ID and ORIGINAL_SYNC_ID and placed at ORIGINAL_INSTANCE_TIME, which is the
	 * instance start. Title, location and description come from the parent event, and failures are
	 * only logged.
	 */
	protected void insertCanceledEvent(ContentResolver contentResolver,
			long defaultCalendarId, JSONObject event, long eventId, String syncId,
			long originalInstanceTime, long eventEndTime) {
		try {
			String title;
			String location;
			String description;
			title = event.optString("title", "");
			location = event.optString("location", "");
			description = event.optString("description", "");
			String timeZoneId = event.optString("tz", "");
				boolean allDay = event.optBoolean ("allDay", false);

			ContentProviderOperation.Builder builder;
			// Uses the plain Events URI rather than the sync-adapter URI, so the row is written as
			// an ordinary app insert.
			builder = ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI);
			builder.withValue(CalendarContract.Events.CALENDAR_ID, defaultCalendarId);
			builder.withValue(Events.ORIGINAL_ID, eventId);
			builder.withValue(Events.ORIGINAL_SYNC_ID, syncId);
			builder.withValue(Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime);
			builder.withValue(Events.STATUS, Events.STATUS_CANCELED);
			if (allDay) {
				String timeZone = TimeZone.getTimeZone ("UTC").getID ();
				builder.withValue(Events.ORIGINAL_ALL_DAY, 1);
				builder.withValue(Events.ALL_DAY, 1);
				builder.withValue(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
			}
			else {
				builder.withValue(Events.ORIGINAL_ALL_DAY, 0);
				// Uses the parent's raw "tz" string, without the default-zone fallback that
				// importEvent applies.
				builder.withValue(CalendarContract.Events.EVENT_TIMEZONE, timeZoneId);
			}
			builder.withValue(CalendarContract.Events.DTSTART, originalInstanceTime);
			builder.withValue(CalendarContract.Events.DTEND, eventEndTime);
			if (! title.isEmpty()) {
				builder.withValue(Events.TITLE, title);
			}
			if (! location.isEmpty()) {
				builder.withValue(Events.EVENT_LOCATION, location);
			}
			if (! description.isEmpty()) {
				builder.withValue(Events.DESCRIPTION, description);
			}
			ContentProviderOperation operation = builder.build();
			ArrayList<ContentProviderOperation> operations =
					new ArrayList<ContentProviderOperation>();
			int firstEventBackReference = operations.size();
			operations.add(operation);

			ContentProviderResult[] results = contentResolver.applyBatch("com.android.calendar",
					operations);
			Uri newUri = results[0].uri;
			long exceptionEventId = ContentUris.parseId(newUri);
		} catch (Exception exception) {
			mCallbacks.logException("Exception inserting canceled event", exception);
		}
	}

	/**
	 * Inserts a replacement occurrence built from the exception JSON's own title, start, duration
	 * and all-day flag, linked to the recurring event. ORIGINAL_ALL_DAY follows the parent. An
	 * originalInstanceTime of 0 leaves ORIGINAL_INSTANCE_TIME unset, and a missing "startDate"
	 * throws and is logged.
	 */
	protected void insertExceptionEvent(ContentResolver contentResolver,
			long defaultCalendarId, JSONObject event, long eventId, String syncId,
			long originalInstanceTime, long eventEndTime, JSONObject exceptionEvent) {
		try {
			String title;
			String location;
			String description;
			int year;
			int month;
			int dayOfMonth;
			int hour;
			int minute;
			title = exceptionEvent.optString("title", "");
			location = exceptionEvent.optString("location", "");
			description = exceptionEvent.optString("description", "");
				boolean allDayRecurring = event.optBoolean ("allDay", false);
			boolean allDay = exceptionEvent.optBoolean ("allDay", false);
			String timeZoneId = exceptionEvent.optString("tz", "");
			int duracion = exceptionEvent.optInt("duration", 60); //in minutes
			duracion *= 60; //to get it in seconds

			int dateArrayIndexYear = 1;
			int dateArrayIndexMonth = 2;
			int dateArrayIndexDay = 3;
			int dateArrayIndexHour = 4;
			int dateArrayIndexMinute = 5;

			JSONArray startDate = exceptionEvent.getJSONArray("startDate");
			year = startDate.optInt(dateArrayIndexYear, -1);
			month = startDate.optInt(dateArrayIndexMonth, -1);
			dayOfMonth = startDate.optInt(dateArrayIndexDay, -1);
			hour = startDate.optInt(dateArrayIndexHour, -1);
			minute = startDate.optInt(dateArrayIndexMinute, 0);

			TimeZone timeZone = TimeZone.getDefault ();
			if (timeZoneId != null && ! timeZoneId.isEmpty() && ! timeZoneId.equalsIgnoreCase ("null")) {
				timeZone = TimeZone.getTimeZone(timeZoneId);
			}

			Calendar calendar = Calendar.getInstance(timeZone);
			calendar.set(year, month - 1, dayOfMonth, hour, minute, 0);

			ContentProviderOperation.Builder builder;
			builder = ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI);
			builder.withValue(CalendarContract.Events.CALENDAR_ID, defaultCalendarId);
			builder.withValue(Events.ORIGINAL_ID, eventId);
			builder.withValue(Events.ORIGINAL_SYNC_ID, syncId);
			if (originalInstanceTime != 0) {
				builder.withValue(Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime);
			}
			if (allDayRecurring) {
				builder.withValue(Events.ORIGINAL_ALL_DAY, 1);
			}
			else {
				builder.withValue(Events.ORIGINAL_ALL_DAY, 0);
			}
			// Duration in seconds (default 60 minutes, or 3600 s); an all-day exception is forced
			// to 86400 s starting at midnight UTC.
			int durationSecs = duracion;
			if (allDay) {
				timeZone = TimeZone.getTimeZone ("UTC");
				calendar = Calendar.getInstance(timeZone);
				calendar.set(year, month - 1, dayOfMonth, 0, 0, 0);
				durationSecs = 86400;
				builder.withValue(Events.ALL_DAY, 1);
				builder.withValue(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
			}
			else {
				builder.withValue(Events.ALL_DAY, 0);
				builder.withValue(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
			}
			// Rounds down to a whole second, as importEvent does, and computes the end from the
			// duration.
			long dtStart = calendar.getTimeInMillis() / 1000 * 1000;
			long dtEnd = dtStart + durationSecs * 1000L;
			builder.withValue(CalendarContract.Events.DTSTART, dtStart);
			builder.withValue(CalendarContract.Events.DTEND, dtEnd);
			if (! title.isEmpty()) {
				builder.withValue(Events.TITLE, title);
			}
			if (! location.isEmpty()) {
				builder.withValue(Events.EVENT_LOCATION, location);
			}
			if (! description.isEmpty()) {
				builder.withValue(Events.DESCRIPTION, description);
			}
			builder.withValue (Events.SELF_ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
			ContentProviderOperation operation = builder.build();
			ArrayList<ContentProviderOperation> operations =
					new ArrayList<ContentProviderOperation>();
			int firstEventBackReference = operations.size();
			operations.add(operation);

			ContentProviderResult[] results = contentResolver.applyBatch("com.android.calendar",
					operations);
			Uri newUri = results[0].uri;
			long exceptionEventId = ContentUris.parseId(newUri);
		} catch (Exception exception) {
			mCallbacks.logException("Exception inserting exception event", exception);
		}
	}

	/** Prepare calendars for import.
	Return false if a calendar could not be found or created. */
	public boolean prepareCalendars (Context context, ContentResolver contentResolver,
					long preferredDefaultCalendarId, String accountType, String accountName,
					boolean importCollections, boolean importCalendarColors)
	{
		// A non-zero preferred id skips the lookup, and the given account is then kept, so
		// importEvent inserts through the sync-adapter URI into that account.
		long defaultCalendarId = preferredDefaultCalendarId;
		// A local default calendar is needed unless every event gets a collection calendar.
		boolean needsDefaultCalendar = ! importCollections;
		// This aliases the field, so the collection ids put here stay available to importEvent.
		Map<String, Integer> calendarIdByCollectionGuid = mCalendarIdByCollectionGuid;
		// Import calendars.
		if (importCollections) {
			// Import calendars from Apple iClouds.
			for (JSONObject eventDetail : mAllEventDetailsList) {
				try {
					long calendarId = 0;
					JSONArray eventList = eventDetail.getJSONArray ("Event");
					JSONObject event = eventList.getJSONObject (0);
					String pGuid = event.optString ("pGuid", "");
					// Each collection id is resolved only once; later events with the same id
					// reuse the stored calendar. A detail entry whose JSON can't be read is
					// skipped without making a default calendar required.
					if (! pGuid.isEmpty ()) {
						if (! calendarIdByCollectionGuid.containsKey (pGuid)) {
							try {
								JSONObject collectionDetail = mAllEventCollectionsMap.get (pGuid);
								calendarId = findOrCreateCalendarFromCollection (
										context, contentResolver, collectionDetail, importCalendarColors);
								if (calendarId != 0) {
									calendarIdByCollectionGuid.put (pGuid, new Integer ((int) calendarId));
								}
							}
							catch (Exception exception) {
							}
						}
						else {
							calendarId = calendarIdByCollectionGuid.get (pGuid);
						}
					}
					// Any event without a collection calendar makes a default calendar required.
					if (calendarId == 0) {
						needsDefaultCalendar = true;
					}
				}
				catch (Exception exception) {
				}
			}
		}
		// Use the given account unless a local default calendar has to be looked up.
		String defaultAccountType = accountType;
		String defaultAccountName = accountName;
		// When a default is required and none was given, the local account is used. Without
		// READ_CALENDAR a new local calendar is created on each call; otherwise the first calendar
		// found under the local account is used.
		if (needsDefaultCalendar && defaultCalendarId == 0) {
			defaultAccountType = CalendarContract.ACCOUNT_TYPE_LOCAL;
			defaultAccountName = ACCOUNT_NAME;
			// Get default calendar.
			Cursor cursor = null;
			try {
				String[] projection = new String[] { CalendarContract.Calendars._ID,
																							CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
				String[] selectionArgs = new String[] { CalendarContract.ACCOUNT_TYPE_LOCAL,
																					ACCOUNT_NAME};
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
							!= PackageManager.PERMISSION_GRANTED) {
					// Permission not granted. Add a local calendar for import.
					defaultCalendarId = createLocalCalendar(contentResolver);
				}
				else {
					cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
						projection,
						CalendarContract.Calendars.ACCOUNT_TYPE + " = ?"
						+ " AND " + CalendarContract.Calendars.ACCOUNT_NAME + " = ?",
						selectionArgs,
						null);
					while (cursor.moveToNext()) {
						defaultCalendarId = cursor.getLong(0);
						String name = cursor.getString(1);
						break;
					}
				}
			} catch (Exception exception) {
				mCallbacks.logException("Select calendar exception", exception);
			}
		}
		// The fields are stored even when no calendar was found, so importEvent sees 0 and skips
		// events that have no collection calendar.
		mDefaultCalendarId = defaultCalendarId;
		mDefaultAccountType = defaultAccountType;
		mDefaultAccountName = defaultAccountName;
		 if (needsDefaultCalendar && defaultCalendarId == 0) {
			 return false;
		 }
		 return true;
	}

	/** Prepare all events for import.
	Always returns true. */
	public boolean prepareEvents ()
	{
		// Map JSON event detail.
		Map<String, Map<String, JSONObject>> datesByRecurrence = mDatesByRecurrence;
		// Works on mAllEventsList rather than the details list. Entries without a recurrence id
		// are all grouped under the empty string, and a later entry on the same date replaces an
		// earlier one.
		Map<String, Long> firstDateByRecurrence = mFirstDateByRecurrence;
		Map<String, Long> lastDateByRecurrence = mLastDateByRecurrence;
		for (JSONObject eventDetail : mAllEventsList) {
			try{
				int dateArrayIndexYear = 1;
				int dateArrayIndexMonth = 2;
				int dateArrayIndexDay = 3;
				int dateArrayIndexHour = 4;
				int dateArrayIndexMinute = 5;
				String recurrence = eventDetail.optString("recurrence", "");
				if (recurrence.length() > 36) {
					recurrence = recurrence.substring(0, 36);
				}
				// The date map is created before the start date is checked, so an id whose entries
				// all lack a start still gets an empty map.
				Map<String, JSONObject> exceptionDates = datesByRecurrence.get(recurrence);
				if (exceptionDates == null) {
					datesByRecurrence.put(recurrence, new HashMap<String, JSONObject>());
					exceptionDates = datesByRecurrence.get(recurrence);
				}

				String timeZoneId = eventDetail.optString("tz", "");
				JSONArray startDate = eventDetail.getJSONArray("startDate");
				int year = startDate.optInt(dateArrayIndexYear, -1);
				int month = startDate.optInt(dateArrayIndexMonth, -1);
				int dayOfMonth = startDate.optInt(dateArrayIndexDay, -1);
				int hour = startDate.optInt(dateArrayIndexHour, -1);
				int minute = startDate.optInt(dateArrayIndexMinute, 0);

				TimeZone timeZone = TimeZone.getDefault ();
				if (timeZoneId != null && ! timeZoneId.isEmpty () && ! timeZoneId.equalsIgnoreCase ("null")) {
					timeZone = TimeZone.getTimeZone(timeZoneId);
				}

				if (year < 0 || month < 0 || dayOfMonth < 0 || hour < 0) {
					continue;
				}
				Calendar calendar = Calendar.getInstance(timeZone);
				// The date is formatted in the same zone it was set in, so an entry starting at
				// 23:30 local time keeps its local date as the key.
				calendar.set(year, month - 1, dayOfMonth, hour, minute, 0);
				DateFormat format = new SimpleDateFormat("yyyy'-'MM'-'dd");
				format.setTimeZone(timeZone);
				String date = format.format(calendar.getTime());

				exceptionDates.put(date, eventDetail);

				long time = calendar.getTimeInMillis();
				Long firstDate = firstDateByRecurrence.get(recurrence);
				Long lastDate = lastDateByRecurrence.get(recurrence);
				// Keeps the earliest and latest start per recurrence id, and these bound the
				// instance query in importEvent.
				if (firstDate == null || time < firstDate) {
					firstDateByRecurrence.put(recurrence, time);
				}
				if (lastDate == null || time > lastDate) {
					lastDateByRecurrence.put(recurrence, time);
				}
			}catch (Exception exception) {
			}
		}
		return true;
	}
}
