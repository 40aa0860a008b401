/*
 * Runs UsbConnectionActivity as receiver and as sender, with OldPhone objects listening over
 * Bluetooth, UsbCableStandIn plugging cables and BluetoothStandIn radios joining. Each test checks
 * the next screen or the dialog shown. setUp clears MtpClient's static instance, grants location
 * and Bluetooth permissions, stores the transfer type and receiver role, and creates the
 * communication controller before any screen is built. The helpers record every OldPhone and Radio
 * they create, and tearDown closes them all. Receiver tests wait on MtpClient's state or on
 * dialogs found by class name. Sender tests join this phone's Bluetooth service with a socket to
 * BluetoothManager's SERVICE_UUID.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.velnenor.xperiatransfermobile2.Await;
import com.velnenor.xperiatransfermobile2.BluetoothStandIn;
import com.velnenor.xperiatransfermobile2.OldPhone;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.UsbCableStandIn;
import com.velnenor.xperiatransfermobile2.communication.connection.MtpClient;
import com.velnenor.xperiatransfermobile2.communication.connection.bluetooth.BluetoothManager;
import com.velnenor.xperiatransfermobile2.ui.dialog.ActivateBluetoothDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ConnectionFailedDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.MultipleSameNameDevicesDiscoveredDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.UsbTypecConnectionFailedDialog;
import com.velnenor.xperiatransfermobile2.ui.receiver.ReceiverWaitingTransferActivity;
import com.velnenor.xperiatransfermobile2.ui.sender.SenderExtractionActivity;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cable pairing on the receiver: the old phone is found over MTP by the Bluetooth name it
 * published and joined over Bluetooth; the errors the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbConnectionActivityTest {

    /**
     * Each OldPhone gets its own folder from this rule, removed after the test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private TransferApplication mApp;

    private final List<OldPhone> mPhones = new ArrayList<>();

    private final List<BluetoothStandIn.Radio> mRadios = new ArrayList<>();

    /**
     * Set by showScreen; shows reads its fragment manager, so shows is usable only after a screen
     * is built.
     */
    private UsbConnectionActivity mActivity;

    @Before
    public void setUp() {
        // A new process: no MTP client of an earlier test's app.
        ReflectionHelpers.setStaticField(MtpClient.class, "sInstance", null);
        mApp = (TransferApplication) RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        XTPreferences.setTransferType(mApp, 2);
        XTPreferences.setOverrideEnableReceiver(mApp, true);
        // Matches showReceiverScreen, which passes isSender as false.
        XTPreferences.setUserSelectedSender(mApp, false);
        // The role screen before this one has set up the communication.
        mApp.getCommunicationController();
    }

    @After
    public void tearDown() {
        for (OldPhone phone : mPhones) {
            phone.close();
        }
        for (BluetoothStandIn.Radio radio : mRadios) {
            radio.close();
        }
    }

    private OldPhone oldPhone(String name) throws Exception {
        // Registered in mPhones so tearDown closes it even when the test fails.
        OldPhone phone = new OldPhone(mFolder.newFolder(), name);
        mPhones.add(phone);
        return phone;
    }

    private void showReceiverScreen() {
        showScreen(false);
    }

    private void showScreen(boolean isSender) {
        mActivity = Robolectric.buildActivity(UsbConnectionActivity.class,
                new Intent(mApp, UsbConnectionActivity.class).putExtra("isSender", isSender))
                .setup().get();
    }

    /** The other phone, as USB host, plugs a cable into this phone. */
    private void pluggedIntoOtherPhone() throws IOException {
        // sendBroadcast is overridden to do nothing, and the cable is named with this phone's own
        // Build.MODEL.
        UsbCableStandIn.plug(new ContextWrapper(mApp) {
            @Override
            public void sendBroadcast(Intent intent) {
                // the other phone's own broadcasts
            }
        }, Build.MODEL);
        // Returns only once DeviceManager.isUsbConnectedToHost is true, so callers can build the
        // screen straight away.
        Await.until("this phone connected to a host", () -> DeviceManager.isUsbConnectedToHost(mApp));
    }

    /**
     * This phone as sender on its pairing screen; the new phone joins its Bluetooth service as
     * the receiver's app does, with or without the cable from the new phone plugged in.
     */
    private void senderJoined(boolean cableIn) throws Exception {
        mApp.getCommunicationController().updateTransmissionState(false);
        if (cableIn) {
            pluggedIntoOtherPhone();
        }
        showScreen(true);
        BluetoothStandIn.Radio newPhone = new BluetoothStandIn.Radio(null, "New phone");
        mRadios.add(newPhone);
        // The socket targets this phone's radio address, using the service UUID read by reflection
        // from BluetoothManager.
        BluetoothSocket link = newPhone.socket(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(BluetoothStandIn.radio().getAddress()),
                ReflectionHelpers.getStaticField(BluetoothManager.class, "SERVICE_UUID"));
        // connect throws IOException until the service accepts, so the lambda returns false and
        // Await.until tries again.
        Await.until("the new phone joined", () -> {
            try {
                link.connect();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    private boolean shows(Class<?> dialog) {
        // Dialogs are looked up by a fragment tag equal to their class name; null means the dialog
        // is not shown.
        return mActivity.getFragmentManager().findFragmentByTag(dialog.getName()) != null;
    }

    @Test
    public void theReceiverFindsTheOldPhoneOverTheCableAndJoinsItOverBluetooth() throws Exception {
        OldPhone phone = oldPhone("Old phone");
        // listen returns the old phone's server socket, and the accept below shows that this phone
        // connected to it.
        BluetoothServerSocket service = phone.listen();
        showReceiverScreen();

        UsbCableStandIn.plug(mApp, "Old phone");
        Intent[] next = new Intent[1];
        // The array keeps the intent the lambda took, because getNextStartedActivity removes it
        // from the queue.
        Await.until("the next screen", () -> (next[0] = shadowOf(mActivity)
                .getNextStartedActivity()) != null);
        assertEquals(ReceiverWaitingTransferActivity.class.getName(),
                next[0].getComponent().getClassName());
        // accept waits at most 1000 ms, and the connecting device must be this phone's radio.
        BluetoothSocket link = service.accept(1000);
        assertEquals(BluetoothStandIn.radio().getAddress(), link.getRemoteDevice().getAddress());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void withBluetoothOffTheReceiverAsksToSwitchItOn() {
        BluetoothStandIn.radio().setEnabled(false);
        showReceiverScreen();
        // idle runs everything queued on the main looper before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shows(ActivateBluetoothDialog.class));
    }

    @Test
    public void twoPhonesWithTheOldPhonesNameStopThePairing() throws Exception {
        // Both phones listen under the same name, so the cable lookup finds two matches.
        oldPhone("Old phone").listen();
        oldPhone("Old phone").listen();
        showReceiverScreen();

        UsbCableStandIn.plug(mApp, "Old phone");
        Await.until("the same-name dialog",
                () -> shows(MultipleSameNameDevicesDiscoveredDialog.class));
        // A null intent here means the dialog stopped the pairing before any next screen was
        // started.
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void aReceiverPluggedInAsUsbDeviceShowsTheUsbCDialog() throws Exception {
        pluggedIntoOtherPhone();
        showReceiverScreen();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shows(UsbTypecConnectionFailedDialog.class));
    }

    @Test
    public void pullingTheCableWhilePairingShowsTheConnectionFailed() throws Exception {
        // The old phone is found but its app does not answer yet, so the receiver keeps trying.
        oldPhone("Old phone");
        showReceiverScreen();
        // plug returns the cable, so the test can pull it later.
        UsbCableStandIn.Cable cable = UsbCableStandIn.plug(mApp, "Old phone");
        MtpClient mtp = MtpClient.getInstance();
        // Unplugging only after PEER_XT2_DISCOVERED puts the pull in the middle of pairing, with
        // no Bluetooth service listening yet.
        Await.until("the old phone's name over MTP",
                () -> mtp.getState() == MtpClient.State.PEER_XT2_DISCOVERED);

        cable.unplug();
        Await.until("the connection failed dialog", () -> shows(ConnectionFailedDialog.class));
        // After the pull MtpClient must be back in DISCONNECTED.
        assertEquals(MtpClient.State.DISCONNECTED, mtp.getState());
    }

    @Test
    public void theSenderGoesOnOnceTheNewPhoneJoinsItWithTheCableIn() throws Exception {
        senderJoined(true);

        Intent[] next = new Intent[1];
        Await.until("the next screen", () -> (next[0] = shadowOf(mActivity)
                .getNextStartedActivity()) != null);
        // With the cable in, the joined sender goes on to extraction.
        assertEquals(SenderExtractionActivity.class.getName(),
                next[0].getComponent().getClassName());
    }

    @Test
    public void aSenderJoinedWithoutTheCableShowsTheConnectionFailed() throws Exception {
        senderJoined(false);

        Await.until("the connection failed dialog", () -> shows(ConnectionFailedDialog.class));
        // Without the cable, the join leads to the failure dialog and no next screen is started.
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
    }
}
