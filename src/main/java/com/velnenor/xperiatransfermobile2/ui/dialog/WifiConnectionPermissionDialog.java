/*
 * Shows a note with one OK button that hands BUTTON_POSITIVE to the caller's listener and then
 * dismisses; it differs from the cable variant only in its body text.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;

public class WifiConnectionPermissionDialog extends SonyDialogBase {
    public WifiConnectionPermissionDialog build(Activity activity,
                                              final DialogInterface.OnClickListener clickListener) {
        initView(activity);
        setTitle(R.string.dialog_title_note);
        setText(R.string.allow_location_and_storage_permission_for_wireless);
        setPositiveButton(R.string.ok_button, clickListener);
        // With outside touches also blocked in onCreateDialog, the OK button is the only way to
        // close the dialog.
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
