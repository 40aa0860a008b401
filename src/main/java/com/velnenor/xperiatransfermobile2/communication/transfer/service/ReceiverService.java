/*
 * Runs the receiving side of a two-device transfer as a bound Android service whose public methods
 * each start one AsyncTask on the thread-pool executor and keep it in mCurrentTask. The greeting
 * task connects the data socket and walks a fixed handshake of package name, protocol version,
 * device details, encryption key, SDK version and content lists. The transfer task sends the
 * user's selection, then reads messages and file bytes in a loop until the sender ends, restarts
 * or cancels, while smaller tasks send one communication event or the goodbye. When the connection
 * state is USB cable, file bodies can come through mMtpClient instead of the socket, falling back
 * to the data stream if that transfer gets stuck. The tasks share the socket from getDataSocket,
 * the stream-started and analytics-timer flags and a map of extraction counts filled during the
 * greeting, and stop() resets these.
 */
package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.velnenor.libxtadditionals.home.HomeLayoutListener;
import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.connection.ConnectionController;
import com.velnenor.xperiatransfermobile2.communication.connection.DataStreamSocket;
import com.velnenor.xperiatransfermobile2.communication.connection.MtpClient;
import com.velnenor.xperiatransfermobile2.communication.connection.XTMDataInputStream;
import com.velnenor.xperiatransfermobile2.communication.connection.XTMDataOutputStream;
import com.velnenor.xperiatransfermobile2.communication.connection.mtp.MtpTransferFileProgressListener;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferListener;
import com.velnenor.xperiatransfermobile2.communication.transfer.Transferable;
import com.velnenor.xperiatransfermobile2.communication.ui.CommunicationEvent;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ConversationsMetaData;
import com.velnenor.xperiatransfermobile2.content.TransferredContent;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.file.ExtractionInformation;
import com.velnenor.xperiatransfermobile2.content.file.FileInformation;
import com.velnenor.xperiatransfermobile2.content.file.InitialDataInfo;
import com.velnenor.xperiatransfermobile2.content.receiver.ReceiverController;
import com.velnenor.xperiatransfermobile2.ui.custom.RestoreProgressManager;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.JSONUtil;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles communication with the sending device and hence provides
 * data transfer capabilities.
 */
public class ReceiverService extends TransferService {

    /**
     * Loaded into mTransferRetries when each transfer starts; any value above zero makes MTP file
     * transfers resumable in handleMtpTransfer.
     */
    private static final int TRANSFER_RETRIES = 10;

    /**
     * The most recently started task; stop() cancels only this one, so starting a new task
     * replaces the handle of any task still running.
     */
    private ReceiverAsyncTaskBase mCurrentTask;
    /**
     * True from the moment the greeting starts the analytics timer until the first task completion
     * reports it; stop() also clears it without reporting anything.
     */
    private boolean mIsAnalyticsTimerRunning = false;
    /**
     * Tells the event and transfer tasks whether the data socket is already connected, so they
     * reuse getDataOutputStream() instead of calling connectClient() again; stop() clears it.
     */
    private boolean mIsCommunicationEventStreamStarted;
    /**
     * Guards prepareAndDoGreet against starting a second greeting; it is set only inside the
     * home-layout callback and cleared by resetIsInitialGreetStarted().
     */
    private boolean mIsInitialGreetStarted;
    /**
     * Parsed from the sender's SDK version string during the greeting and passed on when building
     * the receiver's supported content types.
     */
    private int mSenderSdkVersion;
    /**
     * Maps the content ordinal from the greeting's content info to its extraction count, only for
     * content not already in the extraction-done state; the transfer task reads it when reporting
     * extraction start and progress, and stop() clears it.
     */
    private HashMap<Integer, Integer> mPreExtractedContentMap;
    /**
     * MTP variables
     */
    private int mTransferRetries;
    /**
     * Derived in setConnectionState; when true, checkMtpConnection fails on a disconnected
     * MtpClient and received files may arrive through MTP.
     */
    private boolean mUsingUsbCable = false;
    /**
     * The single binder that onBind returns for every bind request.
     */
    private final IBinder mBinder = new ReceiverBinder();

    /**
     * Class used for the client Binder.
     */
    public class ReceiverBinder extends Binder {
        /**
         * Clients cast the IBinder from onBind to this class and call this to reach the running
         * service directly.
         */
        public ReceiverService getService() {
            // Return this instance of ReceiverService so clients can call public methods
            return ReceiverService.this;
        }
    }

    /**
     * Common base for every receiver task: holds the content types announced by the sender,
     * connects the socket on demand and reports the analytics timer when a task finishes.
     */
    private abstract class ReceiverAsyncTaskBase extends
            TransferAsyncTaskBase<ContentInformation, Void> {

        /**
         * Starts empty and is replaced by receiveStartInformation; receiveContentInformation
         * searches it so incoming content updates the same object that was announced.
         */
        protected List<ContentInformation> mExpectedInfos = new ArrayList<ContentInformation>();

        /**
         * Connects the shared data socket and returns its output stream. A missing socket is sent
         * as an analytics event and thrown as IOException, which each calling task turns into its
         * own failure handling.
         */
        protected XTMDataOutputStream connectClient() throws IOException {
            DataStreamSocket receiverDataSocket = getDataSocket();
            if (receiverDataSocket == null) {
                Analytics.getInstance().sendEvent("Dev",
                        "exception", "ReceiverService.connectClient() DataStreamSocket is null");
                throw new IOException("Data socket is null");
            }

            receiverDataSocket.connect();
            TransferLog.d("  client connected!");
            return receiverDataSocket.getDataOutputStream();
        }

        /**
         * Runs on the main thread after doInBackground; the subclasses call it last, after their
         * own listener callbacks.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            sendAnalyticsTimerData();
            TransferLog.d("Receiver async task onPostExecute, mListener = " + mListener);
        }

        /**
         * Sends the elapsed time once per timer run: clearing the flag means only the first task
         * to finish after the greeting started the timer reports it. For example a start at 1000
         * ms and a stop at 61000 ms sends 60000.
         */
        private void sendAnalyticsTimerData() {
            long time;
            if (Analytics.isEnabled() && mIsAnalyticsTimerRunning) {
                mStopTimeAnalytics = System.currentTimeMillis();
                mIsAnalyticsTimerRunning = false;
                time = mStopTimeAnalytics - mStartTimeAnalytics;
                Analytics.getInstance().sendEvent(Analytics.getInstance().getTransferCategory(),
                        "timer", "time", time);
            }
        }
    }

    /**
     * Tells the sender about one UI communication event, then hands the event, or NONE on failure,
     * to the listener.
     */
    private class CommunicationEventAsyncTask extends ReceiverAsyncTaskBase {
        private CommunicationEvent mCommunicationEvent;

        CommunicationEventAsyncTask(CommunicationEvent communicationEvent) {
            super();
            mCommunicationEvent = communicationEvent;
        }

        @Override
        protected Void doInBackground(ContentInformation... params) {

            try {
                XTMDataOutputStream dos;
                // The first event on a fresh connection must connect the socket; later events and
                // the transfer task reuse the same stream.
                if (mIsCommunicationEventStreamStarted) {
                    dos = getDataOutputStream();
                } else {
                    dos = connectClient();
                }
                // Set as soon as a stream is available, so it stays true even if the write below
                // fails.
                mIsCommunicationEventStreamStarted = true;

                dos.writeInt(Transferable.MSG_COMMUNICATION_EVENT);
                // The enum ordinal is the only identification of the event on the wire, so
                // reordering CommunicationEvent changes what is sent.
                dos.writeInt(mCommunicationEvent.ordinal());
                dos.flush();
            } catch (IOException e) {
                TransferLog.e("Failed to say MSG_COMMUNICATION_EVENT." + e.getMessage());
                e.printStackTrace();
                // Replacing the event with NONE lets onPostExecute tell the listener that nothing
                // was delivered.
                mCommunicationEvent = CommunicationEvent.NONE;
            }

            return null;
        }

        /**
         * The listener is notified before the base class reports the analytics timer.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (mListener != null) {
                mListener.onCommunicationEventHappened(mCommunicationEvent);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Sends the final goodbye message, then releases the socket and MTP client on the main thread.
     */
    private class GoodByeAsyncTask extends ReceiverAsyncTaskBase {

        @Override
        protected Void doInBackground(ContentInformation... params) {
            try {
                // Always calls connectClient rather than reusing an open stream, unlike the event
                // and transfer tasks.
                XTMDataOutputStream dos = connectClient();
                if (dos == null) {
                    throw new IOException("Data output stream is null.");
                }
                dos.writeInt(Transferable.MSG_GOOD_BYE);
                dos.flush();
            } catch (IOException e) {
                TransferLog.e("Failed to say GOOD_BYE." + e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Cleanup and onGoodByeCompleted run whether or not the goodbye write succeeded, because
         * doInBackground only logs its failure.
         */
        @Override
        protected void onPostExecute(Void result) {
            DataStreamSocket receiverDataSocket = getDataSocket();
            if (receiverDataSocket != null) {
                receiverDataSocket.close();
            }

            if (mMtpClient != null) {
                mMtpClient.cancelTimer();
                mMtpClient.stopReadEvent();
            }

            if (mListener != null) {
                mListener.onGoodByeCompleted();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Held in nanoseconds because it is compared against System.nanoTime() readings in both
     * receive loops.
     */
    private static long MINIMUM_TIME_BETWEEN_TRANSFER_UPDATE_PROGRESS = 50000000L; // 0.05 seconds

    /**
     * Built by the greeting from the sender's key message and passed into InitialDataInfo for the
     * device-information content.
     */
    private Encryption mEncryption = null;
    /**
     * Analytics variables
     */
    private long mStartTimeAnalytics = 0;
    private long mStopTimeAnalytics = 0;
    /**
     * Set from MtpClient.getInstance() at the start of every greeting and null until then, which
     * is why the teardown paths check it.
     */
    private MtpClient mMtpClient = null;
    /**
     * Stays NOT_SELECTED until setConnectionState is called.
     */
    private ConnectionController.ConnectionState mConnectionState =
        ConnectionController.ConnectionState.NOT_SELECTED;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Called by Android when the app's task is removed; it stops, disconnects and destroys the
     * receiver controller, then tears down this service's own task, socket and MTP state.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        TransferLog.d("ReceiverService ON TASK REMOVED");
        RestoreProgressManager.getInstance().removeListener();

        ReceiverController receiverController =
                ((TransferApplication) getApplication()).getReceiverController();
        receiverController.stopTransfer();

        receiverController.disconnect(false);
        receiverController.destroy();

        stop();
    }

    /**
     * Only resets counters and the map; connection state and the MTP client are set later by
     * setConnectionState and the greeting.
     */
    public ReceiverService() {
        super();
        mTransferRetries = 0;
        mIsCommunicationEventStreamStarted = false;
        mPreExtractedContentMap = new HashMap<Integer, Integer>();
    }

    /**
     * The short-circuit dereferences mMtpClient only in USB cable mode. It runs before connecting
     * and before each received file, so a dropped cable fails as an IOException.
     */
    private void checkMtpConnection() throws IOException {
        if (mUsingUsbCable && mMtpClient.getState() == MtpClient.State.DISCONNECTED) {
            throw new IOException("MTP disconnected");
        }
    }

    /**
     * Fetches the home layout asynchronously and starts the greeting task from the callback,
     * storing the layout JSON under "home_data" for sendHomeGridSize.
     */
    public void prepareAndDoGreet() {
        final Bundle bundle = new Bundle();
        // Does nothing while a greeting is marked as started; resetIsInitialGreetStarted or a new
        // transfer re-enables it.
        if (!mIsInitialGreetStarted) {
            HomeTransferManager.getHomeDimensions(this, new HomeLayoutListener() {
                @Override
                public void onHomeReceived(JSONObject data) {
                    String dataString;
                    // A null layout is sent as an empty string rather than failing the greeting.
                    if (data != null) {
                        dataString = data.toString();
                    } else {
                        dataString = "";
                    }

                    bundle.putString("home_data", dataString);

                    TransferLog.d("ReceiverService.prepareAndDoGreet, starting AsyncTask");
                    mCurrentTask = new InitialGreetAsyncTask(bundle);
                    mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    mIsInitialGreetStarted = true;
                }
            }, false, "com.velnenor.xperiatransfermobile2.ShortcutIconProvider");
        }
    }

    public void resetIsInitialGreetStarted() {
        mIsInitialGreetStarted = false;
    }

    /**
     * Used when the sender reports failed prerequisites: stop() cancels the current task and
     * closes the socket before a fresh greeting begins.
     */
    private void restartInitialGreet() {
        TransferLog.d("restartInitialGreet");
        stop();
        prepareAndDoGreet();
    }

    /**
     * Each call starts a new GoodByeAsyncTask and replaces mCurrentTask.
     */
    public void sayGoodBye() {
        TransferLog.d("ReceiverService.sayGoodBye, starting GoodByeAsyncTask");
        mCurrentTask = new GoodByeAsyncTask();
        mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Also records the transfer method with IddManager; only USB_CABLE switches on MTP handling.
     */
    public void setConnectionState(ConnectionController.ConnectionState connectionState) {
        mConnectionState = connectionState;
        IddManager.addIddTransferMethod(mConnectionState);
        mUsingUsbCable = mConnectionState == ConnectionController.ConnectionState.USB_CABLE;
    }

    /**
     * An event sent before the transfer opens the connection that the transfer task later reuses.
     */
    public void startCommunicationEvent(CommunicationEvent communicationEvent) {
        TransferLog.d("ReceiverService.startCommunicationEvent, starts CommunicationEventAsyncTask");
        mCurrentTask = new CommunicationEventAsyncTask(communicationEvent);
        mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Converts the list to the task's varargs; sendSelectedContent filters again by
     * isSelectedForTransfer, so unselected entries may be passed in. Clearing the greeting flag
     * lets prepareAndDoGreet run again afterwards.
     */
    public void startTransfer(List<ContentInformation> selectedList) {
        IddManager.setCriticalTimeActive(IddConstants.CriticalTimeActivities.SWIPE_FROM_RECENT, true);
        ContentInformation[] params = selectedList
                .toArray(new ContentInformation[selectedList.size()]);
        TransferLog.d("ReceiverService.startTransfer, starting AsyncTask");
        // Start new task and run it on a separate thread
        resetIsInitialGreetStarted();
        // Replaces mCurrentTask, so a later stop() cancels the transfer rather than the greeting.
        mCurrentTask = new TransferFileAsyncTask();
        mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Returns the service to a disconnected state: cancels the current task, clears the shared
     * flags and extraction map, closes the socket, stops the MTP timer and events, and leaves
     * foreground mode.
     */
    public void stop() {
        TransferLog.d("stop()");
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
            FileUtil.updateMediaDatabaseForMediaDirectories(getApplicationContext());
        }
        mIsAnalyticsTimerRunning = false;
        mIsCommunicationEventStreamStarted = false;

        DataStreamSocket receiverDataSocket = getDataSocket();
        if (receiverDataSocket != null) {
            receiverDataSocket.close();
        }

        if (mMtpClient != null) {
            mMtpClient.cancelTimer();
            mMtpClient.stopReadEvent();
        }

        // Cleared because the counts come from this connection's greeting; the next greeting
        // refills it.
        mPreExtractedContentMap.clear();

        // Passing true also removes the service's notification.
        stopForeground(true);
    }

    /**
     * Runs one full transfer on the shared connection: sends the selection and free space, then
     * reads messages until an end, restart or cancel message, receiving each content's files as
     * its message arrives.
     */
    private class TransferFileAsyncTask extends ReceiverAsyncTaskBase {

        /**
         * Output stream kept so nested helpers can answer the sender during file reception, with
         * the MTP result or a data stream request.
         */
        private XTMDataOutputStream dos;

        /** Set once the sender has ended the transfer with its transfer-end message. */
        private boolean mTransferEnded;

        /**
         * An ordinal outside Content.values() throws IOException, so an unknown type aborts the
         * transfer instead of being skipped; with ten enum values, both 10 and -1 would fail.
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
            TransferLog.d("readContent, contentOrdinal = " + contentOrdinal + " --> " + content);
            return content;
        }

        /**
         * Reads one content message, a content type followed by either a list of raw files or one
         * extracted file with an optional attachment, and returns the ContentInformation it
         * filled.
         */
        private ContentInformation receiveContentInformation(XTMDataInputStream dis)
                throws IOException {
            ContentInformation ci;

            Content contentType = readContentType(dis);
            if (contentType == null) {
                TransferLog.e("unhandled content type received");
                return null;
            }

            ci = null;

            // Reusing the announced object keeps the total size and count from the start message
            // attached to this content's progress.
            for (ContentInformation contentInformation : mExpectedInfos) {
                if (contentInformation.getContentType() == contentType) {
                    ci = contentInformation;
                    break;
                }
            }

            // A type the start message never announced still gets a fresh object, so its files are
            // received.
            if (ci == null) {
                ci = new ContentInformation(contentType);
            }

            ci.setSelectedForTransfer(true);

            ci.setPermissionDenied(false);

            // Media and document content is a list of files stored in the content's storage
            // folder; every other type is a single extraction file written to the temp directory.
            if (contentType.isMediaContent() || contentType.isDocumentContent()) {
                receiveRawFiles(dis, ci,
                        FileUtil.getStorageFolder(contentType, getApplicationContext()));
            } else { // extraction
                TransferLog.e("content type is other: " + contentType);
                // Wire order for extracted content: file name, length, compression ratio as text,
                // the file body, then attachment length and, if positive, attachment name and
                // body.
                String fileName = baseFileName(dis.readUTF());
                TransferLog.d("receiveContentInformation, fileName = " + fileName);
                long fileLengthExtr = dis.readLong();
                TransferLog.d("receiveContentInformation, fileLength = " + fileLengthExtr);
                String contentSubSize = dis.readUTF();

                // The ratio travels as a UTF string, so a non-numeric value throws
                // NumberFormatException here rather than IOException.
                Double compressionRatio = Double.parseDouble(contentSubSize);
                ci.setCompressionRatio(compressionRatio);
                TransferLog.d("receiveContentInformation, compressionRatio: " + compressionRatio);
                File destinationDir = FileUtil.getTempDir(getApplicationContext());

                receiveFile(dis, "Android/data/com.velnenor.xperiatransfermobile2/files/XperiaTransfer2Temp"
                        + File.separator + fileName, fileName,
                        fileLengthExtr, ci, destinationDir, false);

                // A length of zero or less means no attachment follows and nothing more is read
                // for this content.
                long fileLengthAtt = dis.readLong();
                if (fileLengthAtt <= 0) {
                    TransferLog.d("no attachment");
                } else {
                    String fileNameAtt = baseFileName(dis.readUTF());
                    TransferLog.d("attachment file name: " + fileNameAtt);
                    receiveFile(dis, "Android/data/com.velnenor.xperiatransfermobile2/files/XperiaTransfer2Temp"
                            + File.separator + fileNameAtt,
                            fileNameAtt, fileLengthAtt, ci, destinationDir, true);
                }
            }

            return ci;
        }

        /**
         * Keeps only the last path element of a received name: "DCIM/a.jpg" yields "a.jpg", while
         * an empty name, "." or a path ending in ".." throws IOException.
         */
        private String baseFileName(String name) throws IOException {
            String baseName = new File(name).getName();
            if (baseName.isEmpty() || ".".equals(baseName) || "..".equals(baseName)) {
                throw new IOException("Invalid file name received: " + name);
            }
            return baseName;
        }

        /**
         * Receives one file body into the destination folder by MTP or the data stream, or
         * consumes it without writing when uniqueFile says to skip, then records the file on ci as
         * the extraction file or its attachment.
         */
        private void receiveFile(XTMDataInputStream dis, String absolutePath, String fileName,
                long fileLength, ContentInformation ci, File destinationDir, boolean isAttachment)
                throws IOException {
            // The MTP flag is read only for non-empty files: for a zero length the && skips
            // readBoolean, so no flag is consumed from the stream.
            boolean isMtp = fileLength > 0 && dis.readBoolean();
            File destinationFile = FileUtil.getTrueMediaDestinationPath(absolutePath, fileName,
                    destinationDir, ci.getContentType());

            TransferLog.d("receiveFile > destination path: " + destinationFile + ", file name: " + fileName);
            checkMtpConnection();
            // The pair holds the file to write and, as its second value, whether this file is
            // skipped.
            Pair<File, Boolean> uniqueFile = FileUtil.uniqueFile(destinationFile, fileName,
                    fileLength);

            // A skipped file still has to be accounted for: in MTP mode progress jumps by its full
            // length and the sender is told it is done, while on the data stream its bytes are
            // still read so the next message starts at the right position.
            if (uniqueFile.second) {
                TransferLog.d("Skip the transfer. isMtp = " + isMtp + ", fileName = " + fileName);

                if (isMtp) {
                    publishProgress(ci, fileLength);
                    sendFileTransferred(dos, Transferable.MTP_TRANSFER_OK);
                } else {
                    receiveFileOnInputStreamDummy(dis, fileLength, ci);
                }
            } else {
                // Only files that are really received get recorded as imported, under the sender's
                // path.
                TransferredContent.INSTANCE.insertImportedContent(ci.getContentType(),
                        absolutePath);

                if (isMtp) {
                    handleMtpTransfer(absolutePath, uniqueFile.first, fileName, dis, fileLength, ci,
                            destinationFile);
                } else {
                    receiveFileOnInputStream(dis, uniqueFile.first, fileLength, ci);
                }

            }

            // Both branches store uniqueFile.first, the path actually used, so later steps such as
            // the document timestamp in receiveRawFiles act on that path.
            if (isAttachment) {
                ci.updateExtractionAttachment(new FileInformation(uniqueFile.first), false);
            } else {
                FileInformation fileInfo = ci.getExtractionInfo();
                // An existing extraction count is carried over, and -1 is used when ci has no
                // extraction info yet.
                int count = fileInfo != null ? fileInfo.getCount() : -1;
                ci.updateExtractionInfo(new ExtractionInformation(uniqueFile.first, count));
            }
        }

        /**
         * Copies exactly fileLength bytes from the stream into the file through a buffered writer,
         * publishing progress at most once per interval and on the last chunk.
         */
        private void receiveFileOnInputStream(XTMDataInputStream dis, File destinationFile,
                long fileLength, ContentInformation ci) throws IOException {

            byte[] buffer = new byte[131072];

            FileOutputStream os = new FileOutputStream(destinationFile);
            BufferedOutputStream bos = new BufferedOutputStream(os);

            long startTimestamp = System.nanoTime();

            // Keep track of progress
            long totalLen = 0;
            int len;
            int progressCount = 0;
            long chunkSize;
            // Each read asks for at most 131072 bytes and never past the file end, so bytes of the
            // next message are not consumed. For fileLength 300000: two reads of 131072, then
            // 262144 + 131072 exceeds 300000, so the last request is 37856.
            while (totalLen < fileLength) {
                chunkSize = 131072;
                boolean isLastChunk = (totalLen + chunkSize) > fileLength;
                if (isLastChunk) {
                    chunkSize = fileLength - totalLen;
                }
                // A read may return fewer bytes than asked; the loop keeps going until the total
                // is reached, and -1 at end of stream stops it early.
                len = dis.read(buffer, 0, (int) chunkSize);
                if (len == -1) {
                    break;
                }
                bos.write(buffer, 0, len);
                progressCount += len;
                totalLen += len;

                // Only update the progress at a certain interval, don't call it too often
                long now = System.nanoTime();
                // progressCount holds only the bytes since the last publish, so the listener
                // receives increments rather than running totals.
                if (now > startTimestamp + MINIMUM_TIME_BETWEEN_TRANSFER_UPDATE_PROGRESS
                        || isLastChunk) {
                    publishProgress(ci, progressCount);
                    progressCount = 0;
                    startTimestamp = now;
                }
            }

            TransferLog.d("receiveFile read a total of " + totalLen + " bytes");
            // A short stream leaves a partial file, which is closed and deleted before the
            // IOException aborts the transfer.
            if (totalLen != fileLength) {
                bos.close();
                os.close();
                FileUtil.deleteFile(destinationFile);
                throw new IOException("receiveFile file was not completely received");
            }
            try {
                bos.close();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same read loop as receiveFileOnInputStream but discards the bytes, keeping the stream
         * aligned and progress correct for a skipped file; a short stream throws with no file to
         * clean up.
         */
        private void receiveFileOnInputStreamDummy(XTMDataInputStream dis, long fileLength,
                ContentInformation ci) throws IOException {

            byte[] buffer = new byte[131072];

            long startTimestamp = System.nanoTime();

            // Keep track of progress
            long totalLen = 0;
            int len;
            int progressCount = 0;
            long chunkSize;

            while (totalLen < fileLength) {
                chunkSize = 131072;
                boolean isLastChunk = (totalLen + chunkSize) > fileLength;
                if (isLastChunk) {
                    chunkSize = fileLength - totalLen;
                }
                len = dis.read(buffer, 0, (int) chunkSize);
                if (len == -1) {
                    break;
                }
                progressCount += len;
                totalLen += len;

                // Only update the progress at a certain interval, don't call it too often
                long now = System.nanoTime();
                if (now > startTimestamp + MINIMUM_TIME_BETWEEN_TRANSFER_UPDATE_PROGRESS
                        || isLastChunk) {
                    publishProgress(ci, progressCount);
                    progressCount = 0;
                    startTimestamp = now;
                }
            }

            TransferLog.d("receiveFileDummy read a total of " + totalLen + " bytes");
            if (totalLen != fileLength) {
                throw new IOException("receiveFileDummy file was not completely received");
            }
        }

        /**
         * Reads and handles one message and returns its type. The transfer loop stops on 666 (the
         * sender's transfer end), 6 (restart) and 7 (stop); other codes keep it running.
         */
        private int receiveMessage(XTMDataInputStream dis) throws IOException {
            TransferResult result = null;

            TransferLog.d("receiveMessage");
            // MSG_UNDEFINED is also the transfer loop's start value, so reading it is treated as a
            // broken stream rather than a message.
            int messageType = dis.readInt();
            if (messageType == Transferable.MSG_UNDEFINED) {
                throw new IOException("Receive Service received undefined message");
            }
            Content contentType;
            ContentInformation extractionInformationToPublish;
            // Types not listed here, including the transfer end, publish nothing and are simply
            // returned to the loop.
            switch(messageType) {
                case Transferable.MSG_CONTENT_INFORMATION: // content
                    result = new TransferResult(receiveContentInformation(dis), TransferResult.TYPE_INFO_TRANSFER_DONE);
                    break;
                case Transferable.MSG_TRANSFER_START: // start information
                    receiveStartInformation(dis);
                    result = new TransferResult(mExpectedInfos);
                    break;
                case Transferable.MSG_TRANSFER_PREREQUISITE_FAILED: // restart exchange
                    restartInitialGreet();
                    // Returns early without publishing; restartInitialGreet has already stopped
                    // this connection and begun a new greeting.
                    return Transferable.MSG_TRANSFER_PREREQUISITE_FAILED;
                case Transferable.MSG_TRANSFER_CANCELLED: // stop transfer
                    publishCancelled();
                    return Transferable.MSG_TRANSFER_CANCELLED;
                case Transferable.MSG_EXTRACTION_START: // extraction done
                    contentType = readContentType(dis);
                    extractionInformationToPublish = new ContentInformation(contentType);
                    // Extraction start always reports 1 as its first value; the second is the
                    // extraction count stored for this content during the greeting.
                    extractionInformationToPublish.updateExtractionProgress(1,
                            mPreExtractedContentMap.get(contentType.getID()));
                    result = new TransferResult(extractionInformationToPublish, TransferResult.TYPE_EXTRACTION_STARTED);
                    break;
                case Transferable.MSG_EXTRACTION_PROGRESS: // extraction in progress
                    contentType = readContentType(dis);
                    extractionInformationToPublish = new ContentInformation(contentType);
                    // The progress message carries one extra int after the content type, passed as
                    // the first value.
                    extractionInformationToPublish.updateExtractionProgress(dis.readInt(),
                            mPreExtractedContentMap.get(contentType.getID()));
                    result = new TransferResult(extractionInformationToPublish, TransferResult.TYPE_EXTRACTION_PROGRESS);
                    break;
            }
            // Published to the main thread, where onProgressUpdate picks the listener callback by
            // result type.
            if (result != null) {
                publishProgress(result);
            }

            return messageType;
        }

        /**
         * Wire order: file count, compression ratio as text, then for each file its sender path,
         * length, body and, for documents only, a modification time in milliseconds.
         */
        private void receiveRawFiles(XTMDataInputStream dis, ContentInformation ci,
                File destinationDir)
                        throws IOException {
            // A count of zero or less skips the loop, so only the ratio is read.
            int numberOfFiles = dis.readInt();
            TransferLog.d("NumberOfFiles: " + numberOfFiles);

            String contentSubSize;
            contentSubSize = dis.readUTF();
            Double compressionRatio = Double.parseDouble(contentSubSize);
            ci.setCompressionRatio(compressionRatio);
            TransferLog.d("receiveContentInformation, compressionRatio: " + compressionRatio);

            for (int i = 0; i < numberOfFiles; i++) {
                TransferLog.d("FileCount: " + i);
                String absolutePath = dis.readUTF();
                TransferLog.secureLog("absolutePath: " + absolutePath);

                // Only the last element of the sender's path names the local file; the full path
                // still goes to receiveFile for destination lookup and the imported-content
                // record.
                String fileName = baseFileName(absolutePath);
                TransferLog.secureLog("fileName: " + fileName);
                long fileLength = dis.readLong();
                TransferLog.d("fileLength: " + fileLength);

                receiveFile(dis, absolutePath, fileName, fileLength, ci, destinationDir, false);

                // The timestamp follows the body, so it is read even for a skipped file, and it is
                // applied to the path receiveFile just stored in ci.
                if (ci.getContentType() == Content.DOCUMENTS) {
                    long fileLastModifiedTime = dis.readLong();
                    new File(ci.getExtractionInfo().getPath()).setLastModified(fileLastModifiedTime);
                }
            }
        }

        /**
         * Reads the sender's announcement of what will be transferred and replaces mExpectedInfos
         * with one entry per type, so later content messages find them.
         */
        private void receiveStartInformation(XTMDataInputStream dis) throws IOException {
            TransferLog.d("receiveStartInformation");
            int numberOfContentTypes = dis.readInt();
            TransferLog.d("   numberOfContentTypes: " + numberOfContentTypes);
            mExpectedInfos = new ArrayList<ContentInformation>();
            for (int i = 0; i < numberOfContentTypes; i++) {
                TransferLog.d("   Content i = " + i);
                Content contentType = readContentType(dis);

                TransferLog.d("      content type: " + contentType.name());

                long totalFileSize = dis.readLong();
                TransferLog.d("      file size: " + totalFileSize);

                int fileCount = dis.readInt();
                TransferLog.d("      count: " + fileCount);

                ContentInformation ci = new ContentInformation(contentType);
                // Only conversations carry two extra longs after the count, passed to setSmsCount
                // and setMmsCount; every other type reads none.
                if (contentType == Content.CONVERSATIONS) {
                    ConversationsMetaData metaData = (ConversationsMetaData) ci.getMetaData();
                    metaData.setSmsCount(dis.readLong());
                    metaData.setMmsCount(dis.readLong());
                }
                ci.setSelectedForTransfer(true);
                ci.setFileCount(fileCount);
                ci.setVersionMatch(true);
                ci.setTotalFileSize(totalFileSize);

                mExpectedInfos.add(ci);
            }
            // The announced totals go to IddManager and, when enabled, to analytics before any
            // content arrives.
            IddManager.addIddDataTransferableContentSizeAndCount(mExpectedInfos);
            if (Analytics.isEnabled()) {
                Analytics.getInstance().sendContentInformationData(mExpectedInfos);
            }

            TransferLog.d("   done");
        }

        /**
         * Handle the MTP file transfer that uses a local MTP connection to
         * transfer the file between devices.
         *
         * @param srcPath MTP file source path on the sender's phone
         * @param destinationFile File to write file
         * @param fileName File name
         * @param dis Input stream
         * @param fileLength File length
         * @param ci Content information
         * @param mediaDestination Destination path
         * @throws IOException In case of connection or transfer failure
         */
        private void handleMtpTransfer(final String srcPath,
                File destinationFile, final String fileName, XTMDataInputStream dis,
                final long fileLength, final ContentInformation ci, final File mediaDestination)
                throws IOException {

            // Total bytes processed before this file, used after the transfer to bring progress to
            // exactly this file's length.
            long startPointForTransferProgress = ci.getTotalBytesProcessed();

            // Hook up progress publishing
            MtpTransferFileProgressListener transferFileProgressListener =
                    new MtpTransferFileProgressListener() {
                        // The client's progress values go straight to publishProgress for ci, just
                        // like data stream progress.
                        @Override
                        public void publishFileProgress(long progress) {
                            publishProgress(ci, progress);
                        }
                    };

            System.currentTimeMillis();

            try {
                // Resume is allowed while retries remain; doInBackground sets the counter to
                // TRANSFER_RETRIES and a missing file resets it to zero.
                boolean isResumable = mTransferRetries > 0;
                mMtpClient.transferFile(srcPath, destinationFile, fileLength, isResumable,
                        transferFileProgressListener);
            } catch (MtpClient.StuckInTransferException e) {
                // The stuck file is then requested over the data stream, and the method goes on to
                // the progress top-up and the OK message.
                TransferLog.e("Stuck in transfer of " + fileName);

                // The MTP transfer got stuck; receive this file over the data stream instead.
                requestFileOnInputStreamStream(dis, destinationFile, fileLength, ci,
                        mediaDestination);

            } catch (FileNotFoundException e) {
                // Retries are cleared and a new FileNotFoundException is thrown so doInBackground
                // reports an MTP error instead of a generic connection loss.
                mTransferRetries = 0;
                TransferLog.d("MTP file not found.");
                // If the MTP file is not found, abort with a FileNotFoundException
                // instead of reporting the file as transferred.
                throw new FileNotFoundException(
                        "scan of MTP file failed, destination: " + mediaDestination);
            }

            // Publishes whatever part of the file length was not reported yet. For example a start
            // of 1000, length 500 and a current total of 1300 publish 200, reaching 1500.
            publishProgress(ci, startPointForTransferProgress + fileLength
                    - ci.getTotalBytesProcessed());
            // The OK is sent after both paths, including the data stream fallback.
            sendFileTransferred(dos, Transferable.MTP_TRANSFER_OK);
        }

        /**
         * The socket is connected here only if no communication event has opened it yet; the
         * selection and free space are sent before any message is read.
         */
        @Override
        protected Void doInBackground(ContentInformation... params) {
            TransferLog.d("TransferFileAsyncTask.doInBackground");
            try {
                XTMDataOutputStream dos;
                if (mIsCommunicationEventStreamStarted) {
                    dos = getDataOutputStream();
                } else {
                    dos = connectClient();
                }
                this.dos = dos;

                sendSelectedContent(params, dos);

                sendAvailableSpace(dos, StorageUtils.getFreeSpace());

                // Reset counter to control retries in case of MTP failures
                mTransferRetries = TRANSFER_RETRIES;
                // The undefined start value only lets the loop begin; receiveMessage throws if it
                // actually reads that code.
                int messageType = Transferable.MSG_UNDEFINED;

                XTMDataInputStream dis = getDataInputStream();
                while (messageType != Transferable.MSG_TRANSFER_END
                        && messageType != Transferable.MSG_TRANSFER_PREREQUISITE_FAILED
                        && messageType != Transferable.MSG_TRANSFER_CANCELLED) {
                    messageType = receiveMessage(dis);
                    TransferLog.d("TransferFileAsyncTask read message type: " + messageType);
                }

                // After a restart the socket has already been closed and a new greeting started.
                if (messageType != Transferable.MSG_TRANSFER_PREREQUISITE_FAILED) {
                    // The end message answers a completed transfer and a cancelled one alike; only
                    // a restart skips it.
                    TransferLog.d("TransferFileAsyncTask send transfer-end message");
                    sendTransferEnd(dos);
                }
                // Only a real transfer end marks success; cancel, restart or any exception leave
                // it false, so onAllTransferCompleted is skipped.
                mTransferEnded = messageType == Transferable.MSG_TRANSFER_END;
                TransferLog.d("TransferFileAsyncTask done");
            } catch (FileNotFoundException e) {
                TransferLog.e("Mtp fatal error occurred", e);
                publishMtpErrorOccurred();
            } catch (IOException e) {
                TransferLog.e("Connection or transfer failed", e);
                publishConnectionInterrupted();
            }
            TransferLog.d("TransferFileAsyncTask doInBackground ended.");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mListener != null && mTransferEnded) {
                mListener.onAllTransferCompleted();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(TransferResult... progress) {
            super.onProgressUpdate(progress);
            // Each result type maps to one listener callback, and a null listener drops the
            // update.
            switch (progress[0].mResultType) {
                case TransferResult.TYPE_INFO_TRANSFER_DONE:
                    if (mListener != null) {
                        mListener.onContentTransferDone(
                                (ContentInformation) progress[0].mTransferInfo);
                    }
                    break;
                case TransferResult.TYPE_EXTRACTION_STARTED:
                    if (mListener != null) {
                        mListener.onExtractionStart(
                                (ContentInformation) progress[0].mTransferInfo);
                    }
                    break;
                case TransferResult.TYPE_EXTRACTION_PROGRESS:
                    if (mListener != null) {
                        mListener.onExtractionInProgressMessageReceived(
                                (ContentInformation) progress[0].mTransferInfo);
                    }
                    break;
                case TransferResult.TYPE_INITIAL_TRANSFER_INFO:
                    if (mListener != null) {
                        mListener.onTransferInfoReceived(progress[0].mInfos);
                    }
                    break;
                case TransferResult.TYPE_INFO_TRANSFER_PROGRESS:
                    if (mListener != null) {
                        mListener.onTransferInProgress(
                                (ContentInformation) progress[0].mTransferInfo);
                    }
                    break;
            }
        }

        /**
         * Make the Sender start a data stream transfer and receive the data
         * over the data stream. This method can be called during MTP transfer
         * in case the MTP transfer gets stuck.
         *
         * @param dis Data input stream
         * @param file That file to transfer
         * @param fileLength The file length
         * @param ci Content information
         * @param mediaDestination The destination
         * @throws IOException In case of connection failure
         */
        private void requestFileOnInputStreamStream(XTMDataInputStream dis, File file,
                long fileLength, ContentInformation ci,
                File mediaDestination) throws IOException {

            TransferLog.secureLog(Log.INFO, "Getting file over data stream: " + file);
            // The request goes out on dos and the body is then read from dis into the same
            // destination file MTP was writing.
            sendFileTransferred(dos, Transferable.SEND_FILE_ON_DATASTREAM);
            receiveFileOnInputStream(dis, file, fileLength, ci);
        }

        /**
         * Sends MSG_TRANSFER_START, the number of entries still marked for transfer, then each of
         * their content type ordinals, and stores that number on the receiver controller.
         */
        private void sendSelectedContent(ContentInformation[] contentInformations, XTMDataOutputStream dos)
                throws IOException {
            ArrayList<ContentInformation> selectedContentInformation =
                    new ArrayList<ContentInformation>();
            for (ContentInformation contentInformation : contentInformations) {
                if (contentInformation.isSelectedForTransfer()) {
                    selectedContentInformation.add(contentInformation);
                }
            }
            int numberOfContentTypes = selectedContentInformation.size();

            TransferLog.d("sendSelectedContent");
            dos.writeInt(Transferable.MSG_TRANSFER_START);
            dos.writeInt(numberOfContentTypes);
            for (ContentInformation contentInformation : selectedContentInformation) {
                dos.writeInt(contentInformation.getContentType().ordinal());
            }
            dos.flush();

            ((TransferApplication) getApplication()).getReceiverController()
                    .setNumberOfContentTypesSelectedForTransfer(numberOfContentTypes);
        }
    }

    /**
     * Performs the connection handshake and collects the sender's device details, encryption key
     * and per-content information, handing the results to the receiver controller and the
     * listener.
     */
    private class InitialGreetAsyncTask extends ReceiverAsyncTaskBase {

        private Bundle mParameters;

        public InitialGreetAsyncTask(Bundle params) {
            super();
            mParameters = params;
        }

        /**
         * Reads the sender's per-content description. If the first int is not the content-info
         * start code, an empty list is returned after that int has been consumed; a wrong second
         * code throws InvalidProtocolVersionException.
         */
        private ArrayList<ContentInformation> receiveContentInfo(XTMDataInputStream dis)
                throws InvalidProtocolVersionException, IOException, JSONException {
            TransferLog.d("receiveContentInfo");
            int messageType;
            ArrayList<ContentInformation> receivedContents = new ArrayList<>();

            messageType = dis.readInt();
            if (messageType == Transferable.MSG_TRANSFER_CONTENT_INFO_START) {
                messageType = dis.readInt();
                if (messageType != Transferable.MSG_EXPECTING_UTF) {
                    throw new InvalidProtocolVersionException();
                }
                String contentInfoBlob = dis.readUTF();
                // The blob is a JSON object whose "content_info_objects" array holds one object
                // per content; any missing key throws JSONException.
                JSONObject contentInfoList = new JSONObject(contentInfoBlob);
                JSONArray contents = contentInfoList.getJSONArray("content_info_objects");
                for (int i = 0; i < contents.length(); i++) {
                    JSONObject contentInfo = contents.getJSONObject(i);
                    int contentOrdinal = contentInfo.getInt("content");
                    TransferLog.d("ReceivedContentMessage contentType: " + contentOrdinal);
                    // An ordinal unknown to Content.valueOf gives null, and that entry is skipped
                    // entirely.
                    Content contentType = Content.valueOf(contentOrdinal);
                    if (contentType != null) {
                        boolean isBackupManagerCompatible = contentInfo
                                .getBoolean("is_backup_manager_compatible");
                        TransferLog.d("ReceivedContentMessage isBackupManagerCompatible: "
                                + isBackupManagerCompatible);
                        boolean isExtractionPossibleOnSender = contentInfo.getBoolean(
                                "is_real_extraction_possible");
                        TransferLog.d("ReceivedContentMessage isRealExtractionPossible: "
                                + isExtractionPossibleOnSender);
                        boolean isSelectedAndTransferable =
                                contentInfo.getBoolean("do_transfer");
                        TransferLog.d("ReceivedContentMessage isSelectedAndTransferable: "
                                + isSelectedAndTransferable);
                        boolean versionMatch = contentInfo.getBoolean("content_version_match");
                        TransferLog.d("ReceivedContentMessage versionMatch: "
                                + versionMatch);
                        int untransferableFileCount = contentInfo
                                .getInt("untransferable_file_count");
                        TransferLog.d("ReceivedContentMessage untransferableFileCount: "
                                + untransferableFileCount);
                        ExtractionInformation extractionInfo = new ExtractionInformation();
                        int extractionCount = contentInfo.getInt("extraction_count");
                        extractionInfo.setCount(extractionCount);
                        long fileSize = contentInfo.getLong("file_size");
                        extractionInfo.setFileSize(fileSize);

                        ContentInformation ci = new ContentInformation(contentType);
                        if (contentType == Content.CONVERSATIONS) {
                            ConversationsMetaData metaData = (ConversationsMetaData) ci.getMetaData();
                            metaData.setSmsCount(contentInfo.getInt("sms_count"));
                            metaData.setMmsCount(contentInfo.getInt("mms_count"));
                        }
                        // The state name must match a ContentInformation.State constant exactly;
                        // otherwise valueOf throws IllegalArgumentException, which ends the
                        // greeting in its catch-all.
                        ci.setState(ContentInformation.State.valueOf(
                                contentInfo.getString("content_state")));
                        ci.setBackupManagerVersionCompatible(isBackupManagerCompatible);
                        ci.updateExtractionInfo(extractionInfo);
                        ci.setExtractionPossibleOnSender(isExtractionPossibleOnSender);
                        ci.setSelectedForTransfer(isSelectedAndTransferable);
                        ci.setVersionMatch(versionMatch);
                        ci.setUntransferableFileCount(untransferableFileCount);

                        receivedContents.add(ci);

                        // Content already extracted on the sender is left out of the map, so only
                        // pending extractions have a stored count.
                        if (ci.getState() != ContentInformation.State.EXTRACTION_DONE) {
                            mPreExtractedContentMap.put(contentOrdinal, extractionCount);
                        }
                    }
                }
            }
            return receivedContents;
        }

        /**
         * Consumes one message code; anything but MSG_ENCRYPTION_KEY keeps the default Encryption
         * and logs a warning without reading further.
         */
        private Encryption receiveEncryptionKey(XTMDataInputStream dis) throws IOException {
            TransferLog.d("receiveEncryptionKey");
            Encryption encryption = new Encryption();
            int messageType;
            messageType = dis.readInt();
            if (messageType == Transferable.MSG_ENCRYPTION_KEY) {
                boolean useEncryption = dis.readBoolean();
                TransferLog.d("   useEncryption: " + useEncryption);

                if (useEncryption) {
                    // With encryption on, exactly 16 key bytes follow; readFully throws if the
                    // stream ends first.
                    byte[] secret = new byte[16];
                    dis.readFully(secret);

                    encryption = new Encryption(secret);

                } else {
                    TransferLog.d("   encryption = null");
                    encryption = new Encryption(null);
                }

            } else {
                TransferLog.w("Encryption key not received from sender.");
            }

            TransferLog.d("   done");
            return encryption;
        }

        /**
         * Reads five strings in a fixed order and, when the local transfer type preference is
         * TRANSFER_TYPE_ANDROID, one more int, returning them as a JSON object for IddManager.
         */
        private JSONObject receiveIdd(XTMDataInputStream receiverInputStream)
                throws IOException, JSONException {

            JSONObject stats = new JSONObject();
            String device = receiveString(receiverInputStream, Transferable.IDD_DEVICE);
            String manufacturer = receiveString(receiverInputStream, Transferable.IDD_MANUFACTURER);
            String model = receiveString(receiverInputStream, Transferable.IDD_MODEL);
            String product = receiveString(receiverInputStream, Transferable.IDD_PRODUCT);
            String release = receiveString(receiverInputStream, Transferable.IDD_RELEASE);

            stats.put("previous_device", device);
            stats.put("previous_manufacturer", manufacturer);
            stats.put("previous_model", model);
            stats.put("previous_product", product);
            stats.put("previous_release", release);

            // Whether the extra int is read depends on this device's preference, so the number of
            // values consumed here depends on local state.
            if (XTPreferences.getTransferType(getApplicationContext()) == XTConstants.TRANSFER_TYPE_ANDROID) {
                int xt2PrepareTime = receiveInt(receiverInputStream, Transferable.IDD_PREPARATION_TIME);
                stats.put("prepare_time", xt2PrepareTime);
            }

            return stats;
        }

        /**
         * A null string throws IOException; unparsable JSON is only logged and null is returned.
         */
        private JSONArray receiveSenderSupportedContent(XTMDataInputStream dis)
                throws IOException {
            TransferLog.i("Waiting to receive available content types message");
            JSONArray result = null;
            try {
                String senderSupportedContentString =
                        receiveString(dis, Transferable.MSG_AVAILABLE_CONTENT);
                if (senderSupportedContentString == null) {
                    throw new IOException("receiveSenderSupportedContent sender content is null");
                }
                result = new JSONArray(senderSupportedContentString);
            } catch (JSONException e) {
                TransferLog.e("Failed to parse received available sender content data.", e);
            }
            return result;
        }

        /**
         * Returns the app count so the greeting can store it in InitialDataInfo.
         */
        private int sendAvailableAppList(XTMDataOutputStream dos) throws IOException {
            int availableApps = DeviceManager.getAvailableApps(getApplicationContext());
            dos.writeInt(Transferable.MSG_APP_LIST);
            dos.writeInt(availableApps);
            dos.flush();
            return availableApps;
        }

        private void sendBuildBrand(XTMDataOutputStream dos) throws IOException {
            sendString(dos, Transferable.MSG_BUILD_BRAND, Build.BRAND);
        }

        /**
         * Sends whatever the home-layout callback stored under "home_data".
         */
        private void sendHomeGridSize(XTMDataOutputStream dos) throws IOException {
            TransferLog.i("sendHomeGridSize");
            sendString(dos, Transferable.MSG_HOME_GRID_SIZE, mParameters.getString("home_data"));
        }

        /*
         * Build the receiver's supported content types from the content
         * received from the sender, store the version mismatch and
         * BackupManager incompatibility lists, and send the result to the
         * sender device.
         */
        private void sendReceiverSupportedContentTypes(XTMDataOutputStream dos,
                JSONArray senderSupportedContent) throws IOException {
            // The sender's content list and SDK version decide what this device reports back, so
            // mSenderSdkVersion must already be parsed, as the greeting does just before.
            JSONObject receiverSupportedContent = JSONUtil.getAvailableReceiverContentTypes(
                    senderSupportedContent,
                    getApplicationContext(),
                    mSenderSdkVersion);

            // Each list is read independently, so a missing key only logs and the supported
            // content types are still sent.
            try {
                ((TransferApplication) getApplication()).getReceiverController()
                        .setVersionNotMatchContent(
                                receiverSupportedContent.getJSONArray(
                                        "versionNotMatchContent"));
            } catch (JSONException e) {
                TransferLog.e("Exception caught when parsing version not match content.", e);
            }
            try {
                ((TransferApplication) getApplication()).getReceiverController()
                        .setBackupManagerNotCompatible(
                                receiverSupportedContent.getJSONArray(
                                        "backupManagerNotCompatible"));
            } catch (JSONException e) {
                TransferLog.e("Exception caught when parsing BackupManager not compatible content.", e);
            }
            sendString(dos, Transferable.MSG_AVAILABLE_CONTENT, receiverSupportedContent.toString());
        }

        protected String receiveBuildId(XTMDataInputStream dis)
                throws IOException {
            TransferLog.i("Waiting to receive build ID message");
            return receiveString(dis, Transferable.MSG_BUILD_ID);
        }

        protected String receiveBuildModel(XTMDataInputStream dis)
                throws IOException {
            TransferLog.i("Waiting to receive build model message");
            return receiveString(dis, Transferable.MSG_BUILD_MODEL);
        }

        /**
         * Sends and reads alternate on one connection in a fixed order, so moving any call changes
         * which value each later read consumes.
         */
        @Override
        protected Void doInBackground(ContentInformation... params) {
            TransferLog.d("InitialGreetAsyncTask.doInBackground");

            XTMDataOutputStream dos = null;

            try {
                // Check MTP availability
                mMtpClient = MtpClient.getInstance();
                // The client is fetched before the check because checkMtpConnection reads it in
                // USB cable mode.
                TransferLog.d("Using MTP: " + mUsingUsbCable);
                checkMtpConnection();


                dos = connectClient();
                sendPackageName(dos);
                sendVersion(dos);

                XTMDataInputStream dis = getDataInputStream();
                String peerPackageName = receivePeerPackageName(dis);
                TransferLog.d("Received package name from sender: " + peerPackageName);

                // A mismatched package name or protocol version publishes its own error and
                // returns early without calling stop().
                boolean isPackageNameOK = comparePackageName(peerPackageName);
                if (!isPackageNameOK) {
                    TransferLog.d("XT2 is incompatible with XTM.");
                    publishIncompatibleXtm();
                    return null;
                }

                String peerProtocolVersion = receivePeerProtocolVersion(dis);
                TransferLog.d("Received protocol version from sender: " + peerProtocolVersion);

                boolean isProtocolVersionOK = compareTransferVersions(peerProtocolVersion);
                if (!isProtocolVersionOK) {
                    TransferLog.d("Peer protocol not supported.");
                    publishInvalidProtocolVersion();
                    return null;
                }

                sendBuildBrand(dos);
                sendAvailableSpace(dos, StorageUtils.getFreeSpace());

                // The timer starts only if not already running, and keeps running across the
                // greeting and transfer until a finishing task reports it.
                if (!mIsAnalyticsTimerRunning && Analytics.isEnabled()) {
                    mStartTimeAnalytics = System.currentTimeMillis();
                    mIsAnalyticsTimerRunning = true;
                }

                int numberOfApps = sendAvailableAppList(dos);

                // Model and then build ID are read in this order and passed to analytics as custom
                // dimensions.
                String peerBuildModel = receiveBuildModel(dis);
                String peerBuildId = receiveBuildId(dis);
                TransferLog.d("Received device model (" + peerBuildModel
                        + ") and ID (" + peerBuildId + ")");
                Analytics.getInstance().sendCustomDimension(
                        "gagtm-senderDeviceBuildModel",
                        peerBuildModel);
                Analytics.getInstance().sendCustomDimension(
                        "gagtm-senderDeviceBuildId",
                        peerBuildId);

                mEncryption = receiveEncryptionKey(dis);
                String senderSdkVersion = receiveString(dis, Transferable.MSG_SDK_VERSION);
                // A non-numeric version throws NumberFormatException, which the catch-all turns
                // into a connection interruption.
                mSenderSdkVersion = Integer.parseInt(senderSdkVersion);

                JSONArray senderSupportedContent = receiveSenderSupportedContent(dis);
                sendReceiverSupportedContentTypes(dos, senderSupportedContent);

                JSONObject senderInfo = receiveIdd(dis);
                IddManager.addIddDataSenderInfo(senderInfo);
                IddManager.sendIddEvent(IddConstants.Event.XT2_SENDER);
                IddManager.sendIddEvent(IddConstants.Event.XT2_PREPARE_STARTED_ON_RECEIVER);

                TransferLog.d(" UsingUsbCable: " + (mUsingUsbCable ? 1 : 0));
                // The connection mode is sent as an int, 1 for USB cable and 0 otherwise.
                sendInt(dos, 12, (mUsingUsbCable ? 1 : 0));

                sendHomeGridSize(dos);

                // The content list reaches the receiver controller through onProgressUpdate on the
                // main thread.
                publishProgress(new TransferResult(receiveContentInfo(dis)));

                // Device information is published last as a completed content carrying the peer
                // protocol version, encryption and app count, which ends in
                // onInitialGreetCompleted.
                ContentInformation deviceInfoContent = new ContentInformation(
                        Content.DEVICE_INFORMATION);
                InitialDataInfo initialData = new InitialDataInfo(peerProtocolVersion,
                        0L,
                        mEncryption,
                        numberOfApps);
                deviceInfoContent.setInitialDataInfo(initialData);
                publishProgress(new TransferResult(deviceInfoContent, TransferResult.TYPE_INFO_TRANSFER_DONE));
                TransferLog.d("InitialGreetAsyncTask done");
            } catch (InvalidProtocolVersionException e) {
                // This path only reports the error; unlike the catch-all below it neither closes
                // the stream nor calls stop().
                TransferLog.e("Invalid protocol", e);
                publishInvalidProtocolVersion();
            } catch (Exception e) {
                // Any other failure, including JSON and number parsing errors, closes the output
                // stream while ignoring close errors, and resets the service with stop().
                TransferLog.e("Connection or transfer failed", e);
                publishConnectionInterrupted();
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException ioe) {
                        // Ignore
                    }
                }
                stop();
            }
            TransferLog.d("InitialGreetAsyncTask doInBackground ended.");
            return null;
        }

        /**
         * Content info goes to the receiver controller regardless of the listener; the
         * device-information result goes only to the listener.
         */
        @Override
        protected void onProgressUpdate(TransferResult... progress) {
            super.onProgressUpdate(progress);
            switch (progress[0].mResultType) {
                case TransferResult.TYPE_INITIAL_TRANSFER_INFO:
                    ReceiverController rc =
                            ((TransferApplication) getApplication()).getReceiverController();
                    rc.onContentInfoReceived(progress[0].mInfos);
                    break;
                case TransferResult.TYPE_INFO_TRANSFER_DONE:
                    if (mListener != null) {
                        mListener.onInitialGreetCompleted(
                                (ContentInformation) progress[0].mTransferInfo);
                    }
                    break;
            }
        }
    }
}
