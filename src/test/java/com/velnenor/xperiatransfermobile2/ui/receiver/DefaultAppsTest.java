/*
 * Exercises the receiver's handling of the default SMS and phone roles, using Robolectric's
 * shadows and the DefaultApps and MobileNetwork helpers. The first test walks
 * RequestDefaultAppActivity through both role requests and delivers an SMS while the roles are
 * held. It then hands the roles back from ReceiverResultActivity and checks that a later SMS is no
 * longer stored. The other two tests grant the SMS role directly: one checks that a repeated MMS
 * notification is stored once, the other follows the reminder notification to the role hand-back.
 * The private helpers answer pending role requests, read provider rows through SQL expressions and
 * compare component enabled states.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.host.DefaultApps;
import com.velnenor.xperiatransfermobile2.host.MobileNetwork;
import com.velnenor.xperiatransfermobile2.receivers.MmsReceiver;
import com.velnenor.xperiatransfermobile2.receivers.SmsReceiver;
import com.velnenor.xperiatransfermobile2.ui.ResetDefaultSmsAppActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.DefaultPhoneActivity;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The receiver takes the default SMS and phone roles for writing messages and the call log,
 * stores a message that arrives meanwhile, and hands the roles back at the end (or later, from
 * the reminder); as default SMS app it also stores the notification of an MMS, once.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultAppsTest {

    private final TransferApplication mApp =
            (TransferApplication) RuntimeEnvironment.getApplication();

    @Test
    public void receiverTakesTheDefaultAppsStoresArrivingMessagesAndHandsThemBack()
            throws Exception {
        // Marks a transmission as running and selects conversations and call log before the
        // request screen opens; these two content types lead to the SMS and dialer role requests.
        mApp.getCommunicationController().updateTransmissionState(true);
        for (Content content : new Content[] {Content.CONVERSATIONS, Content.CALL_LOG}) {
            ContentInformation info = new ContentInformation(content);
            info.setSelectedForTransfer(true);
            mApp.getContentDatabase().updateContent(ContentDatabase.ObserverType.TRANSFER, info);
        }
        // The transfer screen's intent travels as an extra, and the request screen starts it once
        // both roles are granted.
        Intent next = new Intent(mApp, ReceiverTransferActivity.class);
        RequestDefaultAppActivity request = Robolectric.buildActivity(RequestDefaultAppActivity.class,
                new Intent(mApp, RequestDefaultAppActivity.class)
                        .putExtra("transferActivityIntent", next)).setup().get();

        // The button starts the SMS role request first, and the dialer request follows it.
        request.findViewById(R.id.request_default_app_button).performClick();
        answerSystem(request, RoleManager.ROLE_SMS);
        // The dialer request is started by posted work, so 100 ms of looper time passes before it
        // is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        answerSystem(request, RoleManager.ROLE_DIALER);

        assertEquals(mApp.getPackageName(), Telephony.Sms.getDefaultSmsPackage(mApp));
        assertEquals(mApp.getPackageName(),
                mApp.getSystemService(TelecomManager.class).getDefaultDialerPackage());
        // Holding the roles enables the SMS and MMS receivers and the phone activity.
        assertEnabled(true, SmsReceiver.class, MmsReceiver.class, DefaultPhoneActivity.class);
        assertTrue(request.isFinishing());
        assertEquals(next.getComponent(),
                shadowOf(mApp).getNextStartedActivity().getComponent());

        // An SMS that arrives while the app is the default SMS app is written by the app itself,
        // so it shows up in the provider's inbox.
        MobileNetwork.deliverSms(mApp, "+46701234567", "Arrived during the transfer");
        // Storing happens outside the test thread's flow, hence the polling wait.
        waitForInbox(1);
        assertEquals("+46701234567:Arrived during the transfer", inbox());

        ReceiverResultActivity result = Robolectric.buildActivity(ReceiverResultActivity.class,
                new Intent(mApp, ReceiverResultActivity.class)
                        .putExtra("EXTRA_IS_IMPORT_COMPLETED", true)).setup().get();
        // onNext(null) stands in for the footer button; with the import completed, it leads to the
        // hand-back dialog.
        result.onNext(null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog restore = ShadowDialog.getLatestDialog();
        restore.findViewById(R.id.sony_dialog_positive_button).performClick();
        ShadowActivity.IntentForResult settings =
                shadowOf(result).getNextStartedActivityForResult();
        assertTrue(DefaultApps.isRequest(settings.intent));
        // Allowing this single request gives both roles back to the phone's own apps, as the
        // asserts below check.
        shadowOf(result).receiveResult(settings.intent,
                DefaultApps.answer(mApp, settings.intent, true), null);

        assertEquals(DefaultApps.PHONE_SMS_APP, Telephony.Sms.getDefaultSmsPackage(mApp));
        assertEquals(DefaultApps.PHONE_DIALER_APP,
                mApp.getSystemService(TelecomManager.class).getDefaultDialerPackage());
        assertEnabled(false, SmsReceiver.class, MmsReceiver.class, DefaultPhoneActivity.class);
        // After the hand-back, the result screen moves on to the finish screen.
        assertEquals(ReceiverFinishActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // With the roles returned, the app no longer stores incoming SMS. waitForInbox(2) gives up
        // after 50 rounds, and the inbox still holds only the first message.
        MobileNetwork.deliverSms(mApp, "+46701234567", "For the messaging app");
        waitForInbox(2);
        assertEquals("+46701234567:Arrived during the transfer", inbox());
    }

    @Test
    public void mmsNotificationForTheDefaultSmsAppIsStoredOnce() throws Exception {
        // Grants only the SMS role and enables the message receivers, which is all the MMS path
        // needs here.
        DefaultApps.answer(mApp, mApp.getSystemService(RoleManager.class)
                .createRequestRoleIntent(RoleManager.ROLE_SMS), true);
        mApp.enableMessageReceivers();

        // The same notification, with the same content location, is delivered twice, and only one
        // row may result.
        MobileNetwork.deliverMmsNotification(mApp, "+46701234567", "http://mms.example/1");
        MobileNetwork.deliverMmsNotification(mApp, "+46701234567", "http://mms.example/1");
        String stored = "";
        // Polls for up to 100 rounds of 10 ms until a row appears; the concatenated expression
        // gives one string per row.
        for (int i = 0; i < 100 && stored.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            stored = rows(Telephony.Mms.Inbox.CONTENT_URI, "m_type || ':' || ct_l || ':' || _id");
        }
        // A further wait lets the second delivery finish, so that a duplicate row would show up in
        // the next query.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one row is expected: message id 1, with its message type and content location.
        assertEquals("130:http://mms.example/1:1",
                rows(Telephony.Mms.Inbox.CONTENT_URI, "m_type || ':' || ct_l || ':' || _id"));
        // The sender's address is kept in the addr table of message 1.
        assertEquals("+46701234567", rows(Uri.parse("content://mms/1/addr"), "address"));
    }

    @Test
    public void reminderOfTheStillHeldSmsRoleLeadsToItsHandBack() throws Exception {
        // As ConversationUtil.setAsDefaultSmsApp does before it asks for the role.
        XTPreferences.saveDefaultSmsApplication(mApp, Telephony.Sms.getDefaultSmsPackage(mApp));
        // The role is granted after the previous app was saved, which is the state the reminder is
        // meant to undo.
        DefaultApps.answer(mApp, mApp.getSystemService(RoleManager.class)
                .createRequestRoleIntent(RoleManager.ROLE_SMS), true);
        mApp.enableMessageReceivers();
        // Schedules the reminder alarm; its PendingIntent is sent by hand below instead of waiting
        // for the alarm time.
        ConversationUtil.scheduleDefaultSmsAppReminder(mApp, true);

        shadowOf(mApp.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Sending the alarm posts a notification, and the first one is the reminder.
        Notification reminder = shadowOf(mApp.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        // The reminder's content intent opens ResetDefaultSmsAppActivity, which starts a role
        // request as soon as it is set up.
        Intent reset = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(ResetDefaultSmsAppActivity.class.getName(), reset.getComponent().getClassName());
        ResetDefaultSmsAppActivity activity =
                Robolectric.buildActivity(ResetDefaultSmsAppActivity.class, reset).setup().get();
        ShadowActivity.IntentForResult settings =
                shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(settings.intent,
                DefaultApps.answer(mApp, settings.intent, true), null);

        // After allowing, the SMS role is back with the phone's own app, the receivers are
        // disabled and the activity closes.
        assertEquals(DefaultApps.PHONE_SMS_APP, Telephony.Sms.getDefaultSmsPackage(mApp));
        assertEnabled(false, SmsReceiver.class, MmsReceiver.class);
        assertTrue(activity.isFinishing());
    }

    /** The user allows the system's role request that the activity is waiting for. */
    private void answerSystem(Activity activity, String role) {
        // Takes the pending request for a result and checks that it names the expected role. It
        // then feeds back the result code that DefaultApps.answer gives for allowing it.
        ShadowActivity.IntentForResult forResult =
                shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(forResult);
        assertEquals(role, forResult.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        shadowOf(activity).receiveResult(forResult.intent,
                DefaultApps.answer(mApp, forResult.intent, true), null);
    }

    /** Lets the SMS receiver's service run until the inbox holds the count or time is up. */
    private void waitForInbox(int count) throws Exception {
        // Counts rows by lines, with an empty inbox counted as 0 because splitting an empty string
        // yields one element. The wait stops after 50 rounds of 10 ms whether or not the count is
        // reached.
        for (int i = 0; i < 50 && (inbox().isEmpty() ? 0 : inbox().split("\n").length) < count;
                i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** @return the messages of the inbox, one a line */
    private String inbox() {
        return rows(Telephony.Sms.Inbox.CONTENT_URI, "address || ':' || body");
    }

    /** @return the values of an expression over the rows, one a line */
    private String rows(Uri uri, String expression) {
        StringBuilder rows = new StringBuilder();
        // The expression is passed as the projection, so the provider computes one value per row,
        // and rows come back in _id order.
        try (Cursor cursor = mApp.getContentResolver().query(uri, new String[] {expression},
                null, null, "_id")) {
            while (cursor.moveToNext()) {
                // Newlines go only between values, so one row gives no separator and no rows give
                // an empty string.
                rows.append(rows.length() > 0 ? "\n" : "").append(cursor.getString(0));
            }
        }
        return rows.toString();
    }

    private void assertEnabled(boolean enabled, Class<?>... components) {
        for (Class<?> component : components) {
            // The simple class name is the failure message, so a failure names the component whose
            // state is wrong.
            assertEquals(component.getSimpleName(), enabled
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    mApp.getPackageManager().getComponentEnabledSetting(
                            new ComponentName(mApp, component)));
        }
    }
}
