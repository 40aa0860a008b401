/*
 * Runs the sending side of a device-to-device transfer as a foreground service that talks to the
 * receiver over a data socket. Each public entry point (greet, startExtraction, startTransfer,
 * sayGoodBye, startCommunicationEvent) creates one background task, stores it in mCurrentTask and
 * runs it on the thread pool. The greeting exchanges package name, protocol version, device
 * details and the encryption key. It then starts extraction and blocks on mContentInformationSent
 * until onExtractionDone writes the extracted content list as JSON and releases it. The file
 * transfer task waits for the receiver's selection, extracts content not yet extracted, and
 * streams files while a reader thread queues the receiver's replies. Controller state callbacks
 * report extraction progress and finish each content, and stop cancels the task and closes the
 * socket from a timer.
 */
package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import android.app.Notification;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.connection.DataStreamSocket;
import com.velnenor.xperiatransfermobile2.communication.connection.XTMDataInputStream;
import com.velnenor.xperiatransfermobile2.communication.connection.XTMDataOutputStream;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferListener;
import com.velnenor.xperiatransfermobile2.communication.transfer.Transferable;
import com.velnenor.xperiatransfermobile2.communication.ui.CommunicationEvent;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ConversationsMetaData;
import com.velnenor.xperiatransfermobile2.content.State;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.file.FileInformation;
import com.velnenor.xperiatransfermobile2.content.file.InitialDataInfo;
import com.velnenor.xperiatransfermobile2.content.sender.SenderController;
import com.velnenor.xperiatransfermobile2.util.ContentInformationSorter;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.InterruptableCountDownLatch;
import com.velnenor.xperiatransfermobile2.util.JSONUtil;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a StateListener the service receives controller callbacks on extraction progress, finished
 * extraction and failures, and onStateChanged routes them into the running task or the controller.
 */
public class SenderService extends TransferService implements ContentController.StateListener {

    /**
     * Pause before each retry of writing the content information. With five attempts, at most five
     * pauses of 200 ms occur before the latch is interrupted.
     */
    private static final long WRITE_CONTENT_INFO_DELAY = 200; // 200ms
    /**
     * Starting attempt count passed from onExtractionDone. Each failed write decrements it by one,
     * and reaching zero interrupts the waiting latch.
     */
    private static final int WRITE_CONTENT_INFO_MAX_ATTEMPTS = 5;
    /**
     * Length of the timer started by stop. It ticks every 500 ms, so the task gets about ten
     * checks to finish before it is cancelled with interruption.
     */
    private static final long CANCEL_TIMEOUT_DURATION = 5000L;

    /**
     * Returned from onBind so bound clients can call the service's public methods directly.
     */
    private final IBinder mBinder = new SenderBinder();
    private SenderController mController;
    private SenderAsyncTaskBase mCurrentTask;
    private Encryption mEncryption;
    private boolean mTransferFilesViaMtp;
    /**
     * One-count latch the greeting and extraction tasks block on after starting extraction.
     * onExtractionDone counts it down, or it is interrupted when every write attempt has failed,
     * which the waiting task turns into an IOException.
     */
    private InterruptableCountDownLatch mContentInformationSent;
    /**
     * Contents the receiver selected, filled and sorted by readSelectedContentToTransfer. The
     * transfer steps iterate it, and the reader thread checks it to decide how a broken connection
     * is reported.
     */
    private LinkedList<ContentInformation> mTransferContents;
    /**
     * Latest extracted-content list delivered by mContentObserver. It is written as JSON to the
     * receiver and searched when the receiver's selection arrives, so it must have been delivered
     * before the selection is read.
     */
    private ArrayList<ContentInformation> mContentExtracted;
    /**
     * Content type names the receiver reported as unavailable. When files go over MTP, matching
     * entries are dropped from mContentExtracted before it is written.
     */
    private JSONArray mUnavailableContentTypes = null;

    /**
     * Becomes true once the content information has been written, so later extraction-done calls
     * during the transfer do not write it again. greet resets it for a new session.
     */
    private boolean mIsExtractionDuringTransfer = false;

    /**
     * Content currently being extracted during the transfer. The lock below guards it against the
     * stop timer clearing it while progress is written.
     */
    private ContentInformation mCurrentContent;
    /**
     * Released by finalizeExtraction when the controller reports EXTRACTION_DONE.
     * extractPreExtractedContents waits on it before moving on to the next content.
     */
    private CountDownLatch mCurrentContentExtractionDone;

    /**
     * Serializes progress writes in sendExtractionProgress with the stop timer setting
     * mCurrentContent to null.
     */
    private final Object mCurrentContentLock = new Object();
    /**
     * Receiver's free space from the greeting. isSpaceOk compares the second report against it and
     * then overwrites it.
     */
    private long mReceiverAvailableSpace;
    /**
     * Uptime when startExtraction began. onExtractionDone subtracts it to get the preparation time
     * sent in sendIddData.
     */
    private long mPrepareStartTime = 0;
    /**
     * Whole seconds of preparation, computed with integer division. For example, 65,400 ms of
     * uptime becomes 65.
     */
    private long mDurationInSecond = 0;
    /**
     * True during an extraction-only run. onExtractionDone then only releases the latch, and the
     * greeting's sendContentInformation skips a second extraction and clears the flag.
     */
    private boolean mIsExtractionOnly = false;
    /**
     * Item count from the latest EXTRACTION_IN_PROGRESS callback, sent with each progress message
     * and reset by stop.
     */
    private int mCurrentlyExtracted = 0;
    /**
     * Static value returned by getAppList. It is set by the extraction task, or by the greeting
     * from the receiver's reply.
     */
    private static int mAppAvailable = 0;

    /**
     * Keeps the list passed with each notification from the extraction data content and ignores
     * notifications from any other observable.
     */
    private Observer mContentObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            TransferLog.i("IN UPDATE ON OBSERVER IN mContentObserver");
            if (o instanceof ContentDatabase.DataContent) {
                mContentExtracted = (ArrayList<ContentInformation>) arg;
            }
        }
    };

    /**
     * Goes to the foreground right after the base class handles the start. START_NOT_STICKY keeps
     * the system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        startForegroundNotification();
        return START_NOT_STICKY;
    }

    /**
     * Shows the extracting notification first and promotes the service only if the handler returns
     * a notification. With null the service keeps running in the background.
     */
    private void startForegroundNotification() {
        NotificationHandler handler = NotificationHandler.getInstance(getApplicationContext());
        handler.showTransferNotification(NotificationHandler.NotificationType.TYPE_DIRECT_EXTRACTING, false);
        Notification notification = handler.getCurrentNotification();
        if (notification != null) {
            startForeground(handler.getCurrentNotificationId(), notification);
        }
    }

    /**
     * When the app's task is removed, extraction is cancelled and the controller is disconnected
     * without a cancel message and destroyed. stop then winds down the current task and socket.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        TransferLog.d("SenderService ON TASK REMOVED");
        if (mController != null) {
            mController.cancelExtraction();
            mController.disconnect(false);
            mController.destroy();
        }
        stop();
    }

    /**
     * Common base for the socket tasks. cancel only sets a flag that the transfer loops and the
     * reader thread check between steps. A task blocked in a read is unblocked by stop closing the
     * socket.
     */
    private abstract class SenderAsyncTaskBase extends
            TransferAsyncTaskBase<ContentInformation, Boolean> {

        protected boolean mIsCancelled = false;
        protected boolean mConnectionSucceeded = false;

        public void cancel() {
            mIsCancelled = true;
        }

        @Override
        protected abstract Boolean doInBackground(ContentInformation... params);

        /**
         * Connects to receiver.
         *
         * @return true if socket is connected, false otherwise
         */
        protected boolean connectToReceiver() {
            // An I/O failure and a NullPointerException from getting or connecting the socket are
            // both logged and reported as false, so each caller can publish a connection
            // interruption.
            TransferLog.d("connectToReceiver");
            try {
                getDataSocket().connect();
                return true;
            } catch (IOException e) {
                TransferLog.e("Connect failed", e);
            } catch (NullPointerException e) {
                TransferLog.e("Connect failed", e);
            }
            return false;
        }

    }

    /**
     * Sends a single event to the receiver as the message id followed by the event's ordinal. The
     * listener is told only when both ints were flushed.
     */
    private class CommunicationEventAsyncTask extends SenderAsyncTaskBase {

        private CommunicationEvent mCommunicationEvent;

        CommunicationEventAsyncTask(CommunicationEvent communicationEvent) {
            mCommunicationEvent = communicationEvent;
        }

        @Override
        protected Boolean doInBackground(ContentInformation... params) {
            if (connectToReceiver()) {
                try {
                    XTMDataOutputStream dos = getDataOutputStream();
                    dos.writeInt(Transferable.MSG_COMMUNICATION_EVENT);
                    dos.writeInt(mCommunicationEvent.ordinal());
                    dos.flush();
                    return true;
                } catch (IOException e) {
                    TransferLog.e("Failed to say MSG_COMMUNICATION_EVENT. " + e.getMessage());
                    e.printStackTrace();
                    mCommunicationEvent = CommunicationEvent.NONE;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // mListener is read once into a local so the null check and the call see the same
            // reference.
            if (result) {
                TransferListener listener = mListener;
                if (listener != null) {
                    listener.onCommunicationEventHappened(mCommunicationEvent);
                }
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Extracts without opening a connection. The task thread stays blocked until onExtractionDone
     * releases mContentInformationSent, and a failed wait is reported as a connection
     * interruption.
     */
    private class ExtractionAsyncTask extends SenderAsyncTaskBase {

        @Override
        protected Boolean doInBackground(ContentInformation... params) {
            TransferLog.d("XT2Wifi", "Extraction async task doInBackground");
            try {
                Bundle instructions = new Bundle();
                mAppAvailable = 7;
                prepareAndStartExtraction(instructions);
            } catch (IOException e) {
                TransferLog.e("Extraction failed");
                publishConnectionInterrupted();
                return false;
            }
            return true;
        }

        /**
         * The observer is registered and the latch created before extraction is started. This way
         * the extracted list is captured and onExtractionDone finds the new latch rather than an
         * old one.
         */
        private void prepareAndStartExtraction(Bundle instructions) throws IOException {
            mController.addContentObserver(mContentObserver, ContentDatabase.ObserverType.EXTRACTION);
            mContentInformationSent = new InterruptableCountDownLatch(1);
            mController.prepareAndStartExtraction(instructions);
            try {
                // An interruption, including the latch interrupt after the write attempts run out,
                // is wrapped as an IOException so doInBackground reports an interruption.
                mContentInformationSent.await();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * Only TYPE_INFO_TRANSFER_DONE is forwarded, as a completed greeting. Other result types
         * are left to the base class.
         */
        @Override
        protected void onProgressUpdate(TransferResult... transferResult) {
            super.onProgressUpdate(transferResult);
            switch (transferResult[0].mResultType) {
            case TransferResult.TYPE_INFO_TRANSFER_DONE:
                TransferListener listener = mListener;
                if (listener != null) {
                    listener.onInitialGreetCompleted((ContentInformation) transferResult[0].mTransferInfo);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Connects and reads one int. The result is true only if the receiver answered with
     * MSG_GOOD_BYE.
     */
    private class GoodByeAsyncTask extends SenderAsyncTaskBase {

        @Override
        protected Boolean doInBackground(ContentInformation... params) {
            if (connectToReceiver()) {
                try {
                    XTMDataInputStream dis = getDataInputStream();
                    if (dis.readInt() == Transferable.MSG_GOOD_BYE) {
                        // The receiver answered with good bye
                        return true;
                    }
                } catch (IOException e) {
                    TransferLog.e("Failed to receive GOOD_BYE. " + e.getMessage());
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The socket is closed and the listener notified whether or not the good-bye arrived,
            // so closing the session never hangs on a missing reply.
            DataStreamSocket socket = getDataSocket();
            if (socket != null) {
                socket.close();
            }
            if (!result) {
                TransferLog.d("GOOD_BYE not received.");
            }
            TransferListener listener = mListener;
            if (listener != null) {
                listener.onGoodByeCompleted();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Performs the opening handshake. Its reads and writes must follow the receiver's order
     * exactly, because each side reads the other's messages in a fixed sequence.
     */
    private class InitialGreetAsyncTask extends SenderAsyncTaskBase {

        /**
         * Sends start of connection message and trailing encryption key info to receiver.
         *
         * @param socketOutputStream
         *            the output stream of the socket
         * @param encryption
         *            the encryption holding the key to send
         * @return true if successful, false otherwise
         * @throws IOException
         *             if message could not be sent
         */
        private boolean sendEncryptionKey(XTMDataOutputStream socketOutputStream,
                Encryption encryption)
                throws IOException {
            // Writes the message id, a boolean saying whether a key follows, and then the raw key
            // bytes. No length precedes the bytes.
            TransferLog.d("sendEncryptionKey");
            socketOutputStream.writeInt(Transferable.MSG_ENCRYPTION_KEY);
            byte[] encryptionKey = encryption.getEncryptionKey();
            if (encryptionKey == null) {
                TransferLog.d("   encryptionKey = null");
                socketOutputStream.writeBoolean(false);
            } else {
                TransferLog.d("   encryptionKey != null");
                socketOutputStream.writeBoolean(true);
                socketOutputStream.write(encryption.getEncryptionKey());
            }
            socketOutputStream.flush();
            return true;
        }

        /**
         * A null string becomes an IOException that ends the greeting. A JSON error is only
         * logged, which skips the remaining controller setters while the handshake goes on.
         */
        private void receiveAvailableContentTypes(XTMDataInputStream inputStream) throws IOException {
            String rcvdString;
            try {
                rcvdString = receiveString(inputStream, Transferable.MSG_AVAILABLE_CONTENT);
                if (rcvdString == null) {
                    throw new IOException("receiveAvailableContentTypes available content is null");
                } else {
                    JSONObject jObject = new JSONObject(rcvdString);
                    mUnavailableContentTypes = jObject.getJSONArray("unavailableContent");
                    // The unavailable list is passed to the controller only when it is non-empty,
                    // but it is kept in mUnavailableContentTypes either way for the MTP filtering.
                    if (mUnavailableContentTypes != null && mUnavailableContentTypes.length() != 0) {
                        TransferLog.d("Following content is unavailable for transfer: " + mUnavailableContentTypes.toString());
                        mController.setUnavailableContent(mUnavailableContentTypes);
                    }
                    mController.setBackupManagerNotCompatible(jObject
                            .getJSONArray("backupManagerNotCompatible"));
                    mController.setVersionNotMatchContent(jObject.getJSONArray("versionNotMatchContent"));
                }
            } catch (JSONException e) {
                TransferLog.e("Error parsing received available content types", e);
            }
        }

        /**
         * Sends the sender's own content types as a JSON array string. The receiver answers with
         * what it cannot accept.
         */
        protected void sendAvailableContentTypes(XTMDataOutputStream outputStream) throws IOException {
            JSONArray availableContentTypes = JSONUtil.getAvailableSenderContentTypes(getApplicationContext());
            sendString(outputStream, Transferable.MSG_AVAILABLE_CONTENT, availableContentTypes.toString());
        }

        private void sendBuildModel(XTMDataOutputStream outputStream) throws IOException {
            sendString(outputStream, Transferable.MSG_BUILD_MODEL, Build.MODEL);
        }

        private void sendBuildId(XTMDataOutputStream outputStream) throws IOException {
            sendString(outputStream, Transferable.MSG_BUILD_ID, Build.ID);
        }

        /**
         * Sends five device strings. The preparation time follows only for the Android transfer
         * type, so the receiver must expect it under the same condition.
         */
        public void sendIddData(XTMDataOutputStream outputStream) throws IOException {
            sendString(outputStream, Transferable.IDD_DEVICE, android.os.Build.DEVICE);
            sendString(outputStream, Transferable.IDD_MANUFACTURER, Build.MANUFACTURER);
            sendString(outputStream, Transferable.IDD_MODEL, Build.MODEL);
            sendString(outputStream, Transferable.IDD_PRODUCT, Build.PRODUCT);
            sendString(outputStream, Transferable.IDD_RELEASE, android.os.Build.VERSION.RELEASE);
            if (XTPreferences.getTransferType(getApplicationContext()) == XTConstants.TRANSFER_TYPE_ANDROID) {
                // mDurationInSecond is a long truncated to int. It holds 0 unless onExtractionDone
                // ran after startExtraction.
                sendInt(outputStream, Transferable.IDD_PREPARATION_TIME, (int) mDurationInSecond);
            }
        }

        /**
         * Writes the content-info start header and the UTF marker. The JSON itself is written
         * later by writeContentInfo on the same stream once extraction finishes.
         */
        private void sendContentInformation(XTMDataOutputStream socketOutputStream, Bundle extraction)
                throws IOException {
            mController.addContentObserver(mContentObserver, ContentDatabase.ObserverType.EXTRACTION);
            socketOutputStream.writeInt(Transferable.MSG_TRANSFER_CONTENT_INFO_START);
            socketOutputStream.writeInt(Transferable.MSG_EXPECTING_UTF);
            // After an extraction-only run the contents are already extracted, so the flag is
            // cleared and the controller is told extraction is complete instead of starting again.
            if (mIsExtractionOnly) {
                TransferLog.d("extraction done");
                mIsExtractionOnly = false;
                mController.onAllExtractionDone();
            } else {
                TransferLog.d("start prepare and start extraction");
                // A new latch is created before extraction starts so the countDown from
                // onExtractionDone reaches the latch this thread awaits.
                mContentInformationSent = new InterruptableCountDownLatch(1);
                mController.prepareAndStartExtraction(extraction);
                try {
                    mContentInformationSent.await();
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }

        @Override
        protected Boolean doInBackground(ContentInformation... params) {
            TransferLog.d("XT2Wifi", "Transfer async task doInBackground");
            mConnectionSucceeded = connectToReceiver();
            if (mConnectionSucceeded) {
                TransferLog.i("Socket connection established");
            } else {
                publishConnectionInterrupted();
                return false;
            }
            try {
                XTMDataInputStream receiverInputStream = getDataInputStream();
                if (receiverInputStream != null) {
                    Bundle extras = new Bundle();
                    /**
                     * Exchange package names, protocol versions
                     */
                    String receivedPackageName = receivePeerPackageName(receiverInputStream);
                    TransferLog.d("Received package name from receiver: " + receivedPackageName);
                    String receivedVersion = receivePeerProtocolVersion(receiverInputStream);
                    TransferLog.d("Received protocol version from receiver: " + receivedVersion);
                    XTMDataOutputStream outputStream = getDataOutputStream();
                    sendPackageName(outputStream);
                    sendVersion(outputStream);

                    if (!comparePackageName(receivedPackageName)) {
                        /**
                         * XT2 is not compatible with XTM and exit.
                         */
                        TransferLog.d("XT2 is incompatible with XTM.");
                        publishIncompatibleXtm();
                        receiverInputStream.close();
                        outputStream.close();
                        return false;
                    }

                    if (!compareTransferVersions(receivedVersion)) {
                        /**
                         * XT2 protocol is not supported by XTM and exit
                         */
                        TransferLog.d("Peer protocol not supported.");
                        publishInvalidProtocolVersion();
                        receiverInputStream.close();
                        outputStream.close();
                        return false;
                    }
                    /**
                     * Exchange initial data
                     */
                    String buildBrand = receiveBuildBrand(receiverInputStream);
                    TransferLog.d("Received build brand from receiver: " + buildBrand);
                    mReceiverAvailableSpace = receiveAvailableSpace(receiverInputStream);
                    TransferLog.d("Received available space from receiver: " + mReceiverAvailableSpace);
                    mAppAvailable = receiveReceiverAppList(receiverInputStream);
                    sendBuildModel(outputStream);
                    sendBuildId(outputStream);
                    sendEncryptionKey(outputStream, mEncryption);
                    sendString(outputStream, Transferable.MSG_SDK_VERSION,
                            String.valueOf(DeviceManager.getSdkVersion()));
                    sendAvailableContentTypes(outputStream);
                    receiveAvailableContentTypes(receiverInputStream);
                    sendIddData(outputStream);

                    // Reads an int under code 12. Any nonzero value switches every later file body
                    // to the MTP path in transferFile.
                    int transferViaMtp = receiveInt(receiverInputStream, 12);
                    String homeData = receiveString(receiverInputStream, Transferable.MSG_HOME_GRID_SIZE);
                    // The receiver's home grid string is passed to extraction in the bundle under
                    // "home_data".
                    extras.putString("home_data", homeData);
                    mTransferFilesViaMtp = transferViaMtp != 0;
                    TransferLog.d("Transfer via MTP: " + mTransferFilesViaMtp);
                    // Blocks until extraction has finished and its content list has been written.
                    sendContentInformation(outputStream, extras);
                    // Packs the receiver's version, space, app value and brand with the encryption
                    // into a device-information content and publishes it as the completed
                    // greeting.
                    ContentInformation deviceInfo =
                            new ContentInformation(Content.DEVICE_INFORMATION);

                    InitialDataInfo initData = new InitialDataInfo(
                            receivedVersion, mReceiverAvailableSpace, mEncryption, mAppAvailable);
                    initData.setBuildBrand(buildBrand);
                    deviceInfo.setInitialDataInfo(initData);
                    publishProgress(new TransferResult(deviceInfo, TransferResult.TYPE_INFO_TRANSFER_DONE));
                } else {
                    throw new IOException("Unable to get DataInputStream");
                }
            } catch (IOException e) {
                TransferLog.e("Connection or transfer failed");
                e.printStackTrace();
                publishConnectionInterrupted();
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(TransferResult... transferResult) {
            super.onProgressUpdate(transferResult);
            switch (transferResult[0].mResultType) {
            case TransferResult.TYPE_INFO_TRANSFER_DONE:
                TransferListener listener = mListener;
                if (listener != null) {
                    listener.onInitialGreetCompleted((ContentInformation) transferResult[0].mTransferInfo);
                }
                break;
            default:
                break;
            }
        }

        /**
         * Reads a message id and then the value only when the id is MSG_APP_LIST. Otherwise 0 is
         * returned after consuming just the id, for example when id 99 arrives.
         */
        protected int receiveReceiverAppList(XTMDataInputStream inputStream) throws IOException {
            int resAppList = 0;
            int msgId = inputStream.readInt();
            if (msgId == Transferable.MSG_APP_LIST) {
                resAppList = inputStream.readInt();
                return resAppList;
            }
            return resAppList;
        }
    }

    /**
     * Runs the file transfer after the receiver's selection. The task thread writes to the socket
     * while mMessageReader reads the receiver's replies into a queue.
     */
    private class TransferFileAsyncTask extends SenderAsyncTaskBase {

        /**
         * Queued reply from the receiver. parameter holds a boxed Integer for type 13 and is null
         * otherwise.
         */
        private class Message {
            public int messageType;
            public Object parameter;

            public Message() {}
        }

        /**
         * Filled by the reader thread and drained by waitForMessage on the task thread. It is
         * unbounded, so the reader never blocks on adding.
         */
        private BlockingQueue<Message> mReceivedMessages = new LinkedBlockingDeque<Message>();
        private Thread mMessageReader;

        private TransferFileAsyncTask() {
            // The reader is created here but started only after the selection and space check.
            // Until then the task thread reads the input stream itself, and two readers would take
            // each other's ints.
            mMessageReader = new Thread(new Runnable()
            {
                @Override
                public void run() {
                    try {
                        XTMDataInputStream inputStream = getDataInputStream();
                        TransferLog.d("mMessageReader run");
                        for (;;) {
                            // The cancel flag is checked only between reads. A blocked read ends
                            // when the socket is closed, which lands in the IOException branch.
                            if (mIsCancelled) {
                               break;
                            }
                            Message msg = new Message();
                            msg.messageType = inputStream.readInt();
                            TransferLog.d("SenderService received msg " + msg.messageType);
                            switch (msg.messageType) {
                            case 13:
                                msg.parameter = inputStream.readInt();
                                mReceivedMessages.add(msg);
                                break;
                            case Transferable.MSG_TRANSFER_END:
                                mReceivedMessages.add(msg);
                                return;
                            default:
                                TransferLog.e("SenderService: unexpected message "
                                        + msg.messageType);
                                break;
                            }
                        }
                    } catch (IOException e) {
                        // interrupted
                        TransferLog.e("SenderService: message reader interrupted", e);
                        // On a broken read a synthetic end message is queued. If every selected
                        // content is already imported it is MSG_TRANSFER_END, so
                        // waitForTransferEnd succeeds; otherwise MSG_UNDEFINED makes
                        // waitForMessage throw. An empty list counts as all imported.
                        Message msg = new Message();
                        msg.messageType = Transferable.MSG_TRANSFER_END;
                        // report a failed transfer unless every content has been imported
                        for (ContentInformation contentInfo : mTransferContents) {
                            if (!contentInfo.isImportDone()) {
                                msg.messageType = Transferable.MSG_UNDEFINED;
                                break;
                            }
                        }
                        mReceivedMessages.add(msg);
                    }
                }
            });
        }

        @Override
        protected Boolean doInBackground(ContentInformation... params) {
            TransferLog.d("TransferFileAsyncTask doInBackground");
            // Steps run in this order: connect, read the selection, check space, start the reader,
            // extract what is still missing, send files, then wait for the receiver's end message.
            mConnectionSucceeded = connectToReceiver();
            if (mConnectionSucceeded) {
                TransferLog.i("Socket connection established");
            } else {
                TransferLog.e("Could not establish socket conn, finishing transfer async task");
                publishConnectionInterrupted();
                return false;
            }
            try {
                TransferLog.d("getDataInputStream");
                XTMDataInputStream dis = getDataInputStream();
                waitingForTransferToStart(dis);

                if (!isSpaceOk(dis)) {
                    sendPrerequisiteFailed();
                    return false;
                }

                TransferLog.d("mMessageReader.start();");
                mMessageReader.start();
                extractPreExtractedContents();

                transferFiles();

                waitForTransferEnd();
            } catch (IOException e) {
                TransferLog.e("Connection or transfer failed");
                e.printStackTrace();
                publishConnectionInterrupted();
                return false;
            } catch (TransferCancelledException e) {
                TransferLog.e("Transfer cancelled");
                e.printStackTrace();
                sendCancel();
                publishCancelled();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            TransferListener listener = mListener;
            if (listener != null) {
                // The transfer counts as complete only when the connection succeeded and the task
                // returned true. Every other outcome is reported as failed with a null reason.
                if (mConnectionSucceeded && result) {
                    listener.onAllTransferCompleted();
                } else {
                    listener.onTransferFailed(null);
                }
            }
            super.onPostExecute(result);
        }

        /**
         * The required space is summed only when the receiver now reports less space than at the
         * greeting. For example, 10,000 dropping to 8,000 with contents of 5,000 plus a 1,000
         * attachment gives 6,000 and passes, while 9,000 would abort with 8,000 attached. With no
         * drop the sum stays 0, so only a report of 0 or less aborts.
         */
        private boolean isSpaceOk(XTMDataInputStream dis)
                throws IOException {

            long requiredSpace = 0;
            long receiverAvailableSpace = receiveAvailableSpace(dis);
            TransferLog.d("Received available space from receiver: " + receiverAvailableSpace);

            if (receiverAvailableSpace < mReceiverAvailableSpace) {
                for (ContentInformation info: mTransferContents) {
                    requiredSpace += info.getExtractionInfo().getFileSize();
                    if (info.getAttachmentInfo() != null) {
                        requiredSpace += info.getAttachmentInfo().getFileSize();
                    }
                }
            }

            mReceiverAvailableSpace = receiverAvailableSpace;

            if (requiredSpace >= receiverAvailableSpace) {
                TransferLog.d("NOT_ENOUGH_SPACE");

                publishProgress(new TransferResult(new TransferAbortedInfo(TransferAbortedInfo.Reason.NOT_ENOUGH_SPACE,
                        Long.valueOf(receiverAvailableSpace)),
                        TransferResult.TYPE_TRANSFER_ABORTED));
                return false;
            }

            return true;
        }

        /**
         * Tells the receiver the prerequisites failed so it stops waiting for a transfer start.
         */
        private void sendPrerequisiteFailed()
                throws IOException {
            TransferLog.d("sendPrerequisiteFailed");

            XTMDataOutputStream dos = getDataOutputStream();
            dos.writeInt(Transferable.MSG_TRANSFER_PREREQUISITE_FAILED);
            dos.flush();
        }

        /**
         * Each selected content not yet extracted is announced to the listener and the receiver,
         * then extracted one at a time. The loop waits on a fresh latch that finalizeExtraction
         * releases.
         */
        private void extractPreExtractedContents() throws IOException {

            XTMDataOutputStream dos = getDataOutputStream();

            for (ContentInformation info : mTransferContents) {

                if (info.isExtractionDone()) {
                    continue;
                }
                publishProgress(new TransferResult(info, TransferResult.TYPE_EXTRACTION_STARTED));
                dos.writeInt(Transferable.MSG_EXTRACTION_START);
                dos.writeInt(info.getContentType().ordinal());
                dos.flush();
                mCurrentContent = info;
                mCurrentContentExtractionDone = new CountDownLatch(1);
                extractCurrentContent();
                try {
                    // An interrupted wait is only logged. The content is still marked and the loop
                    // goes on to the next entry.
                    mCurrentContentExtractionDone.await();
                } catch (InterruptedException e) {
                    TransferLog.e("Interrupted during waiting for extraction to be done");
                }
                // extraction is done for currentContent, set flag to true
                mCurrentContent.setSelectedForTransfer(true);
            }
        }

        /**
         * The receiver gets the header for all contents first, then each content in sorted order,
         * with the cancel flag checked before each one. Temporary files are deleted and scanned
         * only after all contents are sent, and the end message goes last.
         */
        private void transferFiles() throws TransferCancelledException, IOException {

            TransferLog.d("transferFiles contents: " + mTransferContents);
            publishProgress(new TransferResult(mTransferContents, TransferResult.TYPE_INITIAL_TRANSFER_INFO));
            sendStartOfTransfer(mTransferContents);

            ArrayList<String> filesToBeDeletedAferTransFer = new ArrayList<String>();

            for (ContentInformation info : mTransferContents) {
                TransferLog.d("ContentInformation info" + info.toString());
                if (mIsCancelled) {
                    TransferLog.d("ContentInformation info mIsCancelled");
                    throw new TransferCancelledException();
                }
                ArrayList<String> stringList = sendContentInformation(info);

                filesToBeDeletedAferTransFer.addAll(stringList);
                publishProgress(new TransferResult(info, TransferResult.TYPE_INFO_TRANSFER_DONE));
            }
            FileUtil.deleteFilesAndScan(SenderService.this, filesToBeDeletedAferTransFer);
            sendTransferEnd(getDataOutputStream());

        }

        /**
         * Layout after the id and count, per content: type ordinal, total size as a long, and file
         * count as an int. Conversations add SMS and MMS counts as two longs, so the receiver must
         * read them for that type only.
         */
        private void sendStartOfTransfer(List<ContentInformation> contents) throws IOException {
            XTMDataOutputStream dos = getDataOutputStream();
            dos.writeInt(Transferable.MSG_TRANSFER_START);

            /*
             * The number of content types to transfer.
             */
            dos.writeInt(contents.size());
            for (ContentInformation info : contents) {
                dos.writeInt(info.getContentType().ordinal());
                dos.writeLong(info.getTotalFileSize());
                dos.writeInt(info.getFileCount());
                if (info.getContentType() == Content.CONVERSATIONS) {
                    dos.writeLong(((ConversationsMetaData)info.getMetaData()).getSmsCount());
                    dos.writeLong(((ConversationsMetaData)info.getMetaData()).getMmsCount());
                }
            }
            dos.flush();
        }

        /**
         * Media and document contents go file by file through sendRawFiles and add nothing to the
         * delete list. Other types send one extracted file plus an optional attachment, and both
         * paths are later deleted.
         */
        private ArrayList<String> sendContentInformation(ContentInformation info) throws
                TransferCancelledException, IOException {
            TransferLog.d("Info: " + info);
            ArrayList<String> filesToBeDeleted = new ArrayList<String>();
            FileInformation fileInfo = info.getExtractionInfo();
            Content content = info.getContentType();
            if (content.isMediaContent() || content.isDocumentContent()) {
                TransferLog.d("Transferring media/documents/apps...");
                sendRawFiles(info);
            } else {
                if (mIsCancelled) {
                    throw new TransferCancelledException();
                }

                String filePath = fileInfo.getPath();
                TransferLog.d("FilePath: " + filePath);

                File transferFile = FileUtil.getFile(filePath);
                filesToBeDeleted.add(transferFile.getAbsolutePath());

                XTMDataOutputStream dos = getDataOutputStream();
                // Layout: id, type ordinal, file name, length, and compression ratio as a UTF
                // string. The body follows only for a non-empty file, so the receiver must skip
                // reading it when the length is 0.
                dos.writeInt(Transferable.MSG_CONTENT_INFORMATION);
                dos.writeInt(info.getContentType().ordinal());
                dos.writeUTF(transferFile.getName());
                dos.writeLong(transferFile.length());

                String ratio = String.valueOf(info.getCompressionRatio());
                TransferLog.d("Compression ratio: " + ratio);
                dos.writeUTF(ratio);

                if (transferFile.length() > 0) {
                    transferFile(transferFile, dos, info);
                }

                FileInformation attachmentInfo = info.getAttachmentInfo();
                // The attachment is written as its length, then its name, then its body. An absent
                // or empty attachment is a single long 0 with no name.
                if (attachmentInfo != null && attachmentInfo.getFileSize() > 0) {
                    File attachmentFile = FileUtil.getFile(attachmentInfo.getPath());
                    filesToBeDeleted.add(attachmentFile.getAbsolutePath());
                    TransferLog.d("Attachment (" + attachmentFile.length() + " bytes): "
                            + attachmentFile.getAbsolutePath());
                    dos.writeLong(attachmentFile.length());
                    dos.writeUTF(attachmentFile.getName());
                    transferFile(attachmentFile, dos, info);
                } else {
                    TransferLog.d("No attachment");
                    dos.writeLong(0);
                }

                dos.flush();
            }
            return filesToBeDeleted;
        }

        /**
         * Header: id, type ordinal, path count and ratio. Then each path gets its path string,
         * length, body when non-empty, and a last-modified long for documents only. For example,
         * an empty second file is sent as path, 0, with no body.
         */
        private void sendRawFiles(ContentInformation info)
                throws TransferCancelledException, IOException {

            FileInformation fileInformation = info.getExtractionInfo();
            int expectedFileCount = fileInformation.getPaths().length;

            XTMDataOutputStream dos = getDataOutputStream();
            dos.writeInt(Transferable.MSG_CONTENT_INFORMATION);
            dos.writeInt(info.getContentType().ordinal());
            dos.writeInt(expectedFileCount);
            TransferLog.d("Expected file count: " + expectedFileCount);

            String ratio = String.valueOf(info.getCompressionRatio());
            TransferLog.d("Compression ratio: " + ratio);
            dos.writeUTF(ratio);

            String[] paths = fileInformation.getPaths();
            int transferredCount = 0;

            for (String path : paths) {
                File file = FileUtil.getFile(path);

                // Checked before each file, so a cancel takes effect at the next file boundary
                // rather than mid-file.
                if (mIsCancelled) {
                    throw new TransferCancelledException();
                }

                dos.writeUTF(path);
                TransferLog.secureLog("File path: " + path);

                transferredCount++;
                dos.writeLong(file.length());
                TransferLog.d("File size: " + file.length());

                if (file.length() > 0) {
                    transferFile(file, dos, info);
                }

                if (info.getContentType() == Content.DOCUMENTS) {
                    dos.writeLong(file.lastModified());
                }
                dos.flush();
            }

            dos.flush();

            TransferLog.d("All files transferred");
            TransferLog.d("Transferred number of files: " + transferredCount);
        }

        /**
         * Every body is preceded by the MTP flag so the receiver knows whether bytes follow on the
         * socket. In MTP mode the reply can request the bytes over the socket repeatedly, and any
         * final value other than MTP_TRANSFER_OK fails the transfer.
         */
        private void transferFile(File file, XTMDataOutputStream dos, ContentInformation info)
                throws IOException {
            FileInputStream fis = null;
            dos.writeBoolean(mTransferFilesViaMtp);
            if (mTransferFilesViaMtp) {
                dos.flush();
                int result;
                TransferLog.d("Waiting for MSG_FILE_TRANSFERRED");
                while ((result = waitForFileTransferred()) == Transferable.SEND_FILE_ON_DATASTREAM) {
                    TransferLog.secureLog("Send file on data stream: " + file);
                    try {
                        fis = new FileInputStream(file);
                        copyFile(fis, dos, info);
                    } finally {
                        if (fis != null) {
                            fis.close();
                        }
                    }
                }
                if (result != Transferable.MTP_TRANSFER_OK) {
                    throw new IOException("Illegal status in MSG_FILE_TRANSFERRED: " + result);
                }

                // Progress is reported as the full file length once the receiver has confirmed it,
                // even if the bytes went over the socket several times.
                publishProgress(info, file.length());
                return;
            }

            try {
                fis = new FileInputStream(file);
                copyFile(fis, dos, info);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
            publishProgress(info, file.length());
        }

        /**
         * Copies in 128 KiB chunks until read returns -1 and flushes the output. Neither stream is
         * closed here; the caller closes the input.
         */
        private void copyFile(InputStream is, OutputStream os, ContentInformation info)
                throws IOException {
            byte[] buf = new byte[131072];
            for (;;) {
                int read = is.read(buf);
                if (read == -1) {
                    break;
                }
                os.write(buf, 0, read);
           }
           os.flush();
        }

        /**
         * Returns normally only for a real or synthetic MSG_TRANSFER_END. The MSG_UNDEFINED the
         * reader queues on a failed import surfaces here as an IOException.
         */
        private void waitForTransferEnd() throws IOException {
            waitForMessage(Transferable.MSG_TRANSFER_END);
        }

        /**
         * The parameter is the Integer the reader boxed for type 13. It is compared against
         * SEND_FILE_ON_DATASTREAM and MTP_TRANSFER_OK.
         */
        private int waitForFileTransferred() throws IOException {
            Message result = waitForMessage(13);
            return ((Integer)result.parameter).intValue();
        }

        /**
         * Takes exactly one message. Any type other than the expected one, or an interruption,
         * becomes an IOException, so the loop never runs twice.
         */
        private Message waitForMessage(int msgType) throws IOException {
            for (;;) {
                try {
                    // wait for the message reader to deliver the next message
                    Message message = mReceivedMessages.take();
                    if (message.messageType == msgType) {
                        return message;
                    }
                    throw new IOException("waitForMessage: Unexpected message " + message.messageType + ", expected: " + msgType);
                } catch (InterruptedException e) {
                    throw new IOException("waitForTransferEnd interrupted", e);
                }
            }
        }

        /**
         * The ordinal maps into the local enum, so both sides must share the same Content order.
         * An out-of-range value such as -1 or values().length becomes an IOException.
         */
        private Content readContentType(XTMDataInputStream dis) throws IOException {
            int contentOrdinal = dis.readInt();
            Content[] contents = Content.values();
            Content content;
            if (contentOrdinal >= 0 && contentOrdinal < contents.length) {
                content = contents[contentOrdinal];
            } else {
                content = null;
            }
            if (content == null) {
                throw new IOException("Received null from sender");
            }
            TransferLog.d("readContent, contentOrdinal = " + contentOrdinal + " --> "
                    + content);
            return content;
        }

        /* Reads what content types to Restore */
        private void readSelectedContentToTransfer(XTMDataInputStream dis) throws IOException {

            TransferLog.d("readSelectedContentToTransfer");

            // The receiver sends a count followed by type ordinals. Each type adds the first
            // extracted entry of that type, and a type absent from mContentExtracted is skipped.
            mTransferContents = new LinkedList<ContentInformation>();
            TransferLog.d("receiveStartInformation");
            int numberOfContentTypes = dis.readInt();
            TransferLog.d("   numberOfContentTypes: " + numberOfContentTypes);

            for (int i = 0; i < numberOfContentTypes; i++) {
                TransferLog.d("   Content i = " + i);
                Content content = readContentType(dis);
                TransferLog.d("      content type: " + content.name());
                ArrayList<ContentInformation> extracted = new ArrayList<ContentInformation>();
                // Mark the extracted content of this type as selected for transfer
                for (ContentInformation contentInfo : mContentExtracted) {
                    if (contentInfo.getContentType() == content) {
                        // If we have received 'content type to restore' from the
                        // receiver, we know that the version matches
                        contentInfo.setVersionMatch(true);
                        contentInfo.setSelectedForTransfer(true);
                        mTransferContents.add(contentInfo);
                        break;
                    }
                }
            }
            // Sorted by restore time, then settings and Wi-Fi networks are moved to the end. Wi-Fi
            // is moved last, so it ends up after settings.
            ContentInformationSorter sorter = new ContentInformationSorter(mTransferContents);
            mTransferContents = (LinkedList<ContentInformation>)sorter
                    .sortContentByRestoreTime(getApplicationContext())
                    .putContentAtBottom(Content.SETTINGS)
                    .putContentAtBottom(Content.WIFI_NETWORKS)
                    .getList();
            publishProgress(new TransferResult(mTransferContents, TransferResult.TYPE_TRANSFER_STARTED));

            TransferApplication application = (TransferApplication)getApplication();
            application.getSenderController().setNumberOfContentTypesSelectedForTransfer(mTransferContents.size());
        }

        /**
         * Reads message ids until MSG_TRANSFER_START. Events are forwarded, a good-bye cancels the
         * transfer, and any other id is consumed as one int and ignored.
         */
        private void waitingForTransferToStart(XTMDataInputStream dataInputStream)
                throws TransferCancelledException, IOException {
            TransferLog.d("waitingForTransferToStart");
            if (dataInputStream != null) {
                int messageID;
                do {
                    messageID = dataInputStream.readInt();
                    switch (messageID) {
                        case Transferable.MSG_TRANSFER_START:
                            readSelectedContentToTransfer(dataInputStream);
                            break;

                        case Transferable.MSG_COMMUNICATION_EVENT:
                            readCommunicationEvent(dataInputStream);
                            break;

                        case Transferable.MSG_GOOD_BYE:
                            throw new TransferCancelledException();

                        default:
                            break;
                    }
                } while (messageID != Transferable.MSG_TRANSFER_START);
            } else {
                throw new IOException("Unable to get DataInputStream");
            }
        }

        /**
         * An ordinal outside the enum's range is consumed and dropped without telling the
         * listener.
         */
        private void readCommunicationEvent(XTMDataInputStream dis) throws IOException {
            int communicationEventOrdinal = dis.readInt();
            CommunicationEvent[] communicationEvents = CommunicationEvent.values();
            if (communicationEventOrdinal >= 0 && communicationEventOrdinal < communicationEvents.length) {
                CommunicationEvent communicationEvent = communicationEvents[communicationEventOrdinal];
                if (communicationEvent == null) {
                    throw new IOException("Received null from sender");
                }
                TransferListener listener = mListener;
                if (listener != null) {
                    listener.onCommunicationEventHappened(communicationEvent);
                }
            }
        }

        /**
         * Maps each result type to its listener callback. Types not listed, such as an aborted
         * transfer, reach only the base class handler.
         */
        @Override
        protected void onProgressUpdate(TransferResult... transferResult) {
            super.onProgressUpdate(transferResult);
            TransferListener listener = mListener;
            if (listener != null) {
                switch (transferResult[0].mResultType) {
                case TransferResult.TYPE_EXTRACTION_STARTED:
                    listener.onExtractionStart((ContentInformation)transferResult[0].mTransferInfo);
                    break;
                case TransferResult.TYPE_INFO_TRANSFER_DONE:
                    listener.onContentTransferDone((ContentInformation)transferResult[0].mTransferInfo);
                    break;
                case TransferResult.TYPE_INFO_TRANSFER_PROGRESS:
                    listener.onTransferInProgress((ContentInformation)transferResult[0].mTransferInfo);
                    break;
                case TransferResult.TYPE_INITIAL_TRANSFER_INFO:
                    listener.onTransferInfoReceived(transferResult[0].mInfos);
                    break;
                case TransferResult.TYPE_TRANSFER_STARTED:
                    TransferLog.d("onProgressUpdate TransferResult.TYPE_TRANSFER_STARTED");
                    SenderService.this.mListener.onTransferStarted(transferResult[0].mInfos);
                    break;
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            publishCancelled();
        }

        /**
         * Runs on the thread that delivers the controller's progress callbacks. The lock keeps the
         * stop timer from clearing mCurrentContent between the null check and the writes, and a
         * write failure is published as an interrupted connection.
         */
        public void sendExtractionProgress() {
            synchronized (mCurrentContentLock) {
                if (mCurrentContent == null) {
                    // no content is being extracted, no need to send CUR_PROGRESS
                    return;
                }
                try {
                    XTMDataOutputStream dos = getDataOutputStream();
                    dos.writeInt(Transferable.MSG_EXTRACTION_PROGRESS);
                    dos.writeInt(mCurrentContent.getContentType().ordinal());
                    dos.writeInt(mCurrentlyExtracted);
                    dos.flush();
                } catch (IOException e) {
                    publishConnectionInterrupted();
                }
           }
        }
    }

    @Override
    public void onStateChanged(State state, Object data) {
        TransferLog.d("State=" + state.name() + ", data!=null ? " + (data != null));

        // Progress goes to the receiver only while a file transfer task is current, so extraction
        // during the greeting only updates the counter.
        switch (state) {

            case EXTRACTION_IN_PROGRESS:
                if (data != null) {
                    mCurrentlyExtracted = ((ContentInformation)data).getExtractedContent();
                    if (mCurrentTask instanceof TransferFileAsyncTask)
                        ((TransferFileAsyncTask)mCurrentTask).sendExtractionProgress();
                }
                break;

            case EXTRACTION_DONE:
                if (data != null) {
                    finalizeExtraction((ContentInformation) data);
                }
                break;

            // Any failure or cancellation state disconnects with a cancel message to the receiver.
            case CONNECTION_FAILED:
            case TRANSFER_FAILED:
            case TRANSFER_CANCELLED:
                mController.disconnect(true);
                break;

            default:
                break;
        }
    }

    /**
     * Tells the sender controller to start extraction for given content.
     */
    private void extractCurrentContent() {
        // Extraction is requested by the content type's ID. Completion comes back as
        // EXTRACTION_DONE and ends up in finalizeExtraction.
        mController.startExtractionOfGivenContent(mCurrentContent.getContentType().getID());
    }

    /**
     * The ratio divides the extracted size by the size stored in mCurrentContent before the copy,
     * so it must be computed before copyFrom overwrites it. For example, 2,000,000 over 8,000,000
     * gives 0.25. A stored size of 0 gives Infinity, or NaN when both are 0.
     */
    private void finalizeExtraction(ContentInformation contentInformation) {

        double compressionRatio = (double)contentInformation.getTotalFileSize()
                / (double)mCurrentContent.getTotalFileSize();

        mCurrentContent.copyFrom(contentInformation);
        mCurrentContent.setCompressionRatio(compressionRatio);

        ((TransferApplication)getApplicationContext()).getContentDatabase()
                .updateContent(ContentDatabase.ObserverType.EXTRACTION, mCurrentContent);
        // Released last, so the waiting transfer thread sees the copied content and the ratio.
        mCurrentContentExtractionDone.countDown();
    }

    public class SenderBinder extends Binder {
        public SenderService getService() {
            return SenderService.this;
        }
    }

    /**
     * Resets the written flag for a new session and sets the controller, listener and encryption
     * before the task starts, because the task reads all three.
     */
    public void greet(Encryption encryption) {
        mIsExtractionDuringTransfer = false;
        TransferLog.d("SenderService.greet, starting AsyncTask");
        mController = ((TransferApplication) getApplication()).getSenderController();
        mController.addStateListener(this);
        mEncryption = encryption;
        mCurrentTask = new InitialGreetAsyncTask();
        mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Depends on state from the greeting: the controller, the MTP flag, the unavailable list and
     * the extracted list all come from it.
     */
    public void startTransfer() {
        TransferLog.d("SenderService.startTransfer, starting TransferFileAsyncTask");
        mCurrentTask = new TransferFileAsyncTask();
        mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Records the start time used for the preparation duration and marks the run as
     * extraction-only before the task starts.
     */
    public void startExtraction(Encryption encryption) {
        mIsExtractionOnly = true;
        mPrepareStartTime = SystemClock.uptimeMillis();
        TransferLog.d("SenderService.startExtraction, starting AsyncTask");
        mController = ((TransferApplication) getApplication()).getSenderController();
        mController.addStateListener(this);
        mEncryption = encryption;
        mCurrentTask = new ExtractionAsyncTask();
        mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces mCurrentTask, so a later stop cancels only this newest task.
     */
    public void sayGoodBye() {
        TransferLog.d("SenderService.sayGoodBye, starting GoodByeAsyncTask");
        mCurrentTask = new GoodByeAsyncTask();
        mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startCommunicationEvent(CommunicationEvent communicationEvent) {
        TransferLog.d("SenderService.startCommunicationEvent, starts CommunicationEventAsyncTask");
        mCurrentTask = new CommunicationEventAsyncTask(communicationEvent);
        mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The cancel flag is set first. The timer then checks every 500 ms and, once the task has
     * finished, stops itself, closes the socket and clears the current content.
     */
    public void stop() {

        if (mCurrentTask != null) {
           mCurrentTask.cancel();
        }

        if (mController != null) {
            mController.removeContentObserver(mContentObserver, ContentDatabase.ObserverType.EXTRACTION);
            mController.removeStateListener(this);
        }

        if (mTransferContents != null) {
            mTransferContents.clear();
        }
        mCurrentlyExtracted = 0;
        mIsExtractionOnly = false;
        new CountDownTimer(CANCEL_TIMEOUT_DURATION, 500) {
            @Override
            public void onTick(long arg0) {
                if (mCurrentTask != null && mCurrentTask.getStatus() == AsyncTask.Status.FINISHED) {
                    // This cancel stops the timer, not the task.
                    cancel();
                    // Task has finished, close the connection
                    DataStreamSocket socket = getDataSocket();
                    if (socket != null) {
                        socket.close();
                    }
                    synchronized (mCurrentContentLock) {
                        mCurrentContent = null;
                    }
                }
            }
            @Override
            public void onFinish() {
                // If the task is still running after 5 s it is cancelled with interruption, and
                // the socket is closed to unblock any pending read or write.
                if (mCurrentTask != null && mCurrentTask.getStatus() != AsyncTask.Status.FINISHED) {
                    mCurrentTask.cancel(true);
                }
                // Close connection to unblock task if it's still running
                DataStreamSocket socket = getDataSocket();
                if (socket != null) {
                    socket.close();
                }
                synchronized (mCurrentContentLock) {
                    mCurrentContent = null;
                }
            }
        }.start();

        // Removes the notification along with the foreground state.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns 0 when the content has no attachment.
     */
    private long getAttachmentSize(ContentInformation content) {
        long attachmentSizes = 0;
        if (content.getAttachmentInfo() != null) {
            attachmentSizes = content.getAttachmentInfo().getFileSize();
        }
        return attachmentSizes;
    }

    /**
     * Writes the content information to the output stream to notify receiver about the progress
     * it should do, retrying until the given number of attempts is used up.
     *
     * @param attempts the number of attempts left
     */
    private void onExtractionDoneWriteContentInfo(int attempts) {
        // Writes only if the info has not yet been written this session and attempts remain. The
        // observer is removed first so a later notification cannot replace the list being written.
        if (mIsExtractionDuringTransfer == false && attempts > 0) {
            mController.removeContentObserver(mContentObserver, ContentDatabase.ObserverType.EXTRACTION);
            try {

                if (mTransferFilesViaMtp) {
                    for (int item = 0; item < mUnavailableContentTypes.length(); item++) {
                        for (Iterator<ContentInformation> iterator = mContentExtracted.iterator();
                                iterator.hasNext();) {
                            ContentInformation contentInformation = iterator.next();
                            // Entries are matched by the content type's string form against each
                            // unavailable name.
                            if (contentInformation.getContentType().toString()
                                    .equals(mUnavailableContentTypes.getString(item))) {
                                // Removing through the iterator keeps the walk over the list
                                // valid, so every matching entry is dropped in one pass.
                                iterator.remove();
                            }
                        }
                    }
                }

                writeContentInfo(mContentExtracted);
                mIsExtractionDuringTransfer = true;
            } catch (StackOverflowError overflow) {
                TransferLog.e("Connection failed");
                overflow.printStackTrace();
            } catch (Exception e) {
                // retry after a short delay
                TransferLog.e("Connection failed, " + (attempts - 1) + " attempts left.");
                // Other failures sleep and recurse with one fewer attempt. When the count reaches
                // zero the innermost call interrupts the latch, and each returning frame then
                // calls countDown.
                try {
                    Thread.sleep(WRITE_CONTENT_INFO_DELAY);
                    onExtractionDoneWriteContentInfo(attempts - 1);
                } catch (InterruptedException intpt) {
                    intpt.printStackTrace();
                }
            }
            mContentInformationSent.countDown();
        } else if (attempts <= 0) {
            mContentInformationSent.interrupt();
        }
    }

    /**
     * Each content becomes one JSON object carrying its ID, compatibility, state, flags, counts
     * and file size, and the whole array is written as a single UTF string.
     */
    private void writeContentInfo(ArrayList<ContentInformation> contents) throws IOException,
            JSONException {
        XTMDataOutputStream xtmDataOutputStream = getDataOutputStream();
        JSONArray jArray = new JSONArray();
        JSONArray appInfoObjects = new JSONArray();
        for (ContentInformation cInfo : contents) {
            TransferLog.i("Content: " + cInfo.toString());
            JSONObject contentInfoObject = new JSONObject();
            contentInfoObject.put("content", cInfo.getContentType().getID());
            contentInfoObject.put("is_backup_manager_compatible", cInfo
                    .isBackupManagerVersionCompatible());
            contentInfoObject.put("content_state", cInfo.getState());
            contentInfoObject.put("is_real_extraction_possible",
                    cInfo.isExtractionPossible());
            contentInfoObject.put("do_transfer",
                    cInfo.isSelectedAndTransferable());
            contentInfoObject.put("content_version_match", cInfo.isVersionMatch());
            contentInfoObject.put("extraction_count", cInfo.getExtractionInfo().getCount());
            contentInfoObject.put("untransferable_file_count", cInfo.getExtractionInfo().getUntransferableFileCount());
            long fileSize = cInfo.getExtractionInfo().getFileSize();

            // Conversations add SMS and MMS counts. Only conversations and home screen layout
            // include the attachment in file_size; for example, 4,000 plus a 1,500 attachment
            // gives 5,500.
            if (cInfo.getContentType() == Content.CONVERSATIONS) {
                contentInfoObject.put("sms_count",
                        ((ConversationsMetaData)cInfo.getMetaData()).getSmsCount());
                contentInfoObject.put("mms_count",
                        ((ConversationsMetaData)cInfo.getMetaData()).getMmsCount());
                fileSize += getAttachmentSize(cInfo);
            } else if (cInfo.getContentType() == Content.HOME_SCREEN_LAYOUT) {
                fileSize += getAttachmentSize(cInfo);
            }
            contentInfoObject.put("file_size", fileSize);
            jArray.put(contentInfoObject);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("content_info_objects", jArray);
        String jsonString = jsonObject.toString();
        xtmDataOutputStream.writeUTF(jsonString);

        // Each app info entry would be written as its own UTF string keyed by its index.
        for (int index = 0; index < appInfoObjects.length(); index++) {
            JSONObject appInfoObject = new JSONObject();
            Object appinfo = appInfoObjects.get(index);
            appInfoObject.put("app_info_" + Integer.toString(index), appinfo);
            xtmDataOutputStream.writeUTF(appInfoObject.toString());
        }

        xtmDataOutputStream.flush();
    }

    /**
     * Blocks until the receiver's MSG_BUILD_BRAND string arrives.
     */
    protected String receiveBuildBrand(XTMDataInputStream dataInputStream) throws IOException {
        TransferLog.i("Waiting to receive build brand message");
        return receiveString(dataInputStream, Transferable.MSG_BUILD_BRAND);
    }

    public static int getAppList() {
        return mAppAvailable;
    }

    /**
     * The duration is measured from mPrepareStartTime. For example, a start at 10,000 ms uptime
     * and a finish at 75,400 ms give 65 s.
     */
    public void onExtractionDone() {
        // saving time up to now
        mDurationInSecond = (SystemClock.uptimeMillis() - mPrepareStartTime) / 1000;

        // An extraction-only run just releases the waiting task. Otherwise the content info is
        // written with the full attempt count.
        if (mIsExtractionOnly) {
            mController.removeContentObserver(mContentObserver, ContentDatabase.ObserverType.EXTRACTION);
            mContentInformationSent.countDown();
        } else {
            onExtractionDoneWriteContentInfo(WRITE_CONTENT_INFO_MAX_ATTEMPTS);
        }
    }

    /**
     * Disconnects from receiver.
     *
     * @param sendCancelMessage
     *            should a cancel message be sent before disconnecting
     */
    public void disconnect(boolean sendCancelMessage) {
        TransferApplication application = (TransferApplication)getApplication();
        application.getSenderController().disconnect(sendCancelMessage);
    }
}
