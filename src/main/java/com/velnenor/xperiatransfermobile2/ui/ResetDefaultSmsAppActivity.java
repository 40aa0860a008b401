/*
 * Opening this screen first hides the default-SMS-app reset notification. If the app is still the
 * default SMS app, it passes REQUEST_CODE_DEFAULT_SMS_APP to
 * ConversationUtil.requestResetDefaultApp. onActivityResult checks for that code, acts on the
 * user's choice and finishes.
 */
package com.velnenor.xperiatransfermobile2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;

/**
 * An activity that asks the user to reset the default sms app.
 */
public class ResetDefaultSmsAppActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP) {
            // Default status is read again after the request. If the app is still default, the
            // reminder is rescheduled; if not, TransferApplication disables the message receivers.
            if (ConversationUtil.isDefaultSmsApp(this)) {
                ConversationUtil.scheduleDefaultSmsAppReminder(getApplicationContext(), ConversationUtil.isDefaultSmsApp(this));
            } else {
                ((TransferApplication) getApplicationContext()).disableMessageReceivers();
            }
            // Finishing happens only for this request code, so results with other codes leave the
            // screen open.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationHandler.getInstance(getApplicationContext()).hideNotification(NotificationHandler.NotificationType.TYPE_DEFAULT_SMS_APP_RESET);
        if (ConversationUtil.isDefaultSmsApp(this)) {
            resetDefaultSmsApp();
        }
    }

    private void resetDefaultSmsApp() {
        ConversationUtil.requestResetDefaultApp(this, ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);
    }

}
