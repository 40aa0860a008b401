/*
 * Drives IOSBackgroundService through a paired IPhone the way the transfer screens do, then checks
 * what the backup lists and what the import writes into the providers and folders. connect pairs
 * the phone, copies its product version into the preferences, starts and binds the service and
 * registers mListener; backUp then asks for the backup and waits for its result. Every listener
 * callback that carries a result appends to mEvents, and each test waits on that list and removes
 * each event as it asserts it, so the list is the one channel from the service to the test.
 * tearDown detaches any phone still attached, so the next test pairs afresh.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.app;

import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.pairedPhone;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.run;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import com.velnenor.xperiatransfer.libxt.ContentInfo;
import com.velnenor.xperiatransfer.libxt.IPhoneBackupHelper;
import com.velnenor.xperiatransfer.libxt.IPhoneBackupInfo;
import com.velnenor.xperiatransfer.libxt.IPhoneContentMerger;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.host.DefaultApps;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ios.iossync.housearrest.IOSDocumentManager;
import com.velnenor.xperiatransfermobile2.standin.iphone.IPhone;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentTypeList;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The transfer service with a paired stand-in iPhone, driven as the transfer screen drives it:
 * the backup and its content list, and the copies over AFC and house_arrest.
 */
@RunWith(RobolectricTestRunner.class)
public class IOSBackgroundServiceTest {

    /**
     * Events in arrival order: BackupResult values and the strings "restored", "restore failed"
     * and "out of memory". Tests wait until it is non-empty and take index 0, so an event left
     * over from an earlier step would be read as the result of the next one.
     */
    private final List<Object> mEvents = new ArrayList<>();
    /**
     * Null until onServiceConnected sets it from the binder, which is the condition connect waits
     * on.
     */
    private IOSBackgroundService mService;
    private IPhone mPhone;
    private Application mApp;

    /**
     * Records only outcomes (backup result, restore result, media and music errors, out of
     * memory); progress, byte counts and category updates are dropped, so they never end a wait on
     * mEvents.
     */
    private final IOSBackgroundService.IOSBackgroundServiceListener mListener =
            new IOSBackgroundService.IOSBackgroundServiceListener() {
                @Override
                public void onBackupFetchComplete(BackupResult res) {
                    mEvents.add(res);
                }

                @Override
                public void onRestoreComplete(boolean success) {
                    // Mapped to fixed strings so a test can tell a finished import from a failed
                    // one with one assertEquals.
                    mEvents.add(success ? "restored" : "restore failed");
                }

                @Override
                public void onMediaRestoreError(BackupResult result) {
                    // Media and music errors land in the same list as the restore result, so a
                    // test waiting for "restored" fails when one of these arrives first.
                    mEvents.add(result);
                }

                @Override
                public void onMusicRestoreError(BackupResult result) {
                    mEvents.add(result);
                }

                @Override
                public void onProgressbarCompleted() {
                }

                @Override
                public void onBytesReceived(long totalBytesReceived) {
                }

                @Override
                public void onTransferCatetoryTypeUpdate(String messageId) {
                }

                @Override
                public void onOutOfMemory() {
                    mEvents.add("out of memory");
                }
            };

    @Before
    public void setUp() {
        // Both values go into the preferences before a phone is paired or the service started.
        mApp = RuntimeEnvironment.getApplication();
        XTPreferences.setOverrideEnableReceiver(mApp, true);
        XTPreferences.setTransferType(mApp, 1);
    }

    /** Pairs the stand-in iPhone and binds the transfer service, as the screens do. */
    private void connect(String... deviceValues) throws Exception {
        // pairedPhone takes key=value settings such as musicApp=removed or backupPassword=...;
        // with none it gives the phone whose counts theBackupListsThePhonesContentWithCounts
        // checks.
        mPhone = pairedPhone(deviceValues);
        // Read from CommandCenter after pairing, so this line depends on the pairing just above.
        XTPreferences.setIosProductVersionInt(mApp, CommandCenter.getInstance()
                .getProductVersionInt());
        // Started as well as bound, so the service does not depend on this binding alone to stay
        // alive.
        mApp.startService(new Intent(mApp, IOSBackgroundService.class));
        // Flags of 0 leave out BIND_AUTO_CREATE, so this bind connects to the instance started on
        // the line above rather than creating one.
        mApp.bindService(new Intent(mApp, IOSBackgroundService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = ((IOSBackgroundService.IOSBackgroundServiceBinder) binder).getService();
                // Adding the listener as soon as the binder arrives means the backup result of
                // backUp cannot be missed.
                mService.addListener(mListener);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // waitFor polls the condition until it holds; mService is only set in the connection
        // callback.
        waitFor("the service", () -> mService != null);
    }

    @After
    public void tearDown() throws Exception {
        // attached() is null when the test never paired a phone, for instance when it failed
        // inside connect.
        if (IPhone.attached() != null) {
            IPhone.attached().detach();
        }
        run(0);
    }

    /**
     * Connects, asks for the backup and waits for the first event, which must be SUCCESS; removing
     * it leaves mEvents empty for the test's own next wait.
     */
    private void backUp(String... deviceValues) throws Exception {
        connect(deviceValues);
        mService.startBackupFetch();
        mService.startForeGroundInPreparingState();
        waitFor("the backup", () -> !mEvents.isEmpty());
        assertEquals(BackupResult.SUCCESS, mEvents.remove(0));
    }

    /**
     * Reads the shared IOSContentTypeList that the backup filled, so it is only meaningful after
     * backUp.
     */
    private static IOSContentInformation content(Content type) {
        return IOSContentTypeList.getInstance().get(type);
    }

    @Test
    public void theBackupListsThePhonesContentWithCounts() throws Exception {
        backUp();
        // Counts of the default phone; conversations keep SMS and MMS separately, here 3 and 0.
        assertEquals(3, content(Content.CONTACTS).getCount());
        assertEquals(3, content(Content.CONVERSATIONS).getSmsCount());
        assertEquals(0, content(Content.CONVERSATIONS).getMmsCount());
        assertEquals(1, content(Content.CALENDAR).getCount());
        assertEquals(3, content(Content.CALL_LOG).getCount());
        assertEquals(2, content(Content.PHOTOS).getCount());
        assertEquals(1, content(Content.VIDEO).getCount());
        assertEquals(1, content(Content.MUSIC).getCount());
        // After a successful fetch the service waits in STATE_READY_TO_RESTORE until
        // resumeRestoreProcess is called.
        assertEquals(IOSServiceState.STATE_READY_TO_RESTORE, mService.getState());

        // The backup is written to a folder under IOSBackupDirectory named by the device
        // identifier, holding these four files.
        File backup = new File(TransferApplication.IOSBackupDirectory
                + "00008020-001A2D3E0C12802E");
        for (String name : new String[] {"Info.plist", "Manifest.plist", "Manifest.db",
                "Status.plist"}) {
            assertTrue(name, new File(backup, name).isFile());
        }
        // the documents of the Notebook app were found over house_arrest
        assertEquals(1, IOSDocumentManager.getInstance().getDocumentsCount());
    }

    @Test
    public void theImportSavesTheItemsInTheProvidersAndFolders() throws Exception {
        backUp();
        // Every permission the app asks for is granted before the import writes to the contacts,
        // SMS, calendar and call log providers.
        shadowOf(mApp).grantPermissions(PermissionUtil.getAllPermissions());
        // the owner made this app the default SMS and phone app, as the transfer screen asks
        for (String role : new String[] {RoleManager.ROLE_SMS, RoleManager.ROLE_DIALER}) {
            // DefaultApps.answer replies to each role request as granted, for both the SMS and the
            // dialer role.
            DefaultApps.answer(mApp, new Intent(RoleManager.ACTION_REQUEST_ROLE)
                    .putExtra(Intent.EXTRA_ROLE_NAME, role), true);
        }
        // Everything but music is selected; music is copied in
        // musicAndDocumentsAreCopiedFromThePhone.
        for (IOSContentInformation info : IOSContentTypeList.getInstance().getContentList()) {
            info.setSelectedForTransfer(info.getContentType() != Content.MUSIC);
        }
        // One import runs all selected types and ends with a single "restored" event.
        mService.resumeRestoreProcess();
        waitFor("the import", () -> !mEvents.isEmpty());
        assertEquals("restored", mEvents.remove(0));

        ContentResolver resolver = mApp.getContentResolver();
        // column sorts its values, so these lists do not depend on the order the providers return
        // rows; three contacts yield four numbers, so one contact holds two.
        assertEquals(Arrays.asList("Erik Lund", "Nils Berg", "Sara Holm"), column(resolver,
                ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME));
        assertEquals(Arrays.asList("+4640123456", "+46701112233", "+46709876543",
                "+4686543210"), column(resolver, ContactsContract.CommonDataKinds.Phone
                .CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER));
        // Three message bodies, matching the SMS count of 3 the backup reported.
        assertEquals(Arrays.asList("Are we still on for Saturday?", "Thanks for the photos!",
                "Yes, 10 o'clock at the harbour."), column(resolver, Telephony.Sms.CONTENT_URI,
                Telephony.Sms.BODY));
        assertEquals(Arrays.asList("Dentist"), column(resolver,
                CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE));
        // column reads each value with getString, so the reminder's minutes compare as the string
        // "30".
        assertEquals(Arrays.asList("30"), column(resolver, CalendarContract.Reminders.CONTENT_URI,
                CalendarContract.Reminders.MINUTES));
        // times, kinds and lengths as the phone kept them
        assertEquals(Arrays.asList("+46701112233 1 125 1714564800000",
                "+46709876543 2 42 1714642200000", "+4686543210 3 0 1714754700000"),
                column(resolver, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + " || ' ' || "
                        + CallLog.Calls.TYPE + " || ' ' || " + CallLog.Calls.DURATION + " || ' ' || "
                        + CallLog.Calls.DATE));
        // The projection joins columns with SQL || into one string per row, such as type then
        // date; sorted as text, the two rows of type 1 come before the row of type 2.
        assertEquals(Arrays.asList("1 1714674600000", "1 1714720500000", "2 1714674730000"),
                column(resolver, Telephony.Sms.CONTENT_URI, Telephony.Sms.TYPE + " || ' ' || "
                        + Telephony.Sms.DATE));
        // One event, with its start, end and time zone joined as in the call log check above.
        assertEquals(Arrays.asList("1718010000000 1718012700000 Europe/Stockholm"),
                column(resolver, CalendarContract.Events.CONTENT_URI, CalendarContract.Events
                        .DTSTART + " || ' ' || " + CalendarContract.Events.DTEND + " || ' ' || "
                        + CalendarContract.Events.EVENT_TIMEZONE));
        // photos and videos each go to a new folder of Pictures
        File pictures = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // Each copy must equal, byte for byte, the source file of the same name under
        // stubs/host/iphone/media.
        for (String path : new String[] {"iPhone/IMG_0001.JPG", "iPhone/IMG_0002.JPG",
                "iPhone(2)/IMG_0003.MOV"}) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/host/iphone/media/"
                    + new File(path).getName()).toPath()),
                    Files.readAllBytes(new File(pictures, path).toPath()));
        }
    }

    /** @return the values of a column, sorted. */
    private static List<String> column(ContentResolver resolver, Uri uri, String column) {
        // Returns each row's value of one projection column, which may be an SQL expression, as a
        // string.
        List<String> values = new ArrayList<>();
        // try-with-resources closes the cursor even when an assertion or getString throws.
        try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        // Sorted as strings, so "10" comes before "9"; callers compare against lists already in
        // that order.
        Collections.sort(values);
        return values;
    }

    /** A phone without the Music app has no music library: the rest is offered, music is not. */
    @Test
    public void aPhoneWithoutTheMusicAppOffersNoMusic() throws Exception {
        // With the Music app removed the backup still succeeds, as backUp requires SUCCESS.
        backUp("musicApp=removed");
        assertEquals(0, content(Content.MUSIC).getCount());
        // The music entry is disabled, not just empty, so it cannot be selected.
        assertFalse(content(Content.MUSIC).isEnabled());
        assertEquals(3, content(Content.CONTACTS).getCount());
    }

    /**
     * An encrypted backup (the owner set a backup password on the phone) is fetched whole, but
     * nothing in it can be read or counted without the password; a wrong password does not
     * unlock its keys, the right one does.
     */
    @Test
    public void anEncryptedBackupOpensOnlyWithItsPassword() throws Exception {
        // The backup fetch still reports SUCCESS, but the counts the service reads stay 0.
        backUp("backupPassword=harbour");
        assertEquals(0, content(Content.CONTACTS).getCount());
        assertEquals(0, content(Content.PHOTOS).getCount());
        String path = TransferApplication.IOSBackupDirectory + "00008020-001A2D3E0C12802E";

        // The wrong password differs only in the case of its first letter, so the unlock compares
        // passwords case-sensitively.
        IPhoneBackupInfo wrong = IPhoneBackupHelper.getBackupInfo(path, true, "Harbour");
        // A failed unlock sets unlockError, leaves hasKeys false and counts nothing.
        assertTrue(wrong.unlockError);
        assertFalse(wrong.hasKeys);
        assertEquals(0, wrong.getContentCount(IPhoneContentMerger.ContentType.Contacts));

        IPhoneBackupInfo right = IPhoneBackupHelper.getBackupInfo(path, true, "harbour");
        assertTrue(right.hasKeys);
        assertEquals(3, right.getContentCount(IPhoneContentMerger.ContentType.Contacts));
        assertEquals(3, right.getContentCount(IPhoneContentMerger.ContentType.CallLog));
        // Messages are counted through getContentInfoCount, not getContentCount as the other types
        // are.
        assertEquals(3, right.getContentInfoCount(ContentInfo.ContentInfoType.SMSMessages));
        assertEquals(1, right.getContentCount(IPhoneContentMerger.ContentType.Calendar));
    }

    @Test
    public void musicAndDocumentsAreCopiedFromThePhone() throws Exception {
        backUp();
        // Only music is selected, so the import copies nothing into the providers.
        for (IOSContentInformation info : IOSContentTypeList.getInstance().getContentList()) {
            info.setSelectedForTransfer(info.getContentType() == Content.MUSIC);
        }
        mService.resumeRestoreProcess();
        waitFor("the music", () -> !mEvents.isEmpty());
        assertEquals("restored", mEvents.remove(0));
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The track is stored in the public Music folder under a name other than its source file
        // name.
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/iphone/media/harbour_morning.mp3")
                .toPath()), Files.readAllBytes(new File(music,
                "The Lund Quartet - Harbour Morning.mp3").toPath()));

        // documents are offered up to Android 10 only, with the transfer service; their copy
        // itself runs on any
        mService.stop();
        // The service is stopped, so the documents result is heard on CommandCenter directly; the
        // adapter ignores every other callback.
        CommandCenter.getInstance().addListener(new CommandCenterAdapter() {
            @Override
            public void onDocumentsTransferComplete(BackupResult reason) {
                mEvents.add(reason);
            }
        });
        // The transfer must end with SUCCESS and the document must arrive unchanged in
        // StorageUtils.getDocumentFolder().
        CommandCenter.getInstance().startDocumentsTransfer();
        waitFor("the documents", () -> !mEvents.isEmpty());
        assertEquals(BackupResult.SUCCESS, mEvents.remove(0));
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/iphone/media/Packing list.pdf")
                .toPath()), Files.readAllBytes(new File(StorageUtils.getDocumentFolder(),
                "Packing list.pdf").toPath()));
    }

    /** A command center listener that ignores everything it is not made to hear. */
    private static class CommandCenterAdapter implements CommandCenter.CommandCenterListener {
        @Override
        public void onSyncCompleted(BackupResult reason) {
        }

        @Override
        public void onBackupFetched(BackupResult reason) {
        }

        @Override
        public void onDeviceUpdated() {
        }

        @Override
        public void onDeviceIncompatible() {
        }

        @Override
        public void onDocumentsScanned(BackupResult reason) {
        }

        @Override
        public void onDocumentsTransferComplete(BackupResult reason) {
        }

        @Override
        public void onImageVideoSizeCalculated(long iosPhotoSize) {
        }

        @Override
        public void onMusicTransferComplete(BackupResult reason) {
        }

        @Override
        public void onOutOfMemory() {
        }

        @Override
        public void onPairingFailed(CommandCenter.CommandCenterResult reason) {
        }

        @Override
        public void onProgress(double progress) {
        }

        @Override
        public void onStateChange(int oldState, int newState) {
        }
    }
}
