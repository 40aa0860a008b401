/*
 * Final screen of the iOS receive flow: it lists the content selected for transfer along with each
 * item's result, counts the transfer and then moves on. onCreate can send the task to the back,
 * changes the title and subtitle for a cancelled transfer, builds the list with a TransferAdapter
 * in TRANSFER_COMPLETED mode and increases the transfer counter. onNext runs from the footer
 * button, when the content list is empty, or on any activity result. It sets the transfer type to
 * iOS, then shows a default-app dialog or opens IMessageReminderActivity, and hides the iOS and
 * battery notifications. Back presses are ignored.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver.ios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.RestoreDefaultAppDialog;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.IMessageReminderActivity;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

/**
 * Shows the transferred content items.
 */
public class TransferCompletedActivity extends TransitionActivity {

    /**
     * Step number reported through getCurrentStep.
     */
    private static final int CURRENT_STEP = 3;

    /**
     * Makes the "more" indicator appear at most once for this activity instance.
     */
    private boolean mHasShownMoreIndicator;
    private IOSContentTypeList mContentList;

    public TransferCompletedActivity() {
        mHasShownMoreIndicator = false;
        // The content list comes from a shared instance taken at construction.
        mContentList = IOSContentTypeList.getInstance();
    }

    /**
     * Show the content list.
     */
    private void initTransferredList() {

        // With no content the screen is skipped; the return stops the list from being built
        // afterwards.
        if (mContentList.getContentList().size() == 0) {
            onNext();
            return;
        }

        TransferAdapter ta = new TransferAdapter(this);
        // The mode is set before any items are added; since it is not TRANSFER_IN_PROGRESS, no
        // progress array is allocated.
        ta.setMode(TransferAdapter.Mode.TRANSFER_COMPLETED);

        for (IOSContentInformation info : mContentList.getContentList()) {
            // Only content selected for transfer is shown.
            if (info.isSelectedForTransfer()) {
                ta.add(info);
            }
        }

        ContentList contentList = (ContentList) findViewById(R.id.transfer_list);
        contentList.getListView().setAdapter(ta);

        contentList.setFooterButtonEnabled(true);
        contentList.updateFooter(
                R.string.next_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNext();
                    }
                }
        );

        if (!mHasShownMoreIndicator) {
            contentList.showMoreIndicatorIfNeeded();
            mHasShownMoreIndicator = true;
        }
    }

    /**
     * Increases the number of transfers
     */
    protected void increaseNbrOfTransfers() {
        XTPreferences.increaseNbrOfTransfers(this,
                "nbr_of_transfers_ios");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onNext runs for any request or result code.
        onNext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent activityIntent = getIntent();
        // When IS_IN_BACKGROUND is set, the task goes to the back before the activity is set up.
        if (activityIntent.getBooleanExtra("IS_IN_BACKGROUND", false)) {
            moveTaskToBack(true);
        }
        super.onCreate(savedInstanceState);
        TransferLog.i();
        setContentView(R.layout.activity_transfer_completed_ios);

        boolean transferWasCancelled = activityIntent.getBooleanExtra(
                "TRANSFER_WAS_CANCELLED", false);
        boolean isLowBattery = activityIntent.getBooleanExtra(
                "EXTRA_IS_BATTERY_LOW", false);

        // For a cancelled transfer, the subtitle shows low-battery text if EXTRA_IS_BATTERY_LOW is
        // set, and the aborted text otherwise.
        if (transferWasCancelled) {
            ((TextView) findViewById(R.id.transition_title))
                    .setText(getString(R.string.sender_receiver_transfer_aborted_title));

            findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
            int subtitleText = isLowBattery ?
                    R.string.battery_not_enough : R.string.sender_receiver_transfer_aborted_text_icloud;
            ((TextView) findViewById(R.id.subtitle))
                    .setText(getString(subtitleText));
        }
        initTransferredList();
        // The transfer counter is increased each time onCreate runs.
        increaseNbrOfTransfers();
        updateActionBar();

        disableGoingBackFromActionBar();
    }

    @Override
    public void onBackPressed() {
    }

    protected void onNext() {
        XTPreferences.setTransferType(this, XTConstants.TRANSFER_TYPE_IOS);
        NotificationHandler notificationHandler = NotificationHandler.getInstance(this);
        // The dialog checks run in priority order: SMS and phone both, then SMS only, then phone
        // only. Only when none applies does IMessageReminderActivity open.
        if (ConversationUtil.isDefaultSmsApp(getApplicationContext()) &&
                ConversationUtil.isDefaultPhoneApp(getApplicationContext())) {
            displayDialog(new RestoreDefaultAppDialog().build(
                    this, ConversationUtil.REQUEST_CODE_DEFAULT_SMS_AND_PHONE_APP));
        } else if (ConversationUtil.isDefaultSmsApp(getApplicationContext())) {
            displayDialog(new RestoreDefaultAppDialog().build(
                    this, ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP));
        } else if (ConversationUtil.isDefaultPhoneApp(getApplicationContext())) {
            displayDialog(new RestoreDefaultAppDialog().build(
                    this, ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP));
        } else {
            startActivity(new Intent(this, IMessageReminderActivity.class));
        }
        // Both notifications are hidden on every path through onNext.
        notificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_IOS);
        notificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reminders are rescheduled on each resume, based on the current default-app state.
        ConversationUtil.scheduleDefaultSmsAppReminder(
                getApplicationContext(), ConversationUtil.isDefaultSmsApp(this));
        ConversationUtil.scheduleDefaultPhoneAppReminder(
                getApplicationContext(), ConversationUtil.isDefaultPhoneApp(this));
    }

    @Override
    protected int getCurrentStep() {
        return CURRENT_STEP;
    }
}
