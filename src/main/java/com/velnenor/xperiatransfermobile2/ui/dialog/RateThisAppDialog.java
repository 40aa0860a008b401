package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Asks the user to rate the app once a transfer is done. Rating opens the store page of this app;
 * "not now" only closes the dialog. Callers skip it for the MLC store, so only the public store
 * link is used here.
 */
public class RateThisAppDialog extends SonyDialogBase {

    private static final String MARKET_URI = "market://details?id=";

    /**
     * activity is final because the rate button's listener reads its package name when clicked.
     */
    public RateThisAppDialog build(final Activity activity) {
        initView(activity);
        setTitle(R.string.rate_app_dialog_title);
        setText(R.string.rate_app_dialog_body);
        setPositiveButton(R.string.rate_app_dialog_rate_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The URI is built from the activity's own package name, so the store page
                        // shown is always this app's.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(MARKET_URI + activity.getPackageName())));
                    }
                });
        setNegativeButton(R.string.rate_app_dialog_not_now_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside touches are ignored, so the dialog closes by a button rather than by a stray
        // touch.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
