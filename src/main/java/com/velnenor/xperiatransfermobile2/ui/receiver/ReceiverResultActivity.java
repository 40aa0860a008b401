/*
 * Shows the outcome screen after the receiver's import ends. When the import was aborted, it
 * rewrites the title, subtitle and button text, with a separate subtitle for low battery. Leaving
 * the screen goes through onNext, which clears application data and opens a restore dialog while
 * this app still holds the default SMS or phone role. onActivityResult handles the three
 * default-app request codes by disabling message receivers or the phone activity for any role
 * given up, then calls onNext again. Once neither role is held, a completed import opens
 * ReceiverFinishActivity and an aborted one finishes through the base class.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.ui.dialog.RestoreDefaultAppDialog;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

/**
 * Displays the result when the receiver has completed or aborted the import of contents.
 */
public class ReceiverResultActivity extends TransferResultActivity {

    /**
     * True only when the starting intent marked the import as completed; a missing extra reads as
     * false.
     */
    private boolean mImportComplete;
    private boolean mIsBatteryLow;

    /**
     * Fixed position of this screen in the step sequence, returned by getCurrentStep.
     */
    private static final int CURRENT_STEP = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImportComplete = getIntent().getBooleanExtra(
                "EXTRA_IS_IMPORT_COMPLETED", false);
        mIsBatteryLow = getIntent().getBooleanExtra(
                "EXTRA_IS_BATTERY_LOW", false);
        // Clears the SWIPE_FROM_RECENT critical-time flag as soon as the result screen is created.
        IddManager.setCriticalTimeActive(
                IddConstants.CriticalTimeActivities.SWIPE_FROM_RECENT, false);
        // Only the aborted case overrides the texts from the layout; a completed import keeps them
        // as inflated.
        if (!mImportComplete) {
            ((Button)findViewById(R.id.footer_button)).setText(R.string.finish_button);
            ((TextView)findViewById(R.id.transition_title)).
                    setText(R.string.sender_receiver_transfer_aborted_title);
            if (mIsBatteryLow) {
                ((TextView) findViewById(R.id.subtitle)).
                        setText(R.string.battery_not_enough);
            } else {
                ((TextView) findViewById(R.id.subtitle)).
                        setText(R.string.sender_receiver_transfer_aborted_text);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1478: default SMS app, 1479: default phone app, 1480: both
        if (requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP ||
                requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_SMS_AND_PHONE_APP ||
                requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP) {
            // Each role is checked on its own, so giving up only the SMS role disables just the
            // message receivers and leaves the phone activity enabled.
            if (!ConversationUtil.isDefaultSmsApp(getApplicationContext())) {
                ((TransferApplication)getApplicationContext()).disableMessageReceivers();
            }
            if (!ConversationUtil.isDefaultPhoneApp(getApplicationContext())) {
                ((TransferApplication)getApplicationContext()).disablePhoneActivity();
            }
        }
        // Runs for every request code, not only the three above. If both roles have been released,
        // onNext now reaches goToFinishActivity; if not, it shows the dialog again.
        onNext(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reminders are rescheduled on every resume, using whether this app currently holds
        // each default role.
        ConversationUtil.scheduleDefaultSmsAppReminder(getApplicationContext(),
                ConversationUtil.isDefaultSmsApp(this));
        ConversationUtil.scheduleDefaultPhoneAppReminder(getApplicationContext(),
                ConversationUtil.isDefaultPhoneApp(this));
    }

    public void onNext(View view) {
        // Runs on every call, including the repeated calls that follow each dialog result.
        cleanUp();
        // The request code is chosen by the roles still held: both roles give the combined code, a
        // single role gives that role's code, and no role goes straight to the finish step. For
        // example, holding only the phone role skips the first two branches and uses
        // REQUEST_CODE_DEFAULT_PHONE_APP.
        if (ConversationUtil.isDefaultSmsApp(getApplicationContext()) &&
                ConversationUtil.isDefaultPhoneApp(getApplicationContext())) {
            displayDialog(new RestoreDefaultAppDialog().
                    build(this, ConversationUtil.REQUEST_CODE_DEFAULT_SMS_AND_PHONE_APP));
        } else if (ConversationUtil.isDefaultSmsApp(getApplicationContext())) {
            displayDialog(new RestoreDefaultAppDialog().
                    build(this, ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP));
        } else  if (ConversationUtil.isDefaultPhoneApp(getApplicationContext())) {
            displayDialog(new RestoreDefaultAppDialog().
                    build(this, ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP));
        } else {
            goToFinishActivity();
        }
    }

    /**
     * Clears the transferred data held by the application.
     */
    private void cleanUp() {
        ((TransferApplication)getApplication()).clearData();
    }

    /**
     * Display ReceiverFinishActivity.
     */
    private void goToFinishActivity() {
        // A completed import always passes true as the rate-dialog extra, and this activity
        // finishes itself. An aborted import skips the all-done screen and ends through the base
        // onFinish.
        if (mImportComplete) {
            startActivity(new Intent(this, ReceiverFinishActivity.class).putExtra(
                    "EXTRA_DISPLAY_RATE_DIALOG", mImportComplete));
            finish();
        } else {
            onFinish(null);
        }
    }

    @Override
    protected int getCurrentStep() {
        return CURRENT_STEP;
    }
}
