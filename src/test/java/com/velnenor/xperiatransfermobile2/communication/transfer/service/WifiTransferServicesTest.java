/*
 * Runs a sender service and a receiver service in one Robolectric process and drives a Wi-Fi
 * transfer between them over the loopback address. setUp writes seeded random files into a
 * temporary folder and scans them into the media store. greet wires each service to a data socket
 * and waits until both listeners have recorded a greet event. The tests then select content, poll
 * with runUntil until listener events appear, and compare the received files byte for byte with
 * the originals. tearDown stops both services and lets the main looper run for six seconds of its
 * clock before the next test.
 */
package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.connection.ConnectionController;
import com.velnenor.xperiatransfermobile2.communication.connection.ConnectionUtil;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiDataStreamSocket;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;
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

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The Wi-Fi job between a sender and a receiver service over loopback: the greet with its key,
 * the receiver's selection, the files arriving whole in the media folders and scanned, and the
 * receiver's report when the sender goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferServicesTest {

    /**
     * Plays the sending phone's storage. JUnit creates it before each test and deletes it
     * afterwards, so each test starts with only the four files that setUp writes.
     */
    @Rule
    public TemporaryFolder mOldPhone = new TemporaryFolder();

    private TransferApplication mApp;

    private SenderService mSender;

    private ReceiverService mReceiver;

    /**
     * Collects what the sender's listener reports. Tests poll it with has(name).
     */
    private final TransferEvents mSent = new TransferEvents();

    /**
     * Collects what the receiver's listener reports. Tests also read the last greet and abort
     * events from its fields.
     */
    private final TransferEvents mReceived = new TransferEvents();

    @Before
    public void setUp() throws Exception {
        mApp = (TransferApplication) RuntimeEnvironment.getApplication();
        // The user lets the app at the media only.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        XTPreferences.setTransferType(mApp, 3);
        // The receiver's server side and the sender's client then meet on loopback inside this
        // process.
        ConnectionUtil.setHostAddress(InetAddress.getLoopbackAddress());
        // create() runs only onCreate. The services are never started through an intent, so the
        // tests call their methods directly.
        mSender = Robolectric.buildService(SenderService.class).create().get();
        mReceiver = Robolectric.buildService(ReceiverService.class).create().get();
        // Both listeners are in place before any greet, so no early event is lost.
        mSender.registerListener(mSent);
        mReceiver.registerListener(mReceived);
        // The sending phone's media, in the media store.
        oldPhoneFile("DCIM/Camera/beach.jpg", 200_000);
        oldPhoneFile("Pictures/cat.png", 30_000);
        oldPhoneFile("Movies/clip.mp4", 400_000);
        oldPhoneFile("Music/song.mp3", 100_000);
    }

    /** The app stops both services when it is done with them, which frees the port. */
    @After
    public void tearDown() {
        mReceiver.stop();
        mSender.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    private File oldPhoneFile(String path, int size) throws Exception {
        File file = new File(mOldPhone.getRoot(), path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the contents repeatable. The same size gives the same
        // bytes in every run, and the four sizes here give four different files.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        // Puts the file into Robolectric's media store, where media is looked up by content type.
        MediaScannerConnection.scanFile(mApp, new String[] {file.getPath()}, null, null);
        return file;
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // 30_000_000_000 ns is 30 s of wall time. Past that the test fails with an AssertionError
        // instead of hanging.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("the phones did not get there in time");
            }
            // Robolectric runs the main looper's posted work only when it is idled, so each pass
            // drains it before checking again. The 5 ms sleep gives the transfer's own threads
            // time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Both phones greet as the app starts them: receiver as the socket server, sender client. */
    private void greet(Encryption encryption) throws InterruptedException {
        mSender.setDataSocket(new WifiDataStreamSocket(false));
        mReceiver.setDataSocket(new WifiDataStreamSocket(true));
        // The sender's screen hands the end of the extraction to the service, off the UI thread.
        mApp.getSenderController().addStateListener((state, data) -> {
            if (state == State.EXTRACTION_DONE) {
                // The listener stays on the controller for the rest of the test, so each later
                // EXTRACTION_DONE starts one more call on its own thread.
                new Thread(mSender::onExtractionDone).start();
            }
        });
        mReceiver.setConnectionState(ConnectionController.ConnectionState.WIRELESS);
        // The receiver prepares its side before the sender greets with the key.
        mReceiver.prepareAndDoGreet();
        mSender.greet(encryption);
        // Returns only once both sides have a greet event. The receiver's event carries the
        // InitialDataInfo that the tests read back.
        runUntil(() -> mSent.has("greet") && mReceived.has("greet"));
    }

    /** The receiver selects photos and videos of the offered list; both start the transfer. */
    private void transferPhotosAndVideos() {
        // Every offered entry is passed on, selected or not. Of the setUp files, beach.jpg and
        // cat.png (photos) and clip.mp4 (video) are marked, and other content such as song.mp3
        // goes with its selection off.
        List<ContentInformation> offered = mApp.getContentDatabase()
                .getContent(ContentDatabase.ObserverType.CONTENT_INFO);
        List<ContentInformation> selected = new ArrayList<>();
        for (ContentInformation information : offered) {
            Content content = information.getContentType();
            information.setSelectedForTransfer(
                    content == Content.PHOTOS || content == Content.VIDEO);
            selected.add(information);
        }
        mReceiver.startTransfer(selected);
        mSender.startTransfer();
    }

    private static File storage(String path) {
        // The root where received files land. A relative path such as DCIM/Camera/beach.jpg
        // therefore lines up with the same path under mOldPhone.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * Walks the cursor for one content type and compares column 0 with the file's path. It returns
     * true at the first match and false after the last row, and try-with-resources closes the
     * cursor on either return.
     */
    private static boolean inMediaStore(Content content, File file) {
        try (Cursor cursor = StorageUtils.getMediaCursor(RuntimeEnvironment.getApplication(),
                content)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0).equals(file.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void selectedMediaArriveWholeInTheMediaFoldersWithTheGreetKey() throws Exception {
        // The receiver must see this object's key unchanged after the greet.
        Encryption encryption = new Encryption();
        greet(encryption);
        assertArrayEquals(encryption.getEncryptionKey(), mReceived.mGreet.getInitialDataInfo()
                .getEncryption().getEncryptionKey());

        transferPhotosAndVideos();
        // Files are checked only after both sides have reported completed.
        runUntil(() -> mSent.has("completed") && mReceived.has("completed"));
        mReceiver.stop();

        for (String path : new String[] {"DCIM/Camera/beach.jpg", "Pictures/cat.png",
                "Movies/clip.mp4"}) {
            // The path is the assertion message, so a mismatch names the file that differs.
            byte[] sent = Files.readAllBytes(new File(mOldPhone.getRoot(), path).toPath());
            assertArrayEquals(path, sent, Files.readAllBytes(storage(path).toPath()));
        }
        // song.mp3 was not selected, so it must not reach external storage.
        assertFalse(storage("Music/song.mp3").exists());
        assertFalse(mReceived.has("aborted"));
        assertTrue(mSent.has("progress"));
        // Stopping the receiver scans the media folders into the media store.
        runUntil(() -> inMediaStore(Content.VIDEO, storage("Movies/clip.mp4"))
                && inMediaStore(Content.PHOTOS, storage("DCIM/Camera/beach.jpg")));
    }

    /** A content not yet extracted when the transfer starts is extracted on its own. */
    @Test
    public void aContentExtractedOnItsOwnReportsItsFiles() throws Exception {
        // A copy-on-write list lets the listener add entries while the polling loop reads them
        // without clashing.
        List<ContentInformation> extracted = new CopyOnWriteArrayList<>();
        mApp.getSenderController().addStateListener((state, data) -> {
            // Only EXTRACTION_DONE states that carry data hold a ContentInformation. The others
            // are skipped.
            if (state == State.EXTRACTION_DONE && data != null) {
                extracted.add((ContentInformation) data);
            }
        });
        // No greet happens here. Only the photo content is extracted, through the sender
        // controller.
        mApp.getSenderController().startExtractionOfGivenContent(Content.PHOTOS.getID());
        runUntil(() -> !extracted.isEmpty());
        assertEquals(Content.PHOTOS, extracted.get(0).getContentType());
        // Two photos: beach.jpg and cat.png from setUp. clip.mp4 and song.mp3 do not count.
        assertEquals(2, extracted.get(0).getFileCount());
    }

    @Test
    public void aSenderWithoutKeyGivesTheReceiverNone() throws Exception {
        // A sender built with a null key; the receiver's copy after the greet must hold no key
        // either.
        greet(new Encryption(null));
        assertNull(mReceived.mGreet.getInitialDataInfo().getEncryption().getEncryptionKey());
    }

    @Test
    public void theReceiverReportsTheLostSenderNotACompletedTransfer() throws Exception {
        // 64_000_000 bytes keeps the transfer running long enough for the socket to be closed
        // partway through.
        oldPhoneFile("Movies/long.mp4", 64_000_000);
        greet(new Encryption());
        transferPhotosAndVideos();
        // Waiting for progress on the receiver makes the close below cut a transfer that is in
        // flight.
        runUntil(() -> mReceived.has("progress"));
        // Only the sender's data socket is closed. Both services keep running, as after a lost
        // link.
        mSender.getDataSocket().close();

        runUntil(() -> mReceived.has("aborted"));
        assertEquals(TransferAbortedInfo.Reason.CONNECTION_INTERRUPTED,
                mReceived.mAborted.getReason());
        // The sender reports failed too once its socket is gone.
        runUntil(() -> mSent.has("failed"));
        // One more idle runs anything still posted, so a late completed event would be caught by
        // the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mReceived.has("completed"));
    }
}
