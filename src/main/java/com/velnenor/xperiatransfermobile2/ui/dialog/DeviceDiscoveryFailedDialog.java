package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Reports that Wi-Fi Direct peer discovery failed. Neither back nor outside touches close it, so
 * the caller's OK listener always runs its cleanup.
 */
public class DeviceDiscoveryFailedDialog extends SonyDialogBase {

    public DeviceDiscoveryFailedDialog build(Activity activity,
            DialogInterface.OnClickListener onClickListener) {
        initView(activity);
        setTitle(R.string.xt_connection_failed_alert_title);
        setText(R.string.device_discovery_failed_dialog_body);
        // Uses the platform OK label, unlike the other dialogs, which use R.string.ok_button.
        setPositiveButton(android.R.string.ok, onClickListener);
        // Back would close the dialog and skip the caller's cleanup in onClickListener.
        setCancelable(false);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside touches are blocked for the same reason, so OK is the only way out.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
