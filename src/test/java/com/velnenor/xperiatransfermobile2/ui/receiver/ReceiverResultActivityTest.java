/*
 * Checks the receiver's result screen against content records written straight into the app's
 * content database. Each record is stored as finished with two files, and the tests vary only
 * whether it was selected and whether its permission was denied. open builds the screen with the
 * completed and battery-low extras and runs the looper; the tests then read texts and category
 * rows from the view tree.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.Finger;
import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The receiver's result screen: what came over, or why the transfer stopped. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverResultActivityTest {

    private final TransferApplication mApp =
            (TransferApplication) RuntimeEnvironment.getApplication();

    /** A content of the transfer as the receiver's import leaves it. */
    private void transferred(Content content, boolean selected, boolean permissionDenied) {
        // Every record gets the same file count and finished state, so only the selection and
        // permission flags differ between contents.
        ContentInformation information = new ContentInformation(content);
        information.setSelectedForTransfer(selected);
        information.setPermissionDenied(permissionDenied);
        information.setFileCount(2);
        information.setState(ContentInformation.State.FINISHED);
        mApp.getContentDatabase().updateContent(ContentDatabase.ObserverType.TRANSFER, information);
    }

    private ReceiverResultActivity open(boolean completed, boolean batteryLow) {
        ReceiverResultActivity result = Robolectric.buildActivity(ReceiverResultActivity.class,
                new Intent(mApp, ReceiverResultActivity.class)
                        .putExtra("EXTRA_IS_IMPORT_COMPLETED", completed)
                        .putExtra("EXTRA_IS_BATTERY_LOW", batteryLow)).setup().get();
        // The looper runs once after setup so that posted list updates are on screen before the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static String text(ReceiverResultActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void resultListsTheContentThatCameOver() {
        transferred(Content.PHOTOS, true, false);
        transferred(Content.VIDEO, true, true);
        transferred(Content.MUSIC, false, false);
        transferred(Content.CONTACTS, false, false);
        ReceiverResultActivity result = open(true, false);
        View root = result.getWindow().getDecorView();

        // No personal-info content was selected, so that category does not appear at all.
        assertNull(Finger.findText(root, mApp.getString(R.string.category_personal_info)));
        // Tapping the multimedia category opens its rows, and the looper run lets them appear.
        Finger.tap(Finger.findText(root, mApp.getString(R.string.category_multimedia)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Finger.findText(root, mApp.getString(R.string.photos)));
        // Video was selected but its permission was denied, so it is left out; music was never
        // selected.
        assertNull(Finger.findText(root, mApp.getString(R.string.video)));
        assertNull(Finger.findText(root, mApp.getString(R.string.music)));
    }

    @Test
    public void transferStoppedByLowBatterySaysSoAndOffersFinish() {
        // For a transfer that did not complete with the battery low, the title reports an abort,
        // the subtitle names the battery and the footer offers Finish.
        ReceiverResultActivity result = open(false, true);
        assertEquals(mApp.getString(R.string.sender_receiver_transfer_aborted_title),
                text(result, R.id.transition_title));
        assertEquals(mApp.getString(R.string.battery_not_enough), text(result, R.id.subtitle));
        assertEquals(mApp.getString(R.string.finish_button), text(result, R.id.footer_button));
    }
}
