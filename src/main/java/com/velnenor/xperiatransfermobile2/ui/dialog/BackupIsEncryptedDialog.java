/*
 * Builds an OK dialog telling the user that the iOS backup is encrypted. build does not call
 * setCancelable(false), so that setting keeps the base default, and onCreateDialog only turns off
 * closing by an outside touch.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;

public class BackupIsEncryptedDialog extends SonyDialogBase {

    public BackupIsEncryptedDialog build(Activity activity, DialogInterface.OnClickListener onClickListener) {

        initView(activity);

        setTitle(R.string.ios_backup_is_encrypted_alert_title);
        setText(R.string.ios_backup_is_encrypted_alert_body);
        setPositiveButton(android.R.string.ok, onClickListener);

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
