package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Lists the files on the sender that are too large to be transferred. The message is built by the
 * caller (a header line and one line per media type); OK only closes the dialog.
 */
public class UntransferableFilesFoundDialog extends SonyDialogBase {

    public UntransferableFilesFoundDialog build(Activity activity, String message) {
        initView(activity);
        setTitle(R.string.untransferable_files_found_dialog_title);
        setText(message);
        // The listener does nothing: OK only has to close the dialog, and the message needs no
        // follow-up.
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A touch outside does not close it, so the list of files that stay behind is only closed
        // on purpose.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
