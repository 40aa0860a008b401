/*
 * Drives the app's start under Robolectric: the application object's set-up, the launcher handing
 * over to CompatibilityCheckerActivity, and which dialog that checker shows depending on an
 * installed package, the process uid or the launch intent. Each test builds an activity and then
 * idles the main looper so that posted work runs. Dialogs are then looked up by their fragment tag
 * through assertShowing. startCtaDevice installs a package by name before the checker is built,
 * which sends the checker down the consent path.
 */
package com.velnenor.xperiatransfermobile2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.XtmContract;
import com.velnenor.xperiatransfermobile2.ui.dialog.CtaUserConsentDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ExecutionNotAllowedDialogFragment;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The start-up path: application wiring, the launcher and the compatibility checks. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void applicationWiresChannelAndBackupDirectories() {
        // The Robolectric application is the app's own application class, and its onCreate has
        // already run before the test body.
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channel must exist under exactly this id, or getNotificationChannel returns null and
        // the test fails.
        assertNotNull(nm.getNotificationChannel("xt2_channel"));
        // The static path is the files directory plus "/iosbackup/" with the trailing slash, so a
        // path built without the slash would not match.
        assertEquals(app.getFilesDir() + "/iosbackup/", TransferApplication.IOSBackupDirectory);
    }

    @Test
    public void launcherShowsNotAllowedDialogOnRebuiltApp() {
        // setup() runs the launcher through create, start and resume, and the launcher is expected
        // to start the checker.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CompatibilityCheckerActivity.class.getName(), next.getComponent().getClassName());
        // The checker is built with the very intent the launcher sent, so whatever that intent
        // carries reaches its onCreate.
        CompatibilityCheckerActivity checker =
                Robolectric.buildActivity(CompatibilityCheckerActivity.class, next).setup().get();
        // Dialog fragments are committed through posted work, so the looper must run before the
        // fragment manager can find them.
        shadowOf(Looper.getMainLooper()).idle();
        assertShowing(checker, ExecutionNotAllowedDialogFragment.class.getName());
    }

    /**
     * Finds the fragment by tag, fails with the tag as the message when it is absent, checks that
     * its dialog is on screen, and returns it so the caller can press its buttons.
     */
    private static DialogFragment assertShowing(CompatibilityCheckerActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    private static CompatibilityCheckerActivity startCtaDevice() {
        // Installing a package under this name in the shadow package manager is what puts the
        // checker on the consent path.
        PackageInfo cta = new PackageInfo();
        cta.packageName = "com.velnenor.cta";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(cta);
        CompatibilityCheckerActivity checker =
                Robolectric.buildActivity(CompatibilityCheckerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return checker;
    }

    @Test
    public void ctaConsentAcceptedChecksUpdateCenterThenGoesOn() throws Exception {
        CompatibilityCheckerActivity checker = startCtaDevice();
        DialogFragment consent = assertShowing(checker, CtaUserConsentDialog.class.getName());
        consent.getDialog().findViewById(R.id.sony_dialog_positive_button).performClick();
        // The update center has no provider here: its check ends in an error and the start goes on.
        for (int i = 0; i < 50 && checker.getFragmentManager().findFragmentByTag(
                ExecutionNotAllowedDialogFragment.class.getName()) == null; i++) {
            // Sleeps in real time so that work off the main thread can finish, then runs what that
            // work posted. The loop ends as soon as the not-allowed fragment exists or after 50
            // rounds, about one second.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // After consent and the failed update check, the start ends on the same not-allowed dialog
        // as the plain launch.
        assertShowing(checker, ExecutionNotAllowedDialogFragment.class.getName());
    }

    @Test
    public void ctaConsentDeclinedClosesTheApp() {
        CompatibilityCheckerActivity checker = startCtaDevice();
        DialogFragment consent = assertShowing(checker, CtaUserConsentDialog.class.getName());
        // Declining must close the checker, which shows as isFinishing once the looper has run the
        // click's work.
        consent.getDialog().findViewById(R.id.sony_dialog_negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checker.isFinishing());
    }

    @Test
    public void secondaryUserGetsOwnerOnlyDialog() {
        // An Android uid is the user id times 100000 plus the app id. Keeping this app's id and
        // putting user 10 in front makes the process run as a secondary user; for app id 10001
        // this gives 1010001.
        ShadowProcess.setUid(10 * 100000 + Process.myUid() % 100000);
        CompatibilityCheckerActivity checker =
                Robolectric.buildActivity(CompatibilityCheckerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The owner-only dialog is registered under the literal tag "ownerOnly", not under a class
        // name.
        assertShowing(checker, "ownerOnly");
    }

    @Test
    public void launchIntentForIphoneRecordsTransferType() {
        // The intent is built the way a caller outside the app would send it, with the contract's
        // action and the iOS old-device extra.
        Intent intent = new Intent(XtmContract.ACTION_LAUNCH)
                .setClass(RuntimeEnvironment.getApplication(), CompatibilityCheckerActivity.class)
                .putExtra(XtmContract.EXTRA_OLD_DEVICE, XtmContract.OLD_DEVICE_IOS);
        Robolectric.buildActivity(CompatibilityCheckerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        // For this launch, the stored values expected are 1 for the transfer type and 3 for the
        // step count.
        assertEquals(1, XTPreferences.getTransferType(app));
        assertEquals(3, XTPreferences.getTotalStepsCount(app));
    }
}
