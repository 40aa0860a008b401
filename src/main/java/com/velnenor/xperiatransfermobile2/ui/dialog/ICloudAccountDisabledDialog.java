package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Reports that the Apple ID is disabled, so the sign-in cannot go on. The caller's OK
 * listener returns to sign-in, so the dialog cannot be cancelled with back.
 */
public class ICloudAccountDisabledDialog extends SonyDialogBase {

    public ICloudAccountDisabledDialog build(Activity activity,
            DialogInterface.OnClickListener listener) {
        initView(activity);
        setTitle(R.string.icloud_account_disabled_dialog_title);
        setText(R.string.icloud_account_disabled_dialog_body);
        setPositiveButton(R.string.ok_button, listener);
        // Back would close the dialog without the listener, leaving the user on a sign-in that
        // cannot go on.
        setCancelable(false);
        return this;
    }
}
