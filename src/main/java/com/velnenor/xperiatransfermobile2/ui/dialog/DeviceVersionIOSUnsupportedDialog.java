/*
 * Builds a non-cancelable notice that the iOS version is not supported, with the minimum supported
 * version inserted into the message.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile2.R;

public class DeviceVersionIOSUnsupportedDialog extends SonyDialogBase {

    public DeviceVersionIOSUnsupportedDialog build(Activity activity, int minVersion,
                                                    DialogInterface.OnClickListener onClickListener) {

        initView(activity);

        setCancelable(false);

        setTitle(R.string.ios_version_not_supported_title);
        // minVersion is turned into text before formatting, so for minVersion 12 the resource's
        // format argument receives the string 12.
        setText(String.format(activity.getApplicationContext().getResources().getString(R.string.ios_version_not_supported_info), Integer.toString(minVersion)));
        setPositiveButton(R.string.ok_button, onClickListener);
        return this;
    }
}
