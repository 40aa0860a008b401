/*
 * Drives the receiving side of a transfer from an iOS device. It binds to IOSBackgroundService,
 * waits while the service fetches the device backup, lets the user pick content categories, then
 * starts and tracks the restore until TransferCompletedActivity takes over. Which screen is shown
 * follows the service state: unknown or preparing shows received bytes and progress,
 * ready-to-restore shows the selectable list with space checks, restoring shows per-item progress,
 * and finished hands off to the completion activity. Service callbacks, battery, connectivity and
 * USB-detach events all feed back into the same display methods. They also feed shared timing
 * fields (prepare start, restore start, cancel end) that the IDD events read. Binding starts once
 * from onResume, and unbindFromBackgroundService clears mService and mBoundToService, so later
 * state checks fall back to STATE_UNKNOWN.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver.ios;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.XtmContract;
import com.velnenor.xperiatransfermobile2.communication.BatteryLevelListener;
import com.velnenor.xperiatransfermobile2.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile2.communication.ConnectionMonitorListener;
import com.velnenor.xperiatransfermobile2.communication.ConnectionMonitorResult;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.file.IOSBackupFileManager;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.IOSBackgroundService;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.IOSServiceState;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentInfoClickListener;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile2.ui.custom.FakedProgressBar;
import com.velnenor.xperiatransfermobile2.ui.custom.IOSContentBaseActivity;
import com.velnenor.xperiatransfermobile2.ui.custom.SpaceSizeAndTime;
import com.velnenor.xperiatransfermobile2.ui.dialog.BackupErrorDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.BackupIsEncryptedDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.CancelCurrentOperationDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.ConnectionFailedDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.NotEnoughSpaceOnReceiverDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.PlusMessageDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.SDCardRemovedDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.SimpleAlertDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.SocketConnectionFailed;
import com.velnenor.xperiatransfermobile2.ui.dialog.SonyDialogBase;
import com.velnenor.xperiatransfermobile2.ui.receiver.RequestDefaultAppActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.PairingActivity;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.ColoredTypefaceSpan;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Implements ServiceConnection so the activity itself is passed to bindService and unbindService,
 * and implements the service listener interface so service events arrive here; it is added as a
 * listener in onServiceConnected and removed in unbindFromBackgroundService.
 */
public class TransferActivity extends IOSContentBaseActivity
        implements ServiceConnection, IOSBackgroundService.IOSBackgroundServiceListener {

    private static final boolean DEBUG = false;

    /**
     * Step numbers reported through getCurrentStep: the value stays at STEP_PREPARING until
     * displayRestoreInProgressScreen switches mCurrentStep to STEP_TRANSFER.
     */
    private static final int STEP_PREPARING = 2;

    private static final int STEP_TRANSFER = 3;

    /**
     * Bytes per megabyte (1,048,576), used with integer division in the IDD size report, so
     * 5,500,000 received bytes are reported as 5.
     */
    private static final long DIVIDE_MB = 1024 * 1024;

    /**
     * Fragment tags passed to displayDialog; DIALOG_TAG_CANCEL is also the tag that the cancel
     * dialog's no button dismisses.
     */
    private static final String DIALOG_TAG_SDCARD_REMOVED = "sd_card_removed";

    private static final String DIALOG_TAG_CANCEL = "cancel";

    private static final String DIALOG_TAG_TRANSFER_ERROR = "transfer_error";

    private static final String DIALOG_TAG_OUT_OF_MEMORY = "out_of_memory";

    private static final String DIALOG_TAG_CORRUPT_DATABASE = "corruptMusicDatabase";

    /**
     * Assigned in onServiceConnected and cleared together with mBoundToService on unbind or
     * disconnect; the guarded calls below test both before using the service.
     */
    private IOSBackgroundService mService;

    private ListView mListView;

    private FakedProgressBar mProgressBar;

    private Typeface mTypeface;

    private TextView mTextViewTitle;

    private TextView mTextViewSubTitle;

    private TextView mTextViewReceivedBytes;

    private TextView mSelectAfterStepText;

    private TextView mNotEnoughSpaceText;

    private SpaceSizeAndTime mSpaceAndSize;

    private Button mButtonCancel;

    private boolean mBoundToService;

    /** Content container where the list is placed */
    private ContentList mTransferListContainer;

    /** IOS Cmd receiver aka. CommandCenter. */
    private CommandCenter mCommandCenter = CommandCenter.getInstance();

    /** Backup size bytes */
    private long mTotalBackupSize = 0;

    /**
     * When true at connection time, onServiceConnected shows the restore screen and starts the
     * restore instead of choosing a screen from the service state; it is reset first so this
     * happens only once per flag set.
     */
    private boolean mStartRestore = false;

    /**
     * Uptime in milliseconds when startRestore ran; the base for the transfer-phase duration and
     * for cancel timing once preparation is over.
     */
    private long mRestoreStartTime;

    private int mCurrentStep = STEP_PREPARING;

    /**
     * Only while this is true does onBatteryLevelOk hide the battery notification and refresh the
     * transfer one, after which it clears itself.
     */
    private boolean mShouldRefreshTransferNotification = false;

    /**
     * Set in onCreate when the device class is known and cleared by startRestore; it decides which
     * start time and reason prefix sendCancelIddEventForReason uses and whether a size and speed
     * figure is sent.
     */
    private boolean mIsPreparing = false;

    /**
     * True from displayReadyToTransferScreen until startRestore; a cancel in this window keeps the
     * cancelEndTime stamped when the list appeared and reports an empty category type.
     */
    private boolean mIsReadyToTransfer = false;

    /**
     * Category type reported with a cancel event; updated from the service callback or read from
     * IOSBackupFileManager while preparing.
     */
    private String mPrepareCategoryType;

    /**
     * Uptime when preparation began (set in onCreate); stays 0 if the device class was unknown at
     * creation.
     */
    private long mPrepareStartTime;

    /**
     * End of the interval measured for a cancel event: stamped when the ready screen appears, or
     * at cancel time in the other states.
     */
    private long cancelEndTime;

    /**
     * Keeps the scroll hint to the first showing of the ready screen, since that screen can be
     * displayed again after the completion screen returns.
     */
    private boolean mHasShownMoreIndicator;

    /**
     * Guards requestPermissionIfNeeded so the repeated onResume calls start and bind the service
     * only once per activity instance.
     */
    private boolean mBindingToServiceHasStarted;

    private NotificationHandler mNotificationHandler;

    private final ContentInfoClickListener mUnavailableContentInfoClickListener = new ContentInfoClickListener() {

        @Override
        public void onContentInfoClicked(Content content) {
            // Opens a simple alert with the item's unavailability text when its info control is
            // tapped in the list.
            showUnavailableInfoDialog(content);
        }
    };

    /**
     * Request code for TransferCompletedActivity, matched in onActivityResult to return to the
     * ready-to-restore state.
     */
    private static final int TRANSFER_COMPLETE_REQUEST = 3;

    private final IOSContentProgressListener mRestoreProgressLogger = new IOSContentProgressListener() {

        @Override
        public void onContentProgress(Content content, long amountOfBytesTransferredSinceLast) {
            // A second restore progress listener next to the adapter; it only writes each item's
            // label and byte delta to the transfer log.
            TransferLog.d("Progress updated for item: "
                    + getResources().getString(content.getString(false)));
            TransferLog.d("amount bytes: " + amountOfBytesTransferredSinceLast);
        }

    };

    /**
     * Registered while the restore screen is active: it is added in displayRestoreInProgressScreen
     * and removed in displayTransferCompleteScreen and onDestroy.
     */
    private BatteryLevelListener mBatteryLevelListener = new BatteryLevelListener() {

        @Override
        public void onBatteryLevelAlert() {
        }

        @Override
        public void onBatteryLevelLow() {
            // The service is stopped and unbound first; the low-battery notification is built with
            // TransferCompletedActivity as its target class.
            stopBackgroundService();
            mNotificationHandler
                    .showBatteryNotification(NotificationHandler.NotificationType.TYPE_BATTERY_LOW,
                            false, TransferCompletedActivity.class);
            // Inherited flag that displayTransferCompleteScreen passes on as EXTRA_IS_BATTERY_LOW,
            // so it must be set before that call below.
            mBatteryIsLow = true;
            // Timing for this event comes from mIsPreparing and the stored start times, none of
            // which depend on the service that was just unbound.
            sendCancelIddEventForReason(IddConstants.CancelReason.KEY_BATTERY_EMPTY.getName());
            displayTransferCompleteScreen(true);
        }

        @Override
        public void onBatteryLevelOk() {
            if (mShouldRefreshTransferNotification) {
                mNotificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
                // Restores the transfer notification matching the current service state after the
                // battery one is hidden.
                updateNotification();
                mShouldRefreshTransferNotification = false;
            }
        }

    };

    // Receive intents when the usb is disconnected
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any USB device detaching is treated as the cable being pulled: the cancel is logged,
            // the service stopped and unbound, and a dialog leads out of the screen.
            if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(intent.getAction())) {
                sendCancelIddEventForReason(IddConstants.CancelReason.KEY_CABLE_NOT_CONNECTED
                        .getName());
                stopBackgroundService();
                showConnectionFailedDialog();
            }
        }
    };

    protected ConnectionMonitorListener mInternetConnectionListener = new ConnectionMonitorListener() {

        @Override
        public void onConnectivityResult(ConnectionMonitorResult result) {

            // Both internet results lead to the same re-evaluation of the save button; mAdapter is
            // null until initData runs, and updateRestoreButtonEnabledState only acts in the
            // ready-to-restore state.
            switch (result) {

                case RESULT_INTERNET_AVAILABLE_VIA_MOBILE:
                case RESULT_INTERNET_AVAILABLE_VIA_WIFI:
                    if (mAdapter != null) {
                        updateRestoreButtonEnabledState();
                    }
                    break;

                case RESULT_INTERNET_UNAVAILABLE:
                    if (mAdapter != null) {
                        updateRestoreButtonEnabledState();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Checks if the backup is encrypted.
     */
    private boolean checkEncryption() {
        // Reads Manifest.plist from the backup folder named by the device UUID and reports its
        // IsEncrypted key. No device, or an IOException from readPlist, leaves the result false,
        // so the flow goes on as unencrypted.
        boolean isEncrypted = false;
        if (mCommandCenter != null && mCommandCenter.getDevice() != null) {
            String udid = mCommandCenter.getDevice().getUuid();
            // The directory constant is concatenated as is, so for a UUID of abc the path is that
            // directory followed directly by abc/Manifest.plist.
            String manifestPath = TransferApplication.IOSBackupDirectory + udid + "/Manifest.plist";
            try {
                NSDictionary root = readPlist(manifestPath);

                if (root != null) {
                    NSObject isEncryptedXML = root.objectForKey("IsEncrypted");
                    // Both the class and the NSNumber subtype are checked, because integers and
                    // reals are also NSNumber; only the boolean kind is read, anything else keeps
                    // false.
                    if (isEncryptedXML.getClass().equals(NSNumber.class)) {
                        if (((NSNumber)isEncryptedXML).type() == NSNumber.BOOLEAN) {
                            isEncrypted = ((NSNumber)isEncryptedXML).boolValue();
                        }
                    }
                }

            } catch (IOException ioe) {
                TransferLog.e("Error during encryption check");
                ioe.printStackTrace();
            }
        }

        return isEncrypted;
    }

    /**
     * Alert the user when an error occurs during the backup phase.
     */
    private void alertErrorDuringBackup() {
        // Used after the service has already been stopped; the single button finishes the
        // activity, with no retry offered.
        TransferLog.i();
        SonyDialogBase backupErrorDialog = new BackupErrorDialog().build(this, android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, 0, null);

        displayDialog(backupErrorDialog, DIALOG_TAG_TRANSFER_ERROR, true);
    }

    /**
     * Alerts the user about a missing SD card.
     */
    private void alertSdCardRemoved() {
        TransferLog.i();
        SonyDialogBase dialog = new SDCardRemovedDialogFragment().build(this,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Goes through the base-class back handling rather than this class's
                        // onBackPressed, which would open the cancel dialog again.
                        TransferActivity.super.onBackPressed();
                    }
                });

        displayDialog(dialog, DIALOG_TAG_SDCARD_REMOVED, true);
    }

    /**
     * Sums up the size of all backed up content.
     */
    private void calculateBackupSize() {
        // Sums over every item in mContentList, selected or not, and stores the total for the
        // analytics size event; an empty list gives 0.
        List<IOSContentInformation> contentItems = mContentList.getContentList();
        long size = 0;
        for (IOSContentInformation i : contentItems) {
            size += i.getSize();
        }
        mTotalBackupSize = size;
    }

    /**
     * Checks if the backup conversion list contains SMS or MMS.
     * 
     * @param contentTypeList content list to check
     * @return {@code true} if list contains conversations, {@code false} not
     */
    private boolean containsConversations(IOSContentTypeList contentTypeList) {
        // False when the list has no conversations entry; otherwise the item's mustRestore
        // decides.
        IOSContentInformation content = contentTypeList.get(Content.CONVERSATIONS);
        return content != null && content.mustRestore();
    }

    /**
     * Decide the correct screen to display.
     */
    private void displayCorrectScreen() {
        // Before the binding completes, getServiceState returns STATE_UNKNOWN, so this falls to
        // the default branch and shows the in-progress screen; onServiceConnected calls it again
        // once the real state is known.
        IOSServiceState state = getServiceState();

        switch (state) {
            case STATE_READY_TO_RESTORE:

                // Check if the commandCenter has valid a device to restore to.
                if (mCommandCenter.getDevice() == null) {
                    // A ready state without a device leaves nothing to restore to; the dialog
                    // button zeroes the shared CommandCenter progress so a later session starts at
                    // 0, stops the service and leaves the screen.
                    SonyDialogBase noDeviceDialog = new ConnectionFailedDialog().build(this,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    mCommandCenter.setProgress(0);
                                    mCommandCenter.setProgressBytes(0);
                                    stopBackgroundService();
                                    TransferActivity.super.onBackPressed();
                                    finish();
                                }
                            });

                    displayDialog(noDeviceDialog);
                } else {
                    displayReadyToTransferScreen();
                }

                break;
            case STATE_RESTORING:
                displayRestoreInProgressScreen(false);
                break;
            case STATE_FINISHED:
                displayTransferCompleteScreen(false);
                break;
            default:
                displayTransferInProgressScreen();
                break;
        }
    }

    /**
     * Displays the ready to transfer screen.
     */
    private void displayReadyToTransferScreen() {
        // The notification is refreshed first so it matches the current service state before the
        // screen changes.
        updateNotification();
        TransferLog.d();

        mIsReadyToTransfer = true;
        // Stamped here so a cancel while the user is choosing content measures preparation only.
        // Example: preparation started at uptime 20,000 ms and this runs at 95,500 ms, so phase 1
        // is 75,500 / 1000 = 75 seconds.
        cancelEndTime = SystemClock.uptimeMillis();
        int phase1Duration = (int)((SystemClock.uptimeMillis() - mPrepareStartTime) / 1000);
        IddManager.addIddPrepareTime(phase1Duration);

        // Set content selection mode
        mAdapter.setMode(TransferAdapter.Mode.TRANSFER);

        // The adapter is cleared before the refill so a redisplay of this screen does not list
        // items twice.
        mAdapter.clear();

        List<IOSContentInformation> contentList = mContentList.getContentList();
        // Sorted by the natural order of IOSContentInformation; Collections.sort reorders the very
        // list object returned by getContentList.
        Collections.sort(contentList);

        mAdapter.addAll(contentList);
        updateSpaceAndSize();

        mTransferListContainer.setSelectAllEnabled(true);
        mTransferListContainer.setVisibility(View.VISIBLE);
        // The save button passes only the selected items to requestPermissionsForContent in the
        // base class.
        mTransferListContainer.updateFooter(R.string.save_button, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestPermissionsForContent(mContentList.getSelectedContentList());
            }
        });

        // indicate that there are more items to be seen by scrolling
        if (!mHasShownMoreIndicator) {
            mHasShownMoreIndicator = true;
            mTransferListContainer.showMoreIndicatorIfNeeded();
        }

        // The loading animation, progress bar, byte counter and cancel button from the preparing
        // screen are hidden, and the space and size view is shown instead.
        findViewById(R.id.loading_animation).setVisibility(View.GONE);

        mTextViewTitle.setText(R.string.transfer_title_save_data);
        mTextViewSubTitle.setText(R.string.transfer_subtitle_save_data);

        mSpaceAndSize.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mTextViewReceivedBytes.setVisibility(View.GONE);
        mSelectAfterStepText.setVisibility(View.GONE);
        mButtonCancel.setVisibility(View.GONE);
        findViewById(R.id.lineDivider).setVisibility(View.GONE);

        // The encryption check runs after the list is laid out, so the dialog opens over the ready
        // screen; its button stops the service and returns the exit-to-welcome result to the
        // caller.
        if (checkEncryption()) {
            SonyDialogBase dialog = new BackupIsEncryptedDialog().build(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopBackgroundService();
                            setResult(PairingActivity.EXIT_TO_WELCOME_SCREEN_RESULT);
                            TransferActivity.this.finish();
                        }
                    });
            displayDialog(dialog, "backups_is_encrypted_dialog", true);
        }
    }

    /**
     * Displays the screen when the restore is active
     * 
     * @param reset - If the restore has just been started.
     */
    private void displayRestoreInProgressScreen(boolean reset) {
        // Called with reset true when a restore starts, and with reset false from
        // displayCorrectScreen when the activity returns to a restore that is already running.
        updateNotification();
        TransferLog.d();

        // Battery monitoring is only active from here until the completion screen.
        BatteryLevelMonitor.getInstance(this).addBatteryLevelListener(mBatteryLevelListener);
        // Marks the swipe-from-recent critical time as active in IDD while the restore runs.
        IddManager.setCriticalTimeActive(IddConstants.CriticalTimeActivities.SWIPE_FROM_RECENT,
                true);

        // From here getCurrentStep reports STEP_TRANSFER.
        mCurrentStep = STEP_TRANSFER;
        updateActionBar();

        mAdapter.setMode(TransferAdapter.Mode.TRANSFER_IN_PROGRESS);

        mTransferListContainer.setSelectAllEnabled(false);
        mTransferListContainer.setFooterButtonEnabled(true);
        mTransferListContainer.setVisibility(View.VISIBLE);
        // The adapter is attached again to the container's list view, which is the same view that
        // setupUI stored in mListView.
        mTransferListContainer.getListView().setAdapter(mAdapter);

        mSelectAfterStepText.setVisibility(View.GONE);

        mTransferListContainer.updateFooter(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnCancelDialog();
            }
        }, false);

        mTextViewReceivedBytes.setVisibility(View.GONE);

        mSpaceAndSize.setVisibility(View.GONE);
        mTextViewTitle.setText(R.string.transfer_title_saving);
        mTextViewSubTitle.setText("");

        // On a fresh start the per-item progress is reset before the adapter is refilled, and
        // again after the progress engine is attached.
        if (reset) {
            mAdapter.forceResetProgress();
        }

        mAdapter.clear();
        // The service keeps each listener once, and unbinding from it removes both again.
        mService.addRestoreProgressListener(mAdapter);

        // Registers the log-only listener beside the adapter so byte deltas are also traced.
        mService.addRestoreProgressListener(mRestoreProgressLogger);

        // Only the selected items are listed during the restore, whereas the ready screen lists
        // every item.
        List<IOSContentInformation> selectedContentList = mContentList.getSelectedContentList();
        mAdapter.addAll(selectedContentList);

        // Attach the service's restore progress engine to the progress bar
        if (mService != null && mBoundToService) {
            // The bar is driven by the progress engine owned by the service rather than by state
            // kept in this activity.
            mProgressBar.setFakedProgressEngine(mService.getRestoreProgressEngine());
            mProgressBar.start();
        }

        if (reset) {
            // On a fresh restore the bar is reset after the engine is attached and started.
            mProgressBar.reset();
            mAdapter.forceResetProgress();
        }

        mProgressBar.setVisibility(View.VISIBLE);
        mButtonCancel.setVisibility(View.GONE);
    }

    /**
     * Display the screen for when the Restore has finished.
     * 
     * @param wasCancelled If the restore was cancelled.
     */
    private void displayTransferCompleteScreen(boolean wasCancelled) {
        // Reached on a normal finish, on low battery, on a cancel during the restore and when the
        // finished state is found. It records the results and hands off to
        // TransferCompletedActivity, whose OK result returns the service to ready-to-restore.
        updateNotification();
        TransferLog.d();
        // Battery monitoring ends with the restore screen.
        BatteryLevelMonitor.getInstance(this).removeBatteryLevelListener(mBatteryLevelListener);

        mAdapter.setMode(TransferAdapter.Mode.TRANSFER_COMPLETED);
        mTransferListContainer.setSelectAllEnabled(false);

        // The size is summed before the analytics event that reports it; the backup-completed flag
        // just below is set whether or not the transfer was cancelled.
        calculateBackupSize();

        // Set ios first backup completed flag
        XTPreferences.setBackupCompleted(this, true);

        Analytics.getInstance().sendEvent(
                "iOS: transfer",
                "backup",
                "size", // $NON-NLS-1$
                mTotalBackupSize);

        if (wasCancelled) {
            // A cancelled transfer is counted in IDD in addition to the result event sent below.
            IddManager.addIddDataTransferCanceled();
        }

        // Measured from mRestoreStartTime; a restore started at 300,000 ms and ending at 642,900
        // ms reports 342,900 / 1000 = 342 seconds.
        int phase2Duration = (int)((SystemClock.uptimeMillis() - mRestoreStartTime) / 1000);
        IddManager.addIddTransferTime(phase2Duration);
        IddManager.addIddDataIosContentTransferResult(mContentList.getContentList());
        IddManager.sendIddEvent(IddConstants.Event.XT2_TRANSFER_RESULT);
        // The collected IDD data is cleared once the result event has been sent.
        IddManager.clearIddData(false);

        // Set the last transfer status for the receiver
        XTPreferences.setLatestReceiverTransferStatus(this,
                XtmContract.TransferValues.TRANSFER_STATUS_FINISHED
                        | (wasCancelled ? XtmContract.TransferValues.TRANSFER_STATUS_RESULT_FAILURE
                                : XtmContract.TransferValues.TRANSFER_STATUS_RESULT_SUCCESS));

        // Move on to TransferCompletedActivity with an intent.
        Intent transferCompletedIntent = new Intent(this, TransferCompletedActivity.class);
        // The FINISHED flag above is combined with one result flag by bitwise OR, so the finished
        // bit and the outcome can be tested separately; the cancel and battery flags travel to the
        // completion activity as extras.
        transferCompletedIntent.putExtra("TRANSFER_WAS_CANCELLED",
                wasCancelled);
        transferCompletedIntent.putExtra("EXTRA_IS_BATTERY_LOW",
                mBatteryIsLow);
        // Started for a result so that TRANSFER_COMPLETE_REQUEST can bring the user back to
        // content selection.
        startActivityForResult(transferCompletedIntent, TRANSFER_COMPLETE_REQUEST);
    }

    /**
     * Display screen transfer in progress
     */
    private void displayTransferInProgressScreen() {
        // Shown for STATE_UNKNOWN and every state not caught by displayCorrectScreen's other
        // branches; the byte counter is filled at once from CommandCenter so it does not start
        // blank.
        updateNotification();
        TransferLog.d();
        mSpaceAndSize.setVisibility(View.GONE);

        mTransferListContainer.setVisibility(View.GONE);

        mTextViewReceivedBytes.setVisibility(View.VISIBLE);
        onBytesReceived(mCommandCenter.getProgressBytes());

        mButtonCancel.setVisibility(View.VISIBLE);

        // If in state prepare we need to show progress
        if (getServiceState() == IOSServiceState.STATE_PREPARING_TRANSFER) {
            mProgressBar.setFakedProgressEngine(mService.getBackupProgressEngine());

            // CommandCenter holds progress if backup transfer is already running.
            mService.getBackupProgressEngine().setProgress(mCommandCenter.getProgress());
            // The backup engine first gets CommandCenter's stored progress, so rebinding during a
            // running preparation continues from there instead of from 0.
            mProgressBar.start();
        }
    }

    /**
     * Get the state of the {@link IOSBackgroundService}. If the application is not bound to a service the result will be {@link IOSServiceState#STATE_UNKNOWN}
     */
    private IOSServiceState getServiceState() {
        // Both checks are needed because onServiceConnected stores mService before setting
        // mBoundToService.
        if (mBoundToService && mService != null) {
            return mService.getState();
        } else {
            return IOSServiceState.STATE_UNKNOWN;
        }
    }

    /**
     * Setup the adapter, and finally display the correct screen.
     */
    private void initData() {
        // Setup adapter
        mAdapter = new TransferAdapter(this);
        // The adapter is created here, on the first onResume; until then mAdapter is null, which
        // is why the connectivity listener checks it.
        mAdapter.setUnavailableContentInfoClickListener(mUnavailableContentInfoClickListener);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemContainer, int position,
                    long id) {
                // With select-all enabled, list position 0 is the select-all row and the other
                // positions shift by one, so tapping position 3 toggles adapter item 2; without it
                // positions map one to one.
                boolean selectAllEnabled = mTransferListContainer.isSelectAllEnabled();
                if (selectAllEnabled && position == 0) {
                    onSelectAllClicked();
                } else {
                    int adapterPosition = selectAllEnabled ? position - 1 : position;
                    IOSContentInformation item = mAdapter.getItem(adapterPosition);
                    // Selection only changes in the ready-to-restore state and only for enabled
                    // items; after a toggle the select-all box, the list and the space and size
                    // figures are refreshed.
                    if ((getServiceState() == IOSServiceState.STATE_READY_TO_RESTORE)
                            && (item != null)
                            && item.isEnabled()) {
                        item.setSelectedForTransfer(!item.isSelectedForTransfer());
                        updateSelectAllChecked();
                        mAdapter.notifyDataSetChanged();
                        updateSpaceAndSize();
                    }
                }
            }
        });

        // Lastly decide which screen to display
        displayCorrectScreen();
    }

    /**
     * Flips the select-all box, then brings each enabled item in line with its new value; disabled
     * items keep their selection, and outside the ready state only the box changes.
     */
    private void onSelectAllClicked() {

        mTransferListContainer.setSelectAllChecked(!mTransferListContainer.isSelectAllChecked());
        boolean isAllSelectChecked = mTransferListContainer.isSelectAllChecked();

        // Same as i < getCount(); an empty adapter gives no iterations, and the refresh calls run
        // once per item.
        for (int i = 0; i <= mAdapter.getCount() - 1; i++) {

            IOSContentInformation item = mAdapter.getItem(i);

            if ((getServiceState() == IOSServiceState.STATE_READY_TO_RESTORE)
                    && (item != null)
                    && item.isEnabled()
                    && item.isSelectedForTransfer() != isAllSelectChecked) {

                item.setSelectedForTransfer(isAllSelectChecked);
            }
            mAdapter.notifyDataSetChanged();
            updateSpaceAndSize();
        }
    }

    /**
     * Read a plist file from a given path.
     * 
     * @param filePath The path to the file to open
     * @return The root element of the xml file
     * @throws IOException if reading or parsing fails
     */
    private NSDictionary readPlist(String filePath) throws IOException {
        // Any exception from the parser, including the cast failing when the root is not a
        // dictionary, is logged and rethrown as an IOException, the only type callers have to
        // catch.
        File rootFile = new File(filePath);
        try {
            return (NSDictionary) PropertyListParser.parse(rootFile);
        } catch (Exception ex) {
            TransferLog.secureLog(Log.ERROR, "Failed to parse: " + filePath);
            ex.printStackTrace();
            throw new IOException(ex);
        }
    }

    /**
     * Requests the user to set the app as default phone app.
     */
    private void requestDefaultPhoneApp() {
        // The result comes back in onActivityResult under REQUEST_CODE_DEFAULT_PHONE_APP.
        Intent defaultPhoneAppIntent = new Intent(this, RequestDefaultAppActivity.class);
        startActivityForResult(defaultPhoneAppIntent, ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP);
    }

    /**
     * Requests the user to set the app as default SMS app.
     */
    private void requestDefaultSmsApp() {
        // The result comes back in onActivityResult under REQUEST_CODE_DEFAULT_SMS_APP.
        Intent defaultSmsAppIntent = new Intent(this, RequestDefaultAppActivity.class);
        startActivityForResult(defaultSmsAppIntent, ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP);
    }

    /**
     * Starts and binds to the background service once, then sets up the adapter data and UI.
     */
    private void requestPermissionIfNeeded() {
        // startService before bindService keeps the service running as a started service after
        // this activity unbinds, until it is stopped. initData then runs before the connection
        // callback arrives, so it first sees STATE_UNKNOWN.
        if (!mBindingToServiceHasStarted) {
            // Start up and bind to the service
            mBindingToServiceHasStarted = true;
            startService(new Intent(this, IOSBackgroundService.class));
            bindService(new Intent(this, IOSBackgroundService.class), this,
                    Context.BIND_NOT_FOREGROUND);
            initData();
        }
    }

    /**
     * Send Cancel IDD events dependent on the reason.
     * 
     * @param reason The short reason text
     */
    private void sendCancelIddEventForReason(String reason) {
        // Reports a cancel with its duration and reason. Example while the user is choosing
        // content: preparation started at 10,000 ms and the ready screen stamped cancelEndTime at
        // 130,000 ms. A cancel then reports (130,000 - 10,000) / 1000 = 120 seconds with the
        // Preparation prefix, however long the user waited, since mIsPreparing is still true.
        long startTime;
        String reasonPrefix;
        // Check which phase of the backup that was cancelled
        if (mIsPreparing) {
            // While preparing, the category type currently being processed is taken from
            // IOSBackupFileManager.
            mPrepareCategoryType = IOSBackupFileManager.getInstance().getPrepareCategoryType();
            startTime = mPrepareStartTime;
            reasonPrefix = "Preparation: ";
        } else { // Transferring
            startTime = mRestoreStartTime;
            reasonPrefix = "Transferring: ";
        }

        // In the ready state cancelEndTime keeps its earlier stamp and the category type is
        // reported as empty.
        if (mIsReadyToTransfer) {
            // The backup was cancelled in the ready to transfer state.
            mPrepareCategoryType = "";
        } else { // The backup was cancelled in the prepare or transfer state.
            cancelEndTime = SystemClock.uptimeMillis();
        }
        long elapsedSeconds = (cancelEndTime - startTime) / 1000;
        IddManager.addIddDataIosContentTransferResultCanceled(mContentList.getContentList(),
                elapsedSeconds);
        IddManager.addICloudPreparingType(mPrepareCategoryType);
        if (mIsPreparing) {
            // Size and speed are only reported for a cancel during preparation, with the byte
            // total converted to whole megabytes.
            IddManager.updateProcessSizeAndSpeed(mCommandCenter.getTotalBytesReceived()
                    / DIVIDE_MB, elapsedSeconds);
        }
        IddManager.addCancelReason(reasonPrefix + reason);
        IddManager.sendIddEvent(IddConstants.Event.XT2_CANCEL);
    }

    /**
     * Initial setup of ui views and fonts.
     */
    private void setupUI() {
        // Must run before initData, which uses the views and the typeface looked up here.
        updateActionBar();

        // The typeface colors the byte figure in onBytesReceived, which first runs from initData
        // after this setup.
        mTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"); // $NON-NLS-1$
        mTextViewReceivedBytes = (TextView)findViewById(R.id.textView_received_bytes);
        mSelectAfterStepText = (TextView)findViewById(R.id.select_content_after_step_info);
        mTextViewTitle = (TextView)findViewById(R.id.transition_title);
        mTextViewSubTitle = (TextView)findViewById(R.id.subtitle);
        mProgressBar = (FakedProgressBar)findViewById(R.id.progressBar);
        mSpaceAndSize = (SpaceSizeAndTime)findViewById(R.id.space_and_size);
        mButtonCancel = (Button)findViewById(R.id.button_cancel);

        mTransferListContainer = (ContentList)findViewById(R.id.transfer_list_container);
        // The activity's list view belongs to the content list container, so the select-all row
        // and footer come from that container.
        mListView = mTransferListContainer.getListView();
        mNotEnoughSpaceText = (TextView)findViewById(R.id.notEnoughSpace);
        mNotEnoughSpaceText.setText(R.string.not_enough_storage_free_space);
    }

    /**
     * Inform the user about a failed connection.
     */
    private void showConnectionFailedDialog() {
        SonyDialogBase connectionFailed = new SocketConnectionFailed()
                .build(this,
                        R.string.xt_connection_error_alert_title,
                        R.string.xt_connection_error_alert_body,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Zeroes the shared CommandCenter progress so a later preparation
                                // does not resume from this session's figures, then leaves the
                                // screen.
                                mCommandCenter.setProgress(0);
                                mCommandCenter.setProgressBytes(0);
                                TransferActivity.super.onBackPressed();
                                dialog.cancel();
                                finish();
                            }
                        }
                );

        displayDialog(connectionFailed, "socketConnectionFailed", true);
    }

    /**
     * Informs the user that the music restore can not be resumed because the music database is corrupt.
     */
    private void showCorruptDatabaseErrorDialog() {
        // Reuses the connection-failed dialog with the library-not-accessible texts. Its button
        // marks music as completed with the corrupt-database result, asks the service to continue
        // with the rest, and then leaves the screen.
        SonyDialogBase corruptDatabaseDialog =
                new SocketConnectionFailed().build(
                        this,
                        R.string.itunes_library_not_accessible_alert_title,
                        R.string.itunes_library_not_accessible_alert_subtitle,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCommandCenter.setProgress(0);
                                mCommandCenter.setProgressBytes(0);
                                mContentList.setRestoreCompleted(Content.MUSIC, BackupResult.ERROR_DATABASE_CORRUPT);
                                mService.resumeRestoreProcess();
                                TransferActivity.super.onBackPressed();
                                dialog.cancel();
                                finish();
                            }
                        });

        displayDialog(corruptDatabaseDialog, DIALOG_TAG_CORRUPT_DATABASE, true);
    }

    /**
     * Shows a dialog after the user has pressed the back or cancel button.
     */
    private void showOnCancelDialog() {
        // Yes confirms the cancel; no only dismisses the dialog, and the transfer goes on.
        SonyDialogBase cancelDialog = new CancelCurrentOperationDialogFragment().build(this, -1, R.string.cancel_transfer_text,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The state is read before stopBackgroundService, because after unbinding
                        // getServiceState returns STATE_UNKNOWN and the restoring branch below
                        // would never be taken.
                        IOSServiceState state = getServiceState();

                        sendCancelIddEventForReason(IddConstants.CancelReason.KEY_CUSTOMER_SELECT_CANCEL_BUTTON
                                .getName());

                        // Cancel the activity in the service. Display the transfer completed screen.
                        String eventName = null;

                        // Only the preparing and restoring states send an analytics cancel event;
                        // a running restore is also told to stop importing before the service is
                        // stopped.
                        switch (state) {
                            case STATE_PREPARING_TRANSFER:
                                eventName = "iOS: preparing";
                                break;
                            case STATE_RESTORING:
                                mService.stopImport();
                                eventName = "iOS: finishing";
                                break;
                        }

                        if (!TextUtils.isEmpty(eventName)) {
                            Analytics.getInstance().sendEvent(eventName, "status",
                                    "cancelled"); // $NON-NLS-1$
                        }

                        dialog.cancel();

                        stopBackgroundService();

                        mCommandCenter.setProgress(0);
                        mCommandCenter.setProgressBytes(0);

                        // A cancelled restore still goes to the completion screen with the
                        // cancelled flag; in any other state the screen is simply left.
                        if (state == IOSServiceState.STATE_RESTORING) {
                            displayTransferCompleteScreen(true);
                        } else {
                            TransferActivity.super.onBackPressed();
                            finish();
                        }
                    }
                },
                R.string.yes_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the cancel dialog without changing the transfer.
                        dismissWithTag(DIALOG_TAG_CANCEL);
                    }
                },
                R.string.no_button);

        displayDialog(cancelDialog);
    }

    /**
     * Shows an alert informing the user that a transfer failed.
     */
    private void showTransferErrorDialog() {

        // Retry resets music to NOT_STARTED so the service tries it again; skip unselects music so
        // the service passes over it. Without a bound service, either button just leaves the
        // screen.
        SonyDialogBase errorDialog = new BackupErrorDialog().build(this, R.string.error_btn_retry,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (mService != null && mBoundToService) {

                            TransferLog.d("retry music");
                            // Get the music content item and set the restore to not started. This may be retried.
                            mContentList.get(Content.MUSIC).setRestoreCompleted(
                                    BackupResult.NOT_STARTED);

                            // Tell the service to resume the transfer using the changes we just created.
                            mService.resumeRestoreProcess();
                        } else {
                            dialog.cancel();
                            TransferActivity.super.onBackPressed();
                            finish();
                        }
                    }
                }, R.string.error_btn_skip, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mService != null && mBoundToService) {
                            TransferLog.i("skip music");

                            // Get the music content item and set the restore to not selected.
                            mContentList.get(Content.MUSIC).setSelectedForTransfer(false);

                            // Tell the service to resume the transfer using the changes we just created.
                            mService.resumeRestoreProcess();
                        } else {
                            dialog.cancel();
                            TransferActivity.super.onBackPressed();
                            finish();
                        }
                    }
                });

        displayDialog(errorDialog, DIALOG_TAG_TRANSFER_ERROR, true);
    }

    private void showUnavailableInfoDialog(Content content) {
        // Plain alert whose body text comes from the content item itself.
        SonyDialogBase dialog = new SimpleAlertDialogFragment().build(this,
                R.string.unavailable_content_info_dialog_title,
                content.getUnavailableInfoString());

        displayDialog(dialog);
    }

    /**
     * Starts the restore process and displays the restore screen.
     */
    private void startRestore() {

        // Ordering matters: timing and flags are set before the service resumes, and the restore
        // screen is built afterwards.
        TransferLog.i();

        IddManager.sendIddEvent(IddConstants.Event.XT2_TRANSFER_STARTED_ON_RECEIVER);
        // Set the start time of the restore
        mRestoreStartTime = SystemClock.uptimeMillis();

        // From here on cancels are timed from mRestoreStartTime with the Transferring prefix, and
        // cancelEndTime is taken at cancel time.
        mIsPreparing = false;
        mIsReadyToTransfer = false;

        // Start the progress bar
        mProgressBar.reset();
        // The bar is reset before starting so no progress from the preparation phase shows.
        mProgressBar.start();

        // Tell the service to resume the restore process
        if (mService != null && mBoundToService) {
            mService.resumeRestoreProcess();
        }

        // Records the size and count of transferable content in IDD before the restore screen is
        // shown.
        IddManager.addIddDataTransferableIosContentSizeAndCount(mContentList.getContentList());

        // Display the restore screen
        displayRestoreInProgressScreen(true);
    }

    /**
     * Stop the background service and unbind to it
     */
    private void stopBackgroundService() {
        // Stops the service only while bound, but always tries to unbind, which itself does
        // nothing when unbound.
        if (mService != null && mBoundToService) {
            mService.stop();
        }
        unbindFromBackgroundService();
    }

    /**
     * Do a safe unbind of the background service
     */
    private void unbindFromBackgroundService() {
        // Listeners are removed before unbinding; afterwards mService is null and getServiceState
        // reports STATE_UNKNOWN, so repeated calls are harmless no-ops.
        if (mService != null && mBoundToService) {
            mService.removeListener(this);
            mService.removeRestoreProgressListener(mAdapter);
            mService.removeRestoreProgressListener(mRestoreProgressLogger);
            unbindService(this);
            mBoundToService = false;
            mService = null;
        }
    }

    /**
     * Update the notification for this activity
     */
    private void updateNotification() {
        // States without a case here leave the current notification unchanged.
        IOSServiceState state = getServiceState();
        switch (state) {
            case STATE_PREPARING_TRANSFER:
                mNotificationHandler
                        .showTransferNotification(
                                NotificationHandler.NotificationType.TYPE_IOS_PREPARING, false);
                break;
            case STATE_READY_TO_RESTORE:
                mNotificationHandler
                        .showTransferNotification(
                                NotificationHandler.NotificationType.TYPE_IOS_READY_TO_RESTORE,
                                false);
                break;
            case STATE_RESTORING:
                mNotificationHandler.showTransferNotification(
                        NotificationHandler.NotificationType.TYPE_IOS_RESTORING, false);
                break;
            case STATE_FINISHED:
                mNotificationHandler.showTransferNotification(
                        NotificationHandler.NotificationType.TYPE_IOS_COMPLETED, false);
                // A finished transfer also drops any battery notification.
                mNotificationHandler
                        .hideNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
                break;
        }
    }

    private void updateRestoreButtonEnabledState() {
        // Only acts in the ready state: the save button needs at least one selection and
        // isSpaceOk, while the warning text follows the separate isDeviceStorageSpaceEnough check.
        if (getServiceState() == IOSServiceState.STATE_READY_TO_RESTORE) {
            mTransferListContainer.setFooterButtonEnabled(mContentList
                    .isSomethingSelectedForRestore()
                    && mSpaceAndSize.isSpaceOk());
            mNotEnoughSpaceText.setVisibility(mSpaceAndSize.isDeviceStorageSpaceEnough() ?
                    View.GONE : View.VISIBLE);
        }
    }

    /**
     * Update select all indicator
     */
    private void updateSelectAllChecked() {
        // Starts at true and turns false at the first enabled, unselected item; disabled items are
        // ignored. Outside the ready state, or with an empty adapter, the loop ends at once and
        // the box ends up checked.
        boolean allSelected = true;
        for (int i = 0; i <= mAdapter.getCount() - 1; i++) {

            IOSContentInformation item = mAdapter.getItem(i);

            if (getServiceState() == IOSServiceState.STATE_READY_TO_RESTORE) {
                if ((item != null)
                        && item.isEnabled()
                        && !item.isSelectedForTransfer()) {
                    allSelected = false;
                    break;
                }
            } else {
                break;
            }
        }
        mTransferListContainer.setSelectAllChecked(allSelected);
    }

    /**
     * Free space is refreshed before the selected size is computed, and the save button is then
     * re-evaluated with both figures.
     */
    private void updateSpaceAndSize() {
        List<IOSContentInformation> content = mContentList.getSelectedContentList();
        mSpaceAndSize.updateAvailableSpace();
        mSpaceAndSize.update(content);
        updateRestoreButtonEnabledState();
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.xperiatransfermobile2.ui.custom.IOSContentBaseActivity#getCurrentStep()
     */
    @Override
    protected int getCurrentStep() {
        // Read by the base activity; see STEP_PREPARING and STEP_TRANSFER.
        return mCurrentStep;
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. An OK from the completion screen returns the
        // service to ready-to-restore, or finishes when no service is bound. An OK from a
        // default-app request re-runs onTransfer(false), which skips the message dialog and checks
        // again which request is still needed.
        switch (requestCode) {
            case TRANSFER_COMPLETE_REQUEST:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                if (mService == null) {
                    finish();
                } else {
                    mService.setServiceState(IOSServiceState.STATE_READY_TO_RESTORE);
                }
                break;
            case ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP:
            case ConversationUtil.REQUEST_CODE_DEFAULT_PHONE_APP:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                onTransfer(false);
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back never leaves directly; paths that must leave call the base-class onBackPressed
        // instead.
        showOnCancelDialog();
    }

    @Override
    public void onBackupFetchComplete(final BackupResult result) {
        // May arrive off the UI thread, so all view work runs inside runOnUiThread. A failure is
        // split by connection: a disk-space error while connected shows the out-of-memory dialog,
        // other connected errors stop the service and show the backup error, and a lost connection
        // stops the service and finishes quietly.
        final boolean success = (result == BackupResult.SUCCESS);

        // Run stuff on the UI thread
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Analytics.getInstance();
                // An unsuccessful fetch counts as failed while the device is still connected and
                // as cancelled otherwise.
                if (Analytics.isEnabled()) {
                    String status;

                    if (success) {
                        status = "ok";
                    } else {
                        status = mCommandCenter.isConnected() ?
                                "failed" :
                                "cancelled";
                    }
                    Analytics.getInstance().sendEvent("iOS: preparing",
                            "status", status); // $NON-NLS-1$
                }

                if (success) {
                    // On success only the completion animation starts here; the ready screen
                    // itself is shown by onProgressbarCompleted.
                    mProgressBar.setCompletedWithAnimation();
                } else {
                    if (mCommandCenter.isConnected()) {
                        if (result == BackupResult.ERROR_NOT_ENOUGH_DISK_SPACE) {
                            onOutOfMemory();
                        } else {
                            stopBackgroundService();
                            alertErrorDuringBackup();
                        }
                    } else {
                        stopBackgroundService();
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onBytesReceived(long bytesReceived) {

        // Formats the count with Formatter.formatFileSize, puts it into the localized
        // received-bytes string and colors only that substring with the medium typeface and the
        // main color; indexOf finds where the formatted size sits in the string.
        int mainColor = getResources().getColor(R.color.main_color);
        String bytes = Formatter.formatFileSize(this, bytesReceived);
        String bytesReceivedString = getString(R.string.transfer_received_bytes, bytes);

        int bytesReceivedStartIndex = bytesReceivedString.indexOf(bytes);

        SpannableStringBuilder builder = new SpannableStringBuilder(bytesReceivedString);
        builder.setSpan(new ColoredTypefaceSpan(mTypeface, mainColor), bytesReceivedStartIndex,
                bytesReceivedStartIndex + bytes.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        mTextViewReceivedBytes.setText(builder);
    }

    /**
     * Takes a View so it can serve as a click handler; it opens the same cancel dialog as the back
     * key.
     */
    public void onCancel(View view) {
        showOnCancelDialog();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tells the communication controller that a transmission is active before the views are
        // set up.
        super.onCreate(savedInstanceState);

        mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
        setContentView(R.layout.view_transfer_initial);

        ((TransferApplication)getApplication()).getCommunicationController()
                .updateTransmissionState(true);

        // Preparation timing only starts when CommandCenter already knows the device class;
        // otherwise mIsPreparing stays false and mPrepareStartTime stays 0.
        String deviceClass = CommandCenter.getInstance().getDeviceClass();
        if (deviceClass != null) {
            String transferTime = getString(R.string.transfer_time_info_text, deviceClass);
            mPrepareStartTime = SystemClock.uptimeMillis();
            mIsPreparing = true;
            mIsReadyToTransfer = false;
            mPrepareCategoryType = "";
            ((TextView)findViewById(R.id.subtitle)).setText(transferTime);
        }
        setupUI();

        // The connectivity listener and the USB-detach receiver registered here are both removed
        // again in onDestroy.
        ConnectionMonitor.getInstance(this).addListener(mInternetConnectionListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        registerReceiver(mUsbReceiver, filter);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // the battery notification due to low level is removed
        mNotificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
        // Removes every registration made by this activity and unbinds without stopping the
        // service, so a running transfer goes on in the service after the activity is gone.
        BatteryLevelMonitor.getInstance(this).removeBatteryLevelListener(mBatteryLevelListener);

        ConnectionMonitor.getInstance(this).removeListeners(mInternetConnectionListener);

        // Take care of the service (unbind and remove listener)
        unbindFromBackgroundService();

        unregisterReceiver(mUsbReceiver);

        super.onDestroy();
    }

    @Override
    public void onMediaRestoreError(BackupResult result) {
        // Only a removed storage card is handled: the service is stopped, shared progress zeroed
        // and the user sent back; other results are ignored here.
        if (result == BackupResult.ERROR_STORAGE_REMOVED) {
            stopBackgroundService();

            mCommandCenter.setProgress(0);
            mCommandCenter.setProgressBytes(0);
            alertSdCardRemoved();
        }
    }

    @Override
    public void onMusicRestoreError(BackupResult result) {

        // Corrupt database results get their own dialog; partial transfers are shown only when too
        // many files failed; all other errors show the retry or skip dialog.
        TransferLog.d("result = " + result);
        boolean showDialog = false;

        // If we get a corrupt music database we inform the user and can not resume the restore.
        if (result == BackupResult.ERROR_DATABASE_CORRUPT) {
            showCorruptDatabaseErrorDialog();
            return;
        }

        // If there is a NOT_ALL_FILES_TRANSFERRED error we calculate if this is relevant to display to the user.
        if (result == BackupResult.ERROR_NOT_ALL_FILES_TRANSFERRED) {
            // Check if at least half of the transfer was successful.
            IOSContentInformation musicContent = mContentList.get(Content.MUSIC);
            // Both counts come from the music item of mContentList.
            long count = musicContent.getCount();
            long restoreCount = musicContent.getRestoreCount();

            // This is the number of files that failed. For example, with a count of
            // 100 and 60 restored, 40 ≤ 60, so no dialog is shown and the restore continues. A
            // negative difference shows the dialog.
            long failedCount = count - restoreCount;
            // With 100 files and 30 restored, 70 > 30 shows the dialog; with 0 files and 0
            // restored, 0 <= 0 continues without a dialog.
            if (failedCount <= restoreCount && failedCount >= 0) {
                // At least half of the transfer was successful, we do not show this error.
                showDialog = false;
            } else {
                // Less than half of the transfer was successful, we show this error.
                showDialog = true;
            }
        } else {
            showDialog = true;
        }

        if (showDialog) {
            // The dialog is posted to the UI thread because this callback can arrive from the
            // service.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showTransferErrorDialog();
                }
            });
        } else {
            // When no dialog is needed, music is marked completed with this result and the service
            // resumes at once, on the calling thread.
            mContentList.setRestoreCompleted(Content.MUSIC, result);
            mService.resumeRestoreProcess();
        }
    }

    @Override
    public void onOutOfMemory() {

        TransferLog.d("finish");
        // The dialog's only button finishes the activity; the service is not stopped here.
        Analytics.getInstance().sendEvent("iOS: transfer",
                "warning", "low memory");
        SonyDialogBase dialog = new NotEnoughSpaceOnReceiverDialog().build(this,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                });
        dialog.setText(R.string.xt_extract_alert_not_enough_space_ios_body);
        displayDialog(dialog, DIALOG_TAG_OUT_OF_MEMORY, true);
    }

    @Override
    public void onProgressbarCompleted() {
        // Marks the bar completed and refreshes the list before the ready screen is built.
        mProgressBar.setCompleted();
        mAdapter.notifyDataSetChanged();

        // Zeroes CommandCenter's stored progress so a later preparation does not start the bar
        // from this session's value.
        CommandCenter.getInstance().setProgress(0);
        CommandCenter.getInstance().setProgressBytes(0);
        displayReadyToTransferScreen();
    }

    @Override
    public void onRestoreComplete(boolean success) {
        // Success and failure both lead to the completion screen with the cancelled flag false;
        // only the analytics status tells them apart.
        TransferLog.i();
        String status = success ? "ok"
                : "failed";
        Analytics.getInstance().sendEvent(
                "iOS: finishing", "status", status); // $NON-NLS-1$

        mProgressBar.setCompleted();

        displayTransferCompleteScreen(false);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {

        // The iOS transfer type is saved on every resume, then the service is started and bound if
        // that has not happened yet.
        TransferLog.d();
        super.onResume();
        XTPreferences.setTransferType(getApplicationContext(), XTConstants.TRANSFER_TYPE_IOS);

        requestPermissionIfNeeded();
    }

    /*
     * (non-Javadoc)
     * @see android.content.ServiceConnection#onServiceConnected(android.content .ComponentName, android.os.IBinder)
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The listener is added before mBoundToService is set; a service in STATE_SPAWNED is new,
        // so it is told to fetch the backup, the notification is updated and the service is put
        // into the foreground in its preparing state.
        mService = ((IOSBackgroundService.IOSBackgroundServiceBinder)binder).getService();
        mService.addListener(this);
        mBoundToService = true;
        if (getServiceState() == IOSServiceState.STATE_SPAWNED) {
            // If the service is in this state it means we need to start fetching devices and content
            Analytics.getInstance().sendEvent("iOS: pairing", "method used", "usb"); // $NON-NLS-1$ $NON-NLS-2$
            mService.startBackupFetch();
            updateNotification();
            mService.startForeGroundInPreparingState();
        }

        if (mStartRestore) {
            // If we should start a restore, show the restore running screen and start the
            // restore process
            mStartRestore = false;
            displayRestoreInProgressScreen(true);
            startRestore();
        } else {
            // Just display the correct screen
            displayCorrectScreen();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.ServiceConnection#onServiceDisconnected(android .content.ComponentName)
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the references are cleared; no listeners are removed and the screen does not
        // change.
        mService = null;
        mBoundToService = false;
    }

    /**
     * Starts the restore process, first asking for the plus message dialog or default app if needed.
     * 
     * @see com.velnenor.xperiatransfermobile2.ui.custom.IOSContentBaseActivity#onTransfer(boolean)
     */
    @Override
    protected void onTransfer(boolean checkPlusMessageDialog) {

        // The ongoing status is written before the state check, so it is stored even when the
        // state matches neither case below.
        XTPreferences.setLatestReceiverTransferStatus(this, XtmContract.TransferValues.TRANSFER_STATUS_ONGOING);
        switch (getServiceState()) {
            case STATE_READY_TO_RESTORE:

                // The message dialog appears only on operator models, and only when conversations
                // must be restored; its button calls back with false so the dialog is not shown
                // twice.
                if (checkPlusMessageDialog && CustomizationManager.isJapaneseOperatorsModel()
                        && containsConversations(mContentList)) {

                    SonyDialogBase plusMessageDialog = new PlusMessageDialog()
                            .build(this, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Call onTransfer with false to avoid showing the
                                    // PlusMessageDialog again.
                                    onTransfer(false);
                                }
                            });

                    // Show the dialog then start first transfer.
                    displayDialog(plusMessageDialog);
                } else {

                    // The SMS default-app request comes before the phone one, and the phone
                    // request also needs target SDK S or higher. Each request returns through
                    // onActivityResult, which calls onTransfer(false) again so the next check runs
                    // before startRestore.
                    IOSContentInformation smsContent = mContentList.get(Content.CONVERSATIONS);
                    IOSContentInformation callLogContent = mContentList.get(Content.CALL_LOG);
                    if (smsContent != null
                            && ConversationUtil
                                    .shouldRequestDefaultSmsAppPermission(getApplication(),
                                            smsContent.isSelectedForTransfer())) {
                        requestDefaultSmsApp();
                    } else if (callLogContent != null
                            && ConversationUtil.shouldRequestDefaultPhoneAppPermission(
                                    getApplication(), callLogContent.isSelectedForTransfer())
                            && DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.S)) {
                        requestDefaultPhoneApp();
                    } else {
                        startRestore();
                    }
                }
                break;
            case STATE_FINISHED:
                // A transfer that has already finished goes straight to the completion screen.
                displayTransferCompleteScreen(false);
                break;
        }
    }

    @Override
    public void onTransferCatetoryTypeUpdate(String categoryType) {
        // Stored for the next cancel event; sendCancelIddEventForReason may overwrite it while
        // preparing or clear it in the ready state.
        mPrepareCategoryType = categoryType;
    }

}
