/*
 * Fills a dialog with the app name as title, a closing message and one close button that calls the
 * caller's listener, then turns cancelling off.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Non-cancelable dialog telling the user that the app is closing
 */
public class CloseXT2Dialog extends SonyDialogBase {
    /**
     * Returns this, so a caller can build and use the dialog in one expression.
     */
    public CloseXT2Dialog build(Activity activity, DialogInterface.OnClickListener listener) {
        initView(activity);
        setTitle(R.string.app_name_for_xt2_app_ui);
        setText(R.string.closing_description);
        setPositiveButton(R.string.close_button, listener);
        setCancelable(false);
        return this;
    }
}
