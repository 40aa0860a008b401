/*
 * Shows a non-cancelable dialog with a given title and text and one OK button, which passes
 * BUTTON_POSITIVE to the caller's listener and then dismisses; build must run before the dialog is
 * shown.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

public class UnlockiPhoneDialog extends SonyDialogBase {

    public UnlockiPhoneDialog build(Activity activity,
                                    final String title,
                                    final String text,
                                    final DialogInterface.OnClickListener clickListener) {
        initView(activity);

        setTitle(title);
        setText(text);
        setPositiveButton(android.R.string.ok, clickListener);
        setCancelable(false);
        return this;
    }
}
