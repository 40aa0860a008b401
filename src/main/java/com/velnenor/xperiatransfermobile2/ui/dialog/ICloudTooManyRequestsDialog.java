package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Reports that the verification code was tried too many times. The caller's OK listener
 * returns to sign-in, so the dialog cannot be cancelled with back.
 */
public class ICloudTooManyRequestsDialog extends SonyDialogBase {

    public ICloudTooManyRequestsDialog build(Activity activity,
            DialogInterface.OnClickListener listener) {
        initView(activity);
        setTitle(R.string.icloud_too_many_requests_dialog_title);
        setText(R.string.icloud_too_many_requests_dialog_body);
        setPositiveButton(R.string.ok_button, listener);
        // Back would skip the listener, so the user would not be returned to sign-in after too
        // many code attempts.
        setCancelable(false);
        return this;
    }
}
