/*
 * Builds an OK dialog saying the connection failed and passes the OK click to the caller's
 * listener. onCreateDialog stops an outside touch from closing it, while build leaves
 * cancelability at the base default.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;

public class ConnectionFailedDialog extends SonyDialogBase {

    public ConnectionFailedDialog build(Activity activity, DialogInterface.OnClickListener onClickListener) {

        initView(activity);

        setTitle(R.string.xt_connection_failed_alert_title);
        setText(R.string.xt_connection_failed_alert_body);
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
