package com.velnenor.xperiatransfermobile2.ui.custom;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velnenor.xperiatransfermobile2.content.IContentInformation;
import com.velnenor.xperiatransfermobile2.ui.dialog.DontChangeSettingsDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.PermissionNeededDialogFragment;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;

import java.util.List;

/**
 * Base for screens that show a content list and need runtime permissions for the selected content.
 * Subclasses supply the list and the actions taken on each permission outcome.
 */
public abstract class ContentBaseActivity extends TransitionActivity {

    protected ContentCategoryItemList mContentList;

    protected void displayDoNotChangeSettingsDialog(final boolean... params) {
        displayDialog(new DontChangeSettingsDialog().build(this, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                doNotChangeSettingsDialogAction(params);
            }
        }));
    }

    @Override
    protected void onBackFromAppSettings() {
        // The flag is set only when the user left for app settings from the permission-needed
        // dialog. Clearing it after the update keeps a later return from settings going to the
        // superclass handling.
        if (mAppSettingsContentPermissionRequested) {
            updateContentOrStartDownload();
            mAppSettingsContentPermissionRequested = false;
        } else {
            super.onBackFromAppSettings();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            // 1005 must match the request code passed to requestPermissions below, or the results
            // are never routed here.
            case PermissionUtil.DOWNLOAD_CONTENT_PERMISSION_REQUEST_CODE:
                // An empty result means the request was interrupted rather than answered, so it is
                // asked again for the current selection. The early return skips the superclass
                // handling for this case.
                if (permissions.length == 0 || grantResults.length == 0) {
                    requestPermissionsForContent(mContentList.getSelectedContent());
                    return;
                } else {
                    selectedContentPermissionsResult(permissions, grantResults);
                }
                break;
            default:
                // Do nothing
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Request the not yet granted permissions needed by the content list.
     * @param contentList List of content
     */
    protected void requestPermissionsForContent(final List<? extends IContentInformation>
                                                contentList) {
        String[] requiredPermissions = PermissionUtil.getRequiredPermissionForContentList
                (contentList);
        String[] permissions = PermissionUtil.getNotGrantedPermissions(getApplicationContext
                (), requiredPermissions);
        // When every needed permission is already granted, no request is made and the "do not
        // change settings" dialog is shown instead.
        if (permissions.length != 0) {
            ActivityCompat.requestPermissions(this, permissions, PermissionUtil.DOWNLOAD_CONTENT_PERMISSION_REQUEST_CODE);
        } else {
            displayDoNotChangeSettingsDialog();
        }
    }

    /**
     * Actions that should be done when clicking the "Do not change settings" dialog button
     * @param param Parameters passed on from displayDoNotChangeSettingsDialog
     */
    protected abstract void doNotChangeSettingsDialogAction(final boolean... param);

    /**
     * Actions that should be done when Permission needed dialog is canceled
     */
    protected abstract void permissionNeededDialogCancelAction();

    /**
     * Actions that should be done with the result of the permissions from the permission request
     * @param permissions Permissions requests
     * @param grantResults Corresponding permission results
     */
    protected abstract void selectedContentPermissionsResult(final String[] permissions,
                                                             final int[] grantResults);

    /**
     * Actions that should be done when coming back from Application Permission settings page
     */
    protected abstract void updateContentOrStartDownload();

    protected void showPermissionNeededDialogForContent() {
        DialogFragment dialogFragment = new PermissionNeededDialogFragment().build(this,
                new String[0], new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialogFragment();
                        // Set before leaving for settings, so that onBackFromAppSettings knows to
                        // refresh the content or start the download.
                        mAppSettingsContentPermissionRequested = true;
                        showAppSettingsDetails();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        permissionNeededDialogCancelAction();
                    }
                }
        );

        // The dialog cannot be dismissed by back or an outside touch, so the user must pick one of
        // the two buttons.
        dialogFragment.setCancelable(false);
        displayDialog(dialogFragment);
    }
}
