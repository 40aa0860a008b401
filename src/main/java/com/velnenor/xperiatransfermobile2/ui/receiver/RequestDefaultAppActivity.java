/*
 * Asks the user to make this app the default SMS app, the default phone app, or both, before a
 * transfer continues. onCreate works out which of messages and call log are selected, from
 * IOSContentTypeList for iOS transfers and from ConversationUtil otherwise, and sets the prompt
 * text. On the receiver side it also remembers the current notification and shows a request
 * notification. onEnableApp starts one request through ConversationUtil, and its answer arrives in
 * onActivityResult with the matching request code. That method either chains the second request or
 * calls nextExecute, which moves on to the next screen or backs out.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.ConfirmSmsWritePermissionDialog;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentTypeList;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

/**
 * Activity that requests to become the default Messaging and Calling app.
 */
public class RequestDefaultAppActivity extends TransitionActivity {

    /**
     * Milliseconds that Handler.postDelayed waits in onActivityResult before it starts the second
     * default-app request.
     */
    private final long CHANGE_DEFAULT_APP_DELAY_TIME = 50;

    /**
     * Read from the "transferActivityIntent" extra. It may be null only for iOS transfers, because
     * onCreate throws in every other case.
     */
    private Intent mNextTransferActivity;

    /**
     * Set when a request is launched and cleared in nextExecute. While it is true, onEnableApp
     * ignores taps, so a second request cannot start on top of a pending one.
     */
    private boolean mIsDialogShowing;

    /**
     * Taken from the communication controller. The sender only ever asks for the phone role.
     */
    private boolean mIsSender;

    private boolean mIsSelectedConversation;
    /**
     * The call log counts as selected only when the target SDK is S or higher.
     */
    private boolean mIsSelectedCallLog;

    private TextView mTextView;

    private NotificationHandler mNotificationHandler;

    /**
     * The notification that was showing when this activity opened. showPreviousNotification shows
     * it again when the receiver leaves.
     */
    private NotificationHandler.NotificationType mPreviousNotificationType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_request_default_app);

        mIsSender = ((TransferApplication) getApplication()).getCommunicationController().isSender();
        // iOS transfers read selections from the singleton list. A content type missing from that
        // list counts as not selected.
        if (XTPreferences.isIOSTransfer(getApplicationContext())) {
            IOSContentTypeList contentList = IOSContentTypeList.getInstance();
            IOSContentInformation messages = contentList.get(Content.CONVERSATIONS);
            IOSContentInformation callLog = contentList.get(Content.CALL_LOG);
            mIsSelectedConversation = messages != null && messages.isSelectedForTransfer();
            mIsSelectedCallLog = callLog != null && callLog.isSelectedForTransfer()
                    && DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.S);
        } else {
            mIsSelectedConversation = ConversationUtil.isConversationSetForTransfer(getApplication());
            mIsSelectedCallLog = ConversationUtil.isCallLogSetForTransfer(getApplication())
                    && DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.S);
        }

        // Must run after both selection flags are set, because the chosen text depends on them.
        changeRequestDefaultAppText(mIsSender);

        mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
        // Captured before the request notification replaces it, so that it can be restored later.
        mPreviousNotificationType = mNotificationHandler.getCurrentNotificationType();

        if (!mIsSender) {
            mNotificationHandler.showTransferNotification(NotificationHandler.NotificationType.TYPE_DEFAULT_SMS_APP_REQUEST, false);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mNextTransferActivity = (Intent) extras.getParcelable("transferActivityIntent");
        }
        // A null intent is allowed for iOS transfers because they return a result with setResult
        // instead of starting another activity.
        if (mNextTransferActivity == null && !XTPreferences.isIOSTransfer(getApplicationContext())) {
            throw new IllegalArgumentException("Intent is null! You must send transfer activity that will be"
                    + " started after this activity!");
        }

        // On CTA devices at SDK S or lower, the receiver first sees a dialog about SMS write
        // permission.
        if (!mIsSender && DeviceManager.isCtaDevice(getApplicationContext())
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            displayDialog(new ConfirmSmsWritePermissionDialog().build(this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sender always moves on to the next activity. A cancelled phone request first
        // disables the phone activity.
        if (mIsSender) {
            if (requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP
                    && resultCode == RESULT_CANCELED) {
                ((TransferApplication) getApplicationContext()).disablePhoneActivity();
            }
            startActivity(mNextTransferActivity);
            finish();
        } else {
            // When both are selected, the other role is requested only if exactly one role is held
            // and it is the one just answered. For example, if the SMS request was granted and the
            // phone app is not the default, the phone request follows after 50 ms.
            if (mIsSelectedConversation && mIsSelectedCallLog) {
                if (ConversationUtil.isDefaultSmsApp(getApplicationContext())
                        && !ConversationUtil.isDefaultPhoneApp(getApplicationContext())
                        && requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestChangeDefaultPhoneApp();
                        }
                    }, CHANGE_DEFAULT_APP_DELAY_TIME);
                } else if (!ConversationUtil.isDefaultSmsApp(getApplicationContext())
                        && ConversationUtil.isDefaultPhoneApp(getApplicationContext())
                        && requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestChangeDefaultSmsApp();
                        }
                    }, CHANGE_DEFAULT_APP_DELAY_TIME);
                } else {
                    // Reached when both roles are held, when neither is held, or when the held
                    // role does not match the request code.
                    nextExecute(requestCode);
                }
            } else {
                nextExecute(requestCode);
            }
        }
    }

    /**
     * Decides by the request code and by whether that role is now held. A granted SMS role marks
     * the DEFAULT_SMS_APP critical time as active and then proceeds, and a granted phone role
     * simply proceeds. Any other outcome disables the message receivers and the phone activity,
     * then returns RESULT_CANCELED for iOS or goes back otherwise.
     */
    private void nextExecute(int requestCode) {
        mIsDialogShowing = false;
        if (requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP
                && ConversationUtil.isDefaultSmsApp(getApplicationContext())) {
            IddManager.setCriticalTimeActive(IddConstants.CriticalTimeActivities.DEFAULT_SMS_APP, true);
            startNextActivity(NotificationHandler.NotificationType.TYPE_DEFAULT_SMS_APP_REQUEST);
        } else if (requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP
                && ConversationUtil.isDefaultPhoneApp(getApplicationContext())) {
            startNextActivity(NotificationHandler.NotificationType.TYPE_DEFAULT_PHONE_APP_REQUEST);
        } else {
            ((TransferApplication) getApplicationContext()).disableMessageReceivers();
            ((TransferApplication) getApplicationContext()).disablePhoneActivity();
            if (XTPreferences.isIOSTransfer(getApplicationContext())) {
                showPreviousNotification();
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // onBackPressed restores the previous notification for the receiver before it
                // finishes the activity.
                onBackPressed();
            }
        }
    }

    /**
     * For iOS transfers it reports RESULT_OK and hides the request notification of the given type.
     * Otherwise it restores the previous notification and starts the stored next activity. The
     * activity finishes in both cases.
     */
    private void startNextActivity(NotificationHandler.NotificationType requestNotificationType) {
        if (XTPreferences.isIOSTransfer(getApplicationContext())) {
            setResult(RESULT_OK);
            mNotificationHandler.hideNotification(requestNotificationType);
        } else {
            showPreviousNotification();
            startActivity(mNextTransferActivity);
        }
        finish();
    }

    private void showPreviousNotification() {
        mNotificationHandler.showTransferNotification(mPreviousNotificationType, false);
    }

    @Override
    public void onBackPressed() {
        if (!mIsSender) {
            showPreviousNotification();
        }
        super.onBackPressed();
    }

    // Request change default phone app regardless if the app is the default Messages app for
    // this device is already.
    private void requestChangeDefaultPhoneApp() {
        // Set before the request starts so that taps arriving before the answer are ignored.
        mIsDialogShowing = true;
        ConversationUtil.setAsDefaultPhoneApp(this,
                ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP);
        // Only the receiver shows request notifications.
        if (!mIsSender) {
            mNotificationHandler.showTransferNotification(
                    NotificationHandler.NotificationType.TYPE_DEFAULT_PHONE_APP_REQUEST_DIALOG, false);
        }
    }

    private void requestChangeDefaultSmsApp() {
        mIsDialogShowing = true;
        ConversationUtil.setAsDefaultSmsApp(this,
                ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);
        mNotificationHandler.showTransferNotification(
                NotificationHandler.NotificationType.TYPE_DEFAULT_SMS_APP_REQUEST_DIALOG, false);
    }

    /**
     * The sender always gets the call log text. If the receiver has neither messages nor call log
     * selected, the text from the layout is left unchanged.
     */
    private void changeRequestDefaultAppText(boolean isSender) {
        mTextView = (TextView) findViewById(R.id.request_default_permissions);

        if (isSender) {
            mTextView.setText(R.string.request_default_call_log_permissions);
        } else if (mIsSelectedConversation && mIsSelectedCallLog) {
            mTextView.setText(R.string.request_default_sms_and_call_log_permissions);
        } else if (mIsSelectedCallLog) {
            mTextView.setText(R.string.request_default_call_log_permissions);
        } else if (mIsSelectedConversation) {
            mTextView.setText(R.string.request_default_sms_permissions);
        }
    }

    /**
     * The sender always asks for the phone role. The receiver asks for the SMS role first when
     * messages are selected and this app is not the SMS default, and for the phone role next under
     * the same conditions for the call log. When neither condition holds, the SMS request is made
     * again as the fallback.
     */
    public void onEnableApp(View v) {
        if (mIsDialogShowing) {
            return;
        }
        if (mIsSender) {
            requestChangeDefaultPhoneApp();
        } else {
            if (!ConversationUtil.isDefaultSmsApp(getApplicationContext())
                    && mIsSelectedConversation) {
                requestChangeDefaultSmsApp();
            } else if (!ConversationUtil.isDefaultPhoneApp(getApplicationContext())
                    && mIsSelectedCallLog) {
                requestChangeDefaultPhoneApp();
            } else {
                requestChangeDefaultSmsApp();
            }
        }
    }
}
