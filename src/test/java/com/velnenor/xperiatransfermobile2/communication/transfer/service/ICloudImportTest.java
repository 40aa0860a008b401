package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.velnenor.xperiatransfermobile2.Await;
import com.velnenor.xperiatransfermobile2.ICloudStandIn;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentTypeList;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.apache.commons.io.FileUtils;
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

/**
 * The iCloud import of each content type: the connection service signs in to the stand-in's
 * account, lists it and downloads and stores the type chosen, as ICloudTransferActivity drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ICloudImportTest implements ICloudConnectionServiceListener, ServiceConnection {

    private static final File ACCOUNT = ICloudStandIn.ACCOUNT_DIR;

    private Application mApp;

    private ICloudConnectionService mService;

    private volatile ICloudIterationResult mResult;

    private final int mSdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(PermissionUtil.getAllPermissions());
        XTPreferences.setTransferType(mApp, 4);
        // The phone's shared folders outlive a test here; each test starts with them empty.
        for (String folder : new String[] {Environment.DIRECTORY_PICTURES,
                Environment.DIRECTORY_DOCUMENTS}) {
            FileUtils.deleteQuietly(Environment.getExternalStoragePublicDirectory(folder));
        }
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", mSdk);
    }

    /** Signs in with the verification code, lists the account and transfers the one type. */
    private IOSContentInformation transfer(Content type) throws Exception {
        JSONObject account = ICloudStandIn.account();
        Intent intent = new Intent(mApp, ICloudConnectionService.class);
        mApp.startService(intent);
        mApp.bindService(intent, this, Context.BIND_NOT_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idle();
        mService.setListener(this);
        mService.doStart();
        await(ICloudIterationResult.LOGIN_REQUIRED);
        mService.doSignIn(account.getString("appleId"), account.getString("password"));
        await(ICloudIterationResult.TWO_FACTOR_AUTH_REQUIRED);
        mService.inputAuthenticationCode(account.getString("verificationCode"));
        await(ICloudIterationResult.LOGIN_SUCCESS);
        mService.doStartSyncDataFetch();
        await(ICloudIterationResult.MANIFEST_FETCH_COMPLETED);

        for (IOSContentInformation info : IOSContentTypeList.getInstance().getContentList()) {
            // As the transfer screen leaves them after the user's choice.
            info.setEnabled(true);
            info.setSelectedForTransfer(info.getContentType() == type);
        }
        mService.readyToRestore();
        mService.startRestoreProcess();
        await(ICloudIterationResult.RESTORE_COMPLETED);
        IOSContentInformation info = IOSContentTypeList.getInstance().get(type);
        assertEquals(BackupResult.SUCCESS, info.getRestoreResult());
        return info;
    }

    private void await(ICloudIterationResult result) {
        Await.until(result.toString(), () -> mResult == result);
    }

    /** Checks that the folder holds the files of the account, byte for byte. */
    private static void assertHolds(File folder, File... files) throws Exception {
        for (File file : files) {
            assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()),
                    Files.readAllBytes(new File(folder, file.getName()).toPath()));
        }
    }

    @Test
    public void photosAreStoredInPictures() throws Exception {
        transfer(Content.PHOTOS);
        File pictures = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File photos = new File(ACCOUNT, "photos");
        assertHolds(pictures, new File(photos, "IMG_0001.jpg"), new File(photos, "IMG_0002.jpg"),
                new File(photos, "IMG_0003.png"));
        assertFalse(new File(pictures, "VID_0004.mp4").exists());
    }

    @Test
    public void videoIsStored() throws Exception {
        transfer(Content.VIDEO);
        File pictures = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        assertHolds(pictures, new File(ACCOUNT, "photos/VID_0004.mp4"));
        assertFalse(new File(pictures, "IMG_0001.jpg").exists());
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
        mService = ((ICloudConnectionServiceBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    @Override
    public void onActionNeeded(ICloudIteration iteration) {
        mResult = iteration.getIterationResult();
    }

    @Override
    public void onError(ICloudErrorState error) {
        throw new AssertionError("iCloud error " + error);
    }

    @Override
    public void onProgressUpdated(double percent, ICloudIterationState state) {
    }

    @Override
    public void onDataManifestUpdated(long itemCount, String mediaType) {
    }
}
