package com.velnenor.xperiatransfermobile2.communication;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;

import com.velnenor.xperiatransfermobile2.communication.connection.ConnectionController;
import com.velnenor.xperiatransfermobile2.communication.connection.bluetooth.BluetoothManager;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferController;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferListener;
import com.velnenor.xperiatransfermobile2.communication.ui.CommunicationEvent;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class used to start and control the communication service
 * connecting two devices and transfer contents between them.
 */
public class CommunicationController implements TransferListener, ConnectionController.ConnectionListener {
    private ConnectionController mConnectionController;
    private TransferController mTransferController;
    private List<CommunicationListener> mListeners;
    private boolean mActive = false;
    private boolean mIsFinished = false;

    /**
     * Creates the connection and transfer controllers and registers as their listener.
     *
     * @param context The context
     */
    public CommunicationController(Context context) {
        TransferLog.v("XT2Wifi", "");

        mConnectionController = new ConnectionController(context);
        mConnectionController.addConnectionListener(this);
        mTransferController = new TransferController(context);
        // The connection controller must exist before this line, since isSender() reads the role
        // from it; reordering would throw a NullPointerException.
        mTransferController.setIsSender(isSender());
        mTransferController.addTransferListener(this);
        // The listener list is created after both controllers register this object, so no callback
        // may arrive from their constructors before this line or it would hit a null list.
        mListeners = new CopyOnWriteArrayList<CommunicationListener>();
        mActive = true;
    }

    /**
     * Add observer to track what is happening in the transfer service.
     *
     * @param communicationListener The observer
     */
    public void addCommunicationListener(CommunicationListener communicationListener) {
        mListeners.add(communicationListener);
    }

    /**
     * Add observer to connections being alive or dead.
     *
     * @param listener The listener
     */
    public void addConnectionBreakListener(WifiConnectionManager.ConnectionBreakListener listener) {
        mConnectionController.addConnectionBreakListener(listener);
    }

    public void addWifiDeviceInfoListener(WifiConnectionManager.WifiDeviceInfoListener listener) {
        mConnectionController.addWifiDeviceInfoListener(listener);
    }

    /**
     * Stops the ongoing connection process.
     */
    public void cancelConnection() {
        mConnectionController.cancelConnection();
    }

    /**
     * Connects to the other device.
     *
     * @param mP2PServiceDevice A device object with information about the device to connect to.
     */
    public void connect(WifiP2pDevice mP2PServiceDevice) {
        TransferLog.v("XT2Wifi", "");
        mConnectionController.connect(mP2PServiceDevice);
    }

    public void destroy() {
        TransferLog.v("XT2Wifi", "");

        if (mConnectionController != null) {
            // Passes whether onAllTransferCompleted was seen, so the connection side can tell a
            // finished session from an interrupted one.
            disconnect(mIsFinished);
            mConnectionController.destroy();
            // Removing the connection listener last means callbacks raised while destroying still
            // reach this object, but the listener list is cleared right after, so nothing is
            // forwarded.
            mConnectionController.removeConnectionListener(this);
        }
        mListeners.clear();
        mActive = false;
    }

    /**
     * Start disconnection from other device.
     *
     * @param transfersFinished Boolean to indicate if all transfers are finished.
     */
    public void disconnect(boolean transfersFinished) {
        TransferLog.v("XT2Wifi", "");
        // Disconnects before stopping the sender or receiver service; both run on every call, even
        // when no transfer was started.
        mConnectionController.disconnect(transfersFinished);
        mTransferController.stopSenderOrReceiverService();
    }

    /**
     * Gets the connection state
     *
     * @return The connection state
     */
    public ConnectionController.ConnectionState getConnectionState() {
        return mConnectionController.getConnectionState();
    }

    /**
     * Gets the name of the connected device.
     *
     * @return The name
     */
    public String getWifiDeviceName() {
        return mConnectionController.getWifiDeviceName();
    }

    /**
     * Hands the data socket to the transfer controller and greets the other device.
     */
    public void greetOtherDevice(Encryption encryption) {
        TransferLog.v("XT2Wifi", "");
        mTransferController.setDataSocket(mConnectionController.getDataSocket());
        mTransferController.greetOtherDevice(encryption);
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Returns if this is the sender or not.
     *
     * @return true if sender, false otherwise.
     */
    public boolean isSender() {
        return mConnectionController.isSender();
    }

    public boolean isUsbTransfer() {
        // USB transfer is inferred only from the connection state, not from the transmission role.
        return getConnectionState() == ConnectionController.ConnectionState.USB_CABLE;
    }

    @Override
    public void onAllTransferCompleted() {
        TransferLog.d("XT2Wifi", "mListeners.size = "
                + mListeners.size());
        // Recorded before notifying listeners so a listener that calls destroy() from this
        // callback passes true to disconnect().
        mIsFinished = true;

        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onAllTransferCompleted();
        }
    }

    @Override
    public void onCommunicationEventHappened(CommunicationEvent event) {
        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onCommunicationEventHappened(event);
        }
    }

    @Override
    public void onConnectionAborted() {
        TransferLog.d("XT2Bluetooth", "");


        for (CommunicationListener listener : mListeners) {
            listener.onConnectionAborted();
        }
    }

    @Override
    public void onConnectionDone() {
        TransferLog.v("XT2Wifi", "");
        for (CommunicationListener listener : mListeners) {
            listener.onConnectionDone();
        }
    }

    @Override
    public void onConnectionFailed() {
        TransferLog.e("XT2Wifi", "");
        for (CommunicationListener listener : mListeners) {
            listener.onConnectionFailed();
        }
    }

    @Override
    public void onConnectionInterrupted() {
        // Stops the local service before telling listeners, so they see an already stopped
        // transfer side.
        mTransferController.stopSenderOrReceiverService();
        for (CommunicationListener listener : mListeners) {
            listener.onConnectionInterrupted();
        }
    }

    @Override
    public void onConnectionSetup() {
        for (CommunicationListener listener : mListeners) {
            listener.onConnectionSetup();
        }
    }

    @Override
    public void onContentTransferDone(ContentInformation contentInfo) {
        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onContentTransferDone(contentInfo);
        }
    }

    /**
     * Notify the transfer controller that the extraction is finished
     */
    public void onExtractionDone() {
        mTransferController.onExtractionDone();
    }

    @Override
    public void onExtractionInProgressMessageReceived(ContentInformation contentInformation) {
        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onExtractionInProgressMessageReceived(contentInformation);
        }
    }

    @Override
    public void onExtractionStart(ContentInformation contentInformation) {
        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onExtractionStart(contentInformation);
        }
    }

    @Override
    public void onGoodByeCompleted() {
        // After goodbye no further connection callbacks are forwarded; listeners still get
        // transfer callbacks.
        mConnectionController.removeConnectionListener(this);
        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onGoodByeCompleted();
        }
    }


    @Override
    public void onInitialGreetCompleted(ContentInformation contentInfo) {
        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onInitialGreetCompleted(contentInfo);
        }
    }

    @Override
    public void onMultipleSameNameDevicesDiscovered() {
        TransferLog.d("XT2Bluetooth", "");
        for (CommunicationListener listener : mListeners) {
            listener.onMultipleSameNameDevicesDiscovered();
        }
    }

    @Override
    public void onTransferAborted(TransferAbortedInfo transferAbortedInfo) {
        // Same order as onConnectionInterrupted: the service stops before listeners learn of the
        // abort.
        mTransferController.stopSenderOrReceiverService();
        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onTransferAborted(transferAbortedInfo);
        }
    }

    @Override
    public void onTransferFailed(ContentInformation contentInfo) {
        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onTransferFailed(contentInfo);
        }
    }

    @Override
    public void onTransferInProgress(ContentInformation contentInfo) {
        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onTransferInProgress(contentInfo);
        }
    }

    @Override
    public void onTransferInfoReceived(List<ContentInformation> contentInfoList) {
        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onTransferInfoReceived(contentInfoList);
        }
    }

    @Override
    public void onTransferServiceReady() {
        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onTransferServiceReady();
        }
    }

    @Override
    public void onTransferStarted(List<ContentInformation> contentInfoList) {
        for (CommunicationListener communicationListener : mListeners) {
            communicationListener.onTransferStarted(contentInfoList);
        }
    }

    /**
     * Remove observer to track what is happening in the transfer service.
     *
     * @param communicationListener The observer
     */
    public void removeCommunicationListener(CommunicationListener communicationListener) {
        // Removes every entry identical to the argument, so a listener added twice is fully
        // removed; equals() is not used. A listener may remove itself while being notified.
        mListeners.removeIf(listener -> listener == communicationListener);
    }

    public void removeConnectionBreakListener(WifiConnectionManager.ConnectionBreakListener listener) {
        mConnectionController.removeConnectionBreakListener(listener);
    }

    public void removeWifiDeviceInfoListener(WifiConnectionManager.WifiDeviceInfoListener listener) {
        mConnectionController.removeWifiDeviceInfoListener(listener);
    }

    /**
     * Say good bye to the other device.
     */
    public void sayGoodBye() {
        TransferLog.v("XT2Wifi", "");
        mTransferController.sayGoodBye();
    }

    public void setBluetoothRole(BluetoothManager.Role role) {
        mConnectionController.setBluetoothRole(role);
    }

    /**
     * USB state sets up Bluetooth connectivity, all other states set up Wi-Fi; call
     * updateConnectionState first so the intended branch is taken.
     */
    public void setupCommunication(Context context) {
        if (getConnectionState() == ConnectionController.ConnectionState.USB_CABLE) {
            mConnectionController.initBluetoothConnectivity(context);
        } else {
            mConnectionController.initWifiConnectivity(context);
        }
    }

    /**
     * Start a communication event.
     *
     * @param communicationEvent The communicationEvent to start
     */
    public void startCommunicationEvent(final CommunicationEvent communicationEvent) {
        TransferLog.v("XT2Wifi", "");
        mTransferController.startCommunicationEvent(communicationEvent);
    }

    /**
     * Start the extraction
     *
     * @param encryption Encryption helper class
     */
    public void startExtraction(Encryption encryption) {
        TransferLog.v("XT2Wifi", "");
        mTransferController.startExtraction(encryption);
    }

    /**
     * Sets the information about what content to transfer and starts the transfer.
     *
     * @param contentInformationList The list of content to transfer.
     */
    public void startTransfer(List<ContentInformation> contentInformationList) {
        TransferLog.v("XT2Wifi", "");
        mTransferController.startTransfer(contentInformationList);
    }

    /**
     * Start the preparations for the transfer.
     */
    public void startTransferPreparations() {
        TransferLog.v("XT2Wifi", "");
        // stopSenderOrReceiverService removes this listener; a new session registers it again.
        mTransferController.addTransferListener(this);
        mTransferController.startTransferPreparations();
    }

    /**
     * Stop BT
     */
    public void stopBluetooth() {
        mConnectionController.stopBluetooth();
    }

    public void stopSenderOrReceiverService() {
        TransferLog.d("XT2Wifi", "");
        mTransferController.stopSenderOrReceiverService();
        // No transfer callbacks reach this object until startTransferPreparations registers it.
        mTransferController.removeTransferListener(this);
    }

    /**
     * Both controllers receive the same state so connection setup and transfer behaviour agree.
     */
    public void updateConnectionState(ConnectionController.ConnectionState type) {
        mConnectionController.updateConnectionState(type);
        mTransferController.setConnectionState(type);
    }

    /**
     * Updates the current transmission state and cancels the ongoing connection process.
     *
     * @param isReceiver True when having role as receiver, false when role as
     *                   sender.
     */
    public void updateTransmissionState(boolean isReceiver) {
        // Cancels any connection in progress because a role change makes it invalid; the transfer
        // controller gets the inverted flag since it stores sender, not receiver.
        mConnectionController.updateTransmissionState(isReceiver ? ConnectionController.TransmissionState.RECEIVER : ConnectionController.TransmissionState.SENDER);
        mConnectionController.cancelConnection();
        mTransferController.setIsSender(!isReceiver);
    }
}
