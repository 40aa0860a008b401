/*
 * Shows a progress view with its own cancel button and reports a cancel to the caller. The button
 * cancels the fragment's dialog, which reaches onCancel, which passes the event to the listener
 * stored by build. The back key takes the same path because the dialog is cancelable.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.velnenor.xperiatransfermobile2.R;

public class ExtractionProgressDialog extends SonyDialogBase {

    private DialogInterface.OnCancelListener mCancelListener;

    public ExtractionProgressDialog build(Activity activity, DialogInterface.OnCancelListener cancelListener) {

        initView(activity);
        mCancelListener = cancelListener;

        return this;
    }

    @Override
    public void initView(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.extraction_progress_dialog, null);

        Button cancelButton = view.findViewById(R.id.dialog_progress_cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getDialog() is available here because the button can only be clicked while the
                // dialog is showing.
                getDialog().cancel();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The base onCreateDialog is not called, and the dialog wraps only the view inflated by
        // initView. build must therefore run first so that view is set.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
