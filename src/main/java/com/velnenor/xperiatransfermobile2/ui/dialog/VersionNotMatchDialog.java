/*
 * Tells the user that the app versions differ, in one of two forms chosen by shouldUpdate. With it
 * set, the text refers to this device, the positive button opens a store page and a second button
 * declines. Without it, only an OK button is shown. Every path, including back key-up, ends in
 * cancel.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;

/**
 * Dialog telling the user that the app versions don't match, optionally offering an update
 */
public class VersionNotMatchDialog extends SonyDialogBase {
    private static final String MARKET_URI = "market://details?id=";
    private static final String BAIDU_URI =
            "https://mobile.baidu.com/item?type=soft&docid=11637881";
    /**
     * The method is final, so subclasses cannot change which buttons appear; shouldUpdate is
     * captured by the click handler as well as used here.
     */
    public final VersionNotMatchDialog build(final Activity activity, final boolean shouldUpdate) {
        initView(activity);

        setTitle(R.string.content_type_version_not_match_dialog_title);
        setText(shouldUpdate ? R.string.content_type_version_not_match_direct_this_device_dialog_text : R.string.content_type_version_not_match_direct_other_device_dialog_text);
        setPositiveButton(shouldUpdate ? R.string.update_app_view_button_label : R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (shouldUpdate) {
                    String uri = CustomizationManager.shouldUseMlcStore(
                            activity.getApplicationContext()) ?
                            BAIDU_URI : (MARKET_URI +
                                    getActivity().getPackageName());
                    startActivity(new Intent(
                            Intent.ACTION_VIEW, Uri.parse(uri)));
                }
                // Runs for both forms, after the store page has been started when shouldUpdate is
                // true.
                dialog.cancel();
            }
        });

        if (shouldUpdate) {
            setNegativeButton(R.string.do_not_update_app_view_button_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() ==
                        KeyEvent.ACTION_UP)) {
                    // Back is consumed on key-up and always cancels; the key-down and all other
                    // keys are left to the default handling.
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }
}
