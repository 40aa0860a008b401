/*
 * Shows a fixed title and body, then, depending on showSettingsButton, either a button to the
 * system Wi-Fi settings plus cancel, or a single OK that also finishes the activity.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;

public class WifiDisabledDialog extends SonyDialogBase {

    public WifiDisabledDialog build(final Activity activity, boolean showSettingsButton) {
        initView(activity);

        setTitle(R.string.wifi_not_available_dialog_title);
        setText(R.string.wifi_not_available_dialog_body);

        if (showSettingsButton) {
            setPositiveButton(R.string.go_to_settings_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The settings screen is started from the activity, which stays open; the base
                    // dismisses this dialog right after.
                    activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }
            });

            setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
        } else {
            setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    // Without the settings option the activity is finished, so OK here closes both
                    // the dialog and the screen behind it.
                    activity.finish();
                }
            });
        }
        // Applies to both forms: back and outside touches cannot close the dialog, so one of the
        // buttons must be used.
        setCancelable(false);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
