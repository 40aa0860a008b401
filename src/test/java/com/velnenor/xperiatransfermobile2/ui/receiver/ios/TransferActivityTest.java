/*
 * Drives TransferActivity under Robolectric with an IPhone paired through IPhoneTests. It follows
 * a transfer from the content list through TransferCompletedActivity and IMessageReminderActivity
 * to ReceiverFinishActivity, and also covers the exits for an encrypted backup and a detached
 * phone. Every test calls open first, which pairs the phone, stores its product version, builds
 * the screen and waits until the save-data title is on screen. setUp enables the receiver and
 * grants every permission PermissionUtil lists before any screen is built. tearDown detaches any
 * phone still attached and destroys a screen that is not yet destroyed.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver.ios;

import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.dialogTexts;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.pairedPhone;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.run;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.tapDialog;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.texts;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.widget.ListView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.host.DefaultApps;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.standin.iphone.IPhone;
import com.velnenor.xperiatransfermobile2.ui.receiver.ReceiverFinishActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.IMessageReminderActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.PairingActivity;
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

/**
 * The iPhone transfer screen with the stand-in iPhone: its content list, the transfer through to
 * the finish screen, an encrypted backup and a pulled cable.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {

    private Application mApp;
    /**
     * Set by open; tearDown uses it to drive the screen through the rest of its lifecycle.
     */
    private ActivityController<TransferActivity> mController;
    private TransferActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        XTPreferences.setOverrideEnableReceiver(mApp, true);
        shadowOf(mApp).grantPermissions(PermissionUtil.getAllPermissions());
    }

    @After
    public void tearDown() throws Exception {
        // The cable test detaches the phone itself, so attached() is checked before detaching
        // here.
        if (IPhone.attached() != null) {
            IPhone.attached().detach();
        }
        run(0);
        // Only a screen not yet destroyed goes through pause, stop and destroy, so the
        // controller's lifecycle steps run at most once per test.
        if (!mActivity.isDestroyed()) {
            mController.pause().stop().destroy();
        }
    }

    /** Pairs the stand-in iPhone and opens the transfer screen as the pairing screen's Next does. */
    private void open(String... deviceValues) throws Exception {
        pairedPhone(deviceValues);
        // The version is read from CommandCenter after pairing and stored before the screen is
        // built, matching the state pairing leaves behind.
        XTPreferences.setIosProductVersionInt(mApp,
                CommandCenter.getInstance().getProductVersionInt());
        mController = Robolectric.buildActivity(TransferActivity.class).setup();
        mActivity = mController.get();
        String choose = mActivity.getString(R.string.transfer_title_save_data);
        // The title shows only once the content list is on screen, so waitFor polls the screen's
        // text until it appears.
        waitFor("the content list", () -> texts(mActivity).contains(choose));
    }

    @Test
    public void theIphonesContentIsListedTransferredAndTheFinishScreenFollows() throws Exception {
        open();
        String list = texts(mActivity);
        // Each entry is matched as the screen text shows it, with the label and its count on
        // separate lines; SMS shows as a single line.
        for (String item : new String[] {"Contacts\n3 items", "Calendar\n1 items",
                "Call log\n3 items", "Photos\n2 items", "Music\n1 items", "Videos\n1 items",
                "3 SMS"}) {
            assertTrue(item + " in " + list, list.contains(item));
        }
        // the owner marks all, saves, and made this app the default SMS and phone app before
        ListView listView = mActivity.findViewById(R.id.content_list_view);
        // The first child at position 0 goes through the list's item-click listener, as a tap on
        // that row would.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        for (String role : new String[] {RoleManager.ROLE_SMS, RoleManager.ROLE_DIALER}) {
            DefaultApps.answer(mApp, new Intent(RoleManager.ACTION_REQUEST_ROLE)
                    .putExtra(Intent.EXTRA_ROLE_NAME, role), true);
        }
        // The footer saves, but the transfer goes on only after the settings note that follows is
        // confirmed.
        mActivity.findViewById(R.id.content_list_footer_button_layout).performClick();
        waitFor("the settings note", () -> !dialogTexts().isEmpty());
        tapDialog(R.id.sony_dialog_positive_button);

        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still take it.
        waitFor("the completed screen", () -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent completed = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TransferCompletedActivity.class.getName(),
                completed.getComponent().getClassName());
        // The completed screen is built from the very intent the transfer screen started, as the
        // system would build it.
        TransferCompletedActivity done =
                Robolectric.buildActivity(TransferCompletedActivity.class, completed).setup().get();
        assertTrue(texts(done).contains(done.getString(R.string.next_button)));
        // the owner has given the default apps back
        DefaultApps.answer(mApp, new Intent(android.provider.Settings
                .ACTION_MANAGE_DEFAULT_APPS_SETTINGS).putExtra(android.provider.Telephony.Sms
                .Intents.EXTRA_PACKAGE_NAME, DefaultApps.PHONE_SMS_APP).putExtra(android.telecom
                .TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                DefaultApps.PHONE_DIALER_APP), true);
        done.findViewById(R.id.content_list_footer_button).performClick();
        // The footer's Next on the completed screen leads to the iMessage reminder.
        Intent reminder = shadowOf(done).getNextStartedActivity();
        assertEquals(IMessageReminderActivity.class.getName(),
                reminder.getComponent().getClassName());
        IMessageReminderActivity imessage =
                Robolectric.buildActivity(IMessageReminderActivity.class, reminder).setup().get();
        // onNextClicked is called directly with a null view instead of clicking a button.
        imessage.onNextClicked(null);
        assertEquals(ReceiverFinishActivity.class.getName(),
                shadowOf(imessage).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEncryptedBackupEndsWithItsDialog() throws Exception {
        // With a backup password set on the phone, the encrypted-backup alert is already showing
        // when open returns.
        open("backupPassword=harbour");
        String title = mActivity.getString(R.string.ios_backup_is_encrypted_alert_title);
        assertTrue(dialogTexts().contains(title));
        tapDialog(R.id.sony_dialog_positive_button);
        run(0);
        assertTrue(mActivity.isFinishing());
        // Confirming the alert finishes the screen with PairingActivity's
        // EXIT_TO_WELCOME_SCREEN_RESULT.
        assertEquals(PairingActivity.EXIT_TO_WELCOME_SCREEN_RESULT,
                shadowOf(mActivity).getResultCode());
    }

    @Test
    public void pullingTheCableShowsTheConnectionError() throws Exception {
        open();
        // Detaching mid-screen takes the place of the pulled cable.
        IPhone.attached().detach();
        run(0);
        assertTrue(dialogTexts().contains(mActivity.getString(
                R.string.xt_connection_error_alert_title)));
        // CommandCenter must report the connection as gone once the detach has been processed.
        assertTrue(!CommandCenter.getInstance().isConnected());
        tapDialog(R.id.sony_dialog_positive_button);
        run(0);
        // Confirming the error closes the screen with RESULT_CANCELED rather than a result of its
        // own.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
        assertTrue(mActivity.isFinishing());
    }
}
