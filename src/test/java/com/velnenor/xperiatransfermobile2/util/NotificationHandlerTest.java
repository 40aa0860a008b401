/*
 * Robolectric tests that drive the app's notification handler, then read back what the shadowed
 * NotificationManager holds: texts, progress, flags and the intent a tap would send. The helpers
 * shown, text and tapTarget read a posted notification, and update pushes one progress step
 * through the handler. The throttling test depends on the wall clock between calls, and the other
 * tests start services or activities that post or switch the transfer notification themselves.
 */
package com.velnenor.xperiatransfermobile2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.SenderService;
import com.velnenor.xperiatransfermobile2.content.ContentProgressResult;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentItemListActivity;
import com.velnenor.xperiatransfermobile2.ui.receiver.ReceiverTransferActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.ExecutionNotAllowedDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.sender.SenderTransferActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.PrepareDevicesActivity;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler.NotificationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The transfer notification as the transfer screens post it: its texts and progress, the
 * rules of its updates and the screen a tap on it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {

    /**
     * The cast only holds when the manifest names TransferApplication as the application;
     * otherwise building the test instance throws ClassCastException.
     */
    private final TransferApplication mApp =
            (TransferApplication) RuntimeEnvironment.getApplication();

    private final NotificationHandler mHandler = NotificationHandler.getInstance(mApp);

    /**
     * Fails with the id in the message when nothing is posted under it, so later assertions never
     * work on null.
     */
    private Notification shown(int id) {
        Notification notification =
                shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(id);
        assertNotNull("no notification " + id, notification);
        return notification;
    }

    /**
     * Extras hold a CharSequence, which may be styled, so it is turned into a String for
     * assertEquals; a missing key gives null.
     */
    private static String text(Notification notification, String key) {
        CharSequence text = notification.extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }

    /**
     * Robolectric's PendingIntent shadow keeps the intent the notification was built with, and its
     * component's class is the screen a tap opens.
     */
    private static String tapTarget(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return intent.getComponent().getClassName();
    }

    /** @return the text of the transfer notification after the update */
    private String update(boolean isSender, int percent, long bytes, boolean forced) {
        // Three minutes left is fixed so the estimated-time subtext can be rebuilt exactly by the
        // receiver test.
        ContentProgressResult progress = new ContentProgressResult();
        progress.setTotalProgress(percent);
        progress.setTotalTransferred(bytes);
        progress.setSecondsLeft(3 * 60);
        mHandler.updateTransferNotificationProgress(isSender, progress,
                NotificationType.TYPE_DIRECT_TRANSFER, false, forced);
        // The text is read after the call whether or not the handler posted anything, so a skipped
        // update returns the earlier text.
        return text(shown(NotificationHandler.ID_TRANSFER), Notification.EXTRA_TEXT);
    }

    @Test
    public void receiversProgressShowsInAnOngoingNotificationThatLeadsBackToTheTransfer() {
        // A forced first update at zero bytes shows plain 0%.
        assertEquals("0% done", update(false, 0, 0, true));
        Notification notification = shown(NotificationHandler.ID_TRANSFER);
        assertEquals(mApp.getString(R.string.transfer_in_progress_screen_title),
                text(notification, Notification.EXTRA_TITLE));
        assertEquals(ReceiverTransferActivity.class.getName(), tapTarget(notification));
        // Ongoing means the user cannot swipe the notification away during the transfer.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Bytes moved, but not yet a whole percent: 1% shows that the transfer is under way.
        assertEquals("1% done", update(false, 0, 4096, true));
        notification = shown(NotificationHandler.ID_TRANSFER);
        // The progress bar itself is raised to 1 as well, not only the text.
        assertEquals(1, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(mApp.getString(R.string.transfer_in_progress_screen_estimated_time,
                        TimeEstimationUtil.getNotificationTimeString(mApp, 3 * 60)),
                text(notification, Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void updatesComeAtMostTwiceASecondAndOnlyForward() throws InterruptedException {
        // Trace: the forced 10% posts; 20% straight after is dropped, being inside half a second;
        // after 510 ms, 5% is dropped for going backward; 130% posts and is clamped to 100.
        assertEquals("10% done", update(true, 10, 1000, true));
        assertEquals("10% done", update(true, 20, 2000, false));
        // The handler reads the wall clock.
        Thread.sleep(510);
        // The sleep above is 510 ms, just over the half-second window, so only the backward step
        // keeps 10% here.
        assertEquals("10% done", update(true, 5, 500, false));
        assertEquals("100% done", update(true, 130, 9000, false));

        Notification notification = shown(NotificationHandler.ID_TRANSFER);
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        // The sender's notification keeps the app's name and leads to the sender's screen.
        assertEquals(mApp.getString(R.string.app_name_for_xt2_app_ui),
                text(notification, Notification.EXTRA_TITLE));
        assertEquals(SenderTransferActivity.class.getName(), tapTarget(notification));
    }

    @Test
    public void sendersPreparingNotificationLeadsBackToTheSendersPrepareScreen() {
        XTPreferences.setTransferType(mApp, 3);
        // The service itself posts the preparing text under ID_TRANSFER on its first start
        // command.
        Robolectric.buildService(SenderService.class).create().startCommand(0, 1);
        Notification preparing = shown(NotificationHandler.ID_TRANSFER);
        assertEquals(mApp.getString(R.string.transfer_title_preparing),
                text(preparing, Notification.EXTRA_TEXT));

        // Building the activity from the notification's saved intent follows exactly what a tap
        // would open.
        PrepareDevicesActivity prepare = Robolectric.buildActivity(PrepareDevicesActivity.class,
                shadowOf(preparing.contentIntent).getSavedIntent()).setup().get();
        // Idling the main looper runs posted work, so a dialog added later in the start would be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's prepare screen would stop here: this build may not receive.
        assertNull(prepare.getFragmentManager().findFragmentByTag(
                ExecutionNotAllowedDialogFragment.class.getName()));
    }

    @Test
    public void lowBatteryNotificationStandsBesideTheTransferAndCanBeDismissed() {
        mHandler.showTransferNotification(NotificationType.TYPE_DIRECT_TRANSFER, false);
        // The battery notification gets its own id, and its tap target is the activity class
        // passed here.
        mHandler.showBatteryNotification(NotificationType.TYPE_BATTERY_LOW, false,
                ReceiverTransferActivity.class);

        Notification battery = shown(NotificationHandler.ID_LOW_BATTERY);
        assertEquals(mApp.getString(R.string.transfer_cancelled),
                text(battery, Notification.EXTRA_TITLE));
        assertEquals(ReceiverTransferActivity.class.getName(), tapTarget(battery));
        assertEquals(0, battery.flags & Notification.FLAG_ONGOING_EVENT);
        // Showing the battery notification leaves the handler's current type on the transfer.
        assertEquals(NotificationType.TYPE_DIRECT_TRANSFER, mHandler.getCurrentNotificationType());

        mHandler.hideNotification(NotificationType.TYPE_DIRECT_TRANSFER);
        // Only the battery notification is left after the transfer one is hidden.
        assertEquals(1, shadowOf(mApp.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void applicationListOpensFromTheNotificationAndClosesWithNothingToList() {
        mHandler.showTransferNotification(NotificationType.TYPE_DIRECT_TRANSFER, false);
        ContentItemListActivity opened =
                Robolectric.buildActivity(ContentItemListActivity.class).setup().get();
        // Opening the list screen alone switches the handler to the application-list type, even
        // though the screen closes at once.
        assertEquals(NotificationType.TYPE_APPLICATION_LIST, mHandler.getCurrentNotificationType());
        assertTrue(opened.isFinishing());

        Notification notification = shown(NotificationHandler.ID_TRANSFER);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ContentItemListActivity.class.getName(), tap.getComponent().getClassName());
        // Following the tap opens the same screen again, which closes again for lack of items.
        ContentItemListActivity again =
                Robolectric.buildActivity(ContentItemListActivity.class, tap).setup().get();
        // No content of this version has an item list (ContentItemFactory gives no handler).
        assertTrue(again.isFinishing());
    }
}
