package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Tells the user that the iCloud transfer can only start with an internet connection. The
 * transfer screen stays as it is, so the user can connect and start again.
 */
public class ConnectToNetworkToStartTransferDialog extends SonyDialogBase {

    public ConnectToNetworkToStartTransferDialog build(Activity activity,
            DialogInterface.OnClickListener listener) {
        initView(activity);
        setTitle(R.string.xt_connection_error_alert_title);
        setText(R.string.connect_to_network_to_start_transfer_dialog_body);
        // OK runs only the caller's listener. Cancelable is left as is, because the transfer
        // screen stays usable after the dialog closes.
        setPositiveButton(R.string.ok_button, listener);
        return this;
    }
}
