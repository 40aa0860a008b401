/*
 * Builds an OK dialog saying iCloud cannot be reached. It reuses the connection error title and
 * passes the OK click to the caller's listener.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

public class ICloudNoConnectionDialogFragment extends SonyDialogBase {
    public ICloudNoConnectionDialogFragment build(Activity activity,
            DialogInterface.OnClickListener listener) {
        initView(activity);

        setTitle(R.string.xt_connection_error_alert_title);
        setText(R.string.error_no_icloud_connection);
        setPositiveButton(R.string.ok_button, listener);

        return this;
    }
}
