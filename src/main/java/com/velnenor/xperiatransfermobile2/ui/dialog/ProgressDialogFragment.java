/*
 * Shows a progress dialog built from the progress_dialog layout, with an optional text line chosen
 * by resource id. The build overloads store the text id, the cancel listener and the cancelability
 * in fields. onCreateDialog reads these fields later to lay out the view and to wire back-key
 * handling, so a build must run first. While the dialog is showing, publishProgress replaces the
 * text with a percentage.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;

public class ProgressDialogFragment extends SonyDialogBase {

    /**
     * Defaults to true; only the boolean build overload changes it.
     */
    private boolean mIsCancelable = true;
    private int mStringIdToShow;
    private DialogInterface.OnCancelListener mCancelListener;

    public ProgressDialogFragment build(Activity activity, DialogInterface.OnCancelListener onCancelListener) {
        return build(activity, onCancelListener, R.string.connecting);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, null);
        TextView tv = view.findViewById(R.id.dialog_progress_text);


        // The text id is checked by looking it up. An id that does not resolve becomes -1 and
        // hides the text; this includes the -1 passed by the boolean build, and 0 when no build
        // has run.
        try {
            getResources().getString(mStringIdToShow);
        } catch (Resources.NotFoundException e) {
            mStringIdToShow = -1;
        }
        if (mStringIdToShow != -1) {
            tv.setText(mStringIdToShow);
        } else {
            // With the text gone, the bar gets new params that centre it in its RelativeLayout
            // parent, replacing any rules set in the layout.
            tv.setVisibility(View.GONE);
            View pb = view.findViewById(R.id.dialog_progress_bar);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            pb.setLayoutParams(params);
        }

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // When the dialog is cancelable, the back key is consumed. A set cancel
                        // listener is called instead of cancel(), so closing the dialog is then up
                        // to that listener.
                        if (keyCode == KeyEvent.KEYCODE_BACK && mIsCancelable) {
                            if (mCancelListener != null) {
                                mCancelListener.onCancel(dialog);
                            } else {
                                dialog.cancel();
                            }
                            return true;
                        }
                        return false;
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);

        setCancelable(mIsCancelable);

        return dialog;
    }

    public void publishProgress(double progress) {
        TextView textView = getDialog().findViewById(R.id.dialog_progress_text);
        // progress is a fraction: 0.42 becomes 42 in the formatted loading text. The int cast
        // truncates, so 0.999 shows 99.
        textView.setText(getString(R.string.icloud_loading_backups_text, (int) (progress * 100)));
    }

    public ProgressDialogFragment build(Activity activity, boolean cancelable) {
        mIsCancelable = cancelable;
        return build(activity, null, -1);
    }

    public ProgressDialogFragment build(Activity activity, DialogInterface.OnCancelListener onCancelListener, int stringId){
        mStringIdToShow = stringId;
        view = activity.getLayoutInflater().inflate(R.layout.progress_dialog, null);
        mCancelListener = onCancelListener;
        return this;
    }
}
