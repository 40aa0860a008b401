/*
 * Builds a confirmation for abandoning the running operation, where -1 means the default for the
 * title and for each button label. build keeps the negative listener in a field, and the key
 * listener from onCreateDialog reuses it, so releasing the back key acts like pressing the
 * negative button. The short overload passes -1 for both labels, which gives the platform Yes and
 * No strings.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

public class CancelCurrentOperationDialogFragment extends SonyDialogBase {

    /**
     * Set by build and read only when the back key is released. When it is null, back just cancels
     * the dialog.
     */
    private DialogInterface.OnClickListener mNegativeClickListener;

    public CancelCurrentOperationDialogFragment build(Activity activity, int title, final int message,
                                                      DialogInterface.OnClickListener listener, DialogInterface.OnClickListener negativeListener) {
        return build(activity, title, message, listener, -1, negativeListener, -1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mNegativeClickListener != null) {
                        // The listener gets the key code as its which argument, so for back it
                        // receives KEYCODE_BACK (4) rather than a dialog button constant.
                        mNegativeClickListener.onClick(dialog, keyCode);
                    } else {
                        dialog.cancel();
                    }
                    // Only the release is consumed. The press returns false and is left to the
                    // dialog, so one back press runs this branch once.
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    public CancelCurrentOperationDialogFragment build(Activity activity, int title, final int message,
                                                      DialogInterface.OnClickListener listener, int positiveButtonText,
                                                      DialogInterface.OnClickListener negativeListener, int negativeButtonText) {

        initView(activity);

        // A title of -1 leaves the title unset.
        if (title != -1) {
            setTitle(title);
        }

        setText(message);

        if (positiveButtonText == -1) {
            positiveButtonText = android.R.string.yes;
        }
        setPositiveButton(positiveButtonText, listener);

        if (negativeButtonText == -1) {
            negativeButtonText = android.R.string.no;
        }
        setNegativeButton(negativeButtonText, negativeListener);

        mNegativeClickListener = negativeListener;

        return this;

    }
}
