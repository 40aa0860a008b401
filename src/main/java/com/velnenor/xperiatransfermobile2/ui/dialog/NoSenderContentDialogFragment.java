package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Dialog telling the user that the sender has no content. Every key press is routed to the same
 * listener as OK.
 */
public class NoSenderContentDialogFragment extends SonyDialogBase {

    private DialogInterface.OnClickListener mClickListener;

    public NoSenderContentDialogFragment build(Activity activity, DialogInterface.OnClickListener clickListener){
        initView(activity);
        setTitle(R.string.no_content_found_title);
        setText(R.string.no_content_found_on_sender_device_text);
        setPositiveButton(R.string.ok_button, clickListener);
        // This is kept for the key listener in onCreateDialog. It must be non-null, or any key
        // press will throw.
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
                // This runs on every key event, but the listener is only called once per key
                // press, on key up, with the positive button as "which".
                // Returning true consumes the key, so back never closes the dialog by itself.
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
