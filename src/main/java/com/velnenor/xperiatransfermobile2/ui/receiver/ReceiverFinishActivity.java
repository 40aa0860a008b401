/*
 * Shows the final all-done screen on the receiving device. Creation lays the content out behind
 * the navigation bar, pads it by the system bar heights, disables back navigation, may offer a
 * rating dialog, and clears the application's transfer data. Finishing also clears the shared
 * record of transferred contents before handing off to the base class.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.TransferredContent;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.RateThisAppDialog;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

/**
 * Displays the message when receiver finishes the import of contents.
 */
public class ReceiverFinishActivity extends TransitionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiver_finish);
        // Lets the layout extend under the navigation bar; setVerticalMargin then pushes the
        // content back clear of both bars.
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        setVerticalMargin();
        updateActionBar();
        disableGoingBackFromActionBar();
        // The rate dialog is skipped on test builds, and also when the extra is absent because it
        // defaults to false.
        if (!XTConstants.TEST_VERSION &&
                getIntent().getBooleanExtra("EXTRA_DISPLAY_RATE_DIALOG", false)) {
            displayRateThisAppDialog();
        }
        ((TransferApplication)getApplication()).clearData();
    }

    /**
     * sets the vertical margins of the screen to the status bar and navigation bar heights.
     */
    private void setVerticalMargin() {
        int navigationBarID = getResources()
                .getIdentifier("navigation_bar_height", "dimen", "android");
        int statusBarID = getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, so margins are applied only if
        // a navigation bar height is defined. A missing status bar height becomes a top margin of
        // zero, with the navigation bar height still used as the bottom margin.
        if (navigationBarID > 0) {
            int navigationBarHeight = getResources().getDimensionPixelSize(navigationBarID);
            int statusBarHeight = statusBarID > 0 ? getResources().	getDimensionPixelSize(statusBarID) : 0;
            View allDoneScreen = findViewById(R.id.all_done_screen);
            if (allDoneScreen != null) {
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) allDoneScreen.
                        getLayoutParams();
                param.setMargins(0, statusBarHeight, 0, navigationBarHeight);
            }
        }
    }

    /**
     * Displays dialog to ask the user if they would like to rate this application.
     */
    private void displayRateThisAppDialog() {
        // When shouldUseMlcStore holds, no rating prompt is shown at all.
        if (!CustomizationManager.shouldUseMlcStore(this)) {
            displayDialog(new RateThisAppDialog().build(this));
        }
    }

    @Override
    protected int getCurrentStep() {
        // Returns the total step count as the current step, which places this screen at the end of
        // the flow.
        return XTPreferences.getTotalStepsCount(this);
    }

    /**
     * Left empty so the back button does nothing, which keeps the user on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onFinish(View v) {
        // Empties the shared TransferredContent singleton before delegating, so it no longer holds
        // this run's entries.
        TransferredContent.INSTANCE.clearTransferredContents();
        super.onFinish(v);
    }
}
