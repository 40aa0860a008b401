/*
 * Shows the iMessage reminder as step 3 of the flow. Next opens the finish screen and asks it to
 * show the rating dialog. The other button opens the in-app web view at the deregistration address
 * taken from a string resource.
 */
package com.velnenor.xperiatransfermobile2.ui.setup.ios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.ui.WebViewActivity;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.receiver.ReceiverFinishActivity;

public class IMessageReminderActivity extends TransitionActivity {

    private static final int CURRENT_STEP = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_imessage);
    }

    @Override
    protected int getCurrentStep() {
        return CURRENT_STEP;
    }

    public void onNextClicked(View view) {
        Intent intent = new Intent(this, ReceiverFinishActivity.class);
        // The finish screen is asked to show its rating dialog.
        intent.putExtra("EXTRA_DISPLAY_RATE_DIALOG", true);
        startActivity(intent);
    }

    public void onTurnOffiMessageClick(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("INTENT_EXTRA_WEBVIEW_URL", getString(R.string.imessage_deregister_url));
        startActivity(intent);
    }
}
