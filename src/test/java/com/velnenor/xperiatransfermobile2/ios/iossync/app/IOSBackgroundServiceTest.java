package com.velnenor.xperiatransfermobile2.ios.iossync.app;

import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.pairedPhone;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.run;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile2.TransferApplication;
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
import java.util.List;

/**
 * The transfer service with a paired stand-in iPhone, driven as the transfer screen drives it:
 * the backup and its content list, and the copies over AFC and house_arrest.
 */
@RunWith(RobolectricTestRunner.class)
public class IOSBackgroundServiceTest {

    private final List<Object> mEvents = new ArrayList<>();
    private IOSBackgroundService mService;
    private IPhone mPhone;
    private Application mApp;

    private final IOSBackgroundService.IOSBackgroundServiceListener mListener =
            new IOSBackgroundService.IOSBackgroundServiceListener() {
                @Override
                public void onBackupFetchComplete(BackupResult res) {
                    mEvents.add(res);
                }

                @Override
                public void onRestoreComplete(boolean success) {
                    mEvents.add(success ? "restored" : "restore failed");
                }

                @Override
                public void onMediaRestoreError(BackupResult result) {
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
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        XTPreferences.setOverrideEnableReceiver(mApp, true);
        XTPreferences.setTransferType(mApp, 1);
        mPhone = pairedPhone();
        XTPreferences.setIosProductVersionInt(mApp, CommandCenter.getInstance()
                .getProductVersionInt());
        mApp.startService(new Intent(mApp, IOSBackgroundService.class));
        mApp.bindService(new Intent(mApp, IOSBackgroundService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = ((IOSBackgroundService.IOSBackgroundServiceBinder) binder).getService();
                mService.addListener(mListener);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        waitFor("the service", () -> mService != null);
    }

    @After
    public void tearDown() throws Exception {
        if (IPhone.attached() != null) {
            IPhone.attached().detach();
        }
        run(0);
    }

    private void backUp() throws InterruptedException {
        mService.startBackupFetch();
        mService.startForeGroundInPreparingState();
        waitFor("the backup", () -> !mEvents.isEmpty());
        assertEquals(BackupResult.SUCCESS, mEvents.remove(0));
    }

    private static IOSContentInformation content(Content type) {
        return IOSContentTypeList.getInstance().get(type);
    }

    @Test
    public void theBackupListsThePhonesContentWithCounts() throws Exception {
        backUp();
        assertEquals(3, content(Content.CONTACTS).getCount());
        assertEquals(3, content(Content.CONVERSATIONS).getSmsCount());
        assertEquals(0, content(Content.CONVERSATIONS).getMmsCount());
        assertEquals(1, content(Content.CALENDAR).getCount());
        assertEquals(3, content(Content.CALL_LOG).getCount());
        assertEquals(2, content(Content.PHOTOS).getCount());
        assertEquals(1, content(Content.VIDEO).getCount());
        assertEquals(1, content(Content.MUSIC).getCount());
        assertEquals(IOSServiceState.STATE_READY_TO_RESTORE, mService.getState());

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
    public void musicAndDocumentsAreCopiedFromThePhone() throws Exception {
        backUp();
        for (IOSContentInformation info : IOSContentTypeList.getInstance().getContentList()) {
            info.setSelectedForTransfer(info.getContentType() == Content.MUSIC);
        }
        mService.resumeRestoreProcess();
        waitFor("the music", () -> !mEvents.isEmpty());
        assertEquals("restored", mEvents.remove(0));
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/iphone/media/harbour_morning.mp3")
                .toPath()), Files.readAllBytes(new File(music,
                "The Lund Quartet - Harbour Morning.mp3").toPath()));

        // documents are offered up to Android 10 only, with the transfer service; their copy
        // itself runs on any
        mService.stop();
        CommandCenter.getInstance().addListener(new CommandCenterAdapter() {
            @Override
            public void onDocumentsTransferComplete(BackupResult reason) {
                mEvents.add(reason);
            }
        });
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
