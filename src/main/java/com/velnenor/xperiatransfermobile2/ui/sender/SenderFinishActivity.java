/*
 * Finishing is blocked while this app is still the default phone app.
 */
package com.velnenor.xperiatransfermobile2.ui.sender;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.RateThisAppDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.RestoreDefaultAppDialog;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

public class SenderFinishActivity extends TransitionActivity {

    private void displayRateThisAppDialog() {
        // The rating dialog is skipped when the customization selects the MLC store.
        if (!CustomizationManager.shouldUseMlcStore(this)) {
            displayDialog(new RateThisAppDialog().build(SenderFinishActivity.this));
        }
    }

    @Override
    protected int getCurrentStep() {
        // Reports the total step count, which marks this screen as the last step.
        return XTPreferences.getTotalStepsCount(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for the default-phone-app request is handled. If the app is still the
        // default, onFinish runs again and shows the restore dialog again; otherwise nothing
        // happens until the user finishes.
        if (requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP) {
            if (ConversationUtil.isDefaultPhoneApp(getApplicationContext())) {
                onFinish(null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender_finish);
        updateActionBar();
        disableGoingBackFromActionBar();
        // Both conditions must hold: not a test build, and the intent carries
        // EXTRA_DISPLAY_RATE_DIALOG set to true (the default is false).
        if (!XTConstants.TEST_VERSION && getIntent().getBooleanExtra(
                        "EXTRA_DISPLAY_RATE_DIALOG", false)) {
            displayRateThisAppDialog();
        }
        ((TransferApplication) getApplication()).clearData();
    }

    @Override
    public void onFinish(View view) {
        // The same check gates finishing: while it holds, the restore dialog opens with the
        // request code that onActivityResult looks for.
        if (ConversationUtil.isDefaultPhoneApp(getApplicationContext())) {
            displayDialog(new RestoreDefaultAppDialog()
                    .build(this, ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP));
        } else {
            ((TransferApplication) getApplicationContext()).disablePhoneActivity();
            super.onFinish(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reminder is rescheduled on every resume using the current default-phone-app state,
        // so a change made in system settings is picked up.
        ConversationUtil.scheduleDefaultPhoneAppReminder(getApplicationContext(),
                ConversationUtil.isDefaultPhoneApp(this));
    }

    @Override
    public void onBackPressed() {
        // This is to avoid back button press
    }

}
