package com.velnenor.xperiatransfermobile2.ui.setup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

/**
 * Dial screen that lets the app hold the dialer role while it writes the call log during a
 * transfer (the role is only offered to apps with such a screen and an in-call service).
 * TransferApplication enables it for that time. A dial request that arrives meanwhile is handed
 * to the dialer that was the default before, so the user can still place calls.
 */
public class DefaultPhoneActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String previousDialer = XTPreferences.getDefaultPhoneApplication(this);
        // Nothing is handed on when no earlier dialer is stored, or when it is this app, because
        // then the dial intent would only come back to this screen.
        if (!TextUtils.isEmpty(previousDialer) && !previousDialer.equals(getPackageName())) {
            // The number, if any, is in the data URI and is passed along; without data the other
            // dialer opens empty.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, getIntent().getData());
            dialIntent.setPackage(previousDialer);
            try {
                startActivity(dialIntent);
            } catch (ActivityNotFoundException e) {
                TransferLog.w("No dial screen in " + previousDialer);
            }
        }
        // Always finished, because the screen has nothing to show.
        finish();
    }
}
