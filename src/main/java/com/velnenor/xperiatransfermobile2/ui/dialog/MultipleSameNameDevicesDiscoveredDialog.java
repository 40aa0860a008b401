/*
 * Builds a connection-failure alert for when several discovered devices share a name, and the
 * caller's listener handles OK. build does not call setCancelable, so outside taps are blocked
 * only in onCreateDialog.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;

///Dialog shown when same name devices are discovered
public class MultipleSameNameDevicesDiscoveredDialog extends SonyDialogBase {

    public MultipleSameNameDevicesDiscoveredDialog build(Activity activity,
                                                         DialogInterface.OnClickListener listener) {
        initView(activity);
        setTitle(R.string.xt_connection_failed_alert_title);
        setText(R.string.xt_connection_failed_same_name_devices_body);
        // android.R.string.ok is the platform's OK label, not an app string.
        setPositiveButton(android.R.string.ok, listener);

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
