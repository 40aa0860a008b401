/*
 * Builds a confirmation dialog showing the name of the device about to be connected, with Connect
 * and Cancel buttons. Its own initView replaces the layout. build must call initView before
 * setDeviceName, because setDeviceName reads the view that initView inflated.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;

public class ConfirmConnectingDeviceDialog extends SonyDialogBase {

    private void setDeviceName(String name) {
        TextView deviceNameTextField = view.findViewById(R.id.device_name);
        deviceNameTextField.setText(name);
        deviceNameTextField.setVisibility(View.VISIBLE);
    }

    public ConfirmConnectingDeviceDialog build(Activity activity, String deviceName,
                                               DialogInterface.OnClickListener onClickListener) {

        initView(activity);

        setTitle(R.string.dialog_title_confirmation);
        setText(R.string.wireless_connect_device_confirmation_dialog_body);
        setDeviceName(deviceName);
        setPositiveButton(R.string.connect_button, onClickListener);
        // Both buttons share one listener, so only the which value it receives tells connect from
        // cancel.
        setNegativeButton(android.R.string.cancel, onClickListener);
        return this;
    }

    @Override
    public void initView(Activity activity) {
        view = activity.getLayoutInflater()
                .inflate(R.layout.confirm_connection_dialog, null);
    }
}
