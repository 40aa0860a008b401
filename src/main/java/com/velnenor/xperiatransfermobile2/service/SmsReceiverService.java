/*
 * Stores incoming SMS in the system SMS inbox, working off the main thread. onStartCommand wraps
 * each start intent and its startId in a Message for a handler on a background HandlerThread, so
 * onCreate must have built that handler first. For deliver or received actions the handler pulls
 * the message parts from the intent, and insertMessage then takes one of three paths. It drops
 * parts with protocol identifier 0x40, updates a matching inbox row when the replace flag is set,
 * or otherwise inserts a new row. After each non-null intent the handler calls
 * SmsReceiver.finishStartingService with the startId.
 */
package com.velnenor.xperiatransfermobile2.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.receivers.SmsReceiver;
import com.velnenor.xperiatransfermobile2.reflection.SqliteWrapperHelper;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

/**
 * Service to handle incoming SMS when default SMS application is set in app. It
 * handles incoming message and writes to SMS database
 */
public class SmsReceiverService extends Service {

    private static final String TAG = SmsReceiverService.class.getName();

    /**
     * insertMessage compares the first part's protocol identifier with this value and drops such
     * messages without storing them; its doc calls them Type-0.
     */
    private static final int TYPE_ZERO_MSG = 0x40;

    /**
     * Created in onCreate on the background looper; every start intent is processed on this
     * handler's thread.
     */
    private ServiceHandler mServiceHandler;

    /**
     * Kept so onDestroy can quit the background thread's loop.
     */
    private Looper mServiceLooper;

    public static final String MESSAGE_SENT_ACTION = "com.android.mms.transaction.MESSAGE_SENT";

    private final class ServiceHandler extends Handler{

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            TransferLog.d("SmsReceiverService.Handling incoming message: " + msg);
            // arg1 carries the startId that onStartCommand put in, and it is handed back to
            // finishStartingService below.
            int serviceId = msg.arg1;
            Intent intent = (Intent)msg.obj;
            if (intent != null) {
                final String action = intent.getAction();
                // SMS_DELIVER is what the default SMS app gets, and it is the one that stores.
                if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)
                        || Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
                    handleSmsReceived(intent);
                }
                // Called for any non-null intent, including actions that matched neither SMS
                // action, so each such start reports its startId.
                SmsReceiver.finishStartingService(SmsReceiverService.this, serviceId);
            } else {
                // With a null intent nothing is stored and finishStartingService is not called for
                // this startId.
                TransferLog.d("Intent was null, do nothing");
            }
        }
    }

    /**
     * Populate the ContentValues object with message parameters
     * @param message
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private ContentValues extractContentValues(SmsMessage message) {
        // Builds the columns shared by the replace and store paths; "body" is not set here, so
        // each caller adds it from all parts. "date" is the time of storing, not the message's own
        // timestamp, and "read" 0 stores the row as unread.
        ContentValues values = new ContentValues();
        values.put("address", message.getDisplayOriginatingAddress());
        values.put("date", System.currentTimeMillis());
        values.put("protocol", message.getProtocolIdentifier());
        values.put("read", 0);
        // "subject" is written only when the pseudo-subject is non-empty.
        if (message.getPseudoSubject().length() > 0) {
            values.put("subject", message.getPseudoSubject());
        }
        values.put("reply_path_present", message.isReplyPathPresent() ? 1 : 0);
        values.put("service_center", message.getServiceCenterAddress());
        return values;
    }

    /**
     * A long SMS arrives as several parts; their display bodies are joined in array order with no
     * separator, and an empty array gives an empty string.
     */
    public static String getBodyFromMessages(SmsMessage[] msgs) {
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : msgs) {
            body.append(message.getDisplayMessageBody());
        }
        return body.toString();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleSmsReceived(Intent intent) {
        // One intent can hold several parts of the same message, and all of them go to a single
        // insertMessage call.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);

        for (SmsMessage smsMessage : messages) {
            TransferLog.d("Message body: " + smsMessage.getDisplayMessageBody()
                    + " , From: " + smsMessage.getOriginatingAddress()
                    + " , Time: " + smsMessage.getTimestampMillis());
        }

        insertMessage(this, messages);
    }

    /**
     * Handle the incoming message, ignore message of type Type-0 or replace
     * message when it equals to an existing message or store the message as new
     */
    private void insertMessage(Context context, SmsMessage[] msgs) {
        // Only the first part decides the path and supplies the header columns; the later parts
        // add only their text to the body.
        SmsMessage sms = msgs[0];
        if (sms == null) {
            return;
        }

        final int protocolIdentifier = sms.getProtocolIdentifier();
        if (protocolIdentifier == TYPE_ZERO_MSG) {
            TransferLog.d("TP_PID " + protocolIdentifier + ","
                    + "Received Type0 Message, Ignoring It");
        } else if (sms.isReplace()) {
            replaceMessage(context, msgs);
        } else {
            storeMessage(context, msgs);
        }
    }

    /**
     * Replace the inbox message with the same address and protocol, or store
     * the message as new when there is none
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void replaceMessage(Context context, SmsMessage[] msgs) {
        // Only "_id" is read from the result; the other two columns are matched by the selection.
        final String[] sqlColumns = {
                "_id",
                "address",
                "protocol"
        };

        SmsMessage sms = msgs[0];
        if (sms == null) {
            return;
        }
        // Values are built before the query so that the same row content is used whether a match
        // is updated or a new row is inserted.
        ContentValues values = extractContentValues(sms);
        values.put("body", getBodyFromMessages(msgs));

        ContentResolver resolver = context.getContentResolver();
        // Matches inbox rows with the same originating address and protocol. The selection uses
        // getOriginatingAddress, while extractContentValues stores getDisplayOriginatingAddress.
        String sqlSelect = "address = ? AND protocol = ?";
        String address = sms.getOriginatingAddress();
        String protocol = Integer.toString(sms.getProtocolIdentifier());
        String[] sqlSelectArgs = new String[]{address, protocol};

        // No sort order is given, so moveToFirst picks whichever matching row the provider returns
        // first, and only that one row is updated.
        Cursor cursor = SqliteWrapperHelper.query(context, resolver,
                Telephony.Sms.Inbox.CONTENT_URI, sqlColumns,
                sqlSelect, sqlSelectArgs, null);


        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("_id");
                    long messageId = cursor.getLong(columnIndex);

                    // The update targets the row through the general SMS URI plus its id, not
                    // through the inbox URI that was queried.
                    Uri messageUri = ContentUris.withAppendedId(
                            Telephony.Sms.CONTENT_URI, messageId);

                    SqliteWrapperHelper.update(context, resolver, messageUri, values, null, null);

                    // Returning inside try still runs the finally block, so the cursor is closed
                    // and storeMessage is skipped.
                    return;
                }
            } finally {
                cursor.close();
            }
        }
        // Reached when the query gave no cursor or no matching row, so a replace message with
        // nothing to replace is stored as new.
        storeMessage(context, msgs);
    }

    /**
     * Store the message as new message in the database
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void storeMessage(Context context, SmsMessage[] msgs) {
        // Always inserts into the inbox; the type and protocol checks were done by insertMessage.
        ContentValues values = extractContentValues(msgs[0]);
        values.put("body", getBodyFromMessages(msgs));

        Uri inbox = Telephony.Sms.Inbox.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();

        SqliteWrapperHelper.insert(context, resolver, inbox, values);
    }

    @Override
    public void onCreate() {
        TransferLog.d("SmsReceiverService.onCreate");
        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists.
        thread.start();

        mServiceLooper = thread.getLooper();
        if (mServiceLooper != null) {
            mServiceHandler = new ServiceHandler(mServiceLooper);
        }
    }

    @Override
    public void onDestroy() {
        TransferLog.d("SmsReceiverService.onDestroy");
        if (mServiceLooper != null) {
            // Looper.quit ends the background loop and drops messages still queued, so intents not
            // yet handled are not stored.
            mServiceLooper.quit();
        }
        TransferApplication.watch(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TransferLog.d("SmsReceiverService.onStartCommand: " + "startId: " + startId
                + " flags: " + flags
                + " intent.getExtras(): "
                + ((intent == null)?"intent is null" : intent.getExtras()));
        // The intent goes to the background handler so the provider query, update or insert never
        // runs on the main thread.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is used only through start intents.
        return null;
    }
}
