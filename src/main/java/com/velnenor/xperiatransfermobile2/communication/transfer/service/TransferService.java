package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.connection.DataStreamSocket;
import com.velnenor.xperiatransfermobile2.communication.connection.XTMDataInputStream;
import com.velnenor.xperiatransfermobile2.communication.connection.XTMDataOutputStream;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferListener;
import com.velnenor.xperiatransfermobile2.communication.transfer.Transferable;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.sdcard.CleanUpManager;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Base abstract class for transfer services.
 */
public abstract class TransferService extends Service {

    private DataStreamSocket mDataSocket;
    protected TransferListener mListener;

    /**
     * Gets the data stream input associated with the current data socket.
     *
     * @return The data stream input associated with the current data socket.
     */
    protected XTMDataInputStream getDataInputStream() throws IOException {
        // Throws NullPointerException if no socket has been set through setDataSocket.
        return mDataSocket.getDataInputStream();
    }

    /**
     * Gets the data stream output associated with the current data socket.
     *
     * @return The data stream output associated with the current data socket.
     */
    protected XTMDataOutputStream getDataOutputStream() throws IOException {
        return mDataSocket.getDataOutputStream();
    }

    /**
     * Get the current data socket used by this service.
     *
     * @return The current data socket.
     */
    public DataStreamSocket getDataSocket() {
        return mDataSocket;
    }

    @Override
    public void onDestroy() {
        // Hands the service to the application's watch hook before the framework tears it down.
        TransferApplication.watch(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotes to foreground only when the notification handler already has a notification;
        // otherwise the service stays in the background.
        startForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the task away starts cleanup and hides the direct-transfer notification, but the
        // service itself is not stopped here.
        CleanUpManager.getInstance().startCleanUp(getApplicationContext());
        IddManager.sendIfCritical(IddConstants.Event.XT2_ERROR,
                IddConstants.CriticalTimeActivities.SWIPE_FROM_RECENT);
        NotificationHandler.getInstance(getApplicationContext())
                .hideNotification(NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER);
    }

    /**
     * Receive boolean value.
     *
     * @param inStream The stream to receive the boolean from.
     * @param type     The 32-bit integer type, which is verified by function.
     */
    protected Boolean receiveBoolean(XTMDataInputStream inStream, int type) throws IOException {
        // The type tag is always consumed, even on a mismatch, so a wrong tag leaves its payload
        // unread in the stream.
        if (inStream.readInt() == type) {
        	return inStream.readBoolean();
        } else {
        	// Returns null rather than false on a type mismatch, so callers must not unbox the
        	// result unchecked.
        	return null;
        }
    }
    
    /**
     * Receive 32-bit integer value.
     *
     * @param inStream The stream to receive the integer from.
     * @param type     The 32-bit integer type, which is verified by function..
     */
    protected int receiveInt(XTMDataInputStream inStream, int type) throws IOException {
        // The tag is consumed even when it does not match, and the payload is then left in the
        // stream.
        if (inStream.readInt() == type) {
            return inStream.readInt();
        }
        // A mismatch is indistinguishable from a received 0, so callers that need to tell them
        // apart cannot use this.
        return 0; // returned when the message type does not match
    }

    /**
     * Receive String value.
     *
     * @param inStream The stream to receive the string from.
     * @param type     The 32-bit integer type, which is verified by function.
     * @return The received string value.
     */
    protected String receiveString(XTMDataInputStream inStream, int type) throws IOException {
        if (inStream.readInt() == type) {
            // A malformed modified-UTF-8 payload surfaces as UTFDataFormatException, which is an
            // IOException.
            return inStream.readUTF();
        } else {
            return null;
        }
    }

    /**
     * Sets the listener to handle transfer events.
     *
     * @param listener The listener which must implement TransferListener to handle
     *                 transfer service events.
     */
    public void registerListener(TransferListener listener) {
        mListener = listener;
    }

    /**
     * Removes the previously registered listener, which will be notified of a transfer event during the transfer
     * process.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(TransferListener listener) {
        // Clears the listener whatever argument is passed, even one that was never registered.
        mListener = null;
    }

    /**
     * Send boolean value.
     *
     * @param outStream The stream to send the boolean to.
     * @param type      The 32-bit integer type.
     * @param boolVal     The boolean value to send.
     */
    protected void sendBoolean(XTMDataOutputStream outStream, int type, Boolean boolVal) throws IOException {
        outStream.writeInt(type);
        // Unboxing a null boolVal throws NullPointerException after the tag has been written,
        // leaving a half message on the stream.
        outStream.writeBoolean(boolVal);
        outStream.flush();
    }

    
    /**
     * Send 32-bit integer value.
     *
     * @param outStream The stream to send the integer to.
     * @param type      The 32-bit integer type.
     * @param val       The 32-bit integer value to send.
     */
    protected void sendInt(XTMDataOutputStream outStream, int type, int val) throws IOException {
        outStream.writeInt(type);
        outStream.writeInt(val);
        outStream.flush();
    }

    /**
     * Send String value.
     *
     * @param outStream The stream to send the string to.
     * @param type      The 32-bit integer type.
     * @param str   The string value to send.
     */
    protected void sendString(XTMDataOutputStream outStream, int type, String str) throws IOException {
        outStream.writeInt(type);
        // writeUTF rejects strings whose encoded length exceeds 65535 bytes; the tag is already
        // written when that happens.
        outStream.writeUTF(str);
        outStream.flush();
    }

    /**
     * Sets the data socket to use for the transfer.
     *
     * @param dataSocket The data socket to use for the transfer.
     */
    public void setDataSocket(DataStreamSocket dataSocket) {
        // Replaces the socket without closing the previous one.
        mDataSocket = dataSocket;
    }

    private void startForegroundNotification() {
        NotificationHandler notificationHandler = NotificationHandler.getInstance(getApplicationContext());
        Notification notification = notificationHandler.getCurrentNotification();
        if (notification != null) {
            // startForeground needs a non-null notification, hence the guard.
            startForeground(notificationHandler.getCurrentNotificationId(), notification);
        }
    }

    /**
     * Base AsyncTask used by the concrete transfer service implementations.
     *
     * @param <Params> The type of the parameters sent to the task upon execution.
     * @param <Result> The type of the result of the background computation.
     */
    protected abstract class TransferAsyncTaskBase<Params, Result> extends AsyncTask<Params, TransferResult, Result> {

        private PowerManager.WakeLock mWakeLock;

        /**
         * Holds at most one lock per task; repeated calls do nothing while one is held.
         */
        private void acquireWakeLock() {
            if (mWakeLock == null) {
                PowerManager pManager = (PowerManager) TransferService.this.getSystemService(POWER_SERVICE);
                // Level 1 is PowerManager.PARTIAL_WAKE_LOCK: it keeps the CPU running while the
                // screen may turn off.
                mWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XT2_ANDROID");
                mWakeLock.acquire();
            }
        }

        private void releaseWakeLock() {
            // Both onCancelled and onPostExecute call this, so the null check keeps a second
            // release from throwing.
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
        }

        /**
         * Validates that the package name is same on both sender and the receiver.
         *
         * @param peerPackageName The package name of the real remote peer
         * @return returns false if the there's a mismatch in the package name.
         *         Returns true otherwise.
         */
        protected boolean comparePackageName(String peerPackageName) {
            // Throws NullPointerException on a null name; receivePeerPackageName returns "" rather
            // than null.
            return peerPackageName.equals(TransferService.this.getPackageName());
        }

        /**
         * Checks if the required transfer versions are matching.
         *
         * @param versionDetails xtm version name
         * @return returns false if the there's a mismatch in the app version.
         *         Returns true otherwise
         */
        protected boolean compareTransferVersions(String versionDetails) throws IOException {
            if (versionDetails == null) {
                TransferLog.e("TransferService.compareTransferVersions protocolVersion is null");
                // A null version means the peer sent a different message id, so it is treated as a
                // broken stream rather than a mismatch.
                throw new IOException("protocolVersion is null when comparing protocol versions");
            }
            String delims = "[:]";
            // The expected format has three colon-separated fields, with the platform id first.
            // For example, "1:a:b" gives tokens of length 3 and platform id 1.
            String[] tokens = versionDetails.split(delims);
            int peerPlatformId = 0;
            try {
                peerPlatformId = Integer.parseInt(tokens[0]);
            } catch (NumberFormatException nfe) {
                TransferLog.e("Failed to get platform id");
            }
            // The token count is checked only after parsing tokens[0]; split always returns at
            // least one element, so the index is in range.
            if (tokens.length != 3) {
                return false;
            } else {
                return DeviceManager.versionsOkForTransfer(peerPlatformId, tokens,
                        getApplicationContext());
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Releases the lock on cancellation because onPostExecute does not run for a cancelled
            // task.
            releaseWakeLock();
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            releaseWakeLock();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the lock covers the whole background
            // transfer.
            acquireWakeLock();
        }

        /**
         * Publishes a cancellation to the publisher, this will cause the {@link TransferListener#onTransferAborted} to be executed.
         */
        protected void publishCancelled() {
            TransferLog.d("publishCancelled()");
            TransferAbortedInfo abortedInfo = new TransferAbortedInfo(
                    TransferAbortedInfo.Reason.TRANSFER_CANCELLED, null);
            // Result type 4 marks an abort; onProgressUpdate forwards only this type to the
            // listener.
            publishProgress(new TransferResult(abortedInfo, TransferResult.TYPE_TRANSFER_ABORTED));
        }

        /**
         * Publishes an error due to a lost connection to the publisher, this will cause the {@link TransferListener#onTransferAborted} to be executed.
         */
        protected void publishConnectionInterrupted() {
            TransferAbortedInfo abortedInfo = new TransferAbortedInfo(
                    TransferAbortedInfo.Reason.CONNECTION_INTERRUPTED, null);
            publishProgress(new TransferResult(abortedInfo, TransferResult.TYPE_TRANSFER_ABORTED));
        }

        /**
         * Publishes an error due to an incompatible version of XTM to the publisher, this will cause the {@link TransferListener#onTransferAborted} to be executed.
         */
        protected void publishIncompatibleXtm() {
            TransferAbortedInfo abortedInfo = new TransferAbortedInfo(
                    TransferAbortedInfo.Reason.INCOMPATIBLE_WITH_XTM, null);
            publishProgress(new TransferResult(abortedInfo, TransferResult.TYPE_TRANSFER_ABORTED));
        }

        /**
         * Publishes an error due to the use of an invalid protocol version to the publisher, this will cause the {@link TransferListener#onTransferAborted} to be executed.
         */
        protected void publishInvalidProtocolVersion() {
            TransferAbortedInfo abortedInfo = new TransferAbortedInfo(
                    TransferAbortedInfo.Reason.INVALID_PROTOCOL_VERSION, null);
            publishProgress(new TransferResult(abortedInfo, TransferResult.TYPE_TRANSFER_ABORTED));
        }

        /**
         * Publishes an error telling the publisher that a fatal MTP error has occurred, this will cause the {@link TransferListener#onTransferAborted} to be executed.
         */
        protected void publishMtpErrorOccurred() {
            TransferAbortedInfo abortedInfo = new TransferAbortedInfo(
                    TransferAbortedInfo.Reason.MTP_FATAL_ERROR, null);
            publishProgress(new TransferResult(abortedInfo, TransferResult.TYPE_TRANSFER_ABORTED));
        }

        /**
         * Publish the progress of the transfer so that the listener can handle it.
         *
         * @param contentInfo The transfer info
         * @param value       The number of bytes processed
         */
        protected void publishProgress(ContentInformation contentInfo, long value) {
            // Adds value to the running total, so value is the increment, not an absolute count.
            contentInfo.updateTotalBytesProcessed(value);
            int progress;
            // The guard prevents division by zero on empty content.
            if (contentInfo.getTotalFileSize() == 0) {
                // With no bytes to transfer, the progress counts as complete
                progress = 100;
            } else {
                // Multiplies before dividing in long arithmetic, so there is no integer truncation
                // to 0. For example, 250 of 1000 bytes gives 25.
                progress = (int) (contentInfo.getTotalBytesProcessed() * 100 / contentInfo.getTotalFileSize());
            }
            contentInfo.setProgress(progress);
            // Type 2 progress results are ignored by onProgressUpdate here; only subclasses
            // handling them will react.
            publishProgress(new TransferResult(contentInfo, TransferResult.TYPE_INFO_TRANSFER_PROGRESS));
        }

        /**
         * Send the available space amount to the other end.
         *
         * @param outStream      The output data stream
         * @param availableSpace The available space in bytes
         */
        protected void sendAvailableSpace(XTMDataOutputStream outStream, long availableSpace) throws IOException {
            TransferLog.d("sendAvailableSpace");
            // Message id 2 must match the id checked in receiveAvailableSpace.
            outStream.writeInt(Transferable.MSG_AVAILABLE_SPACE);
            outStream.writeLong(availableSpace);
            outStream.flush();
        }

        /**
         * Best effort: failures, including a missing socket, are only printed, never rethrown.
         */
        protected void sendCancel() {
            try {
                DataStreamSocket dataSocket = getDataSocket();
                if (dataSocket != null) {
                    XTMDataOutputStream dataOut = dataSocket.getDataOutputStream();
                    // The cancel message is the bare id 7 with no payload.
                    dataOut.writeInt(Transferable.MSG_TRANSFER_CANCELLED);
                    dataOut.flush();
                } else {
                    throw new IOException("Data socket is null");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Notify the other end that a file has finished transferring.
         *
         * @param outStream The output data stream
         * @param errorCode The value sent along with the message
         */
        protected void sendFileTransferred(XTMDataOutputStream outStream, int errorCode) throws IOException {
            sendInt(outStream, 13, errorCode);
            // sendInt already flushes, so this second flush is redundant but harmless.
            outStream.flush();
        }

        /**
         * Send package name to the other end.
         *
         * @param outStream The output data stream
         */
        protected void sendPackageName(XTMDataOutputStream outStream) throws IOException {
            // Id 36 pairs with receivePeerPackageName.
            outStream.writeInt(36);
            outStream.writeUTF(TransferService.this.getPackageName());
            outStream.flush();
        }

        /**
         * Send transfer end to the other end.
         *
         * @param outStream The output data stream
         */
        protected void sendTransferEnd(XTMDataOutputStream outStream) throws IOException {
            // Id 666 is the terminator that receiveTransferEnd waits for.
            outStream.writeInt(Transferable.MSG_TRANSFER_END);
            outStream.flush();
        }

        /**
         * Send version to the other end.
         *
         * @param outStream The output data stream
         */
        protected void sendVersion(XTMDataOutputStream outStream) throws IOException {
            // Id 3 pairs with receivePeerProtocolVersion, and the payload is the colon-separated
            // string that compareTransferVersions parses.
            outStream.writeInt(Transferable.MSG_PROTOCOL_VERSION);
            outStream.writeUTF(DeviceManager.getTransferVersion(getApplicationContext()));
            outStream.flush();
        }

        @Override
        protected void onProgressUpdate(TransferResult... values) {
            super.onProgressUpdate(values);
            // Only the first value is inspected, and only aborts reach the listener.
            if (values[0].mResultType == TransferResult.TYPE_TRANSFER_ABORTED) {
                // The listener is read once into a local so that a concurrent removeListener
                // cannot null it between the check and the call.
                TransferListener listener = TransferService.this.mListener;
                if (listener != null) {
                    listener.onTransferAborted((TransferAbortedInfo) values[0].mTransferInfo);
                }
            }
        }

        /**
         * Get the available space from the other end.
         *
         * @param inStream The input data stream
         * @return The value of the amount of space available on the remote side.
         * Returns -1 if another message was received.
         */
        protected long receiveAvailableSpace(XTMDataInputStream inStream) throws IOException {
            TransferLog.d("receiveAvailableSpace");
            TransferLog.i("Waiting to receive available space message");
            long availableSpace;
            int messageId = inStream.readInt();
            if (messageId == Transferable.MSG_AVAILABLE_SPACE) {
                TransferLog.i("Available space received");
                availableSpace = inStream.readLong();
            } else {
                TransferLog.e("Expected available space message, got " + messageId);
                // -1 is the sentinel for an unexpected id; that id's payload remains unread.
                availableSpace = -1;
            }
            return availableSpace;
        }

        /**
         * Receive the other end's package name.
         *
         * @param inStream The input data stream
         * @return The other end's package name
         */
        protected String receivePeerPackageName(XTMDataInputStream inStream) throws IOException {
            TransferLog.i("Waiting to receive receiver package name message");

            // Returns "" on a wrong id or bad encoding, so comparePackageName then reports a
            // mismatch.
            String peerPackageName = "";
            if (inStream.readInt() == 36) {
                try {
                    peerPackageName = inStream.readUTF();
                } catch (UTFDataFormatException exception) {
                    // Swallow the exception
                }
            }
            return peerPackageName;
        }

        /**
         * Receive the other end's protocol version.
         *
         * @param inStream The input data stream
         * @return The other end's protocol version
         */
        protected String receivePeerProtocolVersion(XTMDataInputStream inStream) throws IOException {
            TransferLog.i("Waiting to receive receiver protocol version message");
            // null means the wrong message id, and "" means the id matched but the payload was
            // malformed. compareTransferVersions throws on null but returns false for "".
            String protocolVersion = null;
            if (inStream.readInt() == Transferable.MSG_PROTOCOL_VERSION) {
                protocolVersion = "";
                try {
                    protocolVersion = inStream.readUTF();
                } catch (UTFDataFormatException exception) {
                    // Swallow the exception
                }
            }
            return protocolVersion;
        }

        /**
         * Wait for the transfer end message from the other end.
         *
         * @param inStream The input data stream
         */
        protected void receiveTransferEnd(XTMDataInputStream inStream) {
            // Every IOException is swallowed, because losing the connection at the end of the
            // transfer is not treated as an error.
            try {
                TransferLog.i("Waiting to receive transfer-end message");
                int messageId = inStream.readInt();
                if (messageId == Transferable.MSG_TRANSFER_END) {
                    TransferLog.i("Transfer-end message received");
                } else {
                    TransferLog.e("Expected transfer-end message, got " + messageId);
                }
            } catch (IOException e) {
                TransferLog.i("Ignored exception while waiting for transfer-end message: " + e);
            }
        }

    }

}
