/*
 * Runs the sender's cancel path from end to end. The dialer role is granted and the phone activity
 * enabled first. The transfer screen's footer button and its confirm dialog then lead to
 * TransferCancelledActivity, which has a reminder alarm pending. Finish asks for the role back
 * through a dialog and a role request answered by DefaultApps.answer. After a resume, the dialer
 * belongs to the phone again, the phone activity is disabled and the alarm is gone, so a second
 * Finish closes the screen.
 */
package com.velnenor.xperiatransfermobile2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.host.DefaultApps;
import com.velnenor.xperiatransfermobile2.ui.sender.SenderTransferActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.DefaultPhoneActivity;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The sender's cancelled screen: reached when the user cancels the transfer; while the app is
 * still the default phone app (taken for the call log), Finish first gives the role back and a
 * reminder is due until then.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferCancelledActivityTest {

    private final TransferApplication mApp =
            (TransferApplication) RuntimeEnvironment.getApplication();

    @Test
    public void cancelledTransferEndsOnTheCancelledScreenWhichGivesThePhoneAppBack() {
        // A new process: the Wi-Fi manager of an earlier test's app is not this phone's.
        ReflectionHelpers.setStaticField(WifiConnectionManager.class, "sInstance", null);
        // The sender took the dialer role to read the call log, as
        // ConversationUtil.setAsDefaultPhoneApp does.
        XTPreferences.saveDefaultPhoneApplication(mApp,
                mApp.getSystemService(TelecomManager.class).getDefaultDialerPackage());
        // Answers a dialer role request with allow, which makes this app the default dialer before
        // the transfer screen starts.
        DefaultApps.answer(mApp, mApp.getSystemService(RoleManager.class)
                .createRequestRoleIntent(RoleManager.ROLE_DIALER), true);
        // The enabled phone activity goes with holding the role; the end of the test checks that
        // it is disabled again.
        mApp.enablePhoneActivity();

        SenderTransferActivity transfer =
                Robolectric.buildActivity(SenderTransferActivity.class).setup().get();
        // The footer button cancels the transfer, but only after a confirm dialog, which needs the
        // looper to run before it appears.
        transfer.findViewById(R.id.footerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.sony_dialog_positive_button)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent read from the transfer activity is reused below to build the cancelled
        // screen, so its extras carry over.
        Intent next = shadowOf(transfer).getNextStartedActivity();
        assertEquals(TransferCancelledActivity.class.getName(),
                next.getComponent().getClassName());
        assertTrue(transfer.isFinishing());

        ActivityController<TransferCancelledActivity> controller =
                Robolectric.buildActivity(TransferCancelledActivity.class, next).setup();
        TransferCancelledActivity cancelled = controller.get();
        AlarmManager alarms = mApp.getSystemService(AlarmManager.class);
        // While the dialer role is still held, a reminder alarm must be pending.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        cancelled.findViewById(R.id.finish_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog restore = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.restore_default_phone_app),
                ((TextView) restore.findViewById(R.id.sony_dialog_text))
                        .getText().toString());
        restore.findViewById(R.id.sony_dialog_positive_button).performClick();
        // Pressing yes starts a role request for a result; it does not change the dialer directly.
        ShadowActivity.IntentForResult settings =
                shadowOf(cancelled).getNextStartedActivityForResult();
        assertTrue(DefaultApps.isRequest(settings.intent));
        // DefaultApps.answer applies the choice and returns the result code, which the activity
        // then receives.
        shadowOf(cancelled).receiveResult(settings.intent,
                DefaultApps.answer(mApp, settings.intent, true), null);
        // Pausing and resuming stands for coming back from the system screen; the checks below run
        // after the resume.
        controller.pause().resume();

        assertEquals(DefaultApps.PHONE_DIALER_APP,
                mApp.getSystemService(TelecomManager.class).getDefaultDialerPackage());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mApp.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(mApp, DefaultPhoneActivity.class)));
        // The reminder alarm is cancelled once the role is back.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // With the role already returned, Finish closes the screen straight away.
        cancelled.findViewById(R.id.finish_button).performClick();
        assertTrue(cancelled.isFinishing());
    }
}
