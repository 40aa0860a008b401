/*
 * Shows a note with one OK button that hands BUTTON_POSITIVE to the caller's listener and then
 * dismisses.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;

public class UsbConnectionPermissionDialog extends SonyDialogBase {
    public UsbConnectionPermissionDialog build(Activity activity,
                                              final DialogInterface.OnClickListener clickListener) {
        initView(activity);
        setTitle(R.string.dialog_title_note);
        setText(R.string.allow_location_and_storage_permission_for_cable);
        setPositiveButton(R.string.ok_button, clickListener);
        // Together with setCanceledOnTouchOutside(false) in onCreateDialog, this leaves the OK
        // button as the only way to close the dialog.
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
