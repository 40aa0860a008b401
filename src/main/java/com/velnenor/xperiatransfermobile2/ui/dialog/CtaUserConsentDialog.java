/*
 * Builds the untitled, non-cancelable CTA consent dialog. Accepting records the consent in
 * XTPreferences and then passes control to the caller, while quitting only calls the caller's quit
 * listener.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

/**
 * Custom dialog for displaying the CTA information.
 */
public class CtaUserConsentDialog extends SonyDialogBase {

    public CtaUserConsentDialog build(Activity activity,
                                      android.content.DialogInterface.OnClickListener okClickListener,
                                      android.content.DialogInterface.OnClickListener quitClickListener) {
        initView(activity);
        // The nearby wording is used only when isTargetSdkOrLower(R) returns false.
        if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.R)) {
            setText(R.string.cta_disclaimer_message_new);
        } else {
            setText(R.string.cta_disclaimer_message_new_nearby);
        }
        setCancelable(false);
        setPositiveButton(R.string.ok_button,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before the caller's listener runs, so any code
                        // reached from that listener already sees the consent as given.
                        XTPreferences.setHasCtaDataDisclaimerBeenAllowed(activity, true);
                        okClickListener.onClick(dialog, which);
                    }
                });
        setNegativeButton(R.string.quit_button, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                quitClickListener.onClick(dialog, which);
            }
        });
        return this;
    }
}
