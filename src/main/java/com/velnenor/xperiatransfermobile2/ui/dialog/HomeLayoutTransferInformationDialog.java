/*
 * Builds a non-cancelable dialog with a title and body chosen by the caller as string resource
 * ids, and with separate OK and Cancel listeners. build must run before the fragment is shown.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

public class HomeLayoutTransferInformationDialog extends SonyDialogBase {

    public HomeLayoutTransferInformationDialog build(
            Activity activity,
            int title,
            int body,
            DialogInterface.OnClickListener okOnClickListener,
            DialogInterface.OnClickListener cancelOnClickListener) {

        initView(activity);

        setTitle(title);

        setText(body);

        setPositiveButton(R.string.ok_button, okOnClickListener);
        setNegativeButton(R.string.cancel_button, cancelOnClickListener);

        setCancelable(false);

        return this;
    }
}
