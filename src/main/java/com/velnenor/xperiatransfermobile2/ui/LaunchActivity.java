/*
 * Forwards every launch to CompatibilityCheckerActivity and finishes. The new intent carries none
 * of this activity's extras or action, so moveToNext there sees a launcher start that opens
 * WelcomeActivity and is recorded as coming from the home icon.
 */
package com.velnenor.xperiatransfermobile2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The starting activity, which forwards to CompatibilityCheckerActivity.
 */
public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, CompatibilityCheckerActivity.class);
        startActivity(intent);
        finish();
    }
}
