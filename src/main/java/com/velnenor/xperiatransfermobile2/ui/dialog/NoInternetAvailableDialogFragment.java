/*
 * Builds a non-cancelable alert for a missing internet connection and records a "warning"
 * analytics event on every build call. The five-argument build lets the caller choose both
 * listeners and both button labels. The three-argument build fills in retry and cancel as the
 * labels.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.Analytics;

public class NoInternetAvailableDialogFragment extends SonyDialogBase {

    public NoInternetAvailableDialogFragment build(Activity activity,
                                                   DialogInterface.OnClickListener positiveButtonListener,
                                                   DialogInterface.OnClickListener negativeButtonListener,
                                                   int positiveButton, int negativeButton) {
        // The event is sent when build runs, not when the dialog appears, so building the dialog
        // without showing it still sends the event.
        Analytics.getInstance().sendEvent(Analytics.getInstance().getTransferCategory(), "warning", "no internet");
        initView(activity);
        setTitle(R.string.xt_connection_error_alert_title);
        setText(R.string.error_no_internet);
        setPositiveButton(positiveButton, positiveButtonListener);
        setNegativeButton(negativeButton, negativeButtonListener);

        setCancelable(false);

        return this;
    }

    public NoInternetAvailableDialogFragment build(Activity activity,
                                                   DialogInterface.OnClickListener positiveButtonListener,
                                                   DialogInterface.OnClickListener negativeButtonListener) {
        // Delegates with retry as the positive label and cancel as the negative label.
        return build(activity, positiveButtonListener, negativeButtonListener,
                R.string.error_btn_retry, R.string.cancel_button);
    }
}
