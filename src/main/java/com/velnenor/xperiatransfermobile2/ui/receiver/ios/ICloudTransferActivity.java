/*
 * Drives the receiving side of an iCloud restore through three screens: a preparing screen that
 * shows manifest download progress, a ready screen where the user picks content against the free
 * storage, and a restore screen with a simulated progress bar, ending by launching
 * ICloudTransferCompletedActivity. It only works with an ICloudConnectionService that is already
 * running; otherwise it sends the user to sign-in. When the service connects, its state picks the
 * screen, and service callbacks for progress, iteration results and errors move the screen
 * forward. Cancels, errors, low battery and lost network are reported as IDD events, timed from
 * uptime fields kept here.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver.ios;

import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.XtmContract;
import com.velnenor.xperiatransfermobile2.communication.BatteryLevelListener;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudConnectionService;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudErrorState;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudIteration;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ICloudIterationState;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.receiver.ios.ICloudMediaHolder;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.IOSServiceState;
import com.velnenor.xperiatransfermobile2.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentInfoClickListener;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile2.ui.custom.FakedProgressBar;
import com.velnenor.xperiatransfermobile2.ui.custom.FakedProgressListener;
import com.velnenor.xperiatransfermobile2.ui.custom.SpaceSizeAndTime;
import com.velnenor.xperiatransfermobile2.ui.dialog.CancelCurrentOperationDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.ConnectToNetworkToStartTransferDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.SimpleAlertDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.ICloudBaseActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.ICloudSignInActivity;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.TimeEstimationUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * mService, mAdapter, mContentList, mBoundToService and mBatteryIsLow are not declared in this
 * class and come from the superclass chain; most methods here read mService and mAdapter, so they
 * assume onServiceConnected has already run.
 */
public class ICloudTransferActivity extends ICloudBaseActivity {
    
    /**
     * Tag handed to dismissWithTag when the user answers no in the cancel dialog.
     */
    private static final String DIALOG_TAG_CANCEL = "cancel";

    /**
     * Step values reported through getCurrentStep; the cancel dialog treats any value at or above
     * STEP_TRANSFER as a restore that has started.
     */
    private static final int STEP_PREPARING = 2;

    private static final int STEP_TRANSFER = 3;

    /**
     * Floor for the restore percentage text, so an engine value from 0 to 9 shows 1 rather than a
     * fraction such as 0.5.
     */
    private static final int TRANSFER_MINIMUM_PERCENTAGE = 1;

    /**
     * Share of the preparing bar filled before manifest download starts; onProgressUpdated maps
     * download progress onto the remaining 80 points.
     */
    private static final double PROGRESS_SELECT_DEVICE_PART = 0.2;

    /**
     * Request code for ICloudTransferCompletedActivity; a RESULT_OK from it brings this screen
     * back to the ready state.
     */
    private static final int TRANSFER_COMPLETE_REQUEST = 2;

    /**
     * Divisor turning mPrepareProcessSize into the whole number sent to IDD; integer division
     * drops the remainder, so 5,767,168 becomes 5.
     */
    private static final long DIVIDE_MB = 1024 * 1024;

    /**
     * Starts at STEP_PREPARING and moves to STEP_TRANSFER only in displayRestoreInProgressScreen;
     * nothing here sets it back.
     */
    private int mCurrentStep = STEP_PREPARING;

    /**
     * ProgressBar shown during the preparation phase.
     */
    private ProgressBar mProgressBar;

    /**
     * FakedProgressBar shown during the transfer phase.
     */
    private FakedProgressBar mFakedProgressBar;

    /**
     * Button that will cancel the transfer.
     */
    private Button mButtonCancel;

    private ListView mListView;

    private TextView mTextViewPercentagesReceived;

    private TextView mTextViewTimeLeft;

    private TextView mTextViewTitle;

    private TextView mTextViewSubTitle;

    private TextView mSelectAfterStepText;

    private TextView mInstructionWhenStuckText;

    private ContentList mTransferListContainer;

    private SpaceSizeAndTime mSpaceAndSize;

    private TextView mNotEnoughSpaceText;

    /**
     * Wall-clock time of the first restore progress update, zeroed again after analytics timing is
     * sent; 0 means no progress has been seen yet. The remaining-time estimate is computed from
     * it.
     */
    private long mTransferStartedTime = 0;

    /**
     * Set on the first progress update and cleared when displayTransferCompleteScreen sends the
     * elapsed time, so that time is sent at most once per started restore.
     */
    private boolean mIsAnalyticsTimerRunning = false;

    /**
     * Limits showMoreIndicatorIfNeeded to one call per footer setup; onResume clears it in the
     * ready state so the indicator can show again after returning.
     */
    private boolean mHasShownMoreIndicator;

    /**
     * Set when the low-battery alert replaces the transfer notification, so onBatteryLevelOk knows
     * to put the transfer notification back.
     */
    private boolean mShouldRefreshTransferNotification = false;

    private NotificationHandler mNotificationHandler;

    /**
     * True between onStop and the next onResume; passed to the completed screen as
     * IS_IN_BACKGROUND.
     */
    private boolean mIsInBackground;

    /**
     * Uptime when startRestore asked the service to restore; start of the transfer time and of
     * cancel timing once preparing is over.
     */
    private long mRestoreStartTime;

    /**
     * True from onCreate until startRestore; it stays true on the ready screen, so a cancel there
     * is still reported as a preparation cancel.
     */
    private boolean mIsPreparing = false;

    /**
     * True only while the ready screen is showing; sendCancelIddEventForReason then keeps
     * cancelEndTime frozen and clears the category type.
     */
    private boolean mIsReadyToTransfer = false;

    /**
     * Uptime when this activity was created; start of prepare-time and preparation-cancel timing.
     */
    private long mPrepareStartTime;

    /**
     * End of cancel timing; fixed when the ready screen appears, otherwise refreshed to the
     * current uptime at the moment a cancel is reported.
     */
    private long cancelEndTime;

    /**
     * Latest total size given by onDataManifestUpdated; reported with the elapsed time when a
     * cancel happens during preparation.
     */
    private long mPrepareProcessSize;

    /**
     * Latest category given by onDataManifestUpdated; starts empty and is cleared on a cancel from
     * the ready screen.
     */
    private String mPrepareCategoryType;

    //To know if the TransferAdapter has already loaded or not in onServiceConnected()
    private boolean isAdapterLoaded;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
     * this screen.
     */
    private NetworkChangeBroadcast networkChangeBroadcast = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prepare-started event goes out on every creation of this activity, before the
        // service is known to be running.
        IddManager.sendIddEvent(IddConstants.Event.XT2_PREPARE_STARTED_ON_RECEIVER);
        mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
        // The layout must be set before setupUI, which looks up every view by id and would get
        // null without it.
        setContentView(R.layout.view_transfer_initial_icloud);
        setupUI();
        // Binding comes after setupUI because the connection callback updates the views found
        // there.
        bindToService(this);
        // Preparation timing starts here, so IDD prepare time includes the time spent binding to
        // the service.
        mPrepareStartTime = SystemClock.uptimeMillis();
        mIsPreparing = true;
        mIsReadyToTransfer = false;
        mPrepareProcessSize = 0;
        // An empty category means no manifest category has been reported yet.
        mPrepareCategoryType = "";

        networkChangeBroadcast = new NetworkChangeBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeBroadcast, filter);
    }

    @Override
    public void onDestroy() {
        // The service outlives this screen, so its adapter takes no more restore progress.
        if (mService != null) {
            mService.removeRestoreProgressListener(mAdapter);
        }
        super.onDestroy();
        // Removes the listener added by displayRestoreInProgressScreen and hides any battery
        // notification, so neither outlives this screen.
        BatteryLevelMonitor.getInstance(this).removeBatteryLevelListener(mBatteryLevelListener);
        mNotificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_BATTERY);
        // Must match the registerReceiver call in onCreate; unregistering a receiver that was
        // never registered throws.
        unregisterReceiver(networkChangeBroadcast);
    }

    @Override
    protected int getCurrentStep() {
        return mCurrentStep;
    }

    @Override
    protected void bindToService(ICloudBaseActivity activity) {
        if (isCloudConnectionServiceRunning()) {
            Intent intent = new Intent(activity, ICloudConnectionService.class);
            // From Android O, a service started from the background must be started as a
            // foreground service, so the start call depends on the target SDK.
            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            // Starting the service first keeps it alive after this activity unbinds, while
            // bindService with BIND_AUTO_CREATE delivers onServiceConnected.
            bindService(intent, activity, Context.BIND_AUTO_CREATE);
        } else {
            goToICloudSignInActivity();
        }
    }

    @Override
    protected void onTransfer(boolean isAutoStartTransfer) {
        if (!DeviceManager.isInternetAvailable(getApplicationContext())) {
            displayConnectToNetworkToStartTransferDialog();
        } else {
            XTPreferences.setLatestReceiverTransferStatus(this, XtmContract.TransferValues.TRANSFER_STATUS_ONGOING);
            // The screen switch runs before startRestore so the adapter is already registered as a
            // restore progress listener when the restore begins.
            displayRestoreInProgressScreen(true);
            startRestore();
        }
    }

    /**
     * Sends a network error cancel event to IDD when no network is available.
     */
    public class NetworkChangeBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager connectionManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectionManager.getActiveNetworkInfo();

            // When getActiveNetworkInfo returns null the flag stays true and nothing is sent; only
            // an active network whose isAvailable() is false sends the event. Each such broadcast
            // sends one event and does not stop the transfer.
            boolean isAvailable = true;
            if (info != null) {
                isAvailable = info.isAvailable();
            }
            if (!isAvailable) {
                sendCancelIddEventForReason(IddConstants.CancelReason.KEY_NETWORK_ERROR.getName());
            }
        }
    }

    /**
     * Does nothing unless the service is bound; otherwise it ends the preparing phase for cancel
     * timing, records the transferable content for IDD and starts the restore.
     */
    private void startRestore() {
        if (mService != null && mBoundToService) {
            IddManager.sendIddEvent(IddConstants.Event.XT2_TRANSFER_STARTED_ON_RECEIVER);
            mRestoreStartTime = SystemClock.uptimeMillis();
            // From here a cancel is timed from mRestoreStartTime and labelled as a transfer
            // cancel.
            mIsPreparing = false;
            mIsReadyToTransfer = false;
            IddManager.addIddDataTransferableIosContentSizeAndCount(mContentList.getContentList());
            mService.startRestoreProcess();
        }
    }

    private void initAdapter() {
        // Called once per activity instance from onServiceConnected; it builds the adapter and
        // wires the row clicks that change selection.
        mAdapter = new TransferAdapter(this);
        mAdapter.setUnavailableContentInfoClickListener(mUnavailableContentInfoClickListener);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean isSelectAllPresent = mTransferListContainer.isSelectAllEnabled();
                // When the select-all row is enabled it occupies list position 0, so every content
                // row is one below its list position: position 3 maps to adapter item 2.
                if (isSelectAllPresent && position == 0) {
                    onSelectAllClicked();
                } else {
                    int adjustedPosition = isSelectAllPresent ? position - 1 : position;
                    IOSContentInformation info = mAdapter.getItem(
                            adjustedPosition);
                    // Disabled items, such as those counted as zero in
                    // updateContentInformationSizes, ignore clicks; a toggle refreshes select-all,
                    // the list and the space check together.
                    if (info != null && info.isEnabled()) {
                        info.setSelectedForTransfer(!info.isSelectedForTransfer());
                        updateSelectAllChecked();
                        mAdapter.notifyDataSetChanged();
                        updateSpaceAndSize();
                    }
                }
            }
        });
    }

    private void setupUI() {
        ((TextView) findViewById(R.id.subtitle)).setText(
                getString(R.string.transfer_subtitle_preparing_icloud_new));
        updateActionBar();
        mTextViewPercentagesReceived = (TextView) findViewById(
                R.id.textView_percentage_completed);
        mTextViewTimeLeft = (TextView) findViewById(R.id.text_view_time_left);
        mSelectAfterStepText = (TextView) findViewById(R.id.select_content_after_step_info);
        mInstructionWhenStuckText = (TextView) findViewById(R.id.instruction_when_stuck);
        // Kept hidden; nothing in this class shows it.
        mInstructionWhenStuckText.setVisibility(View.GONE);
        mTextViewTitle = (TextView) findViewById(R.id.transition_title);
        mTextViewSubTitle = (TextView) findViewById(R.id.subtitle);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mFakedProgressBar = (FakedProgressBar) findViewById(R.id.faked_progress_bar);
        mSpaceAndSize = (SpaceSizeAndTime) findViewById(R.id.space_and_size);
        mButtonCancel = (Button) findViewById(R.id.button_cancel);
        mTransferListContainer = (ContentList) findViewById(R.id.transfer_list_container);
        mListView = mTransferListContainer.getListView();
        mNotEnoughSpaceText = (TextView) findViewById(R.id.notEnoughSpace);
        mNotEnoughSpaceText.setText(R.string.not_enough_storage_free_space);
    }

    private void onSelectAllClicked() {
        // Flips the select-all box first and then reads its new state, which becomes the selection
        // applied to every enabled item.
        mTransferListContainer.setSelectAllChecked(!mTransferListContainer.isSelectAllChecked());
        boolean selectAllChecked = mTransferListContainer.isSelectAllChecked();
        int count = mAdapter.getCount();
        for (int i = 0; i <= count - 1; i++) {
            IOSContentInformation iosContentInformation = mAdapter.getItem(i);
            // Disabled items keep their selection, and items that already match are left alone.
            if (iosContentInformation != null
                    && iosContentInformation.isEnabled()
                    && iosContentInformation.isSelectedForTransfer() != selectAllChecked) {
                iosContentInformation.setSelectedForTransfer(selectAllChecked);
            }
            // The list and the space check are refreshed on each pass of the loop, once per
            // adapter item.
            mAdapter.notifyDataSetChanged();
            updateSpaceAndSize();
        }
    }

    private boolean isCloudConnectionServiceRunning() {
        // Finds the service by comparing each running service's class name with
        // ICloudConnectionService; Integer.MAX_VALUE asks for the whole list.
        ActivityManager manager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (ICloudConnectionService.class.getName()
                    .equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void updateSelectAllChecked() {
        // Select-all ends up checked unless an enabled item is unselected, so an empty list or one
        // with only disabled items also leaves it checked.
        boolean allSelected = true;
        for (int i = 0; i <= mAdapter.getCount() - 1; i++) {
            IOSContentInformation info = mAdapter.getItem(i);
            if (info != null && info.isEnabled() && !info.isSelectedForTransfer()) {
                allSelected = false;
                break;
            }
        }
        mTransferListContainer.setSelectAllChecked(allSelected);
    }

    private void goToICloudSignInActivity() {
        Intent intent = new Intent(this, ICloudSignInActivity.class);
        // CLEAR_TOP removes activities above an existing sign-in activity from the task instead of
        // stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or other results leave the screen as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case TRANSFER_COMPLETE_REQUEST:
                // With no service left to restore from, this screen closes; otherwise it returns
                // to the ready list for another round.
                if (mService == null) {
                    finish();
                } else {
                    displayReadyToTransferScreen();
                }
                break;
            // Returning from the default SMS app request retries the transfer.
            case ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP:
                onTransfer(false);
                break;
            default:
        }
    }

    private void displayConnectToNetworkToStartTransferDialog() {
        DialogFragment dialog = new ConnectToNetworkToStartTransferDialog()
                .build(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.setCancelable(false);
        displayDialog(dialog);
    }

    private void displayReadyToTransferScreen() {
        // These two lines freeze the end of preparation cancel timing at this moment, so time
        // spent on the ready screen is not counted.
        mIsReadyToTransfer = true;
        cancelEndTime = SystemClock.uptimeMillis();
        // Prepare time is sent in whole seconds from creation of this activity; 7,900 ms becomes
        // 7.
        IddManager.addIddPrepareTime(
                (int) ((SystemClock.uptimeMillis() - mPrepareStartTime) / 1000));
        mTextViewTimeLeft.setVisibility(View.GONE);
        mTextViewPercentagesReceived.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.subtitle)).setText(
                getString(R.string.transfer_subtitle_preparing_icloud));

        // The adapter is refilled from the full content list, sorted by its natural order, so
        // items with zero count appear too but disabled.
        mAdapter.setMode(TransferAdapter.Mode.TRANSFER);
        mAdapter.clear();
        List<IOSContentInformation> list = mContentList.getContentList();
        Collections.sort(list);
        mAdapter.addAll(list);

        updateSpaceAndSize();
        updateFooterOnReadyToTransferScreen();

        // Select-all is enabled only on this screen; the restore and completed screens turn it
        // off.
        mTransferListContainer.setSelectAllEnabled(true);
        findViewById(R.id.loading_animation).setVisibility(View.GONE);
        mTextViewTitle.setText(R.string.transfer_title_ready_for);
        mTextViewSubTitle.setText(R.string.transfer_subtitle_ready_for);
        mSpaceAndSize.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mFakedProgressBar.setVisibility(View.GONE);
        mTextViewPercentagesReceived.setVisibility(View.GONE);

        mSelectAfterStepText.setVisibility(View.GONE);
        mButtonCancel.setVisibility(View.GONE);
        findViewById(R.id.lineDivider).setVisibility(View.GONE);
        // The content information sent to analytics includes the sizes and counts set by
        // updateContentInformationSizes.
        if (Analytics.isEnabled()) {
            Analytics.getInstance()
                    .sendIOSContentInformationData(mContentList.getContentList());
        }
    }

    /**
     * Given to the adapter in initAdapter; clicking an unavailable item's info shows why it cannot
     * be transferred.
     */
    private ContentInfoClickListener mUnavailableContentInfoClickListener
            = new ContentInfoClickListener() {
        @Override
        public void onContentInfoClicked(Content content) {
            showUnavailableInfoDialog(content);
        }
    };

    private void showUnavailableInfoDialog(Content content) {
        DialogFragment dialog = new SimpleAlertDialogFragment()
                .build(this,
                        R.string.unavailable_content_info_dialog_title,
                        content.getUnavailableInfoString());
        displayDialog(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        XTPreferences.setTransferType(getApplicationContext(), XTConstants.TRANSFER_TYPE_ICLOUD);
        mIsInBackground = false;
        // On return to the ready state the footer is rebuilt and the more indicator may show
        // again.
        if (mService != null
                && mService.getServiceState() == IOSServiceState.STATE_READY_TO_RESTORE) {
            mHasShownMoreIndicator = false;
            updateFooterOnReadyToTransferScreen();
        }
    }

    private void updateFooterOnReadyToTransferScreen() {
        // The footer button starts the permission request for the currently selected content, so
        // the selection at click time is what gets requested.
        mTransferListContainer.setVisibility(View.VISIBLE);
        mTransferListContainer.updateFooter(R.string.transfer_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissionsForContent(mContentList.getSelectedContentList());
                    }
                }
        );
        if (!mHasShownMoreIndicator) {
            mHasShownMoreIndicator = true;
            mTransferListContainer.showMoreIndicatorIfNeeded();
        }
    }

    private void displayRestoreInProgressScreen(boolean shouldBeReset) {
        // Low-battery monitoring is active only while this screen can show restore progress;
        // displayTransferCompleteScreen and onDestroy remove the listener.
        BatteryLevelMonitor.getInstance(this).addBatteryLevelListener(mBatteryLevelListener);
        IddManager.setCriticalTimeActive(IddConstants.CriticalTimeActivities.SWIPE_FROM_RECENT,
                true);
        // From here a cancel with no service goes to the completed screen instead of simply
        // leaving.
        mCurrentStep = STEP_TRANSFER;
        updateActionBar();
        updateNotification(IOSServiceState.STATE_RESTORING);
        TransferLog.d();
        mAdapter.setMode(TransferAdapter.Mode.TRANSFER_IN_PROGRESS);
        mTransferListContainer.setFooterButtonEnabled(true);
        mTransferListContainer.setVisibility(View.VISIBLE);
        mTransferListContainer.setSelectAllEnabled(false);
        mSelectAfterStepText.setVisibility(View.GONE);
        mTextViewTimeLeft.setVisibility(View.GONE);
        mTextViewPercentagesReceived.setVisibility(View.VISIBLE);
        // Percentage starts at 0 and is overwritten by the first progress update.
        mTextViewPercentagesReceived.setText(
                getString(R.string.transfer_downloaded_percentage, 0));
        mTextViewTimeLeft.setText(
                TimeEstimationUtil.calculateRemainingTime(this, mTransferStartedTime, 0)
        );
        mTransferListContainer.getListView()
                .setAdapter(mAdapter);
        // The footer button turns into cancel, which opens the same dialog as the back key.
        mTransferListContainer.updateFooter(android.R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOnCancelDialog();
                    }
                }, false);
        mSpaceAndSize.setVisibility(View.GONE);
        mTextViewTitle.setText(R.string.transfer_title_restoring);
        mTextViewSubTitle.setText(getString(R.string.sender_receiver_transfer_be_patient_text)
                + "\n" + getString(
                R.string.sender_receiver_transfer_notified_text));

        //If shouldBeReset == false only the saved state is shown, otherwise progress is reset.
        if (shouldBeReset) {
            mAdapter.forceResetProgress();
        }

        // Only the selected content is listed, and the adapter is added as a restore progress
        // listener so each item can follow its own progress.
        mAdapter.clear();
        mService.addRestoreProgressListener(mAdapter);
        List<IOSContentInformation> selectedContentForRestore =
                      mContentList.getSelectedContentList();
        mAdapter.addAll(selectedContentForRestore);

        if (mService != null && mBoundToService) {
            mFakedProgressBar.setFakedProgressEngine(mService.getRestoreProgressEngine());
            // A new listener is added to the service's progress engine each time this method runs.
            mService.getRestoreProgressEngine().addListener(new FakedProgressListener() {
                @Override
                public void onProgressUpdate(int value) {
                    // The first update marks the start used for the time-left estimate and for
                    // analytics timing.
                    if (mTransferStartedTime == 0) {
                        mTransferStartedTime = System.currentTimeMillis();
                        if (!mIsAnalyticsTimerRunning) {
                            mIsAnalyticsTimerRunning = true;
                        }
                    }

                    // The engine value is divided by 10: 455 shows 45.5 percent, and anything
                    // below 10 shows the 1 percent floor.
                    mTextViewPercentagesReceived.setText(
                            getString(R.string.transfer_downloaded_percentage,
                                    Math.max(TRANSFER_MINIMUM_PERCENTAGE, ((double) value) / 10)));
                    mTextViewTimeLeft.setText(TimeEstimationUtil.calculateRemainingTime(
                            ICloudTransferActivity.this, mTransferStartedTime, value / 10));
                    // Time left stays hidden until the whole-number percentage reaches 1, that is
                    // an engine value of 10 or more.
                    mTextViewTimeLeft.setVisibility(value / 10 <= 0 ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onCompleted() {
                }
            });
            mFakedProgressBar.start();
        }

        // Resetting after start clears any progress left by an earlier restore.
        if (shouldBeReset) {
            mFakedProgressBar.reset();
            mAdapter.forceResetProgress();
        }

        mProgressBar.setVisibility(View.GONE);
        mFakedProgressBar.setVisibility(View.VISIBLE);
        mButtonCancel.setVisibility(View.GONE);
    }

    private void displayTransferCompleteScreen(boolean isTransferCanceled) {
        // Ends the transfer on both success and cancel: it records the result, sends analytics and
        // IDD data, and opens the completed screen.
        TransferLog.d();
        BatteryLevelMonitor.getInstance(this).removeBatteryLevelListener(mBatteryLevelListener);

        int transferResult = isTransferCanceled
                ? XtmContract.TransferValues.TRANSFER_STATUS_RESULT_FAILURE
                : XtmContract.TransferValues.TRANSFER_STATUS_RESULT_SUCCESS;

        // Result and finished flags are combined into one value, so readers can test each flag
        // separately.
        XTPreferences.setLatestReceiverTransferStatus(this,
                transferResult | XtmContract.TransferValues.TRANSFER_STATUS_FINISHED);

        mAdapter.setMode(TransferAdapter.Mode.TRANSFER_COMPLETED);
        mTransferListContainer.setSelectAllEnabled(false);
        XTPreferences.setBackupCompleted(this, true);

        if (Analytics.isEnabled()) {
            Analytics.getInstance()
                    .sendTransferCompletedDataToAnalytics(isTransferCanceled,
                            calculateBackupSize());
            // Elapsed time is sent only if a progress update started the timer, and the zeroed
            // start lets a later restore measure its own time.
            if (mIsAnalyticsTimerRunning) {
                mIsAnalyticsTimerRunning = false;
                Analytics.getInstance().sendAnalyticsTimerData(
                        System.currentTimeMillis() - mTransferStartedTime);

                mTransferStartedTime = 0;
            }
        }

        // Transfer time is whole seconds since startRestore; IDD data is cleared after the result
        // event is sent.
        IddManager.addIddTransferTime(
                (int) ((SystemClock.uptimeMillis() - mRestoreStartTime) / 1000));
        IddManager.deactivateAllCriticalTimes();
        IddManager.addIddDataIosContentTransferResult(mContentList.getContentList());
        IddManager.sendIddEvent(IddConstants.Event.XT2_TRANSFER_RESULT);
        IddManager.clearIddData(false);

        Intent intent = new Intent(this, ICloudTransferCompletedActivity.class);
        intent.putExtra("IS_IN_BACKGROUND", mIsInBackground);
        intent.putExtra("TRANSFER_WAS_CANCELLED", isTransferCanceled);
        intent.putExtra("EXTRA_IS_BATTERY_LOW", mBatteryIsLow);
        // Started for a result so the completed screen can bring this one back to the ready state
        // through onActivityResult.
        startActivityForResult(intent, TRANSFER_COMPLETE_REQUEST);
    }

    private long calculateBackupSize() {
        // Sums sizes of every item marked for transfer, whether or not it is enabled; an empty
        // list gives 0.
        long selectedBackupSize = 0;
        List<IOSContentInformation> contentList = mContentList.getContentList();
        for (IOSContentInformation info : contentList) {
            if (info.isSelectedForTransfer()) {
                selectedBackupSize += info.getSize();
            }
        }
        return selectedBackupSize;
    }

    @Override
    public void onProgressUpdated(double percent, ICloudIterationState iterationStep) {
        // Only manifest download progress moves the preparing bar; other iteration steps are
        // ignored here.
        if (iterationStep != ICloudIterationState.DOWNLOAD_MANIFEST_FILES) {
            return;
        }
        // percent is scaled onto 20..100: 0 gives 20, 0.5 gives 60 and 1 gives 100, and anything
        // above is capped at 100.
        int progress = (int) Math.min(
                percent * ((1 - PROGRESS_SELECT_DEVICE_PART) * 100)
                        + PROGRESS_SELECT_DEVICE_PART * 100, 100);
        mProgressBar.setProgress(progress);
        mTextViewPercentagesReceived.setText(
                getString(R.string.transfer_collecting_percentage, progress));
    }

    @Override
    public void onActionNeeded(ICloudIteration iteration) {
        // A completed manifest fills in sizes and shows the ready screen; a completed restore
        // finishes the bar and opens the completed screen.
        switch (iteration.getIterationResult()) {
            case MANIFEST_FETCH_COMPLETED:
                updateContentInformationSizes(iteration.getMediaInformation());
                break;
            case RESTORE_COMPLETED:
                TransferLog.i("onRestoreCompleted");
                mAdapter.notifyDataSetChanged();
                mFakedProgressBar.setCompleted();
                displayTransferCompleteScreen(false);
                updateNotification(IOSServiceState.STATE_FINISHED);
                break;
            default:
                break;
        }
    }

    private void updateContentInformationSizes(Map<Content, ICloudMediaHolder> mediaInformation) {
        // Each photos, video, documents, contacts or calendar item needs an entry in
        // mediaInformation, because its size is read with no null check.
        List<IOSContentInformation> contentList = mContentList.getContentList();
        for (IOSContentInformation info : contentList) {
            switch (info.getContentType()) {
                case PHOTOS:
                case VIDEO:
                case DOCUMENTS:
                    ICloudMediaHolder mediaHolder = mediaInformation.get(info.getContentType());
                    info.setSize(mediaHolder.getTotalSize());
                    info.setCount(mediaHolder.getCount());
                    break;
                // Contacts and calendar take their size from the manifest but their count from the
                // service, unlike media types, which take both from the holder.
                case CONTACTS:
                    info.setSize(mediaInformation.get(info.getContentType()).getTotalSize());
                    info.setCount(mService.getContentsCount());
                    break;
                case CALENDAR:
                    info.setSize(mediaInformation.get(info.getContentType()).getTotalSize());
                    info.setCount(mService.getCalenderCount());
                    break;
                default:
                    break;
            }
            // Any item whose count is zero is disabled, including types not handled above whose
            // count was never set.
            info.setEnabled(info.getCount() > 0);
        }
        // The service is told it is ready to restore before the ready notification and screen are
        // shown.
        mService.readyToRestore();
        updateNotification(IOSServiceState.STATE_READY_TO_RESTORE);
        displayReadyToTransferScreen();
    }

    /**
     * Shows the cancel dialog.
     */
    @Override
    public void onBackPressed() {
        showOnCancelDialog();
    }

    /**
     * Cancel button has been pressed.
     *
     * @param view The view which received the click event.
     */
    public void onCancel(View view) {
        showOnCancelDialog();
    }

    private void showOnCancelDialog() {
        // No confirms; the outcome depends on whether a service is bound and its state, and the
        // status is cleared to none first in every case.
        DialogFragment cancelTransferDialog = new CancelCurrentOperationDialogFragment()
                .build(ICloudTransferActivity.this,
                        -1, R.string.cancel_transfer_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                XTPreferences.setLatestReceiverTransferStatus(
                                        ICloudTransferActivity.this, XtmContract.TransferValues.TRANSFER_STATUS_NONE);
                                // With no service, a started restore still ends on the completed
                                // screen as canceled, while during preparation the activity simply
                                // goes back.
                                if (mService == null) {
                                    if (mCurrentStep >= STEP_TRANSFER) {
                                        IddManager.addIddDataTransferCanceled();
                                        displayTransferCompleteScreen(true);
                                    } else {
                                        ICloudTransferActivity.super.onBackPressed();
                                    }
                                } else {
                                    switch (mService.getServiceState()) {
                                        // Canceling a running restore ends on the completed
                                        // screen; canceling any other state cancels the service
                                        // and leaves this screen.
                                        case STATE_RESTORING:
                                        case STATE_RELOADING:
                                            mService.cancelRestore();
                                            sendCancelIddEventForReason(
                                                    IddConstants.CancelReason
                                                            .KEY_CUSTOMER_SELECT_CANCEL_BUTTON
                                                            .getName()
                                            );
                                            IddManager.addIddDataTransferCanceled();
                                            displayTransferCompleteScreen(true);
                                            break;
                                        default:
                                            mService.cancel();
                                            sendCancelIddEventForReason(
                                                    IddConstants.CancelReason
                                                            .KEY_CUSTOMER_SELECT_CANCEL_BUTTON
                                                            .getName()
                                            );
                                            ICloudTransferActivity.super.onBackPressed();
                                            break;
                                    }
                                    // The iCloud notification is hidden only when a service was
                                    // bound.
                                    updateNotification(IOSServiceState.STATE_CANCELLED);
                                }
                            }
                        }, R.string.yes_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissWithTag(DIALOG_TAG_CANCEL);
                            }
                        }, R.string.no_button);
        displayDialog(cancelTransferDialog);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // A service still in the spawned state has not been signed in, so this screen lets it go
        // and returns to sign-in.
        if (mService.getServiceState() == IOSServiceState.STATE_SPAWNED) {
            unbindFromConnectionService();
            goToICloudSignInActivity();
            return;
        }
        // The flag keeps a later reconnect from replacing the adapter that holds the list and its
        // selection.
        if (!isAdapterLoaded) {
            isAdapterLoaded = true;
            initAdapter();
        }
        switch (mService.getServiceState()) {
            case STATE_PREPARING_TRANSFER:
                Intent intent = getIntent();
                // Data fetch starts only if the launching intent carries a device id; without one
                // the screen stays on preparing.
                if (intent != null && intent.hasExtra("EXTRA_DEVICE_ID")) {
                    mService.doStartSyncDataFetch();
                } else {
                    TransferLog.d("intent was null or no device id in intent");
                }
                break;
            case STATE_READY_TO_RESTORE:
                displayReadyToTransferScreen();
                break;
            case STATE_RESTORING:
            case STATE_RELOADING:
                // Rejoins a running restore without resetting its progress.
                displayRestoreInProgressScreen(false);
                break;
            case STATE_FINISHED:
                displayTransferCompleteScreen(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(ICloudErrorState error) {
        TransferLog.d("error = [" + error + "]");
        // Only connection and unknown errors during preparing or reloading are reported as
        // cancels; every error is then passed to the superclass.
        IOSServiceState serviceState = mService.getServiceState();
        if (serviceState == IOSServiceState.STATE_RELOADING
                || serviceState == IOSServiceState.STATE_PREPARING_TRANSFER) {
            if (error.equals(ICloudErrorState.CONNECTION_ERROR)) {
                sendCancelIddEventForReason(
                        IddConstants.CancelReason.KEY_SERVER_ERROR.getName()
                );
            } else if (error.equals(ICloudErrorState.UNKNOWN_ERROR)) {
                sendCancelIddEventForReason(
                        IddConstants.CancelReason.KEY_UNEXPECTED_ERROR_EXCEPTION.getName()
                );
            }
        }
        super.onError(error);
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsInBackground = true;
    }

    @Override
    public void onDataManifestUpdated(long totalSize, String categoryType) {
        // Keeps only the latest values; they matter only if a cancel is reported during
        // preparation.
        mPrepareProcessSize = totalSize;
        mPrepareCategoryType = categoryType;
    }

    private BatteryLevelListener mBatteryLevelListener = new BatteryLevelListener() {
        @Override
        public void onBatteryLevelAlert() {
            // Alerts keep the transfer going and only swap the notification; the flag makes
            // onBatteryLevelOk restore it.
            mNotificationHandler.showBatteryNotification(
                    NotificationHandler.NotificationType.TYPE_BATTERY_LOW_ALERT,
                    false, ICloudTransferActivity.class);
            mShouldRefreshTransferNotification = true;
        }

        @Override
        public void onBatteryLevelLow() {
            // Low battery hides the transfer notification, cancels the service, marks the battery
            // flag passed to the completed screen, reports the cancel and ends the transfer as
            // canceled.
            updateNotification(IOSServiceState.STATE_CANCELLED);
            mNotificationHandler.showBatteryNotification(
                    NotificationHandler.NotificationType.TYPE_BATTERY_LOW,
                    false, ICloudTransferCompletedActivity.class);
            mService.stopForeground(true);
            mService.cancel();
            mBatteryIsLow = true;
            sendCancelIddEventForReason(
                    IddConstants.CancelReason.KEY_BATTERY_EMPTY.getName());
            displayTransferCompleteScreen(true);
        }

        @Override
        public void onBatteryLevelOk() {
            // Only refreshes if an alert was shown earlier; the transfer notification is rebuilt
            // from the service's current state.
            if (mShouldRefreshTransferNotification) {
                mNotificationHandler.hideNotification(
                        NotificationHandler.NotificationType.TYPE_BATTERY);
                updateNotification(mService.getServiceState());
                mShouldRefreshTransferNotification = false;
            }
        }
    };

    private void updateNotification(IOSServiceState state) {
        // Maps each service state to its notification; cancelling hides the iCloud notification,
        // and any other state leaves the notification unchanged.
        switch (state) {
            case STATE_PREPARING_TRANSFER:
                mNotificationHandler.showTransferNotification(
                        NotificationHandler.NotificationType.TYPE_ICLOUD_PREPARING,
                        false);
                break;
            case STATE_READY_TO_RESTORE:
                mNotificationHandler.showTransferNotification(
                        NotificationHandler.NotificationType.TYPE_ICLOUD_READY_TO_RESTORE,
                        false);
                break;
            case STATE_RESTORING:
            case STATE_RELOADING:
                mNotificationHandler.showTransferNotification(
                        NotificationHandler.NotificationType.TYPE_ICLOUD_RESTORING,
                        false);
                break;
            case STATE_FINISHED:
                mNotificationHandler.showTransferNotification(
                        NotificationHandler.NotificationType.TYPE_ICLOUD_COMPLETED,
                        false);
                break;
            case STATE_CANCELLED:
                mNotificationHandler.hideNotification(
                        NotificationHandler.NotificationType.TYPE_ICLOUD);
                break;
            default:
                break;
        }
    }

    /**
     * Enables the restore button if something is selected for restore and
     * there is sufficient space, and shows the not-enough-space text when
     * the device storage is insufficient.
     */
    private void updateRestoreButtonEnabledState() {
        // The restore button needs both a selection and enough space, while the warning text
        // depends only on device storage.
        mTransferListContainer.setFooterButtonEnabled(mContentList.isSomethingSelectedForRestore()
                && mSpaceAndSize.isSpaceOk());
        mNotEnoughSpaceText.setVisibility(
                mSpaceAndSize.isDeviceStorageSpaceEnough() ? View.GONE : View.VISIBLE);
    }

    /**
     * Computes and updates the info bar which indicates how much storage space
     * is needed for restore vs how much is available on the device.
     */
    private void updateSpaceAndSize() {
        List<IOSContentInformation> contentList = mContentList.getSelectedContentList();
        // Free space is re-read before the selected list is measured, so every update compares
        // against current storage.
        mSpaceAndSize.updateAvailableSpace();
        mSpaceAndSize.update(contentList);
        updateRestoreButtonEnabledState();
    }

    /**
     * Sends a cancel event to IDD.
     * @param cancelKey The reason for event
     */
    private void sendCancelIddEventForReason(String cancelKey) {
        long cancelStartTime;
        String prefixForCancel;
        // A cancel while mIsPreparing is still true, including one from the ready screen, is timed
        // from creation and labelled as preparation; otherwise it is timed from startRestore.
        if (mIsPreparing) {
            cancelStartTime = mPrepareStartTime;
            prefixForCancel = "Preparation: ";
        } else {
            cancelStartTime = mRestoreStartTime;
            prefixForCancel = "Transferring: ";
        }

        // On the ready screen the end stays at the moment it appeared: created at 0 ms, ready at
        // 30,000 ms, canceled at 90,000 ms gives 30 seconds, not 90.
        if (mIsReadyToTransfer) {
            mPrepareCategoryType = "";
        } else {
            cancelEndTime = SystemClock.uptimeMillis();
        }
        long time = ((cancelEndTime - cancelStartTime) / 1000);
        IddManager.addIddDataIosContentTransferResultCanceled(
                mContentList.getContentList(), time);
        IddManager.addICloudPreparingType(mPrepareCategoryType);
        // Size and speed are reported only for preparation cancels, using the latest manifest size
        // in whole MB.
        if (mIsPreparing) {
            IddManager.updateProcessSizeAndSpeed(
                    mPrepareProcessSize / DIVIDE_MB, time);
        }
        // The reason is sent with its phase prefix, for example Preparation: followed by the key
        // name.
        IddManager.addCancelReason(prefixForCancel + cancelKey);
        IddManager.sendIddEvent(IddConstants.Event.XT2_CANCEL);
    }

}
