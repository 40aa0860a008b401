/*
 * Sender screen for the phase from preparing the transfer service until the transfer starts.
 * onCreate registers this activity for state changes, communication events, GREET data and
 * connection breaks, and onDestroy removes each of those registrations. onResume starts
 * preparation once; TRANSFER_SERVICE_READY then greets the other device. A non-empty GREET update
 * starts the transfer, and TRANSFER_STARTED hands over to SenderTransferActivity. EXTRACTION_DONE
 * notifies the communication controller on a worker thread and retitles the screen. Failures,
 * cancellation, connection breaks and back presses lead to dialogs or calls that close the
 * connection and finish. mDiffVersions suppresses connection-failure handling once the update-app
 * dialog has been shown.
 */
package com.velnenor.xperiatransfermobile2.ui.sender;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.communication.ui.CommunicationEvent;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.content.sdcard.CleanUpManager;
import com.velnenor.xperiatransfermobile2.content.sender.SenderController;
import com.velnenor.xperiatransfermobile2.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.dialog.CancelCurrentOperationDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.DontChangeSettingsDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.IncompatibleWithXtmDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.SocketConnectionFailed;
import com.velnenor.xperiatransfermobile2.ui.dialog.UpdateAppDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.VersionNotMatchDialog;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SenderExtractionActivity extends TransitionActivity
        implements ContentController.StateListener, WifiConnectionManager.ConnectionBreakListener,
        ContentController.CommunicationEventListener {

    /**
     * Set only by displayUpdateAppDialog. Once it is true, onConnectionBreak and
     * CONNECTION_INTERRUPTED skip their connection-failed handling so the update dialog stays in
     * front.
     */
    private boolean mDiffVersions = false;

    private NotificationHandler mNotificationHandler;

    private SenderController mController;

    /**
     * Makes prepareTransferService run at most once per activity instance, although onResume runs
     * on every return to the foreground.
     */
    private boolean mPrepareTransferHasStarted;

    private CommunicationController mCommunicationController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender_waiting_transfer);
        mNotificationHandler = NotificationHandler.getInstance(this);
        mController = ((TransferApplication) getApplication()).getSenderController();
        mController.addStateListener(this);
        mController.addCommunicationEventListener(this);
        // greetObserver starts the transfer once GREET data arrives.
        mController.addContentObserver(greetObserver, ContentDatabase.ObserverType.GREET);
        mCommunicationController = ((TransferApplication) getApplication())
                .getCommunicationController();
        mCommunicationController.addConnectionBreakListener(this);
        // On the devices this check selects, a red notice is added under the title.
        if (DeviceManager.isOppoOrXiaomiDevice()) {
            TitleAndHelpIcon waitingForDevice = (TitleAndHelpIcon)
                    findViewById(R.id.title_and_subtitle);
            waitingForDevice.setAdditionalInformation(
                    getString(R.string.sender_ready_to_transfer_notice_text))
                    .setAdditionalInformationColor(Color.RED)
                    .setAdditionalInformationVisibility(View.VISIBLE);
        }
        // The Wi-Fi lock is taken only up to API 33 (TIRAMISU), and onDestroy releases it under
        // the same condition so the two stay paired.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            ((TransferApplication) getApplication()).acquireWifiLock();
        }
        // For transfer types other than Android, the explanatory dialog is shown only when the
        // all-permission customization is off, the content permission is missing and the check
        // says to show it; otherwise the permission is requested directly.
        if (XTPreferences.getTransferType(this) != XTConstants.TRANSFER_TYPE_ANDROID) {
            if (!CustomizationManager.isAllPermissionRequestEnabled(getApplicationContext())
                    && !PermissionUtil.isContentPermissionGranted(this)
                    && isShowRequestContentPermission()) {
                showContentPermissionDialog();
            } else {
                requestContentPermission();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preparation waits while a permission request or the content-permission dialog is open;
        // the next onResume after the user answers starts it.
        if (!mPrepareTransferHasStarted && !isPermissionRequestInProgress()
                && !isContentPermissionDialogShowing()) {
            displayDialog(new DontChangeSettingsDialog()
                    .build(this, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dismissDialogFragment();
                        }
                    }));
            // The flag is set before the call, so a resume during preparation cannot start it a
            // second time.
            mPrepareTransferHasStarted = true;
            mController.prepareTransferService();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes exactly the registrations made in onCreate, so the long-lived controllers keep
        // no reference to this finished activity.
        mController.removeStateListener(this);
        mController.removeCommunicationEventListener(this);
        mController.removeContentObserver(greetObserver, ContentDatabase.ObserverType.GREET);
        mCommunicationController.removeConnectionBreakListener(this);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            ((TransferApplication) getApplication()).releaseWifiLock();
        }
        super.onDestroy();
    }

    @Override
    protected int getCurrentStep() {
        // This screen is step 4 of the progress indicator.
        return 4;
    }

    @Override
    public void onStateChanged(State newState, Object object) {
        // The notification follows every state, including those the switch ignores.
        updateNotificationState(newState);
        switch (newState) {
            case TRANSFER_SERVICE_READY:
                mController.greetOtherDevice();
                break;
            case EXTRACTION_DONE:
                // onExtractionDone runs on its own thread, so this callback does not block on it.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        mCommunicationController.onExtractionDone();
                    }

                }).start();
                // The title change is posted to the UI thread because view updates must happen
                // there, while this callback may run on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TitleAndHelpIcon titleAndHelpIcon =
                                (TitleAndHelpIcon) findViewById(R.id.title_and_subtitle);
                        titleAndHelpIcon.setTitle(R.string.transfer_title_ready_for);
                    }
                });
                break;
            case TRANSFER_STARTED:
                // This screen is replaced, so back navigation cannot return to the waiting screen
                // once the transfer is running.
                startActivity(new Intent(this, SenderTransferActivity.class));
                finish();
                break;
            case TRANSFER_FAILED:
                // Only a TransferAbortedInfo payload is acted on; a failure with any other payload
                // is ignored here.
                if (object != null && object instanceof TransferAbortedInfo) {
                    handleAbortedTransfer((TransferAbortedInfo) object);
                }
                break;
            case TRANSFER_CANCELLED:
                // A cancellation is acted on only when it carries abort info; it then closes the
                // connection and leaves the screen.
                if (object != null && object instanceof TransferAbortedInfo) {
                    closeConnection();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionBreak(NetworkInfo.State state) {
        // Cleanup starts on every break, even when mDiffVersions is set.
        CleanUpManager.getInstance().startCleanUp(getApplicationContext());
        if (!mDiffVersions) {
            // The listeners are detached before extraction is cancelled, so later state and event
            // callbacks no longer reach this activity. The dialog is shown only for a DISCONNECTED
            // state.
            mController.removeStateListener(this);
            mController.removeCommunicationEventListener(this);
            mController.cancelExtraction();
            if (state == NetworkInfo.State.DISCONNECTED) {
                showConnectionFailedDialog();
            }
        }
    }

    /**
     * Fires for GREET data and assumes that data is a list. An empty list is ignored, and the
     * first non-empty one starts the transfer.
     */
    private Observer greetObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            if (observable instanceof ContentDatabase.DataContent) {
                if (((ArrayList<?>) data).size() == 0) {
                    return;
                }
                TransferLog.d("sender startTransfer");
                mController.startTransfer();
            }
        }
    };

    /**
     * Closes connection and notificationstate
     */
    private void closeConnection() {
        // mController can be null here if it was never assigned.
        if (mController != null) {
            mController.disconnect(true);
        }
        ((TransferApplication) getApplication()).clearData();
        // Routes TRANSFER_FAILED through updateNotificationState, so the notification follows the
        // same ordinal mapping as a reported failure.
        updateNotificationState(State.TRANSFER_FAILED);
    }

    /**
     * Display Update App dialog and sets mDiffVersions to true
     */
    private void displayUpdateAppDialog() {
        // Set before the dialog appears, so a connection break that follows does not stack a
        // connection-failed dialog on top of it.
        mDiffVersions = true;
        // The first button cancels the dialog and calls onFinish(null); the second cancels it and
        // just finishes the activity.
        displayDialog(new UpdateAppDialog()
                .build(SenderExtractionActivity.this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        onFinish(null);
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                }), "update_dialog", true);
    }

    private void handleAbortedTransfer(TransferAbortedInfo transferAbortedInfo) {
        // For protocol and compatibility errors, the dialog is displayed first and the connection
        // is closed afterwards; the dialog's buttons then finish the activity.
        switch (transferAbortedInfo.getReason()) {
            case CONNECTION_INTERRUPTED:
                if (!mDiffVersions) {
                    showConnectionFailedDialog();
                }
                break;
            case INVALID_PROTOCOL_VERSION:
                displayUpdateAppDialog();
                closeConnection();
                break;
            case INCOMPATIBLE_WITH_XTM:
                showCompatibilityErrorDialog();
                closeConnection();
                break;
            default:
                break;
        }
    }

    private void showAppVersionDoNotMatchDialog() {
        displayDialog(new VersionNotMatchDialog()
                .build(this, DeviceManager.updateOnThisDevice(this)));
    }

    private void showCompatibilityErrorDialog() {
        // Kept in mDialogFragment as well as being displayed under the tag incompatible_dialog.
        mDialogFragment = new IncompatibleWithXtmDialog().build(this,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        });
        displayDialog(mDialogFragment, "incompatible_dialog", true);
    }

    private void showConnectionFailedDialog() {
        displayDialog(new SocketConnectionFailed()
                .build(this, R.string.xt_connection_error_alert_title,
                        R.string.xt_connection_error_alert_body, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        closeConnection();
                        finish();
                    }
                }), "socketConnectionFailed", true);
    }

    @Override
    public void onBackPressed() {
        // A back press does not leave directly. Confirming cleans up, closes the connection and
        // finishes; declining only dismisses the dialog.
        displayDialog(new CancelCurrentOperationDialogFragment()
                .build(this, R.string.xt_cancel_connection_title, R.string.xt_cancel_connection_text,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                CleanUpManager.getInstance().startCleanUp(getApplicationContext());
                                closeConnection();
                                finish();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }));
    }

    /**
     * Public so other code can drive the notification. Because the cases are raw ordinals,
     * reordering or inserting constants in State changes which states reach each branch.
     */
    public void updateNotificationState(State newState) {
        // Cases are ordinals of State
        switch (newState.ordinal()) {
            case 2:
            case 6:
                showPreparingTransferNotification();
                break;
            case 13:
                showReadyForTransferNotification();
                break;
            case 3:
            case 15:
            case 16:
            case 20:
                // These states remove the direct-transfer notification instead of showing a new
                // one.
                mNotificationHandler.hideNotification(
                        NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER);
                break;
            default:
                break;
        }
    }

    private void showPreparingTransferNotification() {
        mNotificationHandler.showTransferNotification(
                NotificationHandler.NotificationType.TYPE_DIRECT_PREPARING, true);
    }

    private void showReadyForTransferNotification() {
        mNotificationHandler.showTransferNotification(
                NotificationHandler.NotificationType.TYPE_DIRECT_READY_FOR_TRANSFER, true);
    }

    @Override
    public void onCommunicationEventHappened(CommunicationEvent event) {
        // Only the version-mismatch event is handled; all others are ignored.
        switch (event) {
            case DISPLAY_APP_VERSION_NOT_MATCH_DIALOG:
                showAppVersionDoNotMatchDialog();
                break;
            default:
                break;
        }

    }
}
