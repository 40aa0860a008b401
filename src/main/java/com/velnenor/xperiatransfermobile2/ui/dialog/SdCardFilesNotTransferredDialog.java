/*
 * Builds a note that files on the SD card are not transferred. OK runs the caller's listener, and
 * cancel only closes the dialog without calling that listener.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

public class SdCardFilesNotTransferredDialog extends SonyDialogBase {

    public SdCardFilesNotTransferredDialog build(Activity activity, DialogInterface.OnClickListener onOkClickListener) {
        initView(activity);
        setTitle(R.string.dialog_title_note);
        setText(R.string.files_in_sdcard_not_transferred_dialog_body);
        setPositiveButton(R.string.ok_button, onOkClickListener);
        setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return this;
    }
}
