package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Asks the receiver on a CTA device to confirm that the app may write messages to this phone
 * before the default SMS app request. OK goes on with the request screen; Cancel leaves it the
 * same way as refusing the request does (the activity's back handling).
 */
public class ConfirmSmsWritePermissionDialog extends SonyDialogBase {

    /**
     * activity is final because Cancel's listener calls back into it when clicked.
     */
    public ConfirmSmsWritePermissionDialog build(final Activity activity) {
        initView(activity);
        setTitle(R.string.dialog_title_note);
        setText(R.string.confirm_sms_write_permission_dialog_body);
        // The empty listener makes OK only close the dialog; the default SMS app request then goes
        // on.
        setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel goes through the activity's back handling, so it ends the same way as
                // refusing the request.
                activity.onBackPressed();
            }
        });
        // Back would close the dialog without either button's action running.
        setCancelable(false);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside touches are blocked for the same reason.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
