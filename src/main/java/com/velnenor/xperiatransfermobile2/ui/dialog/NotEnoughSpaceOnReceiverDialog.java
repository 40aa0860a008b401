/*
 * Builds a non-cancelable alert saying the receiving device lacks space, and its single OK button
 * runs the caller's listener.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

public class NotEnoughSpaceOnReceiverDialog extends SonyDialogBase {

    public NotEnoughSpaceOnReceiverDialog build(Activity activity,
                                                DialogInterface.OnClickListener clickListener) {
        initView(activity);
        setTitle(R.string.xt_extract_alert_not_enough_space_title);
        setText(R.string.xt_extract_alert_not_enough_space_body);
        setPositiveButton(android.R.string.ok, clickListener);

        // Back cannot close this dialog, so OK is the only way out.
        setCancelable(false);

        return this;
    }
}
