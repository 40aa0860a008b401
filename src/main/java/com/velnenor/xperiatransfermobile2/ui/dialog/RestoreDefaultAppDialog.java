/*
 * Builds a non-cancelable note asking the user to restore a default app, with the wording chosen
 * by the request code passed in. Its single OK button hands the same code back to ConversationUtil
 * to start the reset.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;

/**
 * Class used to show "Restore Default App" dialog.
 */
public class RestoreDefaultAppDialog extends SonyDialogBase {

    public RestoreDefaultAppDialog build(final Activity activity, int defaultAppOrderNumber) {

        initView(activity);
        setTitle(R.string.dialog_title_note);
        if (defaultAppOrderNumber == ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP) {
            setText(R.string.restore_default_messaging_app);
        } else if (defaultAppOrderNumber == ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP) {
            setText(R.string.restore_default_phone_app);
        } else {
            // Any code other than the SMS and phone codes gets the combined SMS-and-phone text.
            setText(R.string.restore_default_sms_and_phone_app);
        }

        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The captured activity makes the reset request run against the screen that built
                // the dialog.
                ConversationUtil.requestResetDefaultApp(activity, defaultAppOrderNumber);
            }
        });

        setCancelable(false);

        return this;
    }

}
