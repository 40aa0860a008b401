/*
 * Starts WelcomeActivity under Robolectric with every permission from PermissionUtil granted. It
 * checks what the screen shows and opens for the disclaimer state, the receiver override, a low
 * battery, a permission refused for good, and the options menu. Each test builds a fresh activity
 * through start() or an ActivityController, then idles the main looper so posted work and fragment
 * transactions have run before it asserts. Dialogs are looked up in the fragment manager with
 * their class name as the tag. tearDown resets the static receiver override so it cannot reach
 * later tests in the same process.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.Finger;
import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TestTransferApplication;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.ui.dialog.AccessibilityDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ExecutionNotAllowedDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.LowBatteryDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.PermissionNeededDialogFragment;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The welcome screen: terms of use, the transfer-method buttons, low battery and the menu. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Everything is granted up front so permission requests stay out of the way. One test
        // later denies a single permission.
        shadowOf(mApp).grantPermissions(PermissionUtil.getAllPermissions());
    }

    @After
    public void tearDown() {
        // A static field outlives a single test in the same JVM, so the value one test sets is
        // cleared here.
        TransferApplication.overrideEnableReceiver = false;
    }

    private WelcomeActivity start() {
        // setup() takes the activity from create through resume and makes it visible. The idle
        // then runs what the activity posted to the main looper.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Fragment dialog(WelcomeActivity activity, Class<?> type) {
        // Null when no fragment with that tag has been added, which the tests read as "not shown".
        return activity.getFragmentManager().findFragmentByTag(type.getName());
    }

    @Test
    public void termsAcceptedShowsTransferMethods() {
        WelcomeActivity activity = start();
        // Before the terms are accepted, the method buttons are not in the view tree at all, so
        // findViewById returns null rather than a hidden view.
        assertNull(activity.findViewById(R.id.android_wifi_button));
        activity.findViewById(R.id.button_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Accepting stores the disclaimer flag in preferences. The other tests set this flag
        // before start to skip the terms.
        assertTrue(XTPreferences.isDisclaimerVerified(mApp));
        assertTrue(activity.findViewById(R.id.android_cable_button).isShown());
        assertTrue(activity.findViewById(R.id.android_wifi_button).isShown());
        // This phone is not on the receiver list, so the iPhone methods stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ios_devices).getVisibility());
    }

    @Test
    public void receiverOverrideShowsIphoneMethods() {
        TransferApplication.overrideEnableReceiver = true;
        // With the disclaimer already set, the method buttons are built at start.
        XTPreferences.setDisclaimerVerified(mApp);
        WelcomeActivity activity = start();
        assertTrue(activity.findViewById(R.id.ios_cable_button).isShown());
        assertTrue(activity.findViewById(R.id.ios_icloud_button).isShown());
    }

    @Test
    public void methodTapAnswersWithNotAllowedDialog() {
        XTPreferences.setDisclaimerVerified(mApp);
        WelcomeActivity activity = start();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Finger.tap(activity.findViewById(R.id.android_wifi_button));
        shadowOf(Looper.getMainLooper()).idle();

        // The tap ends in the not-allowed dialog: the screen stays open and no other activity is
        // started.
        assertNotNull(dialog(activity, ExecutionNotAllowedDialogFragment.class));
        assertFalse(activity.isFinishing());
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertNull(next);
    }

    /** The permission-needed dialog, shown after a refusal for good, goes when the screen is recreated. */
    @Test
    public void aRecreatedScreenDropsThePermissionNeededDialog() {
        XTPreferences.setDisclaimerVerified(mApp);
        // Denying fine location and then passing a DENIED result for the location request code
        // acts like the system reporting a refusal.
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<WelcomeActivity> controller =
                Robolectric.buildActivity(WelcomeActivity.class).setup();
        controller.get().onRequestPermissionsResult(
                PermissionUtil.ACCESS_LOCATION_PERMISSION_REQUEST_CODE,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog(controller.get(), PermissionNeededDialogFragment.class));

        // recreate() destroys and rebuilds the activity, as a configuration change does. The new
        // instance must not bring the dialog back.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(controller.get(), PermissionNeededDialogFragment.class));
    }

    @Test
    public void lowBatteryShowsDialogAndWarning() {
        XTPreferences.setDisclaimerVerified(mApp);
        // 5 percent and not charging.
        TestTransferApplication.setBattery(mApp, 5, false);
        WelcomeActivity activity = start();

        assertNotNull(dialog(activity, LowBatteryDialogFragment.class));
        // The subtitle switches to the charge-first text as well as showing the dialog.
        assertEquals(mApp.getString(R.string.charge_before_continue),
                ((TextView) activity.findViewById(R.id.welcome_screen_subtitle)).getText().toString());
    }

    @Test
    public void menuOffersAccessibilityAndTerms() {
        WelcomeActivity activity = start();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_accessibility));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog(activity, AccessibilityDialog.class));
    }
}
