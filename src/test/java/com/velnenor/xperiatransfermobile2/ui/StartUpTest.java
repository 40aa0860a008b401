package com.velnenor.xperiatransfermobile2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.XtmContract;
import com.velnenor.xperiatransfermobile2.ui.dialog.ExecutionNotAllowedDialogFragment;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start-up path: application wiring, the launcher and the compatibility checks. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void applicationWiresChannelAndBackupDirectories() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("xt2_channel"));
        assertEquals(app.getFilesDir() + "/iosbackup/", TransferApplication.IOSBackupDirectory);
    }

    @Test
    public void launcherShowsNotAllowedDialogOnRebuiltApp() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CompatibilityCheckerActivity.class.getName(), next.getComponent().getClassName());
        CompatibilityCheckerActivity checker =
                Robolectric.buildActivity(CompatibilityCheckerActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) checker.getFragmentManager()
                .findFragmentByTag(ExecutionNotAllowedDialogFragment.class.getName());
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void launchIntentForIphoneRecordsTransferType() {
        Intent intent = new Intent(XtmContract.ACTION_LAUNCH)
                .setClass(RuntimeEnvironment.getApplication(), CompatibilityCheckerActivity.class)
                .putExtra(XtmContract.EXTRA_OLD_DEVICE, XtmContract.OLD_DEVICE_IOS);
        Robolectric.buildActivity(CompatibilityCheckerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(1, XTPreferences.getTransferType(app));
        assertEquals(3, XTPreferences.getTotalStepsCount(app));
    }
}
