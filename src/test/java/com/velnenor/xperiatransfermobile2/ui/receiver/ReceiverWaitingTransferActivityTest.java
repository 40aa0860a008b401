/*
 * Tests the receiver's content list after a greet. showOffer sets the free external storage,
 * grants the media permissions and builds ReceiverWaitingTransferActivity. It then feeds the
 * ReceiverController an offer of photos and video, followed by a completed greet. The tests select
 * rows by their visible text through click, read the selected-size text and press the footer
 * button. Whether the selection fits the free space decides the next step: a fitting selection
 * gets the keep-settings dialog and then the transfer screen, a larger one gets the
 * not-enough-space dialog.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.Finger;
import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.file.ExtractionInformation;
import com.velnenor.xperiatransfermobile2.content.file.InitialDataInfo;
import com.velnenor.xperiatransfermobile2.content.receiver.ReceiverController;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The receiver's list of the old phone's content: selection, size, and the space it needs. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverWaitingTransferActivityTest {

    /**
     * Set by showOffer, which each test must call before click or shown.
     */
    private ReceiverWaitingTransferActivity mActivity;

    /** Shows the list as the greet leaves it, on a phone with that much free space. */
    private void showOffer(long freeBytes) {
        TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
        // Free space is given as whole blocks of the shadow's block size, so the byte count is
        // rounded down to a block.
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks,
                blocks);
        // Media allowed; the other content's permissions are still being asked, which keeps the
        // screen from greeting a phone that is not there.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        XTPreferences.setOverrideEnableReceiver(app, true);
        XTPreferences.setUserSelectedSender(app, false);
        mActivity = Robolectric.buildActivity(ReceiverWaitingTransferActivity.class).setup().get();

        List<ContentInformation> offer = new ArrayList<>();
        // Photos are 3 files of 600 000 bytes in all; video is 1 file of 5 000 000 bytes.
        offer.add(offered(Content.PHOTOS, 3, 600_000));
        offer.add(offered(Content.VIDEO, 1, 5_000_000));
        ReceiverController controller = app.getReceiverController();
        // The content list is handed over first, and the device information then completes the
        // greet.
        controller.onContentInfoReceived(offer);
        ContentInformation device = new ContentInformation(Content.DEVICE_INFORMATION);
        device.setInitialDataInfo(new InitialDataInfo("1:1:1", 0L, new Encryption(), 7));
        controller.onInitialGreetCompleted(device);
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the media category so that its rows can be clicked by name.
        click("Media");
        // Nothing but the permission request has been started so far.
        while (shadowOf(mActivity).getNextStartedActivity() != null) {
            // Each call pops one started intent. Emptying the queue here means that later reads
            // see only what the test itself caused.
            continue;
        }
    }

    /** Content as the sender describes it in the greet. */
    private static ContentInformation offered(Content content, int count, long bytes) {
        // Every offered content is already extracted, version-compatible and possible on the
        // sender, but not yet selected, so the test decides what to pick.
        ExtractionInformation extraction = new ExtractionInformation();
        extraction.setCount(count);
        extraction.setFileSize(bytes);
        ContentInformation information = new ContentInformation(content);
        information.setState(ContentInformation.State.EXTRACTION_DONE);
        information.setBackupManagerVersionCompatible(true);
        information.updateExtractionInfo(extraction);
        information.setExtractionPossibleOnSender(true);
        information.setSelectedForTransfer(false);
        information.setVersionMatch(true);
        return information;
    }

    /** Clicks the row or button that shows this text. */
    private void click(String text) {
        View view = Finger.findText(mActivity.getWindow().getDecorView(), text);
        // The text sits in a view inside the row, so the walk climbs to the first clickable
        // ancestor; the text must therefore lie within a clickable view.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The selected size counts up to its new value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private String shown(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void aSelectionThatFitsGoesOnToTheTransfer() {
        showOffer(100_000_000L);
        click("Photos");
        // 600 000 bytes is shown as 600 kB, counting 1000 bytes to the kilobyte.
        assertEquals("Selected: 600 kB", shown(R.id.selected_size));

        mActivity.findViewById(R.id.footer_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A selection that fits first asks whether to keep the settings, and yes leads on.
        Dialog keepSettings = ShadowDialog.getLatestDialog();
        keepSettings.findViewById(R.id.sony_dialog_positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ReceiverTransferActivity.class.getName(), next.getComponent().getClassName());
        // The transfer screen is told to start the transfer as soon as it opens.
        assertTrue(next.getBooleanExtra("EXTRA_START_TRANSFER", false));
    }

    @Test
    public void aSelectionLargerThanTheFreeSpaceIsStoppedByTheNotEnoughSpaceDialog() {
        // 4 000 000 bytes are free against 600 000 + 5 000 000 = 5 600 000 selected, which is
        // shown as 5.60 MB.
        showOffer(4_000_000L);
        click("Photos");
        click("Videos");
        assertEquals("Selected: 5.60 MB", shown(R.id.selected_size));

        mActivity.findViewById(R.id.footer_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.xt_extract_alert_not_enough_space_body),
                ((TextView) dialog.findViewById(R.id.sony_dialog_text)).getText().toString());
        // The dialog stops the flow, so no activity is started.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }
}
