/*
 * Builds a non-cancelable alert about location being off, in one of two forms chosen by the
 * caller. With shouldGoToSettings set, the positive button opens the system location settings
 * screen and the negative button cancels. Otherwise a single OK button cancels the dialog and
 * finishes the passed activity. build has to run before the dialog is shown, because
 * onCreateDialog only adjusts the dialog that the base class creates.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.velnenor.xperiatransfermobile2.R;

public class LocationDisabledDialog extends SonyDialogBase {

    public LocationDisabledDialog build(final Activity activity, int stringResource,
                                        boolean shouldGoToSettings) {
        initView(activity);
        setTitle(R.string.wifi_direct_not_available_due_to_location_dialog_title);
        setText(stringResource);
        if (shouldGoToSettings) {
            setPositiveButton(R.string.go_to_settings_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
            setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        } else {
            setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // The captured activity is finished as well, so closing this form also closes
                    // the screen behind it.
                    activity.finish();
                }
            });
        }
        // This works together with setCanceledOnTouchOutside in onCreateDialog, so neither back
        // nor an outside tap can close the dialog; only its buttons can.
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
