package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Class used to show "Plus Message" dialog.
 */
public class PlusMessageDialog extends SonyDialogBase {

    /**
     * The OK action belongs to the caller. Cancel only closes the dialog, and the dialog can also
     * be closed with back.
     */
    public PlusMessageDialog build(Activity activity,
                                     DialogInterface.OnClickListener clickListener) {

        initView(activity);
        setTitle(R.string.dialog_title_note);
        setText(R.string.jp_operators_plus_message_info);

        setPositiveButton(android.R.string.ok, clickListener);
        setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        return this;
    }
}
