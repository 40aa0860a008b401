/*
 * Closes the app on versions before Lollipop by clearing its task. exitApplication starts this
 * activity as the new root of a cleared task, and onCreate finishes it at once, which leaves the
 * task with no activities. On Lollipop and later both methods only log a warning, and the
 * activity, if started, stays open.
 */
package com.velnenor.xperiatransfermobile2.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

/**
 * Exit activity used to close the application on versions older than
 * Lollipop.
 */
public class ExitActivity extends TransitionActivity {

    /**
     * Exit the application using ExitActivity.
     *
     * @param activity the current activity that will be used for exit.
     */
    public static void exitApplication(TransitionActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransferLog.w("You should not call exitApplication() on L or newer versions of Android use onFinish() in TransitionActivity");
        } else {
            Intent intent = new Intent(activity, ExitActivity.class);
            // CLEAR_TASK works only together with NEW_TASK and removes every activity already in
            // the task; EXCLUDE_FROM_RECENTS keeps the emptied task out of the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("extra_skip_animation", true);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransferLog.w("You should not use ExitActivity on L or newer versions of Android use onFinish() in TransitionActivity");
        } else {
            // Finishing right away removes the last activity left in the cleared task.
            finish();
        }
    }
}
