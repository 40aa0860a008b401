package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Tells the user to charge the phone before transferring. OK only closes it; the screen itself
 * keeps the transfer buttons disabled while the battery is low.
 */
public class LowBatteryDialogFragment extends SonyDialogBase {

    /**
     * Left cancelable: closing the dialog any way is fine, because the screen, not this dialog,
     * keeps the transfer buttons disabled.
     */
    public LowBatteryDialogFragment build(Activity activity) {
        initView(activity);
        setTitle(R.string.xt_extract_alert_battery_error_title);
        setText(R.string.charge_before_continue);
        // The empty listener still makes OK close the dialog.
        setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return this;
    }
}
