/*
 * Builds and posts the app's status-bar notifications for transfer phases, transfer progress, low
 * battery and default SMS or phone app prompts, and also acts as a broadcast receiver that raises
 * the default-app reset notifications. Callers get the shared instance through getInstance, which
 * stores the context and creates a fresh builder that the show and update methods then fill in and
 * post. Each NotificationType is mapped to an id, a title, a text, a tap target and sound or light
 * defaults by parallel switch statements. Most types share one id, so each post replaces the
 * previous one, while battery notifications are built on their own builder. The type and
 * notification last posted through the shared builder are kept so callers can query or cancel
 * them.
 */
package com.velnenor.xperiatransfermobile2.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import com.velnenor.libxtadditionals.reflection.NotificationHelper;
import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.content.ContentProgressResult;
import com.velnenor.xperiatransfermobile2.ui.LaunchActivity;
import com.velnenor.xperiatransfermobile2.ui.ResetDefaultPhoneAppActivity;
import com.velnenor.xperiatransfermobile2.ui.ResetDefaultSmsAppActivity;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentItemListActivity;
import com.velnenor.xperiatransfermobile2.ui.receiver.ReceiverTransferActivity;
import com.velnenor.xperiatransfermobile2.ui.receiver.ReceiverWaitingTransferActivity;
import com.velnenor.xperiatransfermobile2.ui.receiver.RequestDefaultAppActivity;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.ICloudTransferActivity;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.ICloudTransferCompletedActivity;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.TransferActivity;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.TransferCompletedActivity;
import com.velnenor.xperiatransfermobile2.ui.sender.SenderExtractionActivity;
import com.velnenor.xperiatransfermobile2.ui.sender.SenderTransferActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.PrepareDevicesActivity;

/**
 * Also registered as a BroadcastReceiver, so the system may create instances of it directly; the
 * context and the transfer builder are static and therefore shared by every instance.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NotificationHandler extends BroadcastReceiver {

    /**
     * Every PendingIntent here uses request code 0, so intents for the same target component
     * resolve to the same PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras.
     */
    private static final int DEFAULT_REQUEST_CODE = 0;

    /**
     * Id for every type not listed in getId, including the SMS and phone request types, so they
     * replace one another in the status bar.
     */
    public static final int ID_TRANSFER = 7249;

    /**
     * Shared by all three battery types, so a low-battery alert replaces an earlier battery
     * notice.
     */
    public static final int ID_LOW_BATTERY = 6542;

    public static final int ID_DEFAULT_SMS_APP = 1307;

    public static final int ID_DEFAULT_PHONE_APP = 1308;

    /**
     * Minimum gap in milliseconds between accepted progress updates, checked against
     * mLastUpdatedMillis.
     */
    private static final long NOTIFICATION_UPDATE_INTERVAL = 500;

    /**
     * Last percentage shown on the progress bar, kept in the range 0 to 100 and compared with new
     * progress to decide whether an update is worth posting.
     */
    private int mTransferProgress = 0;

    /**
     * Replaced on every getInstance call, so string lookups, intents and the notification manager
     * use the most recently passed context.
     */
    private static Context sContext;

    /**
     * Only getInstance replaces this builder, so values set by progress updates, such as the
     * progress bar and the time subtext, stay on later notifications built from it until the next
     * getInstance call.
     */
    private static Notification.Builder sTransferNotificationBuilder;

    private static NotificationHandler sInstance;

    private NotificationType mCurrentType;

    private Notification mCurrentNotification;

    /**
     * Starts at 0, so the first progress update always passes the time check.
     */
    private long mLastUpdatedMillis;

    /**
     * Groups are only a naming convention; the switch statements below decide per constant which
     * id, text, title, defaults and target each one gets.
     */
    public enum NotificationType {
        // Battery notification
        TYPE_BATTERY,
        TYPE_BATTERY_LOW_ALERT,
        TYPE_BATTERY_LOW,

        // iOS transfer
        TYPE_IOS,
        TYPE_APPLICATION_LIST,
        TYPE_IOS_PREPARING,
        TYPE_IOS_READY_TO_RESTORE,
        TYPE_IOS_RESTORING,
        TYPE_IOS_COMPLETED,

        // iCloud transfer
        TYPE_ICLOUD,
        TYPE_ICLOUD_PREPARING,
        TYPE_ICLOUD_READY_TO_RESTORE,
        TYPE_ICLOUD_RESTORING,
        TYPE_ICLOUD_COMPLETED,

        //SMS default app
        TYPE_DEFAULT_SMS_APP_RESET,
        TYPE_DEFAULT_SMS_APP_REQUEST,
        TYPE_DEFAULT_SMS_APP_REQUEST_DIALOG,

        //Phone default app
        TYPE_DEFAULT_PHONE_APP_RESET,
        TYPE_DEFAULT_PHONE_APP_REQUEST,
        TYPE_DEFAULT_PHONE_APP_REQUEST_DIALOG,

        // Direct transfer
        TYPE_DIRECT_TRANSFER,
        TYPE_DIRECT_PREPARING,
        TYPE_DIRECT_READY_FOR_TRANSFER,
        TYPE_DIRECT_EXTRACTING_APPS,
        TYPE_DIRECT_RESTORING,
        TYPE_DIRECT_EXTRACTING
    }

    /**
     * Maps a type to the id passed to NotificationManager; posting with an id already in use
     * replaces that notification.
     */
    private int getId(NotificationType type) {
        int notificationId;
        switch (type) {
            case TYPE_BATTERY:
            case TYPE_BATTERY_LOW:
            case TYPE_BATTERY_LOW_ALERT:
                notificationId = ID_LOW_BATTERY;
                break;
            case TYPE_DEFAULT_SMS_APP_RESET:
                notificationId = ID_DEFAULT_SMS_APP;
                break;
            case TYPE_DEFAULT_PHONE_APP_RESET:
                notificationId = ID_DEFAULT_PHONE_APP;
                break;
            default:
                notificationId = ID_TRANSFER;
        }

        return notificationId;
    }

    /**
     * Must be called before any other method, since sContext is null until then; each call also
     * discards the previous transfer builder, so any content or progress it held is lost.
     */
    public static synchronized NotificationHandler getInstance(Context context) {
        sContext = context;
        if (sInstance == null) {
            sInstance = new NotificationHandler();
        }
        sTransferNotificationBuilder = new Notification.Builder(sContext);
        setNotificationChannelIfAvailable(sTransferNotificationBuilder);
        return sInstance;
    }

    /**
     * Mutates and returns the shared builder rather than a new one; the result is always the same
     * object as sTransferNotificationBuilder.
     */
    private Notification.Builder getNotificationBuilder(NotificationType type, boolean isSender,
            String notificationText, PendingIntent pendingIntent) {
        return sTransferNotificationBuilder.setSmallIcon(getNotificationIcon())
                .setContentTitle(getNotificationTitle(isSender, type, null))
                .setContentText(notificationText)
                .setTicker(notificationText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(getNotificationDefaults(type));
    }

    private static int getNotificationIcon() {
        return R.drawable.ic_xt2_notification;
    }

    /**
     * Only the two low-battery types and the two reset types make sound and flash lights; every
     * other type gets 0 and is posted silently.
     */
    private int getNotificationDefaults(NotificationType type) {
        int defaults = 0;
        switch (type) {
            case TYPE_BATTERY_LOW:
            case TYPE_BATTERY_LOW_ALERT:
            case TYPE_DEFAULT_SMS_APP_RESET:
            case TYPE_DEFAULT_PHONE_APP_RESET:
                defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                break;
        }
        return defaults;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager)sContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Types without a case here (TYPE_BATTERY, TYPE_IOS, TYPE_ICLOUD, TYPE_DIRECT_EXTRACTING_APPS,
     * TYPE_DIRECT_RESTORING) get an empty text.
     */
    private String getNotificationText(NotificationType type) {
        String notificationText = "";
        switch (type) {
            case TYPE_DIRECT_PREPARING:
            case TYPE_DIRECT_EXTRACTING:
            case TYPE_IOS_PREPARING:
            case TYPE_ICLOUD_PREPARING:
                notificationText = sContext.getString(R.string.transfer_title_preparing);
                break;
            case TYPE_DIRECT_READY_FOR_TRANSFER:
            case TYPE_APPLICATION_LIST:
            case TYPE_IOS_READY_TO_RESTORE:
            case TYPE_ICLOUD_READY_TO_RESTORE:
            case TYPE_DEFAULT_SMS_APP_REQUEST:
            case TYPE_DEFAULT_SMS_APP_REQUEST_DIALOG:
            case TYPE_DEFAULT_PHONE_APP_REQUEST:
            case TYPE_DEFAULT_PHONE_APP_REQUEST_DIALOG:
                notificationText = sContext.getString(R.string.transfer_title_ready_for);
                break;
            case TYPE_DIRECT_TRANSFER:
            case TYPE_IOS_RESTORING:
            case TYPE_ICLOUD_RESTORING:
                notificationText = sContext.getString(R.string.transfer_title_in_progress);
                break;
            case TYPE_BATTERY_LOW:
                notificationText = sContext.getString(
                        R.string.xt_extract_alert_battery_error_title);
                break;
            case TYPE_BATTERY_LOW_ALERT:
                notificationText = sContext.getString(R.string.transfer_cancelled_warning);
                break;
            case TYPE_IOS_COMPLETED:
            case TYPE_ICLOUD_COMPLETED:
                notificationText = sContext.getString(R.string.sender_receiver_transfer_done_title);
                break;
            case TYPE_DEFAULT_SMS_APP_RESET:
                notificationText =
                        sContext.getString(R.string.notification_subtitle_change_sms_app);
                break;
            case TYPE_DEFAULT_PHONE_APP_RESET:
                notificationText =
                        sContext.getString(R.string.notification_subtitle_change_phone_app);
                break;
        }

        return notificationText;
    }

    private String getNotificationTitle(boolean isSender, NotificationType type,
            ContentProgressResult contentProgressResult) {
        // Types without a case keep the app name as their title.
        int messageId = R.string.app_name_for_xt2_app_ui;
        switch (type) {
            case TYPE_DIRECT_TRANSFER:
                // A sender in direct transfer keeps the app name; only the receiver gets the
                // in-progress screen title.
                if (isSender) {
                    break;
                }
                messageId = R.string.transfer_in_progress_screen_title;
                break;
            case TYPE_DIRECT_EXTRACTING_APPS:
                messageId = R.string.transfer_title_preparing;
                break;
            case TYPE_DIRECT_RESTORING:
                messageId = R.string.restore_in_progress_first_message;
                break;
            case TYPE_BATTERY_LOW:
                messageId = R.string.transfer_cancelled;
                break;
            case TYPE_BATTERY_LOW_ALERT:
                messageId = R.string.charge_your_device;
                break;
            case TYPE_DEFAULT_SMS_APP_RESET:
                messageId = R.string.notification_title_change_sms_app;
                break;
            case TYPE_DEFAULT_PHONE_APP_RESET:
                messageId = R.string.notification_title_change_phone_app;
                break;
        }

        return sContext.getString(messageId);
    }

    @SuppressLint("InlinedApi")
    private PendingIntent getPendingIntent(NotificationType type, boolean isSender) {
        Intent intent;

        switch (type) {
            case TYPE_DIRECT_PREPARING:
                intent = new Intent(sContext, isSender ? SenderExtractionActivity.class :
                        ReceiverWaitingTransferActivity.class);
                break;
            case TYPE_DIRECT_EXTRACTING_APPS:
            case TYPE_DIRECT_TRANSFER:
            case TYPE_DIRECT_RESTORING:
                intent = new Intent(sContext, isSender ? SenderTransferActivity.class :
                        ReceiverTransferActivity.class);
                break;
            case TYPE_IOS_PREPARING:
            case TYPE_IOS_READY_TO_RESTORE:
            case TYPE_IOS_RESTORING:
                intent = new Intent(sContext, TransferActivity.class);
                break;
            case TYPE_ICLOUD_PREPARING:
            case TYPE_ICLOUD_READY_TO_RESTORE:
            case TYPE_ICLOUD_RESTORING:
                intent = new Intent(sContext, ICloudTransferActivity.class);
                break;
            case TYPE_DIRECT_READY_FOR_TRANSFER:
                intent = new Intent(sContext, isSender ? SenderExtractionActivity.class :
                        ReceiverWaitingTransferActivity.class);
                break;
            case TYPE_DIRECT_EXTRACTING:
                // Only the sender extracts, and its prepare screen reads the role from the extra.
                intent = new Intent(sContext,
                        PrepareDevicesActivity.class).putExtra("isSender", true);
                break;
            case TYPE_APPLICATION_LIST:
                intent = new Intent(sContext, ContentItemListActivity.class);
                break;
            case TYPE_DEFAULT_SMS_APP_REQUEST:
            case TYPE_DEFAULT_PHONE_APP_REQUEST:
                intent = new Intent(sContext, RequestDefaultAppActivity.class);
                break;
            case TYPE_DEFAULT_SMS_APP_REQUEST_DIALOG:
                // Opens the system prompt asking the user to make this package the default SMS
                // app, instead of one of the app's own screens.
                intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).putExtra(
                        Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, sContext.getPackageName());
                break;
            case TYPE_DEFAULT_PHONE_APP_REQUEST_DIALOG:
                // Same as the SMS case, but for the default dialer prompt.
                intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).putExtra(
                        TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                        sContext.getPackageName());
                break;
            case TYPE_DEFAULT_SMS_APP_RESET:
                intent = new Intent(sContext, ResetDefaultSmsAppActivity.class);
                break;
            case TYPE_DEFAULT_PHONE_APP_RESET:
                intent = new Intent(sContext, ResetDefaultPhoneAppActivity.class);
                break;
            case TYPE_ICLOUD_COMPLETED:
                intent = new Intent(sContext, ICloudTransferCompletedActivity.class);
                break;
            case TYPE_IOS_COMPLETED:
                intent = new Intent(sContext, TransferCompletedActivity.class);
                break;

            default:
                intent = new Intent(sContext, LaunchActivity.class);
        }
        // FLAG_IMMUTABLE stops the app that fires the PendingIntent from changing the intent's
        // fields.
        int notificationFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(sContext, DEFAULT_REQUEST_CODE, intent, notificationFlags);
    }

    /**
     * Records the type and the built notification before posting, so getCurrentNotification and
     * getCurrentNotificationType match what was last shown; the id comes from the type, so a
     * battery or reset type posted here uses its own id rather than ID_TRANSFER.
     */
    private void notify(NotificationType type) {
        mCurrentType = type;
        mCurrentNotification = sTransferNotificationBuilder.build();
        final NotificationManager notificationManager = getNotificationManager();
        notificationManager.notify(getId(mCurrentType), mCurrentNotification);
    }

    /**
     * A null type is ignored, so nothing is built or posted.
     */
    public void showTransferNotification(NotificationType type,
            boolean isSender) {

        if (type == null) {
            return;
        }

        // The returned builder is not stored because it is the shared builder, already changed in
        // place.
        getNotificationBuilder(type, isSender, getNotificationText(type),
                getPendingIntent(type, isSender));

        notify(type);
    }

    /**
     * Same as showTransferNotification but with caller-supplied text and without the null check;
     * synchronized on this instance, while progress updates are not.
     */
    public synchronized void showExtractNotification(NotificationType type, boolean isSender,
            String notificationText) {
        sTransferNotificationBuilder = getNotificationBuilder(type, isSender, notificationText,
                getPendingIntent(type, isSender));
        notify(type);
    }

    /**
     * The estimate goes into the subtext when DeviceManager reports N or higher and into the
     * content info otherwise; either field stays on the shared builder until it is replaced.
     */
    private void setEstimatedTimeLeft(long estimatedTime) {
        String notificationTime = sContext.getString(
                R.string.transfer_in_progress_screen_estimated_time,
                TimeEstimationUtil.getNotificationTimeString(sContext, estimatedTime));
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.N)) {
            sTransferNotificationBuilder.setSubText(notificationTime);
        } else {
            sTransferNotificationBuilder.setContentInfo(notificationTime);
        }
    }

    /**
     * The ignoreStatusAndProgress flag bypasses both the time and the progress checks, so a forced
     * call always posts.
     */
    public void updateTransferNotificationProgress(boolean isSender,
            ContentProgressResult contentProgressResult, NotificationType type,
            boolean ignoreTime, boolean ignoreStatusAndProgress) {
        if (contentProgressResult == null) {
            return;
        }

        // Throttle updates unless progress moved (or restarted), or an update is forced.
        if (!(System.currentTimeMillis() - mLastUpdatedMillis >= NOTIFICATION_UPDATE_INTERVAL
                && (contentProgressResult.getTotalProgress() > mTransferProgress
                || contentProgressResult.getTotalProgress() == 0)
                || ignoreStatusAndProgress)) {
            // Example: with mTransferProgress at 40, an update at 40% is dropped, while one at 0%
            // posts if at least 500 ms have passed since the last accepted update.
            return;
        }

        // Updated only for accepted updates, so dropped calls do not push the next allowed time
        // further out.
        mLastUpdatedMillis = System.currentTimeMillis();

        sTransferNotificationBuilder.setSmallIcon(getNotificationIcon())
                .setContentTitle(getNotificationTitle(isSender, type, contentProgressResult))
                .setOngoing(true)
                .setDefaults(getNotificationDefaults(type));

        // Progress above 100 is shown as 100, for example 130 becomes 100.
        mTransferProgress = Math.min(contentProgressResult.getTotalProgress(), 100);
        if (mTransferProgress < 1 && contentProgressResult.getTotalTransferred() > 0) {
            // Make sure we at least show 1% once we have started.
            mTransferProgress = 1;
        }
        // The time estimate is only set once some progress is shown, so a 0% notification keeps
        // whatever subtext the builder already holds.
        if (mTransferProgress > 0) {
            setEstimatedTimeLeft(contentProgressResult.getSecondsLeft());
        }
        updateNotificationProgress(type, isSender, mTransferProgress);
        notify(type);
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        // Sets sContext and a fresh builder before any notification can be built from this
        // broadcast.
        getInstance(aContext);

        // Broadcasts without extras are ignored, since the choice below depends on extras.
        if ((aIntent == null) || (aIntent.getExtras() == null)) {
            return;
        }

        // If both extras are true, only the SMS reset notification is shown; a missing extra reads
        // as false.
        if (aIntent.getExtras().getBoolean("defaultSmsAppNotification", false)) {
            showTransferNotification(NotificationType.TYPE_DEFAULT_SMS_APP_RESET, false);
        } else if (aIntent.getExtras().getBoolean("defaultPhoneAppNotification")) {
            showTransferNotification(NotificationType.TYPE_DEFAULT_PHONE_APP_RESET, false);
        }
    }

    public Notification getCurrentNotification() {
        return mCurrentNotification;
    }

    /**
     * Falls back to ID_TRANSFER when nothing is recorded, for example after hideNotification.
     */
    public int getCurrentNotificationId() {
        return mCurrentType == null ? ID_TRANSFER : getId(mCurrentType);
    }

    public NotificationType getCurrentNotificationType() {
        return mCurrentType;
    }

    /**
     * Opens the given activity class on tap; since the request code is 0 and the flags update the
     * current intent, the same class reuses one PendingIntent.
     */
    public void showBatteryNotification(NotificationType type,
            boolean isSender, Class<?> cls) {
        showBatteryNotification(type,
                PendingIntent.getActivity(sContext, DEFAULT_REQUEST_CODE,
                        new Intent(sContext, cls),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), isSender);
    }

    /**
     * Uses its own builder, so it leaves the shared transfer builder and the recorded current type
     * and notification untouched, and getCurrentNotification never returns it.
     */
    private void showBatteryNotification(NotificationType type,
            PendingIntent contentIntent, boolean isSender) {
        final String message = getNotificationText(type);

        // Not set ongoing, unlike transfer notifications, so the user can dismiss it.
        Notification.Builder notBuilder = new Notification.Builder(sContext)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(contentIntent)
                .setDefaults(getNotificationDefaults(type))
                .setContentTitle(getNotificationTitle(isSender, type, null))
                .setContentText(message).setTicker(message);

        // Needed here because this builder is new; the shared builder already got its channel in
        // getInstance.
        setNotificationChannelIfAvailable(notBuilder);
        Notification notification = notBuilder.build();
        final NotificationManager notificationManager = getNotificationManager();
        notificationManager.notify(getId(type), notification);
    }

    private static void setNotificationChannelIfAvailable(Notification.Builder notificationBuilder) {
        // Only applied when DeviceManager reports notification channels as available; otherwise
        // the builder is used with no channel.
        if (DeviceManager.isNotificationChannelAvailable()) {
            NotificationHelper.setNotificationChannel(notificationBuilder,
                    "xt2_channel");
        }
    }

    /**
     * Cancels the id for the given type but always clears the recorded current state, even when
     * the type's id differs from the one last posted.
     */
    public void hideNotification(NotificationType notificationType) {
        NotificationManager notificationManager = getNotificationManager();

        notificationManager.cancel(getId(notificationType));
        mCurrentType = null;
        mCurrentNotification = null;
    }

    /**
     * Writes the percentage into the content text and a determinate bar with maximum 100, for
     * example 37 gives a bar at 37 of 100; the tap target is recomputed from the type so it
     * follows the current phase.
     */
    private void updateNotificationProgress(NotificationType type, boolean isSender,
            int progress) {
        String notificationText = sContext.getString(R.string.xt_cloud_upload_in_progress_screen_uploading_content_percent,
                Integer.toString(progress));
        sTransferNotificationBuilder.setContentText(notificationText)
                .setContentIntent(getPendingIntent(type, isSender))
                .setProgress(100, progress, false);
    }
}
