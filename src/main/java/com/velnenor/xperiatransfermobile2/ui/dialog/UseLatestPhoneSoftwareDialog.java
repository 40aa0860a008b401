/*
 * Shows a note with Next and go-to-settings buttons that share one listener. The listener tells
 * them apart by its which argument: BUTTON_POSITIVE for Next, BUTTON_NEGATIVE for settings.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

/**
 * A dialog to inform the user about using the latest phone software
 */
public class UseLatestPhoneSoftwareDialog extends SonyDialogBase {

    public UseLatestPhoneSoftwareDialog build(final Activity activity,
        final DialogInterface.OnClickListener clickListener) {
        initView(activity);
        setTitle(R.string.dialog_title_note);
        setText(R.string.use_latest_phone_software_dialog_body);
        setPositiveButton(R.string.next_button, clickListener);
        setNegativeButton(R.string.go_to_settings_button, clickListener);
        return this;
    }
}
