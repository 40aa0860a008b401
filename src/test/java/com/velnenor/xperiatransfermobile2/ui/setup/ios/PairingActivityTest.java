/*
 * Drives PairingActivity with an IPhone object plugged in through the USB host shadows. Outcomes
 * are checked through the screen's texts, its dialogs, the phone's own screen state, and the state
 * of the CommandCenter singleton. setUp turns the receiver override on and builds the activity
 * before any phone is plugged. Each test then plugs a phone with optional key=value device values
 * and uses waitFor until the phone and the activity reach the expected step. tearDown detaches any
 * phone still attached, runs pending work with run(0), and then pauses, stops and destroys the
 * activity.
 */
package com.velnenor.xperiatransfermobile2.ui.setup.ios;

import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.dialogTexts;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.plug;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.run;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.tapDialog;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.texts;
import static com.velnenor.xperiatransfermobile2.ios.IPhoneTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TestTransferApplication;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.TransferActivity;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.standin.iphone.IPhone;
import com.velnenor.xperiatransfermobile2.standin.iphone.UsbHost;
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
 * Pairing with the stand-in iPhone through the pairing screen: the trust question, a refusal, a
 * locked phone, the unlock dialog of phones before iOS 7, and an iOS version ruled out.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest {

    private ActivityController<PairingActivity> mController;
    private PairingActivity mActivity;
    /**
     * The phone plugged most recently. Tests that plug again overwrite it.
     */
    private IPhone mPhone;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The override is stored in preferences before the screen is built, so that screen stays
        // open.
        XTPreferences.setOverrideEnableReceiver(app, true);
        mController = Robolectric.buildActivity(PairingActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Null once a test has detached its own phone, so detach is only called for a phone still
        // plugged in.
        if (IPhone.attached() != null) {
            IPhone.attached().detach();
        }
        run(0);
        mController.pause().stop().destroy();
    }

    private void plugAndAwaitTrustAlert(String... deviceValues) throws Exception {
        mPhone = plug(deviceValues);
        // Waits for all three at once: the phone shows its trust alert, the host waits for the
        // owner's answer, and the activity shows the trust title.
        waitFor("the trust alert", () -> mPhone.screen().equals("trust alert")
                && mPhone.hostAwaitsTrust()
                && texts(mActivity).contains(mActivity.getString(R.string.pairing_trust_title)));
    }

    private void awaitPaired() throws InterruptedException {
        // The success message is formatted with the phone's name, which the default device values
        // are expected to give.
        waitFor("the paired screen", () -> texts(mActivity).contains(
                mActivity.getString(R.string.pairing_success2_message, "Maja's iPhone")));
        assertTrue(CommandCenter.getInstance().isPaired());
    }

    @Test
    public void aSenderOnlyPhoneClosesTheScreenAtOnce() {
        // Turned off after setUp has already built a screen with it on. The new screen is only
        // created and must already be finishing.
        XTPreferences.setOverrideEnableReceiver(RuntimeEnvironment.getApplication(), false);
        ActivityController<PairingActivity> senderOnly =
                Robolectric.buildActivity(PairingActivity.class).create();
        assertTrue(senderOnly.get().isFinishing());
        senderOnly.destroy();
    }

    @Test
    public void pairsWhenTheOwnerTrustsThisPhone() throws Exception {
        plugAndAwaitTrustAlert();
        mPhone.tapTrust();
        awaitPaired();
        // With no device values the phone reports 12.4, read back through CommandCenter.
        assertEquals("12.4", CommandCenter.getInstance().getProductVersion());
    }

    /** Below half a battery the transfer waits for the charger. */
    @Test
    public void aLowBatteryAsksForTheChargerFirst() throws Exception {
        plugAndAwaitTrustAlert();
        mPhone.tapTrust();
        awaitPaired();
        // 30 percent and not charging is below half a battery, so Next opens the charger screen
        // instead of the transfer.
        TestTransferApplication.setBattery(mActivity, 30, false);
        mActivity.findViewById(R.id.next_button).performClick();
        // Takes the intent that the click started, and the charger screen is then built from that
        // same intent.
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ConnectChargerActivity.class.getName(), next.getComponent().getClassName());

        ConnectChargerActivity charger =
                Robolectric.buildActivity(ConnectChargerActivity.class, next).setup().get();
        TestTransferApplication.setBattery(charger, 30, true);
        // Charging at the same 30 percent plus the power-connected broadcast moves the charger
        // screen on to TransferActivity.
        charger.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        run(0);
        assertEquals(TransferActivity.class.getName(),
                shadowOf(charger).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusalLeavesTheTrustScreenUntilThePhoneIsPluggedInAgain() throws Exception {
        plugAndAwaitTrustAlert();
        mPhone.tapDontTrust();
        // After the refusal and run(1000), the trust title is still up and nothing is paired.
        run(1000);
        assertFalse(CommandCenter.getInstance().isPaired());
        assertTrue(texts(mActivity).contains(mActivity.getString(R.string.pairing_trust_title)));

        mPhone.detach();
        // A new trust question comes only after the phone is unplugged and CommandCenter no longer
        // reports a connection.
        waitFor("the connect screen", () -> !CommandCenter.getInstance().isConnected());
        plugAndAwaitTrustAlert();
        mPhone.tapTrust();
        awaitPaired();
    }

    /** A refused USB permission is asked for again when the phone is plugged in again. */
    @Test
    public void aRefusedUsbPermissionIsAskedForAgainAtTheNextPlug() throws Exception {
        // With this off, the permission request answers "not granted" and the device is never
        // opened, because openDevice throws SecurityException without permission. The host
        // therefore never waits for trust.
        UsbHost.Manager.setAllows(false);
        try {
            mPhone = plug();
            run(1000);
            assertFalse(mPhone.hostAwaitsTrust());
        } finally {
            // The setting is static, so it is reset in finally to stop it from denying in later
            // tests.
            UsbHost.Manager.setAllows(true);
        }
        mPhone.detach();
        // This plug is answered "allow" and must reach the trust alert.
        plugAndAwaitTrustAlert();
    }

    /** The charger prompt shows even when the phone has been pulled out meanwhile. */
    @Test
    public void theChargerPromptShowsWithNoDeviceAttached() throws Exception {
        // Built with no intent and no phone attached.
        ConnectChargerActivity charger =
                Robolectric.buildActivity(ConnectChargerActivity.class).setup().get();
        assertTrue(texts(charger).contains(charger.getString(R.string.connect_charger_text)));
    }

    @Test
    public void aLockedPhoneAsksForTrustOnceUnlocked() throws Exception {
        // The device value screen=locked starts the phone on its lock screen.
        mPhone = plug("screen=locked");
        // The host already waits for trust while the phone is locked. Nothing pairs until the
        // unlock turns the phone's screen to the trust alert.
        waitFor("the app to wait for the owner", mPhone::hostAwaitsTrust);
        assertEquals("locked", mPhone.screen());
        assertFalse(CommandCenter.getInstance().isPaired());
        mPhone.unlock();
        assertEquals("trust alert", mPhone.screen());
        mPhone.tapTrust();
        awaitPaired();
    }

    /**
     * Before iOS 7 a locked phone refuses to pair and the app asks to unlock it; its OK pairs
     * again. (Such a phone's session TLS 1.0 is more than this phone's TLS offers, so no session
     * follows.)
     */
    @Test
    public void aLockedPhoneBeforeIos7ShowsTheUnlockDialog() throws Exception {
        mPhone = plug("screen=locked", "ProductVersion=6.1.6", "ProductType=iPhone5,2");
        String title = mActivity.getString(R.string.password_error_alert_title, "iPhone");
        waitFor("the unlock dialog", () -> dialogTexts().contains(title));
        assertFalse(mPhone.isPaired());
        mPhone.unlock();
        // The phone is unlocked first, and then OK on the app's dialog pairs again.
        tapDialog(R.id.sony_dialog_positive_button);
        waitFor("the pairing", mPhone::isPaired);
    }

    /** A phone on a major iOS version that the maker's config rules out for the cable. */
    @Test
    public void anIosVersionTheConfigRulesOutShowsTheIncompatibleDialog() throws Exception {
        // Waits until the preferences list major version 17 among the unsupported cable versions,
        // so the plug below is checked against that list.
        waitFor("the config", () -> XTPreferences.getIOSUnsupportedCableVersions(mActivity)
                .contains("17"));
        // 17.2 has major version 17, the number that getDeviceVersion reports below.
        mPhone = plug("ProductVersion=17.2");
        waitFor("the trust alert", mPhone::hostAwaitsTrust);
        mPhone.tapTrust();
        String title = mActivity.getString(R.string.ios_version_not_supported_title);
        waitFor("the incompatible dialog", () -> dialogTexts().contains(title));
        assertEquals(17, CommandCenter.getInstance().getDeviceVersion());

        // The next phone, on a version the config allows, is asked for trust: at its attach the
        // only version known is still the earlier phone's.
        mPhone.detach();
        waitFor("the connect screen", () -> !CommandCenter.getInstance().isConnected());
        // This plug uses the default 12.4, which the list allows, and must reach the trust alert
        // again.
        plugAndAwaitTrustAlert();
    }
}
