/*
 * Runs the receiver-side screen that waits while the other device prepares its content. onCreate
 * registers this activity with the application's receiver and communication controllers, and
 * onResume starts transfer-service preparation once. When the service reports ready, the activity
 * greets the other device. A content-info notification fills the list and sets mPreparationDone; a
 * later greet notification then reveals the list and reports untransferable files. Moving on
 * checks free space before the activity deregisters and launches ReceiverTransferActivity.
 * Failures, connection breaks and Back lead to dialogs that close the connection and finish, and
 * every state change is mirrored in the system notification.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAvailableListener;
import com.velnenor.xperiatransfermobile2.communication.ui.CommunicationEvent;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ContentProgressBase;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.content.receiver.ContentStatusChangedListener;
import com.velnenor.xperiatransfermobile2.content.receiver.ReceiverController;
import com.velnenor.xperiatransfermobile2.ui.dialog.CancelCurrentOperationDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.IncompatibleWithXtmDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.NoSenderContentDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.PlusMessageDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.SocketConnectionFailed;
import com.velnenor.xperiatransfermobile2.ui.dialog.UntransferableFilesFoundDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.UpdateAppDialog;
import com.velnenor.xperiatransfermobile2.ui.setup.ContentListActivity;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Activity for waiting until sender device is ready to transfer.
 */
public class ReceiverWaitingTransferActivity extends ContentListActivity
        implements ContentController.StateListener, WifiConnectionManager.ConnectionBreakListener,
        TransferAvailableListener, ContentStatusChangedListener {

    /**
     * Step index handed to the base class through getCurrentStep.
     */
    private static final int CURRENT_STEP = 4;

    /**
     * Bundle key under which mIsContentImported survives activity recreation.
     */
    private static final String IS_CONTENT_IMPORTED = "IsContentImported";

    private ReceiverController mReceiverController;

    private CommunicationController mCommunicationController;

    private NotificationHandler mNotificationHandler;

    /**
     * Uptime in milliseconds taken in onCreate; greetObserver subtracts it to get the preparation
     * duration.
     */
    private long mPrepareStartTime;

    /**
     * Guards prepareTransferService so it runs once per activity instance, although onResume runs
     * on every return to the screen.
     */
    private boolean mPrepareTransferStarted;

    /**
     * Set in onCreate from the saved bundle or the stored preference, whichever is true.
     */
    private boolean mIsContentImported;

    /**
     * Handles greet notifications; it ignores any observable other than
     * ContentDatabase.DataContent.
     */
    private Observer greetObserver = new Observer() {

        @Override
        public void update(Observable observable, Object arg) {
            if (observable instanceof ContentDatabase.DataContent) {
                ArrayList<?> greetInformation = (ArrayList<?>) arg;
                TransferLog.d("list size: " + greetInformation.size());
                // An empty greet list leaves the screen unchanged.
                if (greetInformation.size() == 0) {
                    return;
                }

                // With the override flag on, if space is not OK and nothing is selected, the
                // no-content dialog replaces the content view and the rest is skipped.
                if (TransferApplication.overrideDefaultContentCheck
                        && !mSpaceSizeAndTimeView.isSpaceOk()
                        && !mSpaceSizeAndTimeView.isContentSelected()) {
                    showNoContentOnSenderDeviceDialog();
                    return;
                }

                // Acts only after contentObserver has set mPreparationDone; a greet arriving
                // before the content info changes nothing in this call.
                if (mPreparationDone) {
                    long prepareEndTime = SystemClock.uptimeMillis();
                    // Integer division truncates, so 12 500 ms gives 12 seconds; uptimeMillis does
                    // not count deep sleep.
                    long seconds = (prepareEndTime - mPrepareStartTime) / 1000;
                    // The preparation time is recorded only for the Android Wi-Fi transfer type.
                    if (XTPreferences.getTransferType(getApplicationContext()) == XTConstants.TRANSFER_TYPE_ANDROID_WIFI) {
                        IddManager.addIddPrepareTime((int)seconds);
                    }
                    setSubtitleVisibility(View.GONE);
                    setSpaceSizeAndTimeVisibility(View.VISIBLE);
                    updateTitle(R.string.transfer_title_ready_for);
                    showContentView();
                    // An empty message means no media type had untransferable files, so no dialog
                    // opens.
                    String errorMessage = getUntransferableFilesMessage();
                    if (!errorMessage.isEmpty()) {
                        showUntransferableFilesFoundDialog(errorMessage);
                    }
                    TransferLog.d("Content view visible");
                }
            }
        }

    };

    /**
     * Receives the content information list; the unchecked cast relies on the notification
     * argument being an ArrayList of ContentInformation.
     */
    private Observer contentObserver = new Observer() {

        @Override
        public void update(Observable observable, Object arg) {
            @SuppressWarnings("unchecked")
            List<ContentInformation> contentInformationList =
                    (ArrayList<ContentInformation>)arg;
            // An empty list leaves both the flag and the list untouched.
            if (contentInformationList.size() > 0) {
                // Under the override flag, each item that was found and can be extracted is
                // selected unless its type requires opt-in, and the controller is told. Other
                // items keep their current selection.
                if (TransferApplication.overrideDefaultContentCheck) {
                    for (ContentInformation information : contentInformationList) {
                        if (information.contentFound() && information.isExtractionPossible()) {
                            information.setSelectedForTransfer(
                                    !information.getContentType().requiresOptIn());
                            mReceiverController.updateContentInformation(information);
                        }
                    }
                }

                // The flag is set before setContent; greetObserver reads it to decide whether to
                // reveal the view.
                mPreparationDone = true;
                setContent(contentInformationList);
                TransferLog.d("Content view updated, but not visible yet");
            }
        }
    };

    /**
     * Stops the transfer and detaches both observers before disconnecting, so no late notification
     * reaches this activity. The application data is cleared even when the controller is null.
     */
    private void closeConnection() {
        if (mReceiverController != null) {
            mReceiverController.stopTransfer();
            mReceiverController.removeContentObserver(
                    greetObserver, ContentDatabase.ObserverType.GREET);
            mReceiverController.removeContentObserver(
                    contentObserver, ContentDatabase.ObserverType.CONTENT_INFO);
            mReceiverController.disconnect(true);
        }
        ((TransferApplication) getApplication()).clearData();
    }

    /**
     * Returns true at the first selected and transferable conversations entry, and false for an
     * empty list.
     */
    private boolean containsConversations(List<ContentInformation> contentInformationList) {
        for (int i = 0; i < contentInformationList.size(); i++) {
            ContentInformation contentInformation = contentInformationList.get(i);
            if (contentInformation.getContentType() == Content.CONVERSATIONS
                    && contentInformation.isSelectedAndTransferable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A home screen layout item that is selected and transferable opens the information dialog
     * instead of going straight to the controller. Every other change is pushed to the controller.
     */
    @Override
    public void contentHasChanged(ContentInformation contentInformation) {
        if (contentInformation.getContentType() == Content.HOME_SCREEN_LAYOUT
                && contentInformation.isSelectedAndTransferable()) {
            displayHomeLayoutInformationDialog(contentInformation);
        } else {
            mReceiverController.updateContentInformation(contentInformation);
        }
    }

    /**
     * Blocks whichever thread calls it for 500 ms before closing; it is reached from
     * onStateChanged on GOODBYE_COMPLETED. An interruption is only logged, and the connection
     * still closes.
     */
    private void delayedCloseConnection() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            TransferLog.d(e.getMessage());
        }
        closeConnection();
    }

    @Override
    protected int getCurrentStep() {
        return CURRENT_STEP;
    }

    /**
     * Takes one untransferable count each for photos, music, video and documents, adds a line for
     * every nonzero count, and puts the header in front only if a line was added. Example: photos
     * 3, others 0 gives the header, a blank line, then the photo line with 3 and a trailing
     * newline. It returns an empty string when all counts are zero.
     */
    private String getUntransferableFilesMessage() {
        List<ContentInformation> contentInformationList = getContentInformationList();
        StringBuilder errorMessage = new StringBuilder();
        int photoCount = 0;
        int musicCount = 0;
        int videoCount = 0;
        int documentCount = 0;
        for (ContentInformation contentInformation : contentInformationList) {
            int untransferable = contentInformation.getUntransferableFileCount();
            // Types other than these four are ignored, and a later entry of the same type
            // overwrites the earlier count.
            switch (contentInformation.getContentType()) {
                case PHOTOS:
                    photoCount = untransferable;
                    break;
                case MUSIC:
                    musicCount = untransferable;
                    break;
                case VIDEO:
                    videoCount = untransferable;
                    break;
                case DOCUMENTS:
                    documentCount = untransferable;
                    break;
                default:
                    break;
            }
        }
        if (photoCount > 0) {
            errorMessage.append(getString(R.string.file_size_limit_photo, photoCount));
            errorMessage.append("\n");
        }
        if (musicCount > 0) {
            errorMessage.append(getString(R.string.file_size_limit_music, musicCount));
            errorMessage.append("\n");
        }
        if (videoCount > 0) {
            errorMessage.append(getString(R.string.file_size_limit_video, videoCount));
            errorMessage.append("\n");
        }
        if (documentCount > 0) {
            errorMessage.append(getString(R.string.file_size_limit_document, documentCount));
            errorMessage.append("\n");
        }
        // The header goes in only when at least one count line exists, so an all-zero result stays
        // empty.
        if (errorMessage.length() > 0) {
            errorMessage.insert(0,
                    getString(R.string.file_size_limit_dialog_body)
                            + "\n\n");
        }

        return errorMessage.toString();
    }

    /**
     * Connection interruption only shows a dialog, whose button closes the connection. A protocol
     * mismatch or incompatibility shows its dialog and closes at once. Other reasons do nothing
     * here.
     */
    private void handleAbortedTransfer(TransferAbortedInfo abortedInfo) {
        switch (abortedInfo.getReason()) {
            case CONNECTION_INTERRUPTED:
                showConnectionFailedDialog();
                break;
            case INVALID_PROTOCOL_VERSION:
                showUpdateAppDialog();
                closeConnection();
                break;
            case INCOMPATIBLE_WITH_XTM:
                showCompatibilityErrorDialog();
                closeConnection();
            default:
                break;
        }
    }

    @Override
    protected void initSpaceAndSize() {
        super.initSpaceAndSize();
        mSpaceSizeAndTimeView.showEstimatedTime(ContentProgressBase.ESTIMATED_TRANSFER_SPEED);
        mSpaceSizeAndTimeView.showSpaceOkIndication(false);
        mSpaceSizeAndTimeView.showAvailableSpace(false);
    }

    @Override
    protected void moveToNext() {
        tryStartTransfer();
    }

    @Override
    public void onBackPressed() {
        mDialogFragment = new CancelCurrentOperationDialogFragment().build(
                this,
                R.string.xt_cancel_connection_title,
                R.string.xt_cancel_connection_text,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ReceiverWaitingTransferActivity.super.onBackPressed();

                        if (mPreparationDone) {
                            mCommunicationController.sayGoodBye();
                        }

                        closeConnection();
                        updateNotificationState(State.TRANSFER_FAILED);
                    }
                },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
            );
        displayDialog(mDialogFragment);
        // The imported flag is cleared as soon as the dialog is displayed, whichever button is
        // later chosen.
        XTPreferences.setContentImported(this, false);
    }

    @Override
    public void onConnectionBreak(NetworkInfo.State state) {
        mReceiverController.removeStateListener(this);
        mCommunicationController.removeConnectionBreakListener(this);
        if (state == NetworkInfo.State.DISCONNECTED) {
            showConnectionFailedDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrepareStartTime = SystemClock.uptimeMillis();

        mNotificationHandler = NotificationHandler.getInstance(
                getApplicationContext());

        mSpaceSizeAndTimeView.addTransferAvailableListener(this);

        mReceiverController =
                ((TransferApplication) getApplication())
                        .getReceiverController();
        mReceiverController.addStateListener(this);
        mReceiverController.addContentObserver(
                greetObserver, ContentDatabase.ObserverType.GREET);
        mReceiverController.addContentObserver(
                contentObserver, ContentDatabase.ObserverType.CONTENT_INFO);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            ((TransferApplication) getApplication()).acquireWifiLock();
        }

        mCommunicationController =
                ((TransferApplication) getApplication())
                        .getCommunicationController();
        mCommunicationController.addConnectionBreakListener(this);
        // The restored value is ORed with the preference, so either source being true makes the
        // flag true.
        if (savedInstanceState != null && savedInstanceState.containsKey(IS_CONTENT_IMPORTED)) {
            mIsContentImported = savedInstanceState.getBoolean(IS_CONTENT_IMPORTED, false);
        }

        mIsContentImported = mIsContentImported || XTPreferences.isContentImported(this);

        updateTitle(R.string.transfer_title_prepare_for);
    }

    @Override
    protected void onDestroy() {
        mReceiverController.removeStateListener(this);
        mReceiverController.removeContentObserver(
                greetObserver, ContentDatabase.ObserverType.GREET);
        mReceiverController.removeContentObserver(
                contentObserver, ContentDatabase.ObserverType.CONTENT_INFO);
        mCommunicationController
                .removeConnectionBreakListener(this);
        mSpaceSizeAndTimeView.removeTransferAvailableListener();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            ((TransferApplication) getApplication()).releaseWifiLock();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mPrepareTransferStarted && !isPermissionRequestInProgress()) {
            mPrepareTransferStarted = true;
            mReceiverController.prepareTransferService();
        }
        mSpaceSizeAndTimeView.updateAvailableSpace();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_CONTENT_IMPORTED, mIsContentImported);
        XTPreferences.setContentImported(this, false);
    }

    @Override
    public void onSelectionChanged(ContentInformation contentInformation) {
        super.onSelectionChanged(contentInformation);

        if (contentInformation.getContentType() == Content.HOME_SCREEN_LAYOUT
                && contentInformation.isSelectedAndTransferable()) {
            displayHomeLayoutInformationDialog(contentInformation);
        } else {
            mReceiverController.updateContentInformation(contentInformation);
        }
    }

    @Override
    public void onStateChanged(State currentState, Object param) {
        updateNotificationState(currentState);
        switch (currentState) {
            case TRANSFER_SERVICE_READY:
                mReceiverController.greetOtherDevice();
                break;
            case TRANSFER_FAILED:
                // Failures without a TransferAbortedInfo parameter only update the notification.
                if (param != null && param instanceof TransferAbortedInfo) {
                    handleAbortedTransfer((TransferAbortedInfo) param);
                }
                break;
            case GOODBYE_COMPLETED:
                delayedCloseConnection();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing here; listeners are removed in onDestroy, startTransfer and closeConnection
     * instead.
     */
    @Override
    protected void removeListeners() {
    }

    /**
     * Does nothing on this screen.
     */
    @Override
    protected void resumeTransfer(boolean pauseResumeSuccess) {
    }

    /**
     * Does nothing; availability is read from isSpaceOk at the moment the user moves on.
     */
    @Override
    public void transferAvailabilityChanged() {
    }

    @Override
    protected void showAppVersionDoNotMatchDialog() {
        super.showAppVersionDoNotMatchDialog();
        mReceiverController.startCommunicationEvent(CommunicationEvent.DISPLAY_APP_VERSION_NOT_MATCH_DIALOG);
    }

    @Override
    protected void updateTitle(int id) {
        TextView titleView = (TextView) findViewById(R.id.transition_title);
        titleView.setText(id);
    }

    /**
     * The connection is already closed by handleAbortedTransfer; the dialog button only finishes
     * the activity. It is shown under the tag incompatible_dialog.
     */
    private void showCompatibilityErrorDialog() {
        IncompatibleWithXtmDialog compatibilityDialog = new IncompatibleWithXtmDialog();
        mDialogFragment = compatibilityDialog.build(this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ReceiverWaitingTransferActivity.this.finish();
                    }
                });
        displayDialog(mDialogFragment, "incompatible_dialog", true);
    }

    /**
     * The button closes the connection and then finishes, which the connection-interrupted and
     * connection-break paths leave to this dialog.
     */
    private void showConnectionFailedDialog() {
        SocketConnectionFailed connectionFailedDialog = new SocketConnectionFailed();
        displayDialog(connectionFailedDialog
                .build(this,
                        R.string.xt_connection_error_alert_title,
                        R.string.xt_connection_error_alert_body,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                closeConnection();
                                ReceiverWaitingTransferActivity.this.finish();
                            }
                        }

                ), "socketConnectionFailed", true);
    }

    /**
     * Skips out if a dialog is already showing, so repeated greet notifications do not stack
     * dialogs. The root view is hidden behind it.
     */
    private void showNoContentOnSenderDeviceDialog() {
        if (isDialogShowing()) {
            return;
        }
        setRootViewVisibility(View.GONE);
        NoSenderContentDialogFragment noContentDialog = new NoSenderContentDialogFragment();
        displayDialog(noContentDialog.build(this,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // After preparation, the goodbye's GOODBYE_COMPLETED state later closes
                        // and finishes through onStateChanged; before it, the activity closes and
                        // finishes directly.
                        if (mPreparationDone) {
                            mCommunicationController.sayGoodBye();
                        } else {
                            closeConnection();
                            ReceiverWaitingTransferActivity.this.finish();
                        }
                    }
                }));
    }

    /**
     * Shows the message built by getUntransferableFilesMessage.
     */
    private void showUntransferableFilesFoundDialog(String errorMessage) {
        UntransferableFilesFoundDialog dialog = new UntransferableFilesFoundDialog();
        displayDialog(dialog.build(this, errorMessage));
    }

    /**
     * The first button calls onFinish with null, and the second only finishes the activity. It is
     * shown under the tag update_dialog.
     */
    private void showUpdateAppDialog() {
        UpdateAppDialog fragment = new UpdateAppDialog();
        mDialogFragment = fragment.build(this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                onFinish(null);
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                ReceiverWaitingTransferActivity.this.finish();
            }
        });
        displayDialog(mDialogFragment, "update_dialog", true);
    }

    /**
     * The transfer intent carries EXTRA_START_TRANSFER. If the default SMS or phone app permission
     * is needed, RequestDefaultAppActivity is started first and receives the transfer intent as an
     * extra.
     */
    private void startNextTransferActivity() {
        Intent intent = new Intent(this,
                ReceiverTransferActivity.class);
        intent.putExtra("EXTRA_START_TRANSFER", true);

        if (ConversationUtil.shouldRequestDefaultSmsAppPermission(getApplication())
                || ConversationUtil.shouldRequestDefaultPhoneAppPermission(getApplication())) {
            Intent requestIntent = new Intent(this, RequestDefaultAppActivity.class);
            requestIntent.putExtra("transferActivityIntent", intent);
            startActivity(requestIntent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Detaches the state listener and both observers before the hand-off, so this activity no
     * longer reacts to states the next screen handles. The connection break listener stays until
     * onDestroy.
     */
    private void startTransfer() {
        mReceiverController.removeStateListener(this);
        mReceiverController.removeContentObserver(
                greetObserver, ContentDatabase.ObserverType.GREET);
        mReceiverController.removeContentObserver(
                contentObserver, ContentDatabase.ObserverType.CONTENT_INFO);

        startNextTransferActivity();
    }

    /**
     * On Japanese operator models with conversations selected, the PlusMessageDialog comes first
     * and space is checked again when its button is pressed. Otherwise the transfer starts only
     * when space is OK, and nothing happens if it is not.
     */
    private void tryStartTransfer() {
        if (CustomizationManager.isJapaneseOperatorsModel()
                && containsConversations(getContentList().getSelectedContent())) {
            PlusMessageDialog plusDialog = new PlusMessageDialog();
            displayDialog(plusDialog.build(this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mSpaceSizeAndTimeView.isSpaceOk()) {
                        startTransfer();
                    }
                }
            }));
        } else if (mSpaceSizeAndTimeView.isSpaceOk()) {
            startTransfer();
        }
    }

    /**
     * Ready and connected show the preparing notification, the three failure or end states hide
     * the transfer notification, extraction done shows the ready notification, and other states
     * leave it unchanged.
     */
    private void updateNotificationState(State state) {
        switch (state) {
            case TRANSFER_SERVICE_READY:
            case CONNECTED:
                mNotificationHandler.showTransferNotification(
                        NotificationHandler.NotificationType.TYPE_DIRECT_PREPARING,
                        false);
                break;
            case TRANSFER_FAILED:
            case CONNECTION_FAILED:
            case GOODBYE_COMPLETED:
                mNotificationHandler.hideNotification(NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER);
                break;
            case EXTRACTION_DONE:
                mNotificationHandler.showTransferNotification(
                        NotificationHandler.NotificationType.TYPE_DIRECT_READY_FOR_TRANSFER,
                        false);
                break;
            default:
                break;
        }
    }

}
