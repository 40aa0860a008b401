/*
 * Pairs WifiPairActivity as receiver with a WifiDirectStandIn named Old phone that is discovering
 * peers. The test taps that peer in the device list, confirms the dialog, and checks the next
 * screen and this phone's role in the group. Progress is driven by idling the main looper inside
 * two polling loops with 20 ms sleeps. Each loop is bounded to 10 s by an assertion: the first
 * runs until the peer's name is on screen, the second until a next activity is started.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.Finger;
import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.WifiDirectStandIn;
import com.velnenor.xperiatransfermobile2.communication.connection.ConnectionUtil;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.ui.receiver.ReceiverWaitingTransferActivity;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

/** Pairing over Wi-Fi Direct: the receiver finds the old phone, connects and goes on. */
@RunWith(RobolectricTestRunner.class)
public class WifiPairActivityTest {

    @Test
    public void theReceiverConnectsToTheOldPhoneItFindsAndWaitsForItsContent() throws Exception {
        // A new process: the Wi-Fi manager of an earlier test's app is not this phone's.
        ReflectionHelpers.setStaticField(WifiConnectionManager.class, "sInstance", null);
        TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        XTPreferences.setOverrideEnableReceiver(app, true);
        XTPreferences.setUserSelectedSender(app, false);
        // The role screen before this one has set up the communication.
        app.getCommunicationController();
        // Runs what creating the controller queued on the main looper before the old phone starts
        // discovering.
        shadowOf(Looper.getMainLooper()).idle();
        // The old phone, discoverable; no app of this JVM hears its broadcasts.
        Context quiet = new ContextWrapper(app) {
            @Override
            public void sendBroadcast(Intent intent) {
            }

            @Override
            public void sendStickyBroadcast(Intent intent) {
            }
        };
        WifiDirectStandIn oldPhone = new WifiDirectStandIn(quiet, "Old phone");
        // initialize supplies the channel that discoverPeers needs; no listeners are passed.
        oldPhone.discoverPeers(oldPhone.initialize(quiet, Looper.getMainLooper(), null), null);

        WifiPairActivity activity = Robolectric.buildActivity(WifiPairActivity.class,
                new Intent(app, WifiPairActivity.class).putExtra("isSender", false))
                .setup().get();
        TextView peer = null;
        // Each pass idles the looper and searches the decor view for the name; the assertion fails
        // the test once 10_000 ms have passed.
        for (long end = System.currentTimeMillis() + 10_000; peer == null; Thread.sleep(20)) {
            assertTrue("the old phone is listed in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            peer = (TextView) Finger.findText(activity.getWindow().getDecorView(), "Old phone");
        }
        ListView peers = activity.findViewById(R.id.receiver_device_list);
        // The peer's own view is passed as the clicked row, at position 0.
        peers.performItemClick(peer, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the confirmation the click raised; its positive button starts the
        // connection.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.sony_dialog_positive_button).performClick();

        Intent next = null;
        // This loop uses the same 20 ms polling and 10 s bound, now waiting for the screen to
        // start its next activity.
        for (long end = System.currentTimeMillis() + 10_000; next == null; Thread.sleep(20)) {
            assertTrue("the phones connect in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ReceiverWaitingTransferActivity.class.getName(),
                next.getComponent().getClassName());
        // The receiver owns the group; the sender reaches it at the group owner's address.
        assertTrue(WifiConnectionManager.getInstance(app, false).isGroupOwner());
        assertEquals(InetAddress.getLoopbackAddress(), ConnectionUtil.getHostAddress());
        assertTrue(activity.isFinishing());
    }
}
