/*
 * Builds a non-cancelable alert saying the SD card was removed, and its single OK button runs the
 * caller's listener.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

public class SDCardRemovedDialogFragment extends SonyDialogBase {

    public SDCardRemovedDialogFragment build(Activity activity, DialogInterface.OnClickListener listener) {
        initView(activity);
        setTitle(R.string.xt_sd_card_removed_alert_title);
        setText(R.string.xt_sd_card_removed_alert_body);
        // Back cannot dismiss this dialog, so OK and its listener are the only way out.
        setCancelable(false);
        setPositiveButton(android.R.string.ok, listener);
        return this;
    }

}
