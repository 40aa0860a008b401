package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Tells the user that this phone cannot use the chosen connection (cable or Wi-Fi Direct). OK
 * only closes it, so the user can choose another way.
 */
public class NoConnectionOptionsDialogFragment extends SonyDialogBase {

    /**
     * @param textId string resource that names the missing connection option
     */
    public NoConnectionOptionsDialogFragment build(Activity activity, int textId) {
        initView(activity);
        setTitle(R.string.dialog_title_note);
        // textId goes straight to setText, so it must be a string resource ID. The title stays the
        // generic note title whichever option is missing.
        setText(textId);
        // The empty listener still makes OK close the dialog.
        setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return this;
    }
}
