package com.velnenor.xperiatransfermobile2.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;

import java.util.List;

/**
 * Conversation utilities.
 */
public class ConversationUtil {

    /**
     * 30 minutes in milliseconds, which is 30 * 60 * 1000 = 1,800,000.
     */
    private static final int DELAY_APP_NOTIFICATION = 30 * 60 * 1000;

    /**
     * Request codes tell apart the results of the default-app activities, so the three values must
     * stay distinct.
     */
    public static final int REQUEST_CODE_DEFAULT_SMS_APP = 1478;

    public static final int REQUEST_CODE_DEFAULT_PHONE_APP = 1479;

    public static final int REQUEST_CODE_DEFAULT_SMS_AND_PHONE_APP = 1480;

    private ConversationUtil() { }

    /**
     * Check if call log is checked for transfer.
     *
     * @param application The application context.
     * @return True if call log is checked for transfer, false otherwise.
     */
    public static boolean isCallLogSetForTransfer(Application application) {
        ContentDatabase contentDatabase =
                ((TransferApplication)application).getContentDatabase();
        List<ContentInformation> content =
                contentDatabase.getContent(ContentDatabase.ObserverType.TRANSFER);

        for (ContentInformation contentInformation : content) {
            if (contentInformation.getContentType() == Content.CALL_LOG
                    && contentInformation.isSelectedAndTransferable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if conversations is set to transfer.
     *
     * @param application The application context.
     * @return True if conversations is set to be transferred.
     */
    public static boolean isConversationSetForTransfer(Application application) {
        ContentDatabase contentDatabase =
                ((TransferApplication)application).getContentDatabase();
        List<ContentInformation> content =
                contentDatabase.getContent(ContentDatabase.ObserverType.TRANSFER);

        for (ContentInformation contentInformation : content) {
            if (contentInformation.getContentType() == Content.CONVERSATIONS
                    && contentInformation.isSelectedAndTransferable()) {
                return true;
            }
        }
        return false;
    }

    /** Check if our app is the default phone app.
     * @param context The application context.
     * @return True if default, false otherwise.
     */
    public static boolean isDefaultPhoneApp(Context context) {
        boolean isDefault = false;
        TelecomManager manager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // Below the S target level this always reports false, whatever dialer is the default.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.S)) {
            isDefault = context.getPackageName().equals(manager.getDefaultDialerPackage());
        }
        return isDefault;
    }

    /** Check if our app is the default SMS app.
     * @param context The application context.
     * @return True if default, false otherwise.
     */
    public static boolean isDefaultSmsApp(Context context) {
        // On Q and higher, holding the SMS role also counts, even when the package query
        // disagrees.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.Q)) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context))
                    || roleManager.isRoleHeld(RoleManager.ROLE_SMS);
        } else if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.KITKAT)) {
            return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
        }
        return false;
    }

    /**
     * Reset calling default application.
     *
     * @param activity the running activity.
     * @param requestCode request code of the calling activity.
     */

    public static void requestResetDefaultApp(Activity activity, int requestCode) {
        String defaultPhoneApp = XTPreferences.getDefaultPhoneApplication(activity);
        String defaultSMSApp = XTPreferences.getDefaultSmsApplication(activity);

        Intent intent;
        if (requestCode == REQUEST_CODE_DEFAULT_PHONE_APP) {
            intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, defaultPhoneApp);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else if (requestCode==REQUEST_CODE_DEFAULT_SMS_APP) {
            // Above P the old change-default SMS action is not used, and the default apps settings
            // screen opens instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            } else {
                intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            }
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSMSApp);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            //Just open default app settings.
            intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, defaultPhoneApp);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSMSApp);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Schedule or cancel the default phone app reminder.
     *
     */
    public static void scheduleDefaultPhoneAppReminder(Context context, boolean start) {
        // The type set here separates the phone and SMS reminder intents, so their PendingIntents
        // stay distinct even though both use request code 0.
        Intent intent = new Intent(context, NotificationHandler.class);
        intent.setType("phone_alarm");
        intent.putExtra("defaultPhoneAppNotification", true);

        // FLAG_UPDATE_CURRENT makes a second schedule replace the pending alarm, and cancelling
        // needs an equal intent to match it.
        PendingIntent reminderIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Elapsed realtime keeps counting through sleep and is not affected by wall-clock changes,
        // which matches ELAPSED_REALTIME_WAKEUP.
        long startTime = SystemClock.elapsedRealtime() + DELAY_APP_NOTIFICATION;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (start) {
            // A one-shot alarm that fires 30 minutes from now and can wake the device.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, reminderIntent);
        } else {
            alarmManager.cancel(reminderIntent);
        }
    }

    /**
     * Schedule or cancel the default SMS app reminder.
     *
     */
    public static void scheduleDefaultSmsAppReminder(Context context, boolean start) {
        // The "sms_alarm" type keeps this PendingIntent separate from the phone reminder.
        Intent intent = new Intent(context, NotificationHandler.class);
        intent.setType("sms_alarm");
        intent.putExtra("defaultSmsAppNotification", true);

        PendingIntent reminderIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long startTime = SystemClock.elapsedRealtime() + DELAY_APP_NOTIFICATION;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (start) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, reminderIntent);
        } else {
            alarmManager.cancel(reminderIntent);
        }
    }

    /**
     * Sets the running app as default phone.
     *
     * @param activity    the running activity.
     * @param requestCode request code of the calling activity.
     */

    @TargetApi(Build.VERSION_CODES.Q)
    public static void setAsDefaultPhoneApp(Activity activity, int requestCode) {
        TransferApplication application = (TransferApplication) activity.getApplicationContext();
        // The phone activity is enabled before the role request, because the system only offers
        // the dialer role to apps that have the needed components.
        application.enablePhoneActivity();

        TelecomManager manager = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);

        // The current dialer is saved first so that requestResetDefaultApp can restore it later.
        XTPreferences.saveDefaultPhoneApplication(activity, manager.getDefaultDialerPackage());
        RoleManager roleManager = activity.getSystemService(RoleManager.class);
        // The role request is skipped when the role is unavailable or already held, so no result
        // comes back for the request code.
        if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_DIALER) &&
            !roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
            Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Sets the running app as default SMS.
     *
     * @param activity the running activity.
     * @param requestCode request code of the calling activity.
     */

    @TargetApi(Build.VERSION_CODES.Q)
    public static void setAsDefaultSmsApp(Activity activity, int requestCode) {
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.KITKAT)) {
            TransferApplication application = (TransferApplication)activity.getApplicationContext();
            // Message receivers are enabled first, because the system only offers the SMS default
            // to apps that declare them.
            application.enableMessageReceivers();

            // The previous SMS app is saved so it can be restored after the transfer.
            XTPreferences.saveDefaultSmsApplication(activity, Telephony.Sms.getDefaultSmsPackage(activity));

            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.Q)) {
                RoleManager roleManager = activity.getSystemService(RoleManager.class);
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS) &&
                    !roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                    Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                    activity.startActivityForResult(intent, requestCode);
                }
            } else {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Check if current state requires requesting default phone app during restore.
     * @param application application context.
     * @return boolean value of the need to reqeust default phone status.
     */
    public static boolean shouldRequestDefaultPhoneAppPermission(Application application) {
        // The S target level check is part of the call-log flag, so on lower targets the phone app
        // is never requested.
        return shouldRequestDefaultPhoneAppPermission(
            application, isCallLogSetForTransfer(application)
            && DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.S));
    }

    /**
     * Check if current state requires requesting default sms app during restore.
     * @param application application context.
     * @return boolean value of the need to request default sms status.
     */
    public static boolean shouldRequestDefaultSmsAppPermission(Application application) {
        return shouldRequestDefaultSmsAppPermission(
            application, isConversationSetForTransfer(application));
    }

    /**
     * Check if current state requires requesting default sms app during restore.
     * @param application application context.
     * @return boolean value of the need to request default sms status.
     */
    public static boolean shouldRequestDefaultSmsAppPermission(
        Application application, boolean hasConversations) {
        // A request is needed only when restoring through content providers, conversations are
        // selected, and this app is not already the SMS default.
        return DeviceManager.shouldUseContentProvidersForRestore(application.getApplicationContext())
            && hasConversations
            && !ConversationUtil.isDefaultSmsApp(application.getApplicationContext());
    }

    /**
     * Check if current state requires requesting default phone app during restore.
     * @param application application context.
     * @param hasCallLog boolean value. true if call log is set for transfer.
     * @return boolean value of the need to reqeust default phone status.
     */
    public static boolean shouldRequestDefaultPhoneAppPermission(
        Application application, boolean hasCallLog) {
        return DeviceManager.shouldUseContentProvidersForRestore(application.getApplicationContext())
            && hasCallLog
            && !ConversationUtil.isDefaultPhoneApp(application.getApplicationContext());
    }
}
