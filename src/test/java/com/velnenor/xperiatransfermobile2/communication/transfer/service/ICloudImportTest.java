/*
 * Drives ICloudConnectionService through a whole iCloud import of one content type, then checks
 * what the device holds afterwards. Each test calls transfer, which starts and binds the service
 * and walks the service's states in a fixed order: login required, two-factor, login success,
 * manifest fetched, then restore completed. This class is both the ServiceConnection that receives
 * the service and the listener whose onActionNeeded records the latest iteration result, which
 * await polls. The tests then read the contacts and calendar providers, the public Pictures or
 * Documents folder and the media store, and compare them with the files under ACCOUNT. tearDown
 * puts back SDK_INT, which the Drive test lowers.
 */
package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;

import com.velnenor.xperiatransfermobile2.Await;
import com.velnenor.xperiatransfermobile2.ICloudStandIn;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentTypeList;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The iCloud import of each content type: the connection service signs in to the stand-in's
 * account, lists it and downloads and stores the type chosen, as ICloudTransferActivity drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ICloudImportTest implements ICloudConnectionServiceListener, ServiceConnection {

    /**
     * Folder with the account's files; the stored files are compared against these byte for byte.
     */
    private static final File ACCOUNT = ICloudStandIn.ACCOUNT_DIR;

    private Application mApp;

    private ICloudConnectionService mService;

    /**
     * Only the latest result is kept. It is volatile so that a write from whichever thread the
     * service calls back on is seen by the polling in await.
     */
    private volatile ICloudIterationResult mResult;

    /**
     * Read when the test object is built, so tearDown can restore the real level after a test
     * changes it by reflection.
     */
    private final int mSdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Grants every permission the app lists, so the restore of any content type can pass its
        // permission checks.
        shadowOf(mApp).grantPermissions(PermissionUtil.getAllPermissions());
        XTPreferences.setTransferType(mApp, 4);
    }

    @After
    public void tearDown() {
        // A reflective write to Build.VERSION.SDK_INT stays in place until it is undone, so the
        // level is reset after every test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", mSdk);
    }

    /** Signs in with the verification code, lists the account and transfers the one type. */
    private IOSContentInformation transfer(Content type) throws Exception {
        JSONObject account = ICloudStandIn.account();
        Intent intent = new Intent(mApp, ICloudConnectionService.class);
        mApp.startService(intent);
        // Binding delivers the binder through onServiceConnected. Until the main looper runs that
        // callback, mService stays null.
        mApp.bindService(intent, this, Context.BIND_NOT_FOREGROUND);
        // Runs the pending main-looper work, which includes the connection callback, so mService
        // is set before the next line uses it.
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is set before doStart so that the first LOGIN_REQUIRED report is not
        // missed.
        mService.setListener(this);
        mService.doStart();
        // mResult holds only the newest state, so each await must match the step the service is
        // waiting at before the next call is made.
        await(ICloudIterationResult.LOGIN_REQUIRED);
        mService.doSignIn(account.getString("appleId"), account.getString("password"));
        await(ICloudIterationResult.TWO_FACTOR_AUTH_REQUIRED);
        mService.inputAuthenticationCode(account.getString("verificationCode"));
        await(ICloudIterationResult.LOGIN_SUCCESS);
        mService.doStartSyncDataFetch();
        await(ICloudIterationResult.MANIFEST_FETCH_COMPLETED);

        // Leaves every type enabled but selects only the type under test, so the restore touches
        // just that one.
        for (IOSContentInformation info : IOSContentTypeList.getInstance().getContentList()) {
            // As the transfer screen leaves them after the user's choice.
            info.setEnabled(true);
            info.setSelectedForTransfer(info.getContentType() == type);
        }
        // readyToRestore comes before startRestoreProcess, and RESTORE_COMPLETED is awaited before
        // the per-type result is read.
        mService.readyToRestore();
        mService.startRestoreProcess();
        await(ICloudIterationResult.RESTORE_COMPLETED);
        IOSContentInformation info = IOSContentTypeList.getInstance().get(type);
        // The type's restore result must be SUCCESS; otherwise the caller's later checks never
        // run.
        assertEquals(BackupResult.SUCCESS, info.getRestoreResult());
        return info;
    }

    private void await(ICloudIterationResult result) {
        // Polls until the recorded result is the awaited one, compared with ==, and uses its name
        // to describe the wait.
        Await.until(result.toString(), () -> mResult == result);
    }

    /** Checks that the folder holds the files of the account, byte for byte. */
    private static void assertHolds(File folder, File... files) throws Exception {
        // Only the file name is used inside the folder, so nested account files must land flat.
        // For example, drive/Work/Quarterly_report.pdf is compared with
        // Documents/Quarterly_report.pdf.
        for (File file : files) {
            assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()),
                    Files.readAllBytes(new File(folder, file.getName()).toPath()));
        }
    }

    /** The display names of the media store's rows under the URI. */
    private Set<String> mediaStore(Uri uri) {
        // A set, so the provider's order and any duplicate rows do not matter to the comparison.
        Set<String> names = new HashSet<>();
        try (Cursor cursor = mApp.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /** Rows of the query as "column=value" lines, one string a row. */
    private List<String> rows(Uri uri, String selection, String... columns) {
        // Each row becomes "col=value" pairs joined by single spaces, in the provider's order; a
        // null value prints as "null".
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = mApp.getContentResolver().query(uri, columns, selection, null,
                null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    // For example, columns {NUMBER, TYPE} with values "+46 70 123 45 67" and the
                    // mobile type give "data1=+46 70 123 45 67 data2=" followed by that type's
                    // number.
                    row.append(i > 0 ? " " : "").append(columns[i]).append('=')
                            .append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static long at(String zone, int year, int month, int day, int hour, int minute) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone(zone));
        // clear() zeroes seconds and milliseconds, so the result is an exact minute. Months are
        // Calendar's zero-based constants.
        time.clear();
        time.set(year, month, day, hour, minute);
        return time.getTimeInMillis();
    }

    @Test
    public void contactsAreImported() throws Exception {
        transfer(Content.CONTACTS);
        // All three contacts, as the provider returns them, and nothing else.
        assertEquals(List.of("display_name=Anna Berglund", "display_name=Jonas Berg",
                "display_name=Lars Ek"), rows(Contacts.CONTENT_URI, null, Contacts.DISPLAY_NAME));
        // Selection reused to pick only Anna's data rows in the queries below.
        String anna = "display_name = 'Anna Berglund'";
        assertEquals(List.of("data1=+46 70 123 45 67 data2=" + Phone.TYPE_MOBILE),
                rows(Phone.CONTENT_URI, anna, Phone.NUMBER, Phone.TYPE));
        assertEquals(List.of("data1=anna.berglund@example.com data2=" + Email.TYPE_HOME),
                rows(Email.CONTENT_URI, anna, Email.ADDRESS, Email.TYPE));
        assertEquals(List.of("data4=Götgatan 12 data7=Stockholm data10=Sweden"),
                rows(StructuredPostal.CONTENT_URI, anna, StructuredPostal.STREET,
                        StructuredPostal.CITY, StructuredPostal.COUNTRY));
        // A birthday without a year comes as 1604; only that date is written as year 0000.
        assertEquals(List.of("data1=1990-05-14", "data1=0000-11-02"), rows(Data.CONTENT_URI,
                Data.MIMETYPE + " = '" + Event.CONTENT_ITEM_TYPE + "'", Event.START_DATE));
        // The same 1604 at the start of a street name is kept unchanged, so the 1604 rule applies
        // only to dates.
        assertEquals(List.of("data4=1604-B Main Street"), rows(StructuredPostal.CONTENT_URI,
                "display_name = 'Lars Ek'", StructuredPostal.STREET));
        // Lets pending main-looper work run before the photo row is read.
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor photo = mApp.getContentResolver().query(Data.CONTENT_URI,
                new String[] {Photo.PHOTO}, anna + " AND " + Data.MIMETYPE + " = ?",
                new String[] {Photo.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(photo.moveToFirst());
            assertArrayEquals(Files.readAllBytes(new File(ACCOUNT, "contacts/anna.jpg").toPath()),
                    photo.getBlob(0));
        }
    }

    @Test
    public void calendarEventsAreImported() throws Exception {
        transfer(Content.CALENDAR);
        // Both calendars are created under the account name SYNCML-ORPHANED.
        assertEquals(List.of("name=Home account_name=SYNCML-ORPHANED",
                "name=Work account_name=SYNCML-ORPHANED"),
                rows(Calendars.CONTENT_URI, null, Calendars.NAME, Calendars.ACCOUNT_NAME));

        // The account's events are next year's.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // Each expected start is built in the event's own zone. The end adds the duration: 45
        // minutes is 2,700,000 ms, and an all-day event starts at midnight UTC and spans
        // 86,400,000 ms.
        long dentist = at("Europe/Stockholm", year, Calendar.MARCH, 10, 9, 30);
        long review = at("Europe/Stockholm", year, Calendar.APRIL, 2, 14, 0);
        long midsummer = at("UTC", year, Calendar.JUNE, 19, 0, 0);
        assertEquals(List.of("title=Dentist calendar_displayName=Home dtstart=" + dentist
                        + " dtend=" + (dentist + 45 * 60000) + " allDay=0"
                        + " eventLocation=Folktandvården Södermalm description=Yearly check-up",
                "title=Quarterly review calendar_displayName=Work dtstart=" + review
                        + " dtend=" + (review + 90 * 60000) + " allDay=0"
                        + " eventLocation=null description=null",
                "title=Midsummer calendar_displayName=Home dtstart=" + midsummer
                        + " dtend=" + (midsummer + 24 * 3600000) + " allDay=1"
                        + " eventLocation=null description=null"),
                rows(Events.CONTENT_URI, null, Events.TITLE, Events.CALENDAR_DISPLAY_NAME,
                        Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.EVENT_LOCATION,
                        Events.DESCRIPTION));
        // Across the whole provider there is one reminder, 30 minutes, and one attendee.
        assertEquals(List.of("minutes=30"), rows(Reminders.CONTENT_URI, null, Reminders.MINUTES));
        assertEquals(List.of("attendeeEmail=jonas.berg@example.com attendeeName=Jonas Berg"),
                rows(Attendees.CONTENT_URI, null, Attendees.ATTENDEE_EMAIL,
                        Attendees.ATTENDEE_NAME));
    }

    @Test
    public void photosAreStoredInPictures() throws Exception {
        transfer(Content.PHOTOS);
        File pictures = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File photos = new File(ACCOUNT, "photos");
        assertHolds(pictures, new File(photos, "IMG_0001.jpg"), new File(photos, "IMG_0002.jpg"),
                new File(photos, "IMG_0003.png"));
        // The video in the same account folder is not stored by a photo transfer.
        assertFalse(new File(pictures, "VID_0004.mp4").exists());
        // The media scan after the transfer runs on its own.
        Await.until("the media store", () -> mediaStore(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI).equals(
                        Set.of("IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.png")));
    }

    @Test
    public void videoIsStored() throws Exception {
        transfer(Content.VIDEO);
        File pictures = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // Video is stored in Pictures as well, but without the photos.
        assertHolds(pictures, new File(ACCOUNT, "photos/VID_0004.mp4"));
        assertFalse(new File(pictures, "IMG_0001.jpg").exists());
        Await.until("the media store", () -> mediaStore(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI).equals(Set.of("VID_0004.mp4")));
    }

    @Test
    public void driveDocumentsAreStoredInDocuments() throws Exception {
        // The code offers iCloud Drive documents on phones up to Android 10 only.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        transfer(Content.DOCUMENTS);
        File documents = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS);
        File drive = new File(ACCOUNT, "drive");
        assertHolds(documents, new File(drive, "Lisbon_itinerary.pdf"),
                new File(drive, "Work/Quarterly_report.pdf"),
                new File(drive, "Work/Meeting_minutes.rtf"));
        // Only document formats are taken.
        assertFalse(new File(documents, "Shopping_list.txt").exists());
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to ICloudConnectionServiceBinder to reach the service object.
        mService = ((ICloudConnectionServiceBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    @Override
    public void onActionNeeded(ICloudIteration iteration) {
        // Overwrites the previous result; await compares against this value.
        mResult = iteration.getIterationResult();
    }

    @Override
    public void onError(ICloudErrorState error) {
        // Any error the service reports is turned into an AssertionError that names the error
        // state.
        throw new AssertionError("iCloud error " + error);
    }

    @Override
    public void onProgressUpdated(double percent, ICloudIterationState state) {
    }

    @Override
    public void onDataManifestUpdated(long itemCount, String mediaType) {
    }
}
