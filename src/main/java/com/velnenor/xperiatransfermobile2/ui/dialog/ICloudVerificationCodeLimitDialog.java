package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Reports that no more verification codes can be sent for now. The caller's OK listener
 * returns to sign-in, so the dialog cannot be cancelled with back.
 */
public class ICloudVerificationCodeLimitDialog extends SonyDialogBase {

    public ICloudVerificationCodeLimitDialog build(Activity activity,
            DialogInterface.OnClickListener listener) {
        initView(activity);
        setTitle(R.string.icloud_verification_code_limit_dialog_title);
        setText(R.string.icloud_verification_code_limit_dialog_body);
        setPositiveButton(R.string.ok_button, listener);
        // Back would skip the listener, so the user would not be returned to sign-in once no more
        // codes can be sent.
        setCancelable(false);
        return this;
    }
}
