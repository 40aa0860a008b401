/*
 * Runs a full cable transfer between SenderService and ReceiverService inside one Robolectric
 * process. setUp writes three seeded files into the temporary folder that backs OldPhone, scans
 * them, and builds both services with TransferEvents recorders attached. Each test must call
 * connect, then greet, then start the transfer. connect plugs the cable and waits for MtpClient
 * before opening the RFCOMM link, and greet needs a finished extraction before the greeting.
 * tearDown stops both services and idles the main looper so that posted work ends within the test.
 */
package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;

import com.velnenor.xperiatransfermobile2.Await;
import com.velnenor.xperiatransfermobile2.OldPhone;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.UsbCableStandIn;
import com.velnenor.xperiatransfermobile2.communication.connection.ConnectionController;
import com.velnenor.xperiatransfermobile2.communication.connection.MtpClient;
import com.velnenor.xperiatransfermobile2.communication.connection.bluetooth.BluetoothDataStreamSocket;
import com.velnenor.xperiatransfermobile2.communication.connection.bluetooth.BluetoothManager;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * The cable job between a sender and a receiver service: the protocol over Bluetooth, the files
 * pulled by the receiver over MTP from the old phone on the USB cable, and the receiver's report
 * when the cable is pulled.
 */
@RunWith(RobolectricTestRunner.class)
public class CableTransferServicesTest {

    /**
     * Root of OldPhone's storage; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder mOldPhoneStorage = new TemporaryFolder();

    private TransferApplication mApp;

    private OldPhone mOldPhone;

    private SenderService mSender;

    private ReceiverService mReceiver;

    /**
     * Records the sender's callbacks, checked by name through has, such as "greet" and
     * "completed".
     */
    private final TransferEvents mSent = new TransferEvents();

    /**
     * Records the receiver's callbacks; the abort report is read back from its mAborted field.
     */
    private final TransferEvents mReceived = new TransferEvents();

    @Before
    public void setUp() throws Exception {
        // A new process: no MTP client of an earlier test's app.
        ReflectionHelpers.setStaticField(MtpClient.class, "sInstance", null);
        mApp = (TransferApplication) RuntimeEnvironment.getApplication();
        // Media, storage and Bluetooth permissions are granted up front so neither service is
        // refused access during the run.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // These preferences are written before either service is built.
        XTPreferences.setTransferType(mApp, 2);
        XTPreferences.setUserSelectedSender(mApp, false);
        // The sending phone's media, in the media store its app reads.
        oldPhoneFile("DCIM/Camera/beach.jpg", 200_000);
        oldPhoneFile("Movies/clip.mp4", 900_000);
        oldPhoneFile("Music/song.mp3", 100_000);
        // Uses the same name that connect later passes to UsbCableStandIn.plug.
        mOldPhone = new OldPhone(mOldPhoneStorage.getRoot(), "Old phone");
        // create runs onCreate only; the transfer steps are driven by direct calls from the tests.
        mSender = Robolectric.buildService(SenderService.class).create().get();
        mReceiver = Robolectric.buildService(ReceiverService.class).create().get();
        mSender.registerListener(mSent);
        mReceiver.registerListener(mReceived);
    }

    @After
    public void tearDown() {
        mReceiver.stop();
        mSender.stop();
        // Six seconds of main-looper time lets the delayed work posted on stopping run before the
        // next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        mOldPhone.close();
    }

    private void oldPhoneFile(String path, int size) throws Exception {
        File file = new File(mOldPhoneStorage.getRoot(), path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding Random with the size gives each file fixed and distinct bytes, so a mixed-up or
        // damaged copy fails the byte comparison.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        MediaScannerConnection.scanFile(mApp, new String[] {file.getPath()}, null, null);
    }

    /**
     * The phones are joined as the app joins them: the receiver reads the old phone over MTP once
     * the cable is in, and the two talk over the Bluetooth link the receiver opened.
     */
    private void connect() throws Exception {
        // setUp cleared sInstance, so this creates a client bound to the current application.
        MtpClient mtp = MtpClient.getInstance(mApp);
        UsbCableStandIn.plug(mApp, "Old phone");
        // Bluetooth is opened only after MTP has found the peer; the receiver is expected to read
        // over MTP by then.
        Await.until("the old phone's p2p info", () ->
                mtp.getState() == MtpClient.State.PEER_XT2_DISCOVERED);
        // The server socket must be listening before the client connects to it.
        BluetoothServerSocket service = mOldPhone.listen();
        // The private SERVICE_UUID is read so the client targets the same service record that the
        // app registers.
        UUID uuid = ReflectionHelpers.getStaticField(BluetoothManager.class, "SERVICE_UUID");
        BluetoothSocket client = BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(mOldPhone.radio.getAddress())
                .createRfcommSocketToServiceRecord(uuid);
        client.connect();
        mReceiver.setDataSocket(new BluetoothDataStreamSocket(client));
        // The receiver holds the connecting end and the sender holds the accepted end; accept
        // waits up to 1000 ms.
        mSender.setDataSocket(new BluetoothDataStreamSocket(service.accept(1000)));
    }

    /** The sender has extracted first, then both greet over Bluetooth. */
    private void greet() {
        // The sender's screens hand the end of each extraction to the service, off the UI thread.
        mApp.getSenderController().addStateListener((state, data) -> {
            if (state == State.EXTRACTION_DONE) {
                new Thread(mSender::onExtractionDone).start();
            }
        });
        // The same Encryption instance goes to both extraction and greet.
        Encryption encryption = new Encryption();
        mSender.startExtraction(encryption);
        // Greeting waits for the first extracted entry, since the receiver's greet relies on the
        // sender having extracted.
        Await.until("the extraction", () -> mApp.getContentDatabase()
                .getContent(ContentDatabase.ObserverType.EXTRACTION).size() > 0);
        // USB_CABLE is set before prepareAndDoGreet, so the receiver greets as a cable transfer.
        mReceiver.setConnectionState(ConnectionController.ConnectionState.USB_CABLE);
        mReceiver.prepareAndDoGreet();
        mSender.greet(encryption);
        Await.until("the greet", () -> mSent.has("greet") && mReceived.has("greet"));
    }

    private void transferPhotosAndVideos() {
        List<ContentInformation> selected = new ArrayList<>();
        // Every entry is passed to the receiver, but only photos and video are flagged; music goes
        // along unselected.
        for (ContentInformation information : mApp.getContentDatabase()
                .getContent(ContentDatabase.ObserverType.CONTENT_INFO)) {
            Content content = information.getContentType();
            information.setSelectedForTransfer(
                    content == Content.PHOTOS || content == Content.VIDEO);
            selected.add(information);
        }
        // The receiver is started before the sender.
        mReceiver.startTransfer(selected);
        mSender.startTransfer();
    }

    private static File received(String path) {
        // A received file keeps the old phone's relative path under external storage.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    @Test
    public void theReceiverPullsTheSelectedMediaOverMtp() throws Exception {
        connect();
        greet();
        transferPhotosAndVideos();
        Await.until("the transfer", () -> mSent.has("completed") && mReceived.has("completed"));

        for (String path : new String[] {"DCIM/Camera/beach.jpg", "Movies/clip.mp4"}) {
            byte[] sent = Files.readAllBytes(new File(mOldPhoneStorage.getRoot(), path).toPath());
            // Each selected file must arrive byte for byte.
            assertArrayEquals(path, sent, Files.readAllBytes(received(path).toPath()));
        }
        // The unselected song must not be copied.
        assertFalse(received("Music/song.mp3").exists());
        // The served-object count less one must be 2, one for each selected file pulled over MTP.
        assertEquals(2, mOldPhone.port.objectsServed() - 1);
    }

    @Test
    public void withTheCablePulledTheReceiverReportsTheConnectionInterrupted() throws Exception {
        connect();
        greet();
        // The cable is pulled after the greeting but before the transfer starts, and the test
        // waits for the MTP client to notice.
        UsbCableStandIn.pluggedCable().unplug();
        Await.until("the cable gone", () ->
                MtpClient.getInstance().getState() == MtpClient.State.DISCONNECTED);

        transferPhotosAndVideos();
        Await.until("the receiver's report", () -> mReceived.has("aborted"));
        // The receiver must name the interrupted connection as the reason for the abort.
        assertEquals(TransferAbortedInfo.Reason.CONNECTION_INTERRUPTED,
                mReceived.mAborted.getReason());
        assertFalse(mReceived.has("completed"));
        // Nothing of the selection may reach storage once the cable is gone.
        assertFalse(received("DCIM/Camera/beach.jpg").exists());
    }
}
