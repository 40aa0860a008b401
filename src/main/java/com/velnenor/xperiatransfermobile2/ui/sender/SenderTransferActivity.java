package com.velnenor.xperiatransfermobile2.ui.sender;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ContentProgress;
import com.velnenor.xperiatransfermobile2.content.ContentProgressResult;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.content.sender.SenderController;
import com.velnenor.xperiatransfermobile2.ui.TransferCancelledActivity;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.ui.custom.progress.DirectContentProgressView;
import com.velnenor.xperiatransfermobile2.ui.dialog.CancelCurrentOperationDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.dialog.ConnectionInterruptedDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.NotEnoughSpaceOnReceiverDialog;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Sender screen shown while the content is sent. SenderExtractionActivity opens it once the
 * transfer has started. It shows the progress of the content sent, lets the user cancel and
 * reports a broken connection. When the receiver has said good-bye it moves on to
 * SenderFinishActivity; a transfer cancelled on either phone, or broken off, ends in
 * TransferCancelledActivity.
 */
public class SenderTransferActivity extends TransitionActivity
        implements ContentController.StateListener, WifiConnectionManager.ConnectionBreakListener {

    private static final String LOG_TAG = "XT2_SENDER_TRANSFER";

    /**
     * Reported through getCurrentStep() to the base TransitionActivity.
     */
    private static final int CURRENT_STEP = 5;

    private SenderController mController;

    private CommunicationController mCommunicationController;

    private NotificationHandler mNotificationHandler;

    private DirectContentProgressView mProgressView;

    private State mState;

    /**
     * The sender gets no progress results from its controller, so the bytes sent are summed up
     * here. Created when the screen opens, when the contents selected by the receiver are known.
     */
    private ContentProgress mContentProgress;

    /**
     * Reused for every update. It holds the content passed last, and that content is what the
     * screen and the notification show.
     */
    private final ContentProgressResult mProgressResult = new ContentProgressResult();

    /**
     * Bytes sent per content at the last update of the transfer list, so that only the content
     * that moved is passed to mContentProgress, which expects the contents one after another.
     */
    private final Map<Content, Long> mBytesSent = new HashMap<>();

    /**
     * Set once every content has been sent. Only the receiver's good-bye is left, and the
     * connection closing from then on is expected.
     */
    private boolean mTransferDone;

    /**
     * Set once the transfer has ended in any way, so that later reports of the same end (a failed
     * state followed by a connection break, for example) are ignored.
     */
    private boolean mTransferEnded;

    /**
     * Each update of the transfer list carries every content; the ones whose byte count changed
     * are added to the progress, which is then shown on the screen and in the notification.
     */
    private final Observer mTransferObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            boolean progressed = false;
            // The TRANSFER observer gets a List of ContentInformation; any other item type fails
            // the cast.
            for (Object item : (List<?>) data) {
                ContentInformation information = (ContentInformation) item;
                long bytesSent = information.getTotalBytesProcessed();
                // The map is keyed by content type, and put returns the count stored before, or
                // null the first time. For example, a content reported at 0, then 4096, then 4096
                // again is passed on only once, with 4096.
                Long previous = mBytesSent.put(information.getContentType(), bytesSent);
                // A zero count is recorded but not passed on, so contents that have not started do
                // not replace the one being sent.
                if (bytesSent > 0 && (previous == null || previous != bytesSent)) {
                    mProgressResult.setContentInfo(information);
                    mContentProgress.updateProgressResult(mProgressResult);
                    progressed = true;
                }
            }
            // The screen and the notification are updated once per list, not once per changed
            // content.
            if (progressed) {
                mProgressView.updateTransferredSize(mProgressResult);
                mNotificationHandler.updateTransferNotificationProgress(true, mProgressResult,
                        NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER, false, false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_in_progress);

        TransferApplication application = (TransferApplication) getApplication();
        mNotificationHandler = NotificationHandler.getInstance(this);
        mProgressView = (DirectContentProgressView) findViewById(R.id.content_transfer_container);
        mProgressView.setIsSender(true);

        Button footerButton = (Button) findViewById(R.id.footerButton);
        footerButton.setText(android.R.string.cancel);
        // The footer Cancel goes through onBackPressed, so it is ignored in the same cases as
        // back.
        footerButton.setOnClickListener(view -> onBackPressed());

        mCommunicationController = application.getCommunicationController();
        mCommunicationController.addConnectionBreakListener(this);

        mController = application.getSenderController();
        // Created before the observer is added, because an update that came first would find it
        // null.
        mContentProgress = new ContentProgress(this, true);
        mController.addContentObserver(mTransferObserver, ContentDatabase.ObserverType.TRANSFER);
        // Added last: the current state is replayed at once and may already end the transfer.
        mController.addStateListener(this);

        // Released in onDestroy under the same condition, so acquire and release stay paired.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            application.acquireWifiLock();
        }

        updateActionBar();
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped here as well, because the screen may close without passing through
        // any of the ending paths.
        mProgressView.cancelTimer();
        removeListeners();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            ((TransferApplication) getApplication()).releaseWifiLock();
        }
        super.onDestroy();
    }

    @Override
    protected int getCurrentStep() {
        return CURRENT_STEP;
    }

    /**
     * Asks whether to cancel. Once everything has been sent there is nothing left to cancel, so
     * back does nothing while the good-bye is awaited.
     */
    @Override
    public void onBackPressed() {
        // After an end, the screen is only waiting for a dialog or for finish(), so a cancel
        // dialog would only add a second way out.
        if (mTransferDone || mTransferEnded) {
            return;
        }
        displayDialog(new CancelCurrentOperationDialogFragment().build(this,
                -1,
                R.string.cancel_transfer_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The question is closed before cancelTransfer starts the next screen.
                        dialog.cancel();
                        cancelTransfer();
                    }
                },
                R.string.yes_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                },
                R.string.no_button));
    }

    @Override
    public void onConnectionBreak(NetworkInfo.State state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, because a break posted before TRANSFER_DONE or
                // an end can still run after it.
                if (!mTransferDone && !mTransferEnded) {
                    onTransferInterrupted();
                }
            }
        });
    }

    /**
     * States may come from the service's tasks or from extraction threads, so they are handled on
     * the UI thread.
     */
    @Override
    public void onStateChanged(final State state, final Object extra) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleStateChanged(state, extra);
            }
        });
    }

    private void handleStateChanged(State state, Object extra) {
        // Runnables posted before the listeners were removed can still arrive here, so the first
        // end wins and later ones are dropped.
        if (mTransferEnded) {
            return;
        }
        TransferLog.d(LOG_TAG, "state = " + state);
        // The title is only set when the state changes, not on every repeat of the same state.
        if (mState != state) {
            mState = state;
            updateTitle(state);
        }

        switch (state) {
            case EXTRACTION_IN_PROGRESS:
                // Contents not extracted before the transfer are extracted now, one at a time.
                if (extra instanceof ContentInformation) {
                    mProgressView.setCurrentContentInfo((ContentInformation) extra);
                }
                break;
            case TRANSFER_IN_PROGRESS:
                // Shown at once, before any byte has been sent.
                mNotificationHandler.updateTransferNotificationProgress(true, mProgressResult,
                        NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER, false, true);
                break;
            case TRANSFER_DONE:
                mTransferDone = true;
                // From now on the receiver closes the connection itself, so a break no longer
                // means a failure.
                mCommunicationController.removeConnectionBreakListener(this);
                // Back from the action bar is blocked here, as onBackPressed blocks back for the
                // rest of the good-bye.
                disableGoingBackFromActionBar();
                break;
            case GOODBYE_COMPLETED:
                mTransferEnded = true;
                removeListeners();
                mProgressView.cancelTimer();
                mNotificationHandler.hideNotification(
                        NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER);
                // The service is stopped only here, after the good-bye; the cancel paths stop the
                // transfer through the controller instead.
                mCommunicationController.stopSenderOrReceiverService();
                Intent finishIntent = new Intent(this, SenderFinishActivity.class);
                // This extra asks SenderFinishActivity to offer the rate dialog; it is set only on
                // this successful end.
                finishIntent.putExtra("EXTRA_DISPLAY_RATE_DIALOG", true);
                startActivity(finishIntent);
                finish();
                // Returns rather than breaks, so the progress view of a finishing screen is not
                // updated.
                return;
            case TRANSFER_CANCELLED:
                // The receiver cancelled.
                stopAfterEnd();
                goToTransferCancelled();
                return;
            case TRANSFER_FAILED:
                if (extra instanceof TransferAbortedInfo && ((TransferAbortedInfo) extra)
                        .getReason() == TransferAbortedInfo.Reason.NOT_ENOUGH_SPACE) {
                    showNotEnoughSpaceDialog();
                } else {
                    onTransferInterrupted();
                }
                // Both branches end the transfer and show a dialog, so the progress view is left
                // as it is.
                return;
            case CONNECTION_FAILED:
                // After everything has been sent the receiver closes the connection itself.
                if (!mTransferDone) {
                    onTransferInterrupted();
                    return;
                }
                // After TRANSFER_DONE the failure is only passed on to the progress view.
                break;
            default:
                break;
        }

        // Reached only by states that do not end the screen.
        mProgressView.onStateChanged(state, extra);
    }

    /**
     * The user cancelled: the service is stopped, which also tells the receiver, and the
     * connection is closed.
     */
    private void cancelTransfer() {
        // Set before the transfer is stopped, so states caused by the stop itself are ignored.
        mTransferEnded = true;
        removeListeners();
        // Stopped while the connection is still open, since stopping also tells the receiver.
        mController.stopTransfer();
        closeConnection();
        goToTransferCancelled();
    }

    /**
     * Marks the transfer as ended, drops the listeners and closes the connection, so that nothing
     * else reaches this screen while it shows how the transfer ended.
     */
    private void stopAfterEnd() {
        mTransferEnded = true;
        removeListeners();
        closeConnection();
    }

    /**
     * Closes the connection, hides the transfer notification and clears the application data.
     */
    private void closeConnection() {
        mProgressView.cancelTimer();
        mController.disconnect(true);
        mNotificationHandler.hideNotification(
                NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER);
        ((TransferApplication) getApplication()).clearData();
    }

    private void goToTransferCancelled() {
        startActivity(new Intent(this, TransferCancelledActivity.class));
        finish();
    }

    private void onTransferInterrupted() {
        stopAfterEnd();
        // Transfer type 2 (cable) gets the text that recommends a wireless connection.
        int dialogTextRef = XTPreferences.getTransferType(this) == XTConstants.TRANSFER_TYPE_ANDROID
                ? R.string.xt_connection_error_recommend_wireless_body
                : R.string.xt_connection_error_alert_body;
        // The screen stays behind the dialog with its listeners removed; only the dialog's button
        // goes on to TransferCancelledActivity.
        displayDialog(new ConnectionInterruptedDialog().build(this, dialogTextRef,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToTransferCancelled();
                    }
                }));
    }

    /**
     * The receiver reported too little free space for the selected content.
     */
    private void showNotEnoughSpaceDialog() {
        // Stopped before the dialog is shown, so no further state or break can replace it.
        stopAfterEnd();
        NotEnoughSpaceOnReceiverDialog spaceDialog = new NotEnoughSpaceOnReceiverDialog().build(
                this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToTransferCancelled();
                    }
                });
        // The dialog's own text speaks of this phone; here the space is missing on the receiver.
        spaceDialog.setText(R.string.xt_extract_alert_not_enough_space_on_receiver_body);
        // Its button is the only way on to TransferCancelledActivity.
        displayDialog(spaceDialog);
    }

    private void removeListeners() {
        // All three are removed together. Any one left would let a late report reach a screen that
        // has already ended.
        mController.removeStateListener(this);
        mController.removeContentObserver(mTransferObserver, ContentDatabase.ObserverType.TRANSFER);
        mCommunicationController.removeConnectionBreakListener(this);
    }

    private void updateTitle(State state) {
        switch (state) {
            case EXTRACTION_STARTED:
            case EXTRACTION_IN_PROGRESS:
                ((TextView) findViewById(R.id.transition_title))
                        .setText(R.string.transfer_title_preparing);
                break;
            case TRANSFER_IN_PROGRESS:
                ((TextView) findViewById(R.id.transition_title))
                        .setText(R.string.transfer_in_progress_screen_title);
                break;
            // Other states keep whatever title was last set.
            default:
                // do nothing on other states
        }
    }
}
