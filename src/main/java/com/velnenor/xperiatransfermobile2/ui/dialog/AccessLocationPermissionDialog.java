/*
 * Builds a note dialog asking the user to grant location permission, with a message that depends
 * on the transfer type stored in preferences. Callers run build before showing the fragment.
 * onCreateDialog later creates the dialog and stops a touch outside it from closing it.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

public class AccessLocationPermissionDialog extends SonyDialogBase {

    public AccessLocationPermissionDialog build(Activity activity, DialogInterface.OnClickListener okOnClickListener) {

        initView(activity);
        setTitle(R.string.dialog_title_note);
        // The type is read only when build runs, so changing the stored preference afterwards does
        // not change the message of a dialog already built.
        int transferType = XTPreferences.getTransferType(activity);
        // Transfer type 2 is the cable transfer
        if (transferType == XTConstants.TRANSFER_TYPE_ANDROID) {
            setText(R.string.allow_location_permission_for_cable);
        } else {
            setText(R.string.allow_location_permission_for_wireless);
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
