/*
 * Shows the end screen of a cancelled transfer, with back navigation blocked. When the user
 * finishes while the app is still the default phone app, a RestoreDefaultAppDialog is shown
 * instead of the base finish. Its request code, REQUEST_CODE_DEFAULT_PHONE_APP, is handled in
 * onActivityResult. Each onResume reschedules the default-phone-app reminder from the current
 * status.
 */
package com.velnenor.xperiatransfermobile2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.RestoreDefaultAppDialog;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

/**
 * Activity that informs the user that the transfer has been cancelled.
 */
public class TransferCancelledActivity extends TransitionActivity {

    /**
     * The back key is ignored, so the user can only leave this screen through the finish action.
     */
    @Override
    public void onBackPressed() {
        // Do nothing.
    }

    /**
     * Sets the layout and disables going back from the action bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer_cancelled);


        disableGoingBackFromActionBar();
    }

    @Override
    protected int getCurrentStep() {
        // Returns the total step count, which places this screen at the last step of the flow.
        return XTPreferences.getTotalStepsCount(this);
    }

    @Override
    public void onFinish(View view) {
        // Finishing is held back while the app is the default phone app. The dialog is built with
        // the same request code that onActivityResult checks.
        if (ConversationUtil.isDefaultPhoneApp(getApplicationContext())) {
            displayDialog(new RestoreDefaultAppDialog().build(this, ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP));
        } else {
            super.onFinish(view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP) {
            if (ConversationUtil.isDefaultPhoneApp(getApplicationContext())) {
                // If the app is still default after the request, onFinish(null) runs again and
                // shows the dialog once more. A null view is passed because no view triggered this
                // call.
                onFinish(null);
            } else {
                ((TransferApplication) getApplicationContext()).disablePhoneActivity();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the scheduled reminder always follows the default status at
        // that moment.
        ConversationUtil.scheduleDefaultPhoneAppReminder(getApplicationContext(), ConversationUtil.isDefaultPhoneApp(this));
    }

}
