package com.velnenor.xperiatransfermobile2.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.google.android.mms.MmsExceptionProxy;
import com.google.android.mms.pdu.DeliveryIndProxy;
import com.google.android.mms.pdu.GenericPduProxy;
import com.google.android.mms.pdu.NotificationIndProxy;
import com.google.android.mms.pdu.PduParserProxy;
import com.google.android.mms.pdu.ReadOrigIndProxy;
import com.velnenor.xperiatransfermobile2.reflection.PduPersisterHelper;
import com.velnenor.xperiatransfermobile2.reflection.SqliteWrapperHelper;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

/**
 * This class acts as a receiver of incoming MMS push messages.
 * It processes the WAP_PUSH notifications and stores the received PDUs
 * in the MMS database.
 */
public class MmsReceiver extends BroadcastReceiver {

    /**
     * Passed on as the subscription when the intent carries none.
     */
    public static final int INVALID_SUBSCRIPTION_ID = -1;

    /**
     * Parsing and database writes run off the main thread.
     */
    private class ReceivePushTask extends AsyncTask<Intent, Void, Void> {
        private Context mContext;

        public ReceivePushTask(Context context) {
            mContext = context;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected Void doInBackground(Intent... intents) {
            Intent intent = intents[0];

            // Get raw PDU push-data from the message and parse it
            byte[] pushData = intent.getByteArrayExtra("data");
            // Without the raw PDU bytes nothing can be stored.
            if (pushData == null) {
                TransferLog.e("Invalid PUSH data: pushData is null");
                return null;
            }

            int subId = intent.getIntExtra("subscription", INVALID_SUBSCRIPTION_ID);
            boolean parseContentDisposition = shouldParseContentDisposition(subId);
            PduParserProxy parser = new PduParserProxy(pushData, parseContentDisposition);
            GenericPduProxy pdu = null;

            // Malformed push data can throw here. It is handled like a null PDU.
            try {
                pdu = parser.parse();
            } catch (RuntimeException e) {
                TransferLog.e("Invalid PUSH data: " + e.getMessage());
                return null;
            }

            if (pdu == null) {
                TransferLog.e("Invalid PUSH data: PDU is null");
                return null;
            }

            int type = pdu.getMessageType();

                try {
                    switch (type) {
                        case 134: // delivery indication
                        case 136: // read-origination indication
                            // -1 means there is no single matching send request, and then the
                            // indication is not stored.
                            long threadId = findThreadId(mContext, pdu, type);
                            if (threadId != -1) {
                                // The associated SendReq exists. To create a thread for the first
                                // transaction, we have to move them to the sent box based on the
                                // threadId.
                                Uri uri = PduPersisterHelper.persist(mContext,
                                        pdu,
                                        Telephony.Mms.Inbox.CONTENT_URI,
                                        true,
                                        false,
                                        null);

                                // Update thread ID for ReadOrigInd & DeliveryInd.
                                updateThreadId(mContext, threadId, uri);
                            }
                            break;
                        case 130: // notification indication
                            // For type 130 the parser's result is cast to a notification
                            // indication. A ClassCastException would land in the RuntimeException
                            // catch below.
                            NotificationIndProxy nInd = (NotificationIndProxy) pdu;
                            // Duplicates are detected by content location. Only new ones are
                            // stored.
                            if (isDuplicateNotification(mContext, nInd)) {
                                TransferLog.d("Skip downloading duplicate message: "
                                        + new String(nInd.getContentLocation()));
                            } else {
                                // Save the received PDU (must be a NOTIFICATION_IND).
                                PduPersisterHelper.persist(mContext, pdu,
                                        Telephony.Mms.Inbox.CONTENT_URI,
                                        true,
                                        false,
                                        null);
                            }
                            break;
                            default:
                                TransferLog.e("Received unrecognized PDU.");
                            }
                }
                catch (MmsExceptionProxy e) {
                    TransferLog.e("Failed to save the data from PUSH: type=" + type, e);
                } catch (RuntimeException e) {
                    // Also caught so that every path ends with the log line below.
                    TransferLog.e("Unexpected RuntimeException.", e);
                }

            TransferLog.d("PUSH Intent processed.");
            return null;
        }
    }

    /**
     * Find the thread ID of the same transaction.
     *
     * @return The thread ID, or -1 if none was found.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static long findThreadId(Context context, GenericPduProxy pdu, int type) {
        String messageId;

        // Type 134 takes its id from a DeliveryInd and anything else from a ReadOrigInd. A PDU of
        // another class yields "", which the query then matches as an empty message id.
        if (type == 134) {
            if (pdu instanceof DeliveryIndProxy) {
                messageId = new String(((DeliveryIndProxy) pdu).getMessageId());
            } else {
                messageId = "";
            }
        } else if (pdu instanceof ReadOrigIndProxy) {
            messageId = new String(((ReadOrigIndProxy) pdu).getMessageId());
        } else {
            messageId = "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(Telephony.Mms.MESSAGE_ID);
        sb.append('=');
        // sqlEscapeString quotes the id and escapes quotes inside it. The selection reads like
        // MESSAGE_ID='id' AND MESSAGE_TYPE=128.
        sb.append(DatabaseUtils.sqlEscapeString(messageId));
        sb.append(" AND ");
        sb.append(Telephony.Mms.MESSAGE_TYPE);
        sb.append('=');
        sb.append(128); // send request

        Cursor cursor = SqliteWrapperHelper.query(context, context.getContentResolver(),
                        Telephony.Mms.CONTENT_URI, new String[] {
                            Telephony.Mms.THREAD_ID
                        },
                        sb.toString(), null, null);

        // A null cursor is treated as no match.
        if (cursor == null) {
            return -1L;
        }

        try {
            // Exactly one row is required. Zero rows or several give -1.
            if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            // Closes the cursor even when returning from inside the try.
            cursor.close();
        }

        return -1L;
    }

    /**
     * Check if it is a duplicate notification.
     *
     * @return True if a message with the same content location is already stored.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isDuplicateNotification(Context context, NotificationIndProxy nInd) {
        byte[] rawLocation = nInd.getContentLocation();

        // A notification without a content location is never a duplicate.
        if (rawLocation != null) {
            String location = new String(rawLocation);
            // The location is bound as an argument, so it needs no escaping.
            String selection = Telephony.Mms.CONTENT_LOCATION + " = ?";
            String[] selectionArgs = new String[] { location };
            Cursor cursor = SqliteWrapperHelper.query(context, context.getContentResolver(),
                            Telephony.Mms.CONTENT_URI, new String[] { Telephony.Mms._ID },
                            selection,
                            selectionArgs, null);

            if (cursor != null) {
                try {
                    // Any stored row with the same location counts, in whatever box it is.
                    if (cursor.getCount() > 0) {
                        return true;
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return false;
    }

    /**
     * Returns whether the android version of the device should parse the content disposition.
     *
     * @param subId the subId
     * @return true if the SDK version is 22 or lower, or if the carrier config allows content disposition
     */
    public static boolean shouldParseContentDisposition(int subId) {
        // From SDK 23 on, the carrier config decides. A missing config or key defaults to true.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            SmsManager manager = SmsManager.getSmsManagerForSubscriptionId(subId);
            Bundle bundle = manager.getCarrierConfigValues();
            return bundle == null || bundle.getBoolean("supportMmsContentDisposition", true);
        }
        return true;
    }

    private static void updateThreadId(Context context, long threadId, Uri uri) {
        // Only the thread id is set. With no selection, only the row at uri changes.
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.THREAD_ID, threadId);
        SqliteWrapperHelper.update(context, context.getContentResolver(),
                uri, values, null, null);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only allow the app if we are default sms app
        if (!ConversationUtil.isDefaultSmsApp(context)) {
            // Push messages are handled only while this app is the default SMS app.
            return;
        }

        final String action = intent.getAction();
        final String type = intent.getType();
        // Both the action and the MMS MIME type must match, or the intent is ignored.
        if (!action.equals(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) ||
                !"application/vnd.wap.mms-message".equals(type)) {
            return;
        }

        TransferLog.d("Received PUSH Intent: " + intent);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "MMS PushReceiver");
        // The timed lock keeps the CPU awake while the task starts. There is no explicit release.
        wakeLock.acquire(5000); // released automatically after 5 seconds

        // onReceive returns before the work is done. execute() queues the task on AsyncTask's
        // default serial executor.
        new ReceivePushTask(context).execute(intent);
    }
}
