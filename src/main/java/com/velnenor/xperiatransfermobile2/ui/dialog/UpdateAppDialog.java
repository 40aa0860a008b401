/*
 * Asks the user to update the app, choosing one of two button layouts when build runs. On a
 * development-signed build it offers the internal market package and a cancel button, and both end
 * the activity. Otherwise it offers a single button that opens a store page and then calls the
 * caller's OK listener. The back key is intercepted in onCreateDialog and routed to the back
 * listener stored by build, so build must run before the dialog is shown.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.ApkSignatureUtil;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;

/**
 * Dialog asking the user to update the app
 */
public class UpdateAppDialog extends SonyDialogBase {

    private static final String MARKET_URI = "market://details?id=";
    private static final String BAIDU_URI =
            "https://mobile.baidu.com/item?type=soft&docid=11637881";
    private boolean mIsPrototypeDevice = false;
    private DialogInterface.OnClickListener mOkClickListener;
    private DialogInterface.OnClickListener mBackClickListener;

    public UpdateAppDialog build(final Activity activity,
                                 final DialogInterface.OnClickListener okClickListener,
                                 final DialogInterface.OnClickListener backClickListener) {
        // Has to be set before initText runs, because initText picks its title and body from this
        // flag.
        mIsPrototypeDevice = ApkSignatureUtil.isDevelopmentSigned(activity);
        initView(activity);
        initText(activity);
        this.mOkClickListener = okClickListener;
        // The OK listener is used only in the store branch; the back listener is read later by the
        // key handler in onCreateDialog.
        this.mBackClickListener = backClickListener;
        if (mIsPrototypeDevice) {
            setPositiveButton(R.string.xt_extract_alert_version_conflict_goto_internal_market,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A null result means the internal market package is not installed or
                            // has no launch activity, which leads to the notice below.
                            Intent intent = activity.getPackageManager().
                                    getLaunchIntentForPackage("com.velnenor.internalmarket");
                            if (intent == null) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                        activity);
                                alertDialogBuilder.setTitle(
                                        R.string.alert_internal_market_not_installed_title);
                                alertDialogBuilder.setMessage(
                                        R.string.alert_internal_market_not_installed_description);

                                alertDialogBuilder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Either outcome of the internal market button ends
                                                // the activity: here after the user acknowledges the
                                                // notice, in the else branch right away.
                                                dismiss();
                                                activity.finish();
                                            }
                                        });
                                alertDialogBuilder.show();
                            } else {
                                activity.finish();
                                startActivity(intent);
                            }
                        }
                    });

            setNegativeButton(R.string.cancel_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel finishes the whole activity, not just the dialog; the base
                            // dismisses the fragment after this returns.
                            activity.finish();
                        }
                    });
        } else {
            // The button label and, in the click handler, the target page are chosen by the same
            // shouldUseMlcStore check, so they switch together.
            setPositiveButton(
                    CustomizationManager.shouldUseMlcStore(activity.getApplicationContext()) ?
                            R.string.xt_extract_alert_version_conflict_goto_store_china :
                            R.string.xt_extract_alert_version_conflict_goto_store,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String uri = CustomizationManager.shouldUseMlcStore(
                                    activity.getApplicationContext()) ?
                                    BAIDU_URI : (MARKET_URI + getActivity().getPackageName());
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(uri)));
                            if (UpdateAppDialog.this.mOkClickListener != null) {
                                UpdateAppDialog.this.mOkClickListener.onClick(dialog, which);
                            }
                        }
                    }
            );
        }

        return this;
    }

    protected void initText(Context context) {
        // Development-signed builds get the unsupported-client title and a prototype body; all
        // others get the version-conflict title and body.
        setTitle(mIsPrototypeDevice ?
                R.string.error_title_cloud_unsupported_client_version :
                R.string.xt_extract_alert_version_conflict_title);
        setText(mIsPrototypeDevice ?
                R.string.xt_extract_alert_version_conflict_body_prototype_devices :
                R.string.xt_extract_alert_version_conflict_body);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of back is consumed; returning true there keeps the default
                // cancel from also running, while other keys fall through.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() ==
                        KeyEvent.ACTION_UP)) {
                    // With a back listener set, that listener alone decides what happens, and the
                    // dialog stays open unless it closes it; which receives the key code, not a
                    // button constant.
                    if (mBackClickListener != null) {
                        mBackClickListener.onClick(dialog, keyCode);
                    } else {
                        dialog.cancel();
                    }
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

}
