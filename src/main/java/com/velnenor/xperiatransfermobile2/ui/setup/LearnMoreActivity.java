/*
 * Shows the static "Learn more" layout and refreshes the action bar with the inherited helper.
 */
package com.velnenor.xperiatransfermobile2.ui.setup;

import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;

/**
 * The Activity for the "Learn more" screen.
 */
public class LearnMoreActivity extends TransitionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.learn_more_activity);
        updateActionBar();
    }
}
