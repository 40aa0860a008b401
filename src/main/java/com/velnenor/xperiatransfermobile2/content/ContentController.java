package com.velnenor.xperiatransfermobile2.content;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.communication.CommunicationListener;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.communication.ui.CommunicationEvent;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Abstract Controller class that handles content transfer and communication.
 */
public abstract class ContentController implements CommunicationListener {

    /**
     * Interface for receiving communication event updates.
     */
    public interface CommunicationEventListener {
        /**
         * Callback for receiving communication event updates.
         *
         * @param event
         *            The event that has happened.
         */
        void onCommunicationEventHappened(CommunicationEvent event);
    }

    /**
     * Interface for receiving transfer progress.
     */
    public interface TransferProgressListener {
        /**
         * Callback for receiving transfer progress.
         *
         * @param progress
         *            The change in the progress.
         */
        void onTransferProgressChanged(ContentProgressResult progress);
    }

    /**
     * Interface for receiving state updates.
     */
    public interface StateListener {
        /**
         * Callback for receiving state updates.
         *
         * @param state
         *            The new state.
         * @param stateData
         *            The state data. Depends on the state.
         */
        void onStateChanged(State state, Object stateData);
    }

    /**
     * List containing {@link Content} types that can not be restored on the Target device with the
     * current transfer protocol version.
     */
    protected List<Content> mVersionNotMatchContent;

    /**
     * Contains the {@link Content} that are not compatible with the BackupManager.
     */
    protected List<Content> mBackupManagerNotCompatibleContent;

    /**
     * Describes the current {@link State} of the ContentController.
     */
    protected State mState = State.NONE;

    /**
     * Holds additional data about the {@link State}. It depends on what is the current State.
     */
    protected Object mStateData = null;

    /**
     * The Context.
     */
    protected final Context mContext;

    /**
     * Reference to the {@link CommunicationController} object.
     */
    protected final CommunicationController mCommunicationController;

    /**
     * Encryption object used for Jsons.
     */
    protected Encryption mEncryption;

    /**
     * Holds all {@link ContentInformation} which have to be handled.
     */
    protected final ContentDatabase mContentDatabase;

    /**
     * List of {@link StateListener} which have to be notified when state changes.
     */
    protected final Set<StateListener> mStateListeners;

    /**
     * Set of {@link TransferProgressListener}, which have to be notified when there is a change in
     * the progress of the transfer.
     */
    private final Set<TransferProgressListener> mProgressListeners;

    /**
     * Set of {@link CommunicationEventListener}, which have to be notified when there is a comm
     * event.
     */
    private final Set<CommunicationEventListener> mCommunicationEventListeners;

    /**
     * Contains the number of {@link Content} types that should be transferred.
     */
    private int mNumberOfContentTypesSelectedForTransfer;

    /**
     * Contains the number of {@link Content} types that have been transferred.
     */
    private int mNumberOfTransferredContentTypes = 0;

    /**
     * Constructor.
     *
     * @param context
     *            The Context.
     * @param contentDatabase
     *            The Database holding all ContentInformation.
     * @param communicationController
     *            The CommunicationController.
     */
    public ContentController(Context context, ContentDatabase contentDatabase,
            CommunicationController communicationController) {
        mContext = context;
        mCommunicationController = communicationController;
        mEncryption = new Encryption();
        mContentDatabase = contentDatabase;
        // Copy-on-write sets are used because listeners are iterated during callbacks, sometimes
        // without holding the lock, as in progress and communication events.
        mStateListeners = new CopyOnWriteArraySet<StateListener>();
        mProgressListeners = new CopyOnWriteArraySet<TransferProgressListener>();
        mCommunicationEventListeners = new CopyOnWriteArraySet<CommunicationEventListener>();
        // This registers the controller as a listener while the constructor is still running.
        // Callbacks can therefore arrive before a subclass constructor has finished; destroy
        // removes the registration.
        mCommunicationController.addCommunicationListener(this);
    }

    /**
     * Adds {@link CommunicationEventListener} to a list.
     *
     * @param listener
     *            The {@link CommunicationEventListener}.
     */
    public synchronized void addCommunicationEventListener(
            CommunicationEventListener listener) {
        if (listener != null) {
            mCommunicationEventListeners.add(listener);
        }
    }

    /**
     * Adds observer to database.
     *
     * @param observer
     *            new observer
     * @param type
     *            type of observer
     */
    public void addContentObserver(Observer observer, ContentDatabase.ObserverType type) {
        mContentDatabase.addObserver(observer, type);
    }

    /**
     * Add a listener for state updates. If there already has been a state change, the new listener
     * is called synchronously.
     *
     * @param listener
     *            The listener.
     */
    public synchronized void addStateListener(StateListener listener) {
        // The current state is sent only when the listener is newly added. Adding the same
        // listener twice gives no second replay. Because this method is synchronized, a state
        // change cannot slip in between the add and the replay.
        if (listener != null && mStateListeners.add(listener)) {
            listener.onStateChanged(mState, mStateData);
        }
    }

    /**
     * Adds {@link TransferProgressListener} to a list.
     *
     * @param listener
     *            The {@link TransferProgressListener}.
     */
    public synchronized void addTransferProgressListener(
            TransferProgressListener listener) {
        if (listener != null) {
            mProgressListeners.add(listener);
        }
    }

    /**
     * Destroys the ContentController.
     */
    public void destroy() {
        if (mCommunicationController != null) {
            mCommunicationController.removeCommunicationListener(this);
        }
    }

    /**
     * Disconnects the services.
     *
     * @param fromBackGround
     *            if the user is out from app
     */
    public void disconnect(boolean fromBackGround) {
        mCommunicationController.disconnect(fromBackGround);
    }

    @Override
    public void onAllTransferCompleted() {
        TransferLog.d("ContentController.onAllTransferCompleted, calling sayGoodBye");
        mCommunicationController.sayGoodBye();
    }

    @Override
    public void onCommunicationEventHappened(CommunicationEvent communicationEvent) {
        TransferLog.d("ContentController.onCommunicationEventHappened "
                + communicationEvent + ", mCommunicationEventListeners.size = "
                + mCommunicationEventListeners.size());
        // The listeners are called on whatever thread delivers the communication event.
        for (CommunicationEventListener listener : mCommunicationEventListeners) {
            listener.onCommunicationEventHappened(communicationEvent);
        }
    }

    @Override
    public void onConnectionAborted() {
        onStateChanged(State.CONNECTION_ABORTED);
    }

    protected void onConnectionCanceled() {

    }

    @Override
    public void onConnectionDone() {
        onStateChanged(State.CONNECTED);
    }

    @Override
    public void onConnectionFailed() {
        onStateChanged(State.CONNECTION_FAILED);
    }

    @Override
    public void onConnectionInterrupted() {
        // An interruption is reported the same way as a failure, so listeners cannot tell the two
        // apart.
        onStateChanged(State.CONNECTION_FAILED);
    }

    @Override
    public void onConnectionSetup() {
        onStateChanged(State.CONNECTING);
    }

    @Override
    public void onContentTransferDone(ContentInformation information) {
        mContentDatabase.updateContent(ContentDatabase.ObserverType.TRANSFER, information);
        // This counts completion callbacks, not distinct content types.
        mNumberOfTransferredContentTypes++;
        // The check is equality and the counter is never reset here. If the selected count is
        // still zero, or more types finish than were selected, TRANSFER_DONE is never raised. A
        // content reported done twice counts twice.
        if (mNumberOfTransferredContentTypes == mNumberOfContentTypesSelectedForTransfer) {
            onStateChanged(State.TRANSFER_DONE);
        }
    }

    @Override
    public void onGoodByeCompleted() {
        TransferLog.d("ContentController.onGoodByeCompleted, calling onStateChanged");
        onStateChanged(State.GOODBYE_COMPLETED);
    }

    @Override
    public void onInitialGreetCompleted(ContentInformation information) {
        TransferLog.i("ContentController.onInitialGreetCompleted");
        // The encryption negotiated in the greeting replaces the default one made in the
        // constructor. Anything that encrypts before the greeting completes uses the default
        // object.
        mEncryption = information.getInitialDataInfo().getEncryption();
        mContentDatabase.updateContent(ContentDatabase.ObserverType.GREET, information);
    }

    @Override
    public void onMultipleSameNameDevicesDiscovered() {
        onStateChanged(State.MULTIPLE_SAME_NAME_DEVICES_DISCOVERED);
    }

    /**
     * Called when the state has changed
     *
     * @param state
     *            the new state
     */
    protected void onStateChanged(State state) {
        onStateChanged(state, null);
    }

    @Override
    public void onTransferAborted(TransferAbortedInfo info) {
        // Only a user cancel maps to TRANSFER_CANCELLED. Every other reason is reported as a
        // failure, with the info passed as state data.
        switch (info.getReason()) {
            case TRANSFER_CANCELLED:
                onStateChanged(State.TRANSFER_CANCELLED, info);
                break;
            default:
                onStateChanged(State.TRANSFER_FAILED, info);
                break;
        }
    }

    @Override
    public void onTransferFailed(ContentInformation information) {
        onStateChanged(State.TRANSFER_FAILED);
    }

    @Override
    public void onTransferInfoReceived(List<ContentInformation> informationList) {

    }

    @Override
    public void onTransferInProgress(ContentInformation information) {
        mContentDatabase.updateContent(ContentDatabase.ObserverType.TRANSFER, information);
    }

    /**
     * Notifies all {@link TransferProgressListener} that the progress has changed.
     *
     * @param progress
     *            The current progress.
     */
    protected void onTransferProgressChanged(ContentProgressResult progress) {
        // Progress listeners are called on the caller's thread, outside any lock.
        for (TransferProgressListener listener : mProgressListeners) {
            listener.onTransferProgressChanged(progress);
        }
    }

    @Override
    public void onTransferServiceReady() {
        onStateChanged(State.TRANSFER_SERVICE_READY);
    }

    @Override
    public void onTransferStarted(List<ContentInformation> informationList) {
        onStateChanged(State.TRANSFER_STARTED);
    }

    /**
     * Removes {@link CommunicationEventListener} from a list.
     *
     * @param listener
     *            The {@link CommunicationEventListener}.
     */
    public synchronized void removeCommunicationEventListener(
            CommunicationEventListener listener) {
        if (listener != null) {
            mCommunicationEventListeners.remove(listener);
        }
    }

    /**
     * Removes observer from database.
     *
     * @param observer
     *            observer to remove
     * @param type
     *            type of observer
     */
    public void removeContentObserver(Observer observer, ContentDatabase.ObserverType type) {
        mContentDatabase.removeObserver(observer, type);
    }

    /**
     * Remove a listener for state updates.
     *
     * @param listener
     *            The listener.
     */
    public synchronized void removeStateListener(StateListener listener) {
        if (listener != null) {
            mStateListeners.remove(listener);
        }
    }

    /**
     * Removes {@link TransferProgressListener} from a list.
     *
     * @param listener
     *            The {@link TransferProgressListener}.
     */
    public synchronized void removeTransferProgressListener(
            TransferProgressListener listener) {
        if (listener != null) {
            mProgressListeners.remove(listener);
        }
    }

    /**
     * Resets the the object to the {@link State} NONE.
     */
    public void resetState() {
        // The state and the transferred-types counter are reset, so a later transfer starts
        // counting from zero.
        mState = State.NONE;
        mNumberOfTransferredContentTypes = 0;
    }

    /**
     * method to call the communication controller say good bye to close the communication
     */
    public void sayGoodBye() {
        TransferLog.i("ContentController.sayGoodBye");
        mCommunicationController.sayGoodBye();
    }

    /**
     * Stores a {@link JSONArray} containing the Contents that are not compatible with the
     * BackupManager.
     *
     * @param backupManagerNotCompatibleContent
     *            The {@link JSONArray}.
     */
    public void setBackupManagerNotCompatible(JSONArray backupManagerNotCompatibleContent) {
        // Each call replaces the list rather than adding to it. An entry that cannot be read is
        // logged and skipped, so the rest of the array is still stored.
        mBackupManagerNotCompatibleContent = new ArrayList<Content>();
        for (int i = 0; i < backupManagerNotCompatibleContent.length(); i++) {
            try {
                String contentName = backupManagerNotCompatibleContent.getString(i);
                Content content = Content.getContentFromName(contentName);
                mBackupManagerNotCompatibleContent.add(content);
            } catch (JSONException e) {
                TransferLog.e("Error while storing contents which BackupManager are not "
                        + "compatible", e);
            }
        }
    }

    /**
     * Sets the number of {@link Content} types that should be transferred.
     *
     * @param numberOfContentSelectedForTransfer
     *            The number.
     */
    public void setNumberOfContentTypesSelectedForTransfer(int numberOfContentSelectedForTransfer) {
        mNumberOfContentTypesSelectedForTransfer = numberOfContentSelectedForTransfer;
    }

    /**
     * Stores a {@link JSONArray} containing the Contents that can not be restored on the device.
     *
     * @param versionNotMatchContent
     *            The {@link JSONArray}.
     */
    public void setVersionNotMatchContent(JSONArray versionNotMatchContent) {
        // The list is rebuilt on every call. Any entry that fails JSON parsing is logged and left
        // out, not stored as null.
        mVersionNotMatchContent = new ArrayList<Content>();
        for (int i = 0; i < versionNotMatchContent.length(); i++) {
            try {
                String contentName = versionNotMatchContent.getString(i);
                Content content = Content.getContentFromName(contentName);
                mVersionNotMatchContent.add(content);
            } catch (JSONException e) {
                TransferLog.e("Error while storing contents that do not match "
                        + "versions.", e);
            }
        }
    }

    /**
     * Starts a communication event.
     *
     * @param communicationEvent
     *            The {@link CommunicationEvent}.
     */
    public void startCommunicationEvent(CommunicationEvent communicationEvent) {
        TransferLog.i("ContentController.startCommunicationEvent");
        mCommunicationController.startCommunicationEvent(communicationEvent);
    }

    /**
     * Stops the current transfer.
     */
    public abstract void stopTransfer();

    /**
     * Stops the bluetooth connection
     */
    public void stopBluetooth() {
        mCommunicationController.stopBluetooth();
    }

    /**
     * Prepare the transfer service.
     */
    public abstract void prepareTransferService();

    /**
     * Initiates greeting with the other device.
     */
    public abstract void greetOtherDevice();

    /**
     * Starts the transfer.
     */
    public abstract void startTransfer();

    /**
     * Notifies all {@link StateListener} that the {@link State} has changed.
     *
     * @param state
     *            The State.
     * @param data
     *            Additional StateData.
     */
    protected synchronized void onStateChanged(State state, Object data) {
        // The state is stored before listeners are notified, so a listener that reads the state,
        // or adds a listener, sees the new value.
        mState = state;
        mStateData = data;
        TransferLog.d("ContentController.onStateChanged " + state
                + ", mStateListeners.size = " + mStateListeners.size());
        // The copy-on-write sets let listeners remove themselves during notification without a
        // ConcurrentModificationException. Each loop goes over a snapshot taken when it starts.
        for (StateListener listener : mStateListeners) {
            // The stored state and this call's data are passed on. mStateData holds the same
            // data, so a listener added later gets it too.
            listener.onStateChanged(mState, data);
        }
    }
}
