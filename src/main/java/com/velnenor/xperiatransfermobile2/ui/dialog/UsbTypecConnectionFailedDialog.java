/*
 * Shows a body text, a button that opens the system USB settings screen, and a cancel button; no
 * title is set. build must run before the fragment is shown, because it inflates the view the
 * setters use.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.xperiatransfermobile2.R;

/**
 * Failed connection dialog with a label, an action button and a cancel button
 */
public class UsbTypecConnectionFailedDialog extends SonyDialogBase {

    public UsbTypecConnectionFailedDialog build(final Activity activity) {
        initView(activity);

        setText(R.string.receiver_usb_cable_connection_both_type_c_dialog_body);
        setPositiveButton(R.string.receiver_usb_cable_connection_both_type_c_dialog_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        // From Android P on, the target is the USB details activity of the system
                        // settings app; on older versions it is the USB mode chooser. Both are
                        // addressed by explicit package and class name, so no intent action is
                        // set.
                        if (DeviceUtil.isAndroidVersionOrLater(Build.VERSION_CODES.P)) {
                            intent.setClassName(
                                    "com.android.settings",
                                    "com.android.settings.Settings$UsbDetailsActivity");
                            startActivity(intent);
                        } else {
                            intent.setClassName(
                                    "com.android.settings",
                                    "com.android.settings.deviceinfo.UsbModeChooserActivity");
                            startActivity(intent);
                        }
                    }
                });

        setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancels the dialog; the base then dismisses the fragment as well.
                dialog.cancel();
            }
        });

        return this;
    }
}
