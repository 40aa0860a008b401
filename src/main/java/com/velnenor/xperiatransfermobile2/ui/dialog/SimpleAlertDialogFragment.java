/*
 * Builds general-purpose alerts from resource ids or from a literal string, or wraps a Google Play
 * services error dialog. Three of the alert overloads give OK an empty listener, so OK does
 * nothing beyond the dialog's own handling. The overload that takes a listener also makes the
 * dialog non-cancelable. The int-only build stores an error code in the fragment arguments, and
 * onCreateDialog returns the Play services dialog for any nonzero code, otherwise falling back to
 * the base dialog.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class SimpleAlertDialogFragment extends SonyDialogBase {

    /**
     * Argument key for the error code; fragment arguments survive recreation, unlike state held
     * only in fields.
     */
    private final static String EXTRA_ERROR_DIALOG = "errorDialog";

    public SimpleAlertDialogFragment build(Activity activity,
                                           int titleResId) {
        initView(activity);
        setTitle(titleResId);
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return this;
    }

    public SimpleAlertDialogFragment build(Activity activity,
                                           int titleId,
                                           int stringId) {
        initView(activity);
        setTitle(titleId);
        setText(stringId);
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return this;
    }

    public SimpleAlertDialogFragment build(Activity activity,
                                           int titleId,
                                           int stringId,
                                           final DialogInterface.OnClickListener clickListener) {
        initView(activity);
        setTitle(titleId);
        setText(stringId);
        setPositiveButton(android.R.string.ok, clickListener);
        //Set not cancelable so the user can´t dismiss the dialog by
        // pushing the back button
        setCancelable(false);

        return this;
    }

    public SimpleAlertDialogFragment build(Activity activity,
                                           int titleId,
                                           String text) {
        initView(activity);
        setTitle(titleId);
        setText(text);
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return this;
    }

    /**
     * Sets only the arguments; no title, text or buttons are configured here.
     */
    public SimpleAlertDialogFragment build(int errorDialog) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ERROR_DIALOG, errorDialog);
        setArguments(bundle);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            int errorDialog = getArguments().getInt(EXTRA_ERROR_DIALOG);
            // getInt returns 0 when the key is missing, so a zero code and an absent code both
            // fall through to the base dialog.
            if (errorDialog != 0) {
                // 555 is passed through as the request code that Play services uses when it
                // launches its resolution screen.
                return GooglePlayServicesUtil.getErrorDialog(errorDialog,
                        getActivity(), 555);
            }
        }
        return super.onCreateDialog(savedInstanceState);
    }

}
