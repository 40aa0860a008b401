/*
 * Builds an OK dialog saying the device is incompatible, using the MLC-store wording when
 * CustomizationManager.shouldUseMlcStore is true. build stores the OK listener so that the key
 * listener from onCreateDialog can run it when back is released. Outside touches are also ignored.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;

public class IncompatibleWithXtmDialog extends SonyDialogBase {

    /**
     * When this is null, back is still consumed but does nothing, so the dialog stays open.
     */
    private DialogInterface.OnClickListener mOkClickListener;

    public IncompatibleWithXtmDialog build(Activity activity,
            DialogInterface.OnClickListener listener) {
        initView(activity);

        setTitle(R.string.incompatible_with_xtm_dialog_title);
        if (CustomizationManager.shouldUseMlcStore(activity.getApplicationContext())) {
            setText(R.string.incompatible_with_xtm_dialog_body_for_mlc);
        } else {
            setText(R.string.incompatible_with_xtm_dialog_body);
        }
        setPositiveButton(android.R.string.ok, listener);

        mOkClickListener = listener;

        return this;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Ignore the back button key event by consuming it - it should not cancel the dialog
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mOkClickListener != null) {
                        // The listener gets KEYCODE_BACK as which instead of a button constant,
                        // and only on the release. Other keys return false and keep their default
                        // handling.
                        mOkClickListener.onClick(dialog, keyCode);
                    }
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

}
