/*
 * Builds a note dialog asking the user to allow precise location. It uses the Bluetooth wording
 * for the Android transfer type and the wireless wording for every other type. The fragment is
 * non-cancelable, and onCreateDialog also stops a touch outside the dialog from closing it.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

public class AllowPreciseLocationDialog extends SonyDialogBase {

    public AllowPreciseLocationDialog build(Activity activity, DialogInterface.OnClickListener okOnClickListener) {

        initView(activity);
        setTitle(R.string.dialog_title_note);
        // The type is read once, when build runs, so the text is not chosen again if the
        // preference changes before the dialog shows.
        int transferType = XTPreferences.getTransferType(activity);
        if (transferType == XTConstants.TRANSFER_TYPE_ANDROID) {
            setText(R.string.allow_precise_location_for_bluetooth);
        } else {
            setText(R.string.allow_precise_location_for_wireless);
        }
        setPositiveButton(R.string.ok_button, okOnClickListener);
        setCancelable(false);

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
