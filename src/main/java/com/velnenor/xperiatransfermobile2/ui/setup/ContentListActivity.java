package com.velnenor.xperiatransfermobile2.ui.setup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentBaseActivity;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentCategoryItemList;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentInfoClickListener;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentSelectionListener;
import com.velnenor.xperiatransfermobile2.ui.custom.SpaceSizeAndTime;
import com.velnenor.xperiatransfermobile2.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile2.ui.dialog.HomeLayoutTransferInformationDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.NotEnoughSpaceOnReceiverDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.SimpleAlertDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.VersionNotMatchDialog;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that list the content of the other phone by category for the user to
 * select. While the other phone prepares, the screen shows its title, a subtitle and a progress
 * wheel; then the list, the size and time of the selection and the Transfer button. Transfer
 * checks the permissions the selected content needs, shows the "do not change settings" dialog
 * and then calls {@link #moveToNext()}.
 */
public abstract class ContentListActivity extends ContentBaseActivity
        implements ContentSelectionListener {

    protected SpaceSizeAndTime mSpaceSizeAndTimeView;

    /**
     * Set by subclasses once the content information of the other phone is in the list.
     */
    protected boolean mPreparationDone;

    /**
     * Empty until setContent runs, so subclasses reading it before then get an empty list.
     */
    private List<ContentInformation> mContentInformationList = new ArrayList<>();

    private final ContentInfoClickListener mUnavailableContentInfoClickListener =
            new ContentInfoClickListener() {
                @Override
                public void onContentInfoClicked(Content content) {
                    // The dialog text comes from the content itself, so each unavailable type
                    // explains its own reason.
                    displayDialog(new SimpleAlertDialogFragment().build(
                            ContentListActivity.this,
                            R.string.unavailable_content_info_dialog_title,
                            content.getUnavailableInfoString()));
                }
            };

    private final ContentInfoClickListener mNotMatchVersionContentInfoClickListener =
            new ContentInfoClickListener() {
                @Override
                public void onContentInfoClicked(Content content) {
                    showAppVersionDoNotMatchDialog();
                }
            };

    /**
     * Sets the layout and finds its views before the subclass body runs, then asks for the
     * content permissions still missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_list);

        boolean isSender = ((TransferApplication) getApplication())
                .getCommunicationController().isSender();
        // mContentList belongs to the base class. It must be assigned here, before setListeners
        // and before any subclass uses it.
        mContentList = (ContentCategoryItemList) findViewById(R.id.content_list);
        mContentList.setIsSender(isSender);
        mContentList.setListeners(this, mUnavailableContentInfoClickListener,
                mNotMatchVersionContentInfoClickListener, null, null);
        mSpaceSizeAndTimeView = (SpaceSizeAndTime) findViewById(R.id.space_and_size);
        mSpaceSizeAndTimeView.setIsSender(isSender);
        // The preparing subtitle stays until a subclass changes or hides it once the list is in.
        getTitleView().setSubtitle(R.string.content_list_preparing_subtitle);

        // Reads the free space now, before a Transfer click can ask isSpaceOk.
        initSpaceAndSize();
        updateActionBar();
        // Asked at once, so the rows can be marked with what is already granted when setContent
        // runs.
        requestContentPermission();
    }

    private TitleAndHelpIcon getTitleView() {
        return (TitleAndHelpIcon) findViewById(R.id.title_and_subtitle);
    }

    /**
     * Shows the available space; this also reads the free space that the space check uses.
     */
    protected void initSpaceAndSize() {
        mSpaceSizeAndTimeView.showAvailableSpace(true);
    }

    /**
     * Goes on with the selected content, once its permissions are settled.
     */
    protected abstract void moveToNext();

    /**
     * Detaches the subclass from the controllers it listens to.
     */
    protected abstract void removeListeners();

    /**
     * Called when a paused transfer was asked to resume.
     *
     * @param pauseResumeSuccess whether the other phone resumed it
     */
    protected abstract void resumeTransfer(boolean pauseResumeSuccess);

    /**
     * Target of the Transfer button. A selection that does not fit in this phone's free space
     * only shows the not enough space dialog.
     */
    public void onTransferClick(View view) {
        if (!mSpaceSizeAndTimeView.isSpaceOk()) {
            displayDialog(new NotEnoughSpaceOnReceiverDialog().build(this,
                    (dialog, which) -> dialog.dismiss()));
            return;
        }
        // The result comes back in selectedContentPermissionsResult or
        // updateContentOrStartDownload.
        requestPermissionsForContent(mContentList.getSelectedContent());
    }

    protected void showAppVersionDoNotMatchDialog() {
        displayDialog(new VersionNotMatchDialog()
                .build(this, DeviceManager.updateOnThisDevice(this)));
    }

    protected void updateTitle(int titleId) {
        getTitleView().setTitle(titleId);
    }

    /**
     * Fills the list, marking the content whose permissions are denied.
     */
    protected void setContent(List<ContentInformation> contentInformationList) {
        // The list passed in is kept as it is, not copied, so later changes to it are seen here.
        mContentInformationList = contentInformationList;
        // Run before the list is filled, so the rows are drawn with the denied ones already
        // marked.
        PermissionUtil.setContentPermissions(this, contentInformationList);
        mContentList.setContent(contentInformationList);
        updateTransferButton();
    }

    protected List<ContentInformation> getContentInformationList() {
        return mContentInformationList;
    }

    protected ContentCategoryItemList getContentList() {
        return mContentList;
    }

    protected void setSubtitleVisibility(int visibility) {
        getTitleView().setSubtitleVisibility(visibility);
    }

    protected void setSpaceSizeAndTimeVisibility(int visibility) {
        mSpaceSizeAndTimeView.setVisibility(visibility);
    }

    protected void setRootViewVisibility(int visibility) {
        findViewById(R.id.content_list_root).setVisibility(visibility);
    }

    /**
     * Replaces the progress wheel with the list and the Transfer button.
     */
    protected void showContentView() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.content_list_scroll).setVisibility(View.VISIBLE);
        findViewById(R.id.footer_button).setVisibility(View.VISIBLE);
        updateTransferButton();
    }

    private void updateTransferButton() {
        // The button is disabled while nothing is selected, so onTransferClick never runs with an
        // empty selection from it.
        findViewById(R.id.footer_button).setEnabled(!mContentList.getSelectedContent().isEmpty());
    }

    @Override
    public void onSelectionChanged(ContentInformation contentInformation) {
        updateTransferButton();
    }

    /**
     * Tells what transferring the home screen layout does. OK keeps it selected and tells the
     * controller; Cancel unselects it.
     */
    protected void displayHomeLayoutInformationDialog(
            final ContentInformation contentInformation) {
        displayDialog(new HomeLayoutTransferInformationDialog().build(this,
                R.string.home_screen_layout, R.string.home_layout_transfer_information_body,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TransferApplication) getApplication()).getReceiverController()
                                .updateContentInformation(contentInformation);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Redrawing the unchecked row reports the change through
                        // onSelectionChanged.
                        contentInformation.setSelectedForTransfer(false);
                        mContentList.updateContentItemSelectionInfo(contentInformation);
                    }
                }));
    }

    /**
     * Redraws the rows, which reports each changed selection through onSelectionChanged.
     */
    private void refreshContent(List<ContentInformation> contentInformationList) {
        for (ContentInformation information : contentInformationList) {
            mContentList.updateContentItemSelectionInfo(information);
        }
    }

    @Override
    protected void doNotChangeSettingsDialogAction(boolean... param) {
        // The dialog is closed before moving on, so it is not left over the next screen.
        dismissDialogFragment();
        moveToNext();
    }

    @Override
    protected void permissionNeededDialogCancelAction() {
        dismissDialogFragment();
    }

    /**
     * Content whose permissions were refused is unselected and the rest goes on; when none was
     * granted, the selection is kept and the permission-needed dialog offers the app settings.
     */
    @Override
    protected void selectedContentPermissionsResult(String[] permissions, int[] grantResults) {
        List<ContentInformation> selected = mContentList.getSelectedContent();
        if (PermissionUtil.arePermissionsAllowedAndUpdateContent(selected,
                getApplicationContext())) {
            // The redraw shows the rows the check unselected and updates the Transfer button.
            refreshContent(selected);
            displayDoNotChangeSettingsDialog();
        } else {
            // The check may have unselected the rows; they are selected again so the user's choice
            // survives the trip to the app settings.
            for (ContentInformation information : selected) {
                information.setSelectedForTransfer(true);
            }
            showPermissionNeededDialogForContent();
        }
    }

    @Override
    protected void updateContentOrStartDownload() {
        List<ContentInformation> selected = mContentList.getSelectedContent();
        if (PermissionUtil.arePermissionsAllowedAndUpdateContent(selected,
                getApplicationContext())) {
            refreshContent(selected);
            displayDoNotChangeSettingsDialog();
        } else {
            for (ContentInformation information : selected) {
                // As in selectedContentPermissionsResult, the selection is restored, but here the
                // rows are only redrawn and no dialog is shown.
                information.setSelectedForTransfer(true);
            }
            refreshContent(selected);
        }
    }
}
