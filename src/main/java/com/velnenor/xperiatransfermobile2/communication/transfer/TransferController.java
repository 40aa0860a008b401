package com.velnenor.xperiatransfermobile2.communication.transfer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile2.communication.connection.ConnectionController;
import com.velnenor.xperiatransfermobile2.communication.connection.DataStreamSocket;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.ReceiverService;
import com.velnenor.xperiatransfermobile2.communication.transfer.service.SenderService;
import com.velnenor.xperiatransfermobile2.communication.ui.CommunicationEvent;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.List;

/**
 * This class is responsible for initializing transfer and transferring all information.
 *
 */
public class TransferController implements ServiceConnection {

    private Context mContext;

    /** Sender service. */
    private SenderService mSenderService;
    /** Receiver service. */
    private ReceiverService mReceiverService;
    /** Used encryption for transfer. */
    protected Encryption mEncryption;
    /** This is true if the device is the sender of a transfer. */
    private boolean mIsSender = false;
    /** Used for notifying about service availability and transfer results. */
    private TransferListener mListener;

    /**
     * Remember connection state when starting greeting activities.
     * Needed in order to proceed greet communication from current context after service rebinding.
     */
    private ConnectionController.ConnectionState mState = ConnectionController.ConnectionState.NOT_SELECTED;

    public TransferController(Context context) {
        mContext = context;
    }

    public void addTransferListener(TransferListener listener) {
        mListener = listener;
    }

    /**
     * This method initializes greet process where devices exchange information about
     * each other and selected content.
     *
     * @param oldEncryption previous encryption keys if available. Null if none.
     */
    public void greetOtherDevice(Encryption oldEncryption) {
        TransferLog.d("TransferController.greetReceiver");
        mEncryption = oldEncryption;

        // The sender branch needs both the role flag and a bound service. Otherwise it falls
        // through to the receiver branch, so a sender without a service still reaches the abort
        // below only if no receiver is bound.
        if (mIsSender && mSenderService != null) {
            mSenderService.greet(oldEncryption);
        } else if (mReceiverService != null) {
            // The remembered state must be handed over before greeting, because a recreated
            // receiver service has lost it.
            mReceiverService.setConnectionState(mState);
            mReceiverService.prepareAndDoGreet();
        } else {
            onTransferAborted(
                    new TransferAbortedInfo(TransferAbortedInfo.Reason.CONNECTION_INTERRUPTED,
                            null));
        }
    }

    /**
     * Notifies that extraction is done on the sender device.
     */
    public void onExtractionDone() {
        // There is no null check here, so this must only be called once the sender service is
        // bound, or it throws NullPointerException.
        mSenderService.onExtractionDone();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service instanceof SenderService.SenderBinder) {
            TransferLog.d("TransferController.prepareSenderService.onServiceConnected");
            mSenderService = ((SenderService.SenderBinder) service).getService();
            if (mListener != null) {
                mSenderService.registerListener(mListener);
            } else {
                // With no listener to notify, the sender is disconnected and
                // onTransferServiceReady is skipped, because it would dereference a null listener.
                mSenderService.disconnect(false);
                return;
            }
        } else if (service instanceof ReceiverService.ReceiverBinder) {
            TransferLog.d("TransferController.prepareReceiverService.onServiceConnected");
            mReceiverService = ((ReceiverService.ReceiverBinder) service).getService();
            // Unlike the sender branch, a null listener is passed through here, and the ready
            // callback below would then throw.
            mReceiverService.registerListener(mListener);
            mReceiverService.resetIsInitialGreetStarted();
        }
        mListener.onTransferServiceReady();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Both references are cleared so that later calls take the "no service" paths, which abort
        // or are no-ops.
        mSenderService = null;
        mReceiverService = null;
    }

    /**
     * Called when transferring has been aborted for some reason.
     *
     * @param transferAbortedInfo contains transfer abort reason and additional data
     */
    public void onTransferAborted(TransferAbortedInfo transferAbortedInfo) {
        stopSenderOrReceiverService();
        if (mListener != null) {
            mListener.onTransferAborted(transferAbortedInfo);
        }
    }

    /**
     * Cleans up after transferring.
     *
     * @param listener
     *            workflow's listener
     */
    public void removeTransferListener(TransferListener listener) {
        // Only the listener that is currently registered may tear down the binding. A stale
        // listener's call is ignored.
        if (listener != mListener) {
            return;
        }

        mListener = null;
        // unbindService throws IllegalArgumentException if this connection is not bound, so a
        // repeated cleanup must not crash.
        try {
            mContext.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLog.d("Error unbinding service, probably not bound any longer");
        }

        // The role flag picks which service to stop, so it must still match the role used when the
        // service was started.
        Intent intent = new Intent(mContext, mIsSender ? SenderService.class
                : ReceiverService.class);
        mContext.stopService(intent);
        mSenderService = null;
        mReceiverService = null;
    }

    /**
     * Begins the communication over the control channel to tell the other side we're about complete
     * the transfer.
     */
    public void sayGoodBye() {
        TransferLog.d("TransferController.sayGoodBye");
        if (mIsSender && mSenderService != null) {
            mSenderService.sayGoodBye();
        } else if (mReceiverService != null) {
            mReceiverService.sayGoodBye();
        }
    }

    /**
     * Sets current connection state for future use after service recreation.
     *
     * @param state current connection state
     */
    public void setConnectionState(ConnectionController.ConnectionState state) {
        mState = state;
    }

    /**
     * Sets the connection for the Data channel.
     *
     * @param dataStreamSocket socket of the data channel
     */
    public void setDataSocket(DataStreamSocket dataStreamSocket) {
        if (mIsSender) {
            // There is no null check on either service, so the data socket must only be set after
            // onServiceConnected.
            mSenderService.setDataSocket(dataStreamSocket);
        } else {
            mReceiverService.setDataSocket(dataStreamSocket);
        }
    }

    /**
     * Sets the current device's role as either sender or receiver.
     *
     * @param isSender true if this device is the sender
     */
    public void setIsSender(boolean isSender) {
        mIsSender = isSender;
    }

    /**
     * Signals the other party that something has happened on this side that the other party should
     * be notified about. This is usually some popup that needs user attention.
     *
     * @param event
     *            The event that has occurred
     */
    public void startCommunicationEvent(CommunicationEvent event) {
        TransferLog.d("TransferController.startCommunicationEvent");
        if (mIsSender) {
            // Like setDataSocket, this assumes the service for the current role is already bound.
            mSenderService.startCommunicationEvent(event);
        } else {
            mReceiverService.startCommunicationEvent(event);
        }
    }

    /**
     * Initiates extraction of all contents on the sender device.
     *
     * @param encryption used encryption for extracting password protected contents
     */
    public void startExtraction(Encryption encryption) {
        TransferLog.d("TransferController.startExtraction");
        mEncryption = encryption;

        // Extraction only happens on the sender. A receiver, or a sender without a service, aborts
        // with CONNECTION_INTERRUPTED.
        if (mIsSender && mSenderService != null) {
            mSenderService.startExtraction(encryption);
        } else {
            onTransferAborted(new TransferAbortedInfo(
                    TransferAbortedInfo.Reason.CONNECTION_INTERRUPTED,
                    null));
        }
    }

    /**
     * Starts the transfer of the selected content.
     */
    public void startTransfer(List<ContentInformation> receivedContents) {
        TransferLog.d("TransferController.startTransfer");

        // receivedContents is used only on the receiver side; the sender ignores it.
        if (mIsSender) {
            mSenderService.startTransfer();
        } else {
            mReceiverService.startTransfer(receivedContents);
        }
    }

    /**
     * Starts preparing before the content transfer begins. This is done by creating a Service for
     * the prepping, and waiting for it to complete.
     */
    public void startTransferPreparations() {
        TransferLog.d("TransferController.startTransferPreparations");

        // The service is started and bound only when neither service is bound. Otherwise readiness
        // is reported at once, so callers get onTransferServiceReady either way.
        if (mSenderService == null && mReceiverService == null) {
            Intent intent = new Intent(mContext, mIsSender ? SenderService.class
                    : ReceiverService.class);

            // From Android O a background app may not start a plain service, so
            // startForegroundService is used. The service must then promote itself to the
            // foreground promptly.
            if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
                mContext.startForegroundService(intent);
            } else {
                mContext.startService(intent);
            }
            // The service is both started and bound, so it outlives the binding until stopService
            // in removeTransferListener.
            mContext.bindService(intent, this, Service.BIND_AUTO_CREATE);
        } else {
            if (mListener != null) {
                mListener.onTransferServiceReady();
            }
        }
    }

    /**
     * Stops the sender or receiver service if it's running.
     */
    public void stopSenderOrReceiverService() {
        TransferLog.d("TransferController.stopSenderOrReceiverService");
        if (mIsSender && mSenderService != null) {
            mSenderService.stop();
        } else if (mReceiverService != null) {
            mReceiverService.stop();
        }
    }
}
