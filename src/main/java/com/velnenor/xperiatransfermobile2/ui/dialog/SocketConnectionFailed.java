package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Connection failure alert. Every key press is sent to the OK listener.
 */
public class SocketConnectionFailed extends SonyDialogBase {

    private DialogInterface.OnClickListener mClickListener;

    public SocketConnectionFailed build(Activity activity,
                                        int titleResId,
                                        int textResId,
                                        DialogInterface.OnClickListener clickListener) {
        initView(activity);
        setTitle(titleResId);
        setText(textResId);
        setPositiveButton(android.R.string.ok, clickListener);
        // Kept for the key listener. It is null after the dialog is recreated.
        mClickListener = clickListener;

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // This fires on both key down and key up, so the OK listener runs on key up
                // only. Without a listener, default key handling applies.
                if (mClickListener == null) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    mClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                return true;
            }
        });

        return dialog;
    }
}
