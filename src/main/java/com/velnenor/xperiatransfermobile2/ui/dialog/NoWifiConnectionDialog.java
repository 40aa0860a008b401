/*
 * Builds a non-cancelable alert for a missing Wi-Fi connection and sends a "no wifi" analytics
 * warning on every build call. The five-argument build lets the caller pick both button labels.
 * The three-argument build fills in continue and cancel.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.Analytics;

public class NoWifiConnectionDialog extends SonyDialogBase {

    public NoWifiConnectionDialog build(Activity activity,
                                        DialogInterface.OnClickListener positiveButtonListener,
                                        DialogInterface.OnClickListener negativeButtonListener,
                                        int positiveButton, int negativeButton) {
        // The event is logged under the transfer category when build runs, not when the dialog is
        // displayed.
        Analytics.getInstance().sendEvent(Analytics.getInstance().getTransferCategory(), "warning", "no wifi");
        initView(activity);
        setTitle(R.string.xt_no_wifi_title);
        setText(R.string.xt_no_wifi_body);
        setCancelable(false);
        setPositiveButton(positiveButton, positiveButtonListener);
        setNegativeButton(negativeButton, negativeButtonListener);

        return this;
    }

    public NoWifiConnectionDialog build(Activity activity,
                                        DialogInterface.OnClickListener positiveButtonListener,
                                        DialogInterface.OnClickListener negativeButtonListener) {
        // The default labels are continue for the positive button and cancel for the negative
        // button.
        return build(activity, positiveButtonListener, negativeButtonListener,
                R.string.xt_continue_button, R.string.cancel_button);
    }
}
