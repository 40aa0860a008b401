package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Asks the sender to unplug the USB cable once the content has been prepared while the phone was
 * still connected to a USB host. It has no buttons and cannot be cancelled: the caller dismisses
 * it when the cable is unplugged.
 */
public class UsbReconnectDialog extends SonyDialogBase {

    public UsbReconnectDialog build(Activity activity) {
        initView(activity);
        setTitle(R.string.usb_reconnect_dialog_title);
        setText(R.string.usb_reconnect_dialog_body);
        // There is no button, so back must not close it either; otherwise the user could get past
        // it with the cable still plugged in.
        setCancelable(false);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside must not close it, so only the caller dismisses it once the cable is
        // unplugged.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
