/*
 * Builds a non-cancelable connection error dialog with one OK button. The two-argument build uses
 * the default error body, and the three-argument build lets the caller give another message
 * resource under the same title.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

public class ConnectionInterruptedDialog extends SonyDialogBase {

    public ConnectionInterruptedDialog build(Activity activity, DialogInterface.OnClickListener onClickListener) {
        return build(activity, R.string.xt_connection_error_alert_body, onClickListener);
    }

    public ConnectionInterruptedDialog build(Activity activity, int messageId, DialogInterface.OnClickListener onClickListener) {
        initView(activity);

        setCancelable(false);

        setTitle(R.string.xt_connection_error_alert_title);
        setText(messageId);
        setPositiveButton(android.R.string.ok, onClickListener);
        return this;
    }
}
