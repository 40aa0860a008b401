/*
 * Builds a non-cancelable OK dialog telling the user not to change settings, with the caller's
 * listener handling the OK click. build must run before the fragment is shown.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

public class DontChangeSettingsDialog extends SonyDialogBase {

    public DontChangeSettingsDialog build(Activity activity, DialogInterface.OnClickListener okOnClickListener) {

        initView(activity);
        setTitle(R.string.dont_change_settings_dialog_title);
        setText(R.string.dont_change_settings_dialog_text);
        setPositiveButton(android.R.string.ok, okOnClickListener);
        setCancelable(false);
        return this;
    }

}
