/*
 * Builds a non-cancelable note asking the user to grant the permissions needed to transfer data,
 * and passes the OK click to the caller. onCreateDialog also stops a touch outside the dialog from
 * closing it.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;

public class ContentPermissionDialog extends SonyDialogBase {

    public ContentPermissionDialog build(Activity activity, DialogInterface.OnClickListener okOnClickListener) {

        initView(activity);
        setTitle(R.string.dialog_title_note);
        setText(R.string.allow_necessary_permission_to_transfer_data);
        setPositiveButton(R.string.ok_button, okOnClickListener);
        setCancelable(false);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
