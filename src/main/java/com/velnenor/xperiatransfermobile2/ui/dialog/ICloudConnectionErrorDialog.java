package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Reports an iCloud error that ends the session. The caller's OK listener returns to
 * sign-in, so the dialog cannot be cancelled with back.
 */
public class ICloudConnectionErrorDialog extends SonyDialogBase {

    public ICloudConnectionErrorDialog build(Activity activity,
            DialogInterface.OnClickListener listener) {
        initView(activity);
        setTitle(R.string.xt_connection_error_alert_title);
        setText(R.string.icloud_connection_error_dialog_body);
        setPositiveButton(R.string.ok_button, listener);
        // Back would skip the listener and leave the user in an ended session, not back at
        // sign-in.
        setCancelable(false);
        return this;
    }
}
