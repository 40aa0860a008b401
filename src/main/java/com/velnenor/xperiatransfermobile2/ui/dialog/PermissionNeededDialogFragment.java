/*
 * Shows a custom non-cancelable dialog that lists the permissions still needed, one row per
 * permission with an icon, a title and a description. build inflates the whole content view at
 * once and keeps it in contentView. onCreateDialog later wraps that view in a plain AlertDialog,
 * so build must come before the dialog is shown. The caller supplies both button listeners, and no
 * code here dismisses the dialog on a click. With no permissions passed, no rows are added and the
 * subtitle switches to a download-content text.
 */
package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

public class PermissionNeededDialogFragment extends DialogFragment {
    private View contentView;

    /**
     * Adds one inflated row per recognised permission to the permission_content container, which
     * is made visible first. Rows appear in array order. Unrecognised entries are logged and
     * skipped, so the container can be visible yet empty. The TargetApi annotation covers the API
     * 31 constants used in the Bluetooth case.
     */
    @TargetApi(Build.VERSION_CODES.S)
    private void initItem(View view, String[] permissions, Activity activity) {
        LinearLayout layout = view.findViewById(R.id.permission_content);
        layout.setVisibility(View.VISIBLE);
        for (String permission : permissions) {
            // Inflating with attachToRoot set to false gives the row the container's layout
            // params, and the row is only added at the end of the loop, once it is filled.
            View permissionItem = LayoutInflater.from(layout.getContext())
                    .inflate(R.layout.permission_needed_dialog_item, layout, false);
            ImageView permissionIcon = permissionItem.findViewById(R.id.permission_icon);
            TextView permissionTitle = permissionItem.findViewById(R.id.permission_title);
            TextView permissionDetails = permissionItem.findViewById(R.id.permission_details);
            int iconId;
            int title;
            int details;
            // A Java switch on strings compares with equals, so entries must match the manifest
            // constants exactly. Each case sets the icon, title and details that the common code
            // below uses.
            switch (permission) {
                case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    iconId = PermissionUtil.getIconIdForPermission(layout.getContext(), android.Manifest.permission_group.STORAGE);
                    title = R.string.permission_storage_for_direct_transfer;
                    details = R.string.permission_storage_description_for_direct_transfer;
                    break;
                case android.Manifest.permission.READ_PHONE_STATE:
                    iconId = PermissionUtil.getIconIdForPermission(layout.getContext(), android.Manifest.permission_group.PHONE);
                    title = R.string.permission_make_and_manage_phone_calls;
                    details = R.string.permission_make_and_manage_phone_calls_description;
                    break;
                case android.Manifest.permission.ACCESS_FINE_LOCATION:
                    iconId = PermissionUtil.getIconIdForPermission(layout.getContext(), android.Manifest.permission_group.LOCATION);
                    title = R.string.permission_access_coarse_location;
                    details = R.string.permission_access_coarse_location_description;
                    // The location description depends on the saved transfer type: any type other
                    // than TRANSFER_TYPE_ANDROID gets the wireless wording.
                    if (XTPreferences.getTransferType(layout.getContext()) != XTConstants.TRANSFER_TYPE_ANDROID) {
                        details = R.string.permission_access_coarse_location_description_for_wireless;
                    }
                    break;
                case android.Manifest.permission.BLUETOOTH_CONNECT:
                    // When the target is below S, the Bluetooth permission is treated like an
                    // unknown one.
                    if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.S)) {
                        iconId = PermissionUtil.getIconIdForPermission(layout.getContext(), android.Manifest.permission_group.NEARBY_DEVICES);
                        title = R.string.permission_nearby_devices_for_bluetooth;
                        details = R.string.permission_access_coarse_location_description;
                    } else {
                        TransferLog.e("Not supported permission in permission needed dialog");
                        // This continue resumes the for loop rather than the switch, so no row is
                        // added for this entry.
                        continue;
                    }
                    break;
                default:
                    TransferLog.e("Not supported permission in permission needed dialog");
                    continue;
            }

            permissionIcon.setImageResource(iconId);
            permissionTitle.setText(activity.getResources().getString(title));
            permissionDetails.setText(activity.getResources().getString(details));
            layout.addView(permissionItem);
        }
    }

    /**
     * Inflates the dialog layout with no parent and wires the two buttons. It then either fills
     * the permission rows or, for a null or empty array, replaces the subtitle text.
     */
    private View initView(Activity activity, String[] permissions,
                          View.OnClickListener changeClickListener,
                          View.OnClickListener cancelClickListener) {
        View view = activity.getLayoutInflater().inflate(R.layout.permission_needed_dialog, null);

        Button changeButton = view.findViewById(R.id.change_perm_btn);
        Button cancelBtn = view.findViewById(R.id.cancel_btn);

        changeButton.setOnClickListener(changeClickListener);
        cancelBtn.setOnClickListener(cancelClickListener);
        if (permissions != null && permissions.length > 0) {
            initItem(view, permissions, activity);
        } else {
            TextView subtitleTv = view.findViewById(R.id.permission_needed_dialog_subtitle);
            subtitleTv.setText(R.string.permission_xperia_transfer_mobile_subtitle_download_content);
        }
        return view;
    }

    public PermissionNeededDialogFragment build(Activity activity, String[] permissions,
                                                View.OnClickListener changeClickListener,
                                                View.OnClickListener cancelClickListener) {
        contentView = initView(activity, permissions, changeClickListener, cancelClickListener);
        setCancelable(false);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // contentView is not saved with state. After the fragment is recreated, it is null unless
        // build is called again, and the empty dialog is dismissed.
        if (contentView == null) {
            dismiss();
        }
        // The AlertDialog gets no title or buttons of its own; everything, including the change
        // and cancel buttons, comes from contentView.
        return new AlertDialog.Builder(getActivity())
                .setView(contentView)
                .create();
    }
}
