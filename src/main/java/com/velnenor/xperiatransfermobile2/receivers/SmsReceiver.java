/*
 * Forwards incoming SMS broadcasts to SmsReceiverService while holding a partial wake lock, and
 * reports when the app stops being the default SMS app. onReceive filters the action, retargets
 * the same intent at the service and calls beginStartingService, which acquires the shared static
 * lock before starting the service. The service is expected to call finishStartingService with its
 * start id, which releases the lock once stopSelfResult accepts that id.
 */
package com.velnenor.xperiatransfermobile2.receivers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Telephony;

import com.velnenor.xperiatransfermobile2.service.SmsReceiverService;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

public class SmsReceiver extends BroadcastReceiver {
    public static final String SMS_RESULT = "result";

    /**
     * Created lazily on first use and shared by all callers; because it is not reference counted,
     * any number of acquires is undone by a single release.
     */
    static PowerManager.WakeLock mStartingService;

    public static synchronized void beginStartingService(Context context, Intent intent) {
        if (mStartingService == null) {
            PowerManager pm = (PowerManager)context
                    .getSystemService(Context.POWER_SERVICE);
            mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "StartingAlertService");
            mStartingService.setReferenceCounted(false);
        }
        mStartingService.acquire();
        context.startService(intent);
    }

    public static synchronized void finishStartingService(Service service, int startId) {
        if (mStartingService != null) {
            // stopSelfResult returns true only when startId is the service's latest start, so the
            // lock stays held while newer starts are still pending.
            if (service != null && service.stopSelfResult(startId)) {
                mStartingService.release();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        TransferLog.d("Intent received: " + intent);
        final String action = intent.getAction();

        if (Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED.equals(action)) {
            if (!intent.getBooleanExtra(Telephony.Sms.Intents.EXTRA_IS_DEFAULT_SMS_APP, false)) {
                IddManager.sendIfCritical(IddConstants.Event.XT2_ERROR,
                        IddConstants.CriticalTimeActivities.DEFAULT_SMS_APP);
            }
            return;
        }

        // Delivered or received SMS are dropped unless this app is the default SMS app, and the
        // sent-message action is dropped in every case.
        if ((!ConversationUtil.isDefaultSmsApp(context) && (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action) ||
                Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action))) ||
                "com.android.mms.transaction.MESSAGE_SENT".equals(action)) {
            return;
        }
        intent.setClass(context, SmsReceiverService.class);
        intent.putExtra(SMS_RESULT, getResultCode());
        beginStartingService(context, intent);
    }

}
