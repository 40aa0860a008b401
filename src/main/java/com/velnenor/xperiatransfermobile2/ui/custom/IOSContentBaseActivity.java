/*
 * Shares the permission and transfer flow of the iOS content screens on top of
 * ContentBaseActivity. Both permission paths check the selected items of the singleton content
 * list. If all permissions are allowed, the do-not-change-settings dialog is shown. Otherwise the
 * selected items are marked for transfer again, and then either the permission-needed dialog is
 * shown or the adapter is refreshed. Confirming the dialog starts the transfer through the
 * subclass's onTransfer.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentTypeList;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.TransferAdapter;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;

import java.util.List;

/**
 * This class is a base activity for the IOS content categories find content and transfer lists.
 */
public abstract class IOSContentBaseActivity extends ContentBaseActivity {
    /**
     * Singleton, so every iOS content activity reads and changes the same selection.
     */
    protected IOSContentTypeList mContentList = IOSContentTypeList.getInstance();
    protected boolean mBatteryIsLow = false;
    /**
     * Used without a null check in three callbacks, so a subclass must assign it before any
     * permission dialog can return.
     */
    protected TransferAdapter mAdapter;

    @Override
    protected void doNotChangeSettingsDialogAction(boolean... start) {
        // The dialog is dismissed before the transfer starts; the varargs flag is not used.
        dismissDialogFragment();
        onTransfer(true);
    }

    @Override
    protected void permissionNeededDialogCancelAction() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void selectedContentPermissionsResult(String[] permissions, int[] grantResults) {
        List<IOSContentInformation> selectedInfos = mContentList
                .getSelectedContentList();

        if (PermissionUtil.arePermissionsAllowedAndUpdateContent(
                selectedInfos, getApplicationContext())) {
            displayDoNotChangeSettingsDialog(true);
        } else {
            // Selected items are marked again so the list still shows them as chosen while the
            // user decides on the permissions.
            for (IOSContentInformation info : selectedInfos) {
                info.setSelectedForTransfer(true);
            }
            showPermissionNeededDialogForContent();
        }
    }

    @Override
    protected void updateContentOrStartDownload() {
        List<IOSContentInformation> selectedInfos = mContentList
                .getSelectedContentList();

        // If we do not have all required permissions, mark the selected content as selected
        // again and update the view.
        if (PermissionUtil.arePermissionsAllowedAndUpdateContent(
                selectedInfos, getApplicationContext())) {
            displayDoNotChangeSettingsDialog(true);
        } else {
            for (IOSContentInformation info : selectedInfos) {
                info.setSelectedForTransfer(true);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    protected abstract void onTransfer(boolean start);
}
