/*
 * Builds a non-cancelable backup error dialog whose button labels and listeners come from the
 * caller. The positive button is always added and the negative one is optional.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

public class BackupErrorDialog extends SonyDialogBase {

    public BackupErrorDialog build(Activity activity, int positiveButtonStringId,
                                   DialogInterface.OnClickListener positiveOnClickListener,
                                   int negativeButtonStringId,
                                   DialogInterface.OnClickListener negativeOnClickListener) {

        initView(activity);

        setTitle(R.string.backup_error_alert_title);
        setText(R.string.backup_error_alert_body);
        setPositiveButton(positiveButtonStringId, positiveOnClickListener);
        // A second button needs both a non-zero label and a listener, so build(a, okId,
        // okListener, 0, null) gives a dialog with only the positive button.
        if (negativeButtonStringId != 0 && negativeOnClickListener != null) {
            setNegativeButton(negativeButtonStringId, negativeOnClickListener);
        }
        setCancelable(false);

        return this;
    }
}
