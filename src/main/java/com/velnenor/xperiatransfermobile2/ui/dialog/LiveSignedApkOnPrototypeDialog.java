/*
 * Builds a dialog asking the user to uninstall, with both buttons sent to one listener. It
 * finishes the host activity whenever the dialog is dismissed.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

public class LiveSignedApkOnPrototypeDialog extends SonyDialogBase {

    public LiveSignedApkOnPrototypeDialog build(Activity activity, DialogInterface.OnClickListener okOnClickListener) {
        initView(activity);

        setTitle(R.string.live_signed_apk_on_prototype_title);

        String body = activity.getString(R.string.live_signed_apk_on_prototype_body_1) + "\n\n"
                + activity.getString(R.string.live_signed_apk_on_prototype_body_2);
        setText(body);

        setPositiveButton(R.string.button_uninstall, okOnClickListener);
        setNegativeButton(android.R.string.cancel, okOnClickListener);

        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The activity closes on any dismissal, whichever button was pressed. The null check skips
        // finishing once the fragment has no activity.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
