/*
 * Builds a non-cancelable OK dialog asking the user to turn on Bluetooth. The caller's listener
 * receives the OK click, and build must run before the fragment is shown.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

public class ActivateBluetoothDialog extends SonyDialogBase{

    public ActivateBluetoothDialog build(Activity activity, DialogInterface.OnClickListener okOnClickListener) {

        initView(activity);
        setTitle(R.string.activate_bluetooth_title);
        setText(R.string.activate_bluetooth_body);
        setPositiveButton(android.R.string.ok, okOnClickListener);
        setCancelable(false);
        return this;
    }

}
