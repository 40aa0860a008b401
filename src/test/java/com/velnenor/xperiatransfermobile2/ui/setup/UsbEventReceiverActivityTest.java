/*
 * Builds UsbEventReceiverActivity from a USB attach intent and checks that it finishes without
 * starting a screen. With the attach action it passes the device on in a broadcast under the app's
 * own ACTION_USB_DEVICE_ATTACHED action. The first test sets up WelcomeActivity and plugs an
 * OldPhone cable before the attach intent arrives. It then scans the broadcasts Robolectric
 * recorded for that action. The second test gives an intent with no action at all.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.velnenor.xperiatransfermobile2.OldPhone;
import com.velnenor.xperiatransfermobile2.UsbCableStandIn;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system's USB attach, as the app takes it when the user lets the app open the device. */
@RunWith(RobolectricTestRunner.class)
public class UsbEventReceiverActivityTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void aPhonePluggedInWhileTheWelcomeScreenShowsIsHandedOnInTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtil.getAllPermissions());
        // WelcomeActivity is set up first, so a screen of the app is showing when the attach
        // arrives.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The phone uses the rule's root folder and is closed as soon as the receiver screen has
        // been built.
        OldPhone phone = new OldPhone(mFolder.getRoot(), "Old phone");
        UsbDevice device = UsbCableStandIn.plug(app, "Old phone").getDevice();

        UsbEventReceiverActivity activity = Robolectric.buildActivity(
                UsbEventReceiverActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                        .putExtra(UsbManager.EXTRA_DEVICE, device)).setup().get();
        phone.close();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent handedOn = null;
        // The loop keeps the last broadcast with the app's action, so with several matches the
        // latest one is checked.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.velnenor.xperiatransfermobile2.ACTION_USB_DEVICE_ATTACHED"
                    .equals(broadcast.getAction())) {
                handedOn = broadcast;
            }
        }
        // The device in the broadcast must equal the one carried by the attach intent.
        assertEquals(device, handedOn.getParcelableExtra(UsbManager.EXTRA_DEVICE));
    }

    @Test
    public void startedWithoutTheAttachActionItOnlyCloses() {
        UsbEventReceiverActivity activity = Robolectric.buildActivity(
                UsbEventReceiverActivity.class, new Intent()).setup().get();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
