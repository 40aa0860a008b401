/*
 * Builds an OK-only dialog about a signing mismatch whose listener also receives every key event,
 * so the user leaves the dialog only through that listener. build stores the listener in
 * mClickListener, and the key listener set in onCreateDialog reads it.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

public class ExecutionNotAllowedDialogFragment extends SonyDialogBase {

    private DialogInterface.OnClickListener mClickListener;

    public ExecutionNotAllowedDialogFragment build(Activity activity,
            DialogInterface.OnClickListener listener) {

        initView(activity);

        setTitle(R.string.signing_mismatch_dialog_title);
        setText(R.string.signing_mismatched_dialog_user_build_text);
        setPositiveButton(android.R.string.ok, listener);

        mClickListener = listener;

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume every key event so that the back key does not cancel the dialog
                if (mClickListener != null) {
                    // This runs for both the down and the up event of every key, with the key code
                    // as which. One back press therefore calls the listener twice with 4.
                    mClickListener.onClick(dialog, keyCode);
                } else {
                    TransferLog.d("OnClickListener is null, strange!");
                }
                return true;
            }
        });
        return dialog;
    }
}
