/*
 * Builds a dialog fragment around one inflated layout. A subclass first calls initView with an
 * activity, then fills in the title, text, image and up to two buttons through the setters. The
 * fragment later wraps that same view in an AlertDialog. Every setter looks its widget up in the
 * shared view field, so each must run after initView, and each one also switches its widget to
 * visible.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;

public class SonyDialogBase extends DialogFragment {

    /**
     * Inflated content shared by the setters and onCreateDialog; it stays null until initView
     * runs.
     */
    protected View view;

    /**
     * Picks the positive or negative button widget and the matching DialogInterface constant, so
     * the caller's listener receives BUTTON_POSITIVE or BUTTON_NEGATIVE as its which argument.
     */
    private void enableButton(boolean positive, int messageId,
            final DialogInterface.OnClickListener clickListener) {
        Button button;
        final int whichButton;
        if (positive) {
            button = (Button)view.findViewById(R.id.sony_dialog_positive_button);
            whichButton = DialogInterface.BUTTON_POSITIVE;
        } else {
            button = (Button)view.findViewById(R.id.sony_dialog_negative_button);
            whichButton = DialogInterface.BUTTON_NEGATIVE;
        }
        button.setText(messageId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check and before dismiss, so it must not
                // be null and it still gets the live dialog.
                clickListener.onClick(getDialog(), whichButton);
                dismiss();
            }
        });
        button.setVisibility(View.VISIBLE);
    }

    public void initView(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // No parent is passed, so the view stays unattached until onCreateDialog hands it to the
        // builder as the dialog's only content.
        view = inflater.inflate(R.layout.sony_dialog_base, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (view == null) {
            dismiss();
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();

        return dialog;
    }

    public void setImage(int imageResource) {
        ImageView imageView = (ImageView)view.findViewById(R.id.sony_dialog_image);
        imageView.setImageResource(imageResource);
        imageView.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(int messageId,
            final DialogInterface.OnClickListener clickListener) {
        enableButton(false, messageId, clickListener);
    }

    public void setPositiveButton(int messageId,
            final DialogInterface.OnClickListener clickListener) {
        enableButton(true, messageId, clickListener);
    }

    public void setText(int messageId) {
        TextView textView = (TextView)view.findViewById(R.id.sony_dialog_text);
        textView.setText(messageId);
        textView.setVisibility(View.VISIBLE);
    }

    public void setTitle(int messageId) {
        TextView titleView = (TextView)view.findViewById(R.id.sony_dialog_title);
        titleView.setText(messageId);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setText(String text) {
        TextView textView = (TextView)view.findViewById(R.id.sony_dialog_text);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    public void setTitle(String text) {
        TextView titleView = (TextView)view.findViewById(R.id.sony_dialog_title);
        titleView.setText(text);
        titleView.setVisibility(View.VISIBLE);
    }
}
