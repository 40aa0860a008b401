/*
 * Runs the receiving side's transfer screen. onCreate registers this activity with the
 * application's receiver and communication controllers, the MTP client, the restore progress
 * manager and the battery monitor, and can start the transfer; onDestroy removes these
 * registrations. Controller states arrive in onStateChanged, which updates the title,
 * notification, footer button and progress view and decides when to leave. The screen is left
 * through goToNext once IMPORT_COMPLETE and GOODBYE_COMPLETED have both arrived, in either order,
 * and also on cancel, interruption or low battery. Those exit paths share the teardown in
 * disconnectControllerAndResetWifiAndBluetooth.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.XtmContract;
import com.velnenor.xperiatransfermobile2.communication.BatteryLevelListener;
import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.communication.connection.MtpClient;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ContentProgressResult;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.content.receiver.ReceiverController;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile2.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile2.ui.custom.RestoreProgressManager;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.custom.progress.BaseContentProgressView;
import com.velnenor.xperiatransfermobile2.ui.custom.progress.DirectContentProgressView;
import com.velnenor.xperiatransfermobile2.ui.dialog.CancelCurrentOperationDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.ConnectionInterruptedDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.NotEnoughSpaceOnReceiverDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.ProgressDialogFragment;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

/**
 * Shows information about the current transfer.
 */
public class ReceiverTransferActivity extends TransitionActivity implements ContentController.StateListener,
        WifiConnectionManager.ConnectionBreakListener, MtpClient.Listener,
        ContentController.TransferProgressListener, ImportListener {

    private static final String LOG_TAG = "XT2_RECEIVER_TRANSFER";

    /**
     * Returned by getCurrentStep to the TransitionActivity base class.
     */
    private static final int CURRENT_STEP = 5;

    /**
     * Lets showConnectionInterruptedDialog show its dialog at most once. handleAbortedTransfer
     * also sets it for NOT_ENOUGH_SPACE, so the interruption dialog is not shown on top of the
     * space dialog.
     */
    private boolean mDisplayedConnectionInterrupted;

    private ReceiverController mController;

    /**
     * Set on TRANSFER_DONE. Together with mImportCompleted it makes a later CONNECTION_FAILED skip
     * interruption handling.
     */
    private boolean mTransferDone = false;

    /**
     * Set on IMPORT_COMPLETE. It disables the back-press cancel dialog, lets TRANSFER_DONE and
     * GOODBYE_COMPLETED hide the transfer notification, chooses the success or failure status in
     * goToNext, and is passed to the result screen.
     */
    private boolean mImportCompleted = false;

    /**
     * Set only by onBatteryLevelLow and passed to ReceiverResultActivity as EXTRA_IS_BATTERY_LOW.
     */
    private boolean mBatteryIsLow;

    /**
     * Half of the two-way join with IMPORT_COMPLETE. Whichever of the two states arrives second
     * calls goToNext.
     */
    private boolean mGoodByeCompleted = false;

    /**
     * Last state delivered to onStateChanged. onImportRestoreProgress reads it to update restore
     * progress only during restoring or after goodbye.
     */
    private State mState;

    private MtpClient mMtpClient;

    private DirectContentProgressView mProgressView;

    private boolean mIsBatteryNotificationShown;

    /**
     * Makes the footer button get its cancel label and listener only once, on the first extraction
     * or transfer state.
     */
    private boolean mIsButtonInitialized;

    /**
     * Latest transfer progress from onTransferProgressChanged, or taken from the progress view
     * during restore. It is reused for the transfer and restore notifications.
     */
    private ContentProgressResult mContentProgressResult;

    /**
     * Uptime recorded in onCreate. startResultActivity turns the elapsed time into whole seconds.
     */
    private long mTransferStartTime;

    private CommunicationController mCommunicationController;

    private Button mFooterButton;

    private NotificationHandler mNotificationHandler;

    @Override
    public void onBackPressed() {
        // After the import completes nothing happens and super is not called, so back press
        // neither cancels nor leaves the screen.
        if (!mImportCompleted) {
            super.displayDialog(new CancelCurrentOperationDialogFragment().build(this,
                    -1,
                    R.string.cancel_transfer_text,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // disconnectControllerAndResetWifiAndBluetooth removes this activity's
                            // state listener before sayGoodBye. State changes after that no longer
                            // reach onStateChanged, so goToNext is called directly at the end.
                            mController.stopTransfer();
                            disconnectControllerAndResetWifiAndBluetooth();
                            mController.sayGoodBye();
                            updateNotificationState(State.TRANSFER_CANCELLED);
                            RestoreProgressManager.getInstance().cancelRestoreProgress();
                            IddManager.addIddDataTransferCanceled();
                            goToNext();
                        }
                    },
                    R.string.yes_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    },
                    R.string.no_button
            ));
        }
    }

    @Override
    public void onConnectionBreak(NetworkInfo.State state) {
        // The NetworkInfo.State argument is not used; every connection break is handled as an
        // interruption.
        onTransferInterrupted();
        updateNotificationState(State.CONNECTION_FAILED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uptime rather than wall-clock time, so clock changes during the transfer do not affect
        // the reported duration.
        mTransferStartTime = SystemClock.uptimeMillis();

        setContentView(R.layout.activity_transfer_in_progress);
        IddManager.sendIddEvent(IddConstants.Event.XT2_TRANSFER_STARTED_ON_RECEIVER);

        mNotificationHandler = NotificationHandler.getInstance(this);
        mFooterButton = ((Button) findViewById(R.id.footerButton));
        mProgressView = (DirectContentProgressView) findViewById(R.id.content_transfer_container);

        // Registration happens before startTransfer so that the first state and progress events
        // already reach this activity.
        mCommunicationController =
                ((TransferApplication) getApplication()).getCommunicationController();
        mCommunicationController.addConnectionBreakListener(this);

        mController = ((TransferApplication) getApplication()).getReceiverController();
        mController.addStateListener(this);
        mController.addTransferProgressListener(this);
        mController.setImportListener(this);
        RestoreProgressManager.getInstance().setListener(this);

        // The transfer starts here only when the launching intent carries EXTRA_START_TRANSFER set
        // to true. A NullPointerException from startTransfer is treated as a failed transfer. The
        // method then returns before the MTP client and battery listener are set up.
        if (getIntent().getBooleanExtra("EXTRA_START_TRANSFER", false)) {
            try {
                mController.startTransfer();
            } catch (NullPointerException e) {
                TransferLog.e(LOG_TAG, "start transfer, NPE caught: " + e.getMessage());
                updateNotificationState(State.TRANSFER_FAILED);
                startResultActivity();
                finish();
                return;
            }
        }

        mMtpClient = MtpClient.getInstance(this);
        mMtpClient.addListener(this);

        // Acquired only up to Android 13. resetWifiAndBluetoothConnections releases the lock under
        // the same condition.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            ((TransferApplication) getApplication()).acquireWifiLock();
        }

        updateActionBar();

        BatteryLevelMonitor.getInstance(this)
                .addBatteryLevelListener(mBatteryLevelListener);
    }

    @Override
    protected void onDestroy() {
        // Most of these calls undo the registrations made in onCreate. stopTransfer runs on every
        // destroy, including after a finished transfer.
        mProgressView.cancelTimer();
        mController.removeStateListener(this);
        mController.removeTransferProgressListener(this);
        RestoreProgressManager.getInstance().removeListener();
        // Null when onCreate returned early after the startTransfer failure.
        if (mMtpClient != null) {
            mMtpClient.removeListener(this);
        }
        mCommunicationController.removeConnectionBreakListener(this);
        mNotificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_BATTERY);

        BatteryLevelMonitor.getInstance(getApplicationContext())
                .removeBatteryLevelListener(mBatteryLevelListener);
        mController.stopTransfer();
        super.onDestroy();
    }

    /**
     * Of the import callbacks only onImportRestoreProgress acts. This screen learns of import
     * completion from the IMPORT_COMPLETE state instead.
     */
    @Override
    public void onImportCanceled() {
    }

    @Override
    public void onImportDone(ContentInformation contentInformation) {
    }

    @Override
    public void onImportFailed(ContentInformation contentInformation) {
    }

    @Override
    public void onImportOnHold() {
    }

    @Override
    public void onImportRestoreProgress() {
        // The view and notification are updated on the UI thread through runOnUiThread, whatever
        // thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Progress is shown only while restoring or after goodbye, and only when the
                // restore progress manager reports that the view should change.
                if ((mState == State.RESTORING_IN_PROGRESS || mState == State.GOODBYE_COMPLETED)
                        && RestoreProgressManager.getInstance().shouldUpdateView()) {
                    int progressPercentage = RestoreProgressManager.getInstance()
                            .getCurrentProgress();
                    long secondsLeft = RestoreProgressManager.getInstance()
                            .getCurrentRemainingRestoreTime();

                    TransferLog.d("Restore progress in UI: " + progressPercentage + "%");

                    mProgressView.updateRestoreView(progressPercentage, secondsLeft);

                    // With no transfer progress received yet, the result is borrowed from the
                    // progress view. If the view has none either, the view is still updated but
                    // the notification is skipped. Example: at 45 % with 120 s left, the result
                    // gets total 45 and 120 seconds before the restoring notification is
                    // refreshed.
                    if (mContentProgressResult == null) {
                        if (mProgressView.getProgressResult() == null) {
                            return;
                        }

                        mContentProgressResult = mProgressView.getProgressResult();
                    }

                    mContentProgressResult.setTotalProgress(progressPercentage);
                    mContentProgressResult.setSecondsLeft(secondsLeft);
                    mNotificationHandler.updateTransferNotificationProgress(false,
                            mContentProgressResult,
                            NotificationHandler.NotificationType.TYPE_DIRECT_RESTORING,
                            false,
                            false);
                }
            }
        });
    }

    @Override
    public void onMtpScanStarted() {
        // showConnectionDialog does nothing while another dialog fragment is held, so a scan never
        // replaces an error dialog.
        showConnectionDialog(onCancelListener, R.string.opening_device);
    }

    @Override
    public void onMtpScanStopped() {
        // Only a ProgressDialogFragment is dismissed, so interruption or space dialogs stay open.
        disableConnectionDialog();
    }

    @Override
    public void onMtpStateChanged(MtpClient.State state) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the opening-device dialog again when a scan is still running on return to the
        // screen.
        if (mMtpClient.isScanning()) {
            onMtpScanStarted();
        }
    }

    @Override
    public void onStateChanged(State state, Object extra) {
        // Repeated delivery of the same state skips the notification and title updates. The switch
        // below still runs, for example to pass each new ContentInformation during extraction.
        if (mState != state) {
            mState = state;

            updateNotificationState(state);
            updateTitle(state);
        }

        TransferAbortedInfo.Reason reason = null;
        switch (state) {
            case EXTRACTION_IN_PROGRESS:
                // Falls through so that the extraction phase also sets up the cancel footer
                // button.
                mProgressView.setCurrentContentInfo(((ContentInformation) extra));
                //$FALL-THROUGH$
            case TRANSFER_IN_PROGRESS:
                if (!mIsButtonInitialized) {

                    updateFooterButton(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });

                    mIsButtonInitialized = true;
                }
                break;

            case TRANSFER_DONE:
                mTransferDone = true;

                // After all data has arrived, battery warnings no longer abort the transfer.
                BatteryLevelMonitor.getInstance(this)
                        .removeBatteryLevelListener(mBatteryLevelListener);
                disableGoingBackFromActionBar();
                break;

            case RESTORING_IN_PROGRESS:
                ((TextView) findViewById(R.id.transition_title))
                        .setText(R.string.restore_in_progress_screen_title);

                // Removes every listener of the battery monitor, not just this activity's.
                BatteryLevelMonitor.getInstance(getApplicationContext()).removeAllListeners();
                break;

            case CONNECTION_FAILED:
                // Once the transfer or import is done, a lost connection is ignored. The
                // notification was already hidden by updateNotificationState above.
                if (!(mTransferDone || mImportCompleted)) {
                    reason = TransferAbortedInfo.Reason.CONNECTION_INTERRUPTED;
                    onTransferInterrupted();
                }
                break;

            case TRANSFER_FAILED:
                // For NOT_ENOUGH_SPACE, handleAbortedTransfer has already set
                // mDisplayedConnectionInterrupted, so onTransferInterrupted below only stops the
                // service and tears down without a second dialog. For CONNECTION_INTERRUPTED the
                // dialog comes from stopConnection and the teardown runs twice.
                if (extra != null && (extra instanceof TransferAbortedInfo)) {
                    reason = handleAbortedTransfer((TransferAbortedInfo) extra);

                    if (reason == TransferAbortedInfo.Reason.INVALID_PROTOCOL_VERSION) {
                        // This early return skips onTransferInterrupted, the progress view update
                        // and analytics for a protocol version mismatch.
                        return;
                    }
                }

                onTransferInterrupted();
                break;

            case TRANSFER_CANCELLED:
                disconnectControllerAndResetWifiAndBluetooth();
                goToNext();
                break;

            case IMPORT_COMPLETE:
                mImportCompleted = true;
                if (mGoodByeCompleted) {
                    goToNext();
                }
                break;

            case GOODBYE_COMPLETED:
                mGoodByeCompleted = true;
                // After goodbye, radios are reset and connection breaks and progress stop being
                // watched. The state listener stays, so a later IMPORT_COMPLETE can still complete
                // the join.
                resetWifiAndBluetoothConnections();
                mCommunicationController.removeConnectionBreakListener(this);
                mController.removeTransferProgressListener(this);

                if (mImportCompleted) {
                    mController.disconnect(true);
                    goToNext();
                }
                break;

            default:
                // NO OP.
        }

        // The progress view receives every state, repeats included; only the protocol-version
        // early return skips it.
        mProgressView.onStateChanged(state, extra);

        if (Analytics.isEnabled()) {
            sendAnalytics(state, extra, reason);
        }
    }

    @Override
    public void onTransferProgressChanged(ContentProgressResult result) {
        // Kept so that restore-progress and restoring notifications can reuse the last transfer
        // figures.
        mContentProgressResult = result;

        mProgressView.updateTransferredSize(mContentProgressResult);
        mNotificationHandler.updateTransferNotificationProgress(false,
                mContentProgressResult,
                NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER,
                false,
                false);
    }

    public void sendAnalytics(State state, Object extra, TransferAbortedInfo.Reason reason) {
        final String category = Analytics.getInstance().getTransferCategory();
        Analytics.Event eventToSend = null;
        // A NOT_ENOUGH_SPACE reason takes precedence over the state. Any state without a case of
        // its own, such as TRANSFER_IN_PROGRESS, sends a status "ok" event on each call.
        if (reason == TransferAbortedInfo.Reason.NOT_ENOUGH_SPACE) {
            eventToSend = new Analytics.Event(category, "warning", "low memory");
        } else {
            switch (state) {
                case TRANSFER_FAILED:
                    eventToSend =
                            new Analytics.Event(category, "status", "failed");
                    break;
                case TRANSFER_CANCELLED:
                    eventToSend =
                            new Analytics.Event(category, "status", "cancelled");
                    break;
                case IMPORT_COMPLETE:
                    // goToNext passes the controller's total backup size here. No event is sent
                    // when that extra is not a Long.
                    if (extra instanceof Long) {
                        eventToSend =
                                new Analytics.Event(category, "backup", "size", (Long) extra);
                    }
                    break;
                default:
                    eventToSend = new Analytics.Event(category, "status", "ok");
            }
        }

        if (eventToSend != null) {
            final Analytics.Event event = eventToSend;
            // Sending runs on an AsyncTask background thread. The task sends the captured final
            // event rather than its params array.
            new AsyncTask<Analytics.Event, Void, Void>() {
                @Override
                protected Void doInBackground(Analytics.Event... params) {
                    Analytics.getInstance().sendEvent(event);
                    return null;
                }
            }.execute(eventToSend);
        }
    }

    public void updateNotificationState(State state) {
        switch (state) {
            case TRANSFER_DONE:
            case GOODBYE_COMPLETED:
                // While the import is still pending, TRANSFER_DONE and GOODBYE_COMPLETED leave the
                // transfer notification in place. Once it has completed, they fall through and
                // hide it.
                if (!mImportCompleted) {
                    break;
                }
                //$FALL-THROUGH$
            case CONNECTION_FAILED:
            case TRANSFER_FAILED:
            case TRANSFER_CANCELLED:
            case IMPORT_COMPLETE:
            case RESTORING_CANCELLED:
                mNotificationHandler.hideNotification(
                        NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER);
                break;
            case RESTORING_IN_PROGRESS:
                // Moves the notification to the restoring type using the last stored progress
                // result.
                mNotificationHandler.updateTransferNotificationProgress(
                        false,
                        mContentProgressResult,
                        NotificationHandler.NotificationType.TYPE_DIRECT_RESTORING,
                        false,
                        true);
                break;
            case EXTRACTION_STARTED:
                String message = getResources().getString(
                        R.string.xt_cloud_upload_in_progress_screen_extracting_content_first_message);
                // Starts the extraction notification and keeps it in step with the progress view's
                // extraction text.
                updateExtractAppsNotification(
                        message,
                        NotificationHandler.NotificationType.TYPE_DIRECT_EXTRACTING_APPS);
                break;
            default:
                // do nothing on other states
        }
    }

    private void disableConnectionDialog() {
        // mDialogFragment is held by the base class. Only a progress dialog opened by
        // showConnectionDialog is dismissed here.
        if (mDialogFragment != null && mDialogFragment instanceof ProgressDialogFragment) {
            dismissDialogFragment();
        }
    }

    private void disconnectControllerAndResetWifiAndBluetooth() {
        // Listeners are removed before disconnect, so state and progress events raised while
        // disconnecting are no longer delivered to this activity.
        mProgressView.cancelTimer();
        mController.removeStateListener(this);
        mController.removeTransferProgressListener(this);
        mController.disconnect(true);

        resetWifiAndBluetoothConnections();
    }

    /**
     * Removes the state listener first so that no state handling runs after leaving. The stored
     * status depends only on mImportCompleted. This method counts the transfer, sends the
     * backup-size event whether or not Analytics is enabled, stops the service and opens the
     * result screen, but does not finish this activity.
     */
    private void goToNext() {
        mController.removeStateListener(this);

        // 0x20 is always set; 1 marks a completed import, 2 an unfinished one
        int lastTransferResult = XtmContract.TransferValues.TRANSFER_STATUS_FINISHED;
        if (mImportCompleted) {
            lastTransferResult |= XtmContract.TransferValues.TRANSFER_STATUS_RESULT_SUCCESS;
        } else {
            lastTransferResult |= XtmContract.TransferValues.TRANSFER_STATUS_RESULT_FAILURE;
        }

        XTPreferences.setLatestReceiverTransferStatus(this, lastTransferResult);

        disableConnectionDialog();

        XTPreferences.increaseNbrOfTransfers(getApplicationContext(),
                "nbr_of_transfers_android");
        sendAnalytics(State.IMPORT_COMPLETE, mController.getTotalBackupSIze(), null);
        mCommunicationController.stopSenderOrReceiverService();
        startResultActivity();
    }

    private TransferAbortedInfo.Reason handleAbortedTransfer(TransferAbortedInfo info) {
        // The reason is returned so that onStateChanged can use it for analytics and for its
        // protocol-version check.
        TransferAbortedInfo.Reason reason = info.getReason();

        disableConnectionDialog();
        switch (reason) {
            case NOT_ENOUGH_SPACE:
                // Not enough space stops listening to the controller without disconnecting. The
                // dialog's button later leaves through onFinish.
                mController.removeStateListener(this);
                mController.removeTransferProgressListener(this);
                mDisplayedConnectionInterrupted = true;
                showNotEnoughSpaceDialog();
                break;
            case CONNECTION_INTERRUPTED:
                stopConnection();
                break;
            case MTP_FATAL_ERROR:
                // Records the MTP error sub-status, then handles it like a connection
                // interruption.
                IddManager.addIddDataSubStatus(IddConstants.SubStatus.MTP_ERROR_OCCURRED);
                stopConnection();
                break;
            default:
                break;
        }
        return reason;
    }

    private void onTransferInterrupted() {
        // Order: stop the sender or receiver service, show the dialog at most once, then tear down
        // the controller connection and radios.
        mCommunicationController.stopSenderOrReceiverService();
        showConnectionInterruptedDialog();
        disconnectControllerAndResetWifiAndBluetooth();
    }

    private void resetWifiAndBluetoothConnections() {
        mController.stopBluetooth();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            ((TransferApplication) getApplication()).releaseWifiLock();
        }

        // Restores the Wi-Fi enabled state recorded by WifiConnectionManager, only for target SDK
        // P or lower; WifiManager.setWifiEnabled is not available to apps targeting Android 10 or
        // later.
        if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.P)) {
            boolean initialState = WifiConnectionManager.getInitialWifiEnabledState();
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            if (initialState != wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(initialState);
            }
        }
    }

    private void showConnectionDialog(DialogInterface.OnCancelListener listener, int titleRef) {
        // Storing the fragment in mDialogFragment lets disableConnectionDialog recognise and
        // dismiss it later.
        if (mDialogFragment == null) {
            mDialogFragment = new ProgressDialogFragment().build(this, listener, titleRef);
            displayDialog(mDialogFragment);
        }
    }

    private void showConnectionInterruptedDialog() {
        if (!mDisplayedConnectionInterrupted) {
            int dialogTextRef;
            // The dialog text depends on the transfer type saved in preferences: one text for
            // Android transfers, another for all other types.
            if (XTPreferences.getTransferType(this) == XTConstants.TRANSFER_TYPE_ANDROID) {
                dialogTextRef = R.string.xt_connection_error_recommend_wireless_body;
            } else {
                dialogTextRef = R.string.xt_connection_error_alert_body;
            }
            displayDialog(new ConnectionInterruptedDialog().build(this, dialogTextRef,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaving runs before stopTransfer, so the failure status and result
                            // screen come first.
                            goToNext();
                            mController.stopTransfer();
                        }
                    }));
            mDisplayedConnectionInterrupted = true;
        }
    }

    private void showNotEnoughSpaceDialog() {
        displayDialog(new NotEnoughSpaceOnReceiverDialog().build(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onFinish is supplied by the base class and is called here with a null
                        // argument.
                        onFinish(null);
                    }
                }));
    }

    private void startResultActivity() {
        // Elapsed uptime is truncated to whole seconds, for example 90500 ms gives 90.
        IddManager.addIddTransferTime((int) ((SystemClock.uptimeMillis() - mTransferStartTime) / 1000));
        Intent intentToShowResult = new Intent(this, ReceiverResultActivity.class);
        intentToShowResult.putExtra("EXTRA_IS_IMPORT_COMPLETED",
                mImportCompleted);
        intentToShowResult.putExtra("EXTRA_IS_BATTERY_LOW",
                mBatteryIsLow);
        startActivity(intentToShowResult);
    }

    private void stopConnection() {
        // The break listener is removed first, so a link drop during teardown does not start
        // onConnectionBreak handling again.
        mCommunicationController.removeConnectionBreakListener(this);

        showConnectionInterruptedDialog();
        disconnectControllerAndResetWifiAndBluetooth();
    }

    private void updateExtractAppsNotification(final String text,
            final NotificationHandler.NotificationType type) {
        mNotificationHandler.showExtractNotification(type, false, text);

        // Later text changes from the progress view replace the notification text, using the same
        // notification type.
        mProgressView.registerExtractionRestoreTextChangeListener(
                new BaseContentProgressView.ExtractionRestoreTextChangeListener() {
                    @Override
                    public void onTextChanged(String extractedText) {
                        mNotificationHandler.showExtractNotification(
                                type, false, extractedText);
                    }
                });
    }

    private void updateFooterButton(int buttonText, View.OnClickListener listener) {
        mFooterButton.setText(buttonText);
        mFooterButton.setOnClickListener(listener);
    }

    private void updateTitle(State state) {
        // Only the extraction and transfer titles are set here; the restore title is set in
        // onStateChanged.
        switch (state) {
            case EXTRACTION_IN_PROGRESS:
                ((TextView) findViewById(R.id.transition_title))
                        .setText(R.string.transfer_title_preparing);
                break;
            case TRANSFER_IN_PROGRESS:
                ((TextView) findViewById(R.id.transition_title))
                        .setText(R.string.transfer_in_progress_screen_title);
                break;
            default:
                // do nothing on other states
        }
    }

    @Override
    protected int getCurrentStep() {
        return CURRENT_STEP;
    }

    private BatteryLevelListener mBatteryLevelListener = new BatteryLevelListener() {
        @Override
        public void onBatteryLevelAlert() {
            // The early warning is skipped for USB transfers. Its notification points back to this
            // screen.
            if (!mCommunicationController.isUsbTransfer()) {
                mNotificationHandler.showBatteryNotification(
                        NotificationHandler.NotificationType.TYPE_BATTERY_LOW_ALERT,
                        false,
                        ReceiverTransferActivity.class);
                mIsBatteryNotificationShown = true;
            }
        }

        @Override
        public void onBatteryLevelLow() {
            // A critically low battery aborts the transfer. The notification points to the result
            // screen, and mBatteryIsLow is set before goToNext so that the result screen receives
            // it.
            mNotificationHandler.showBatteryNotification(
                    NotificationHandler.NotificationType.TYPE_BATTERY_LOW,
                    false,
                    ReceiverResultActivity.class);

            disconnectControllerAndResetWifiAndBluetooth();
            mBatteryIsLow = true;
            goToNext();
        }

        @Override
        public void onBatteryLevelOk() {
            // Hides the notification only when this listener showed the low-battery alert.
            if (mIsBatteryNotificationShown) {
                mNotificationHandler.hideNotification(
                        NotificationHandler.NotificationType.TYPE_BATTERY);
                mIsBatteryNotificationShown = false;
            }
        }
    };

    private DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the opening-device progress dialog dismisses it through the base
                    // class, without stopping the scan.
                    dismissDialogFragment();
                }
            };
}
