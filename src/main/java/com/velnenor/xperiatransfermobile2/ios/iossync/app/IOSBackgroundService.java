package com.velnenor.xperiatransfermobile2.ios.iossync.app;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import com.velnenor.xperiatransfer.libxt.ContentInfo;
import com.velnenor.xperiatransfer.libxt.IPhoneBackupHelper;
import com.velnenor.xperiatransfer.libxt.IPhoneBackupInfo;
import com.velnenor.xperiatransfer.libxt.IPhoneContentMerger;
import com.velnenor.xperiatransfer.libxt.IPhoneFileInfo;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.ConversationsMetaData;
import com.velnenor.xperiatransfermobile2.content.IContentInformation;
import com.velnenor.xperiatransfermobile2.content.file.ExtractionInformation;
import com.velnenor.xperiatransfermobile2.content.file.IOSBackupFileManager;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportController;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportListener;
import com.velnenor.xperiatransfermobile2.content.receiver.ios.IOSMediaReceiver;
import com.velnenor.xperiatransfermobile2.ios.backup.music.Track;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ios.iossync.housearrest.IOSDocumentManager;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.util.WakeLockUtil;
import com.velnenor.xperiatransfermobile2.ui.custom.FakedProgressEngine;
import com.velnenor.xperiatransfermobile2.ui.custom.FakedProgressListener;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentProgressListener;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentTypeList;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.ContentMap;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents the background service class that permits the app to run in background.
 */
public class IOSBackgroundService extends Service implements
        CommandCenter.CommandCenterListener, IOSMediaReceiver.IOSMediaListener,
        ImportListener, FakedProgressListener {
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_TOASTS = false;
    private CommandCenter mCommandCenter;
    private IOSContentTypeList mContentTypeList;
    private boolean mSyncCompleted;

    private CopyOnWriteArrayList<IOSBackgroundServiceListener> mListeners = new
            CopyOnWriteArrayList<IOSBackgroundServiceListener>();
    private IOSMediaReceiver mMediaReceiver;
    private File mMusicDir;
    private List<Track> mMusicTracks;
    private ImportController mImportController;
    private Content mCurrentContent;

    private List<IOSMediaReceiver.IOSMediaItem> mVideoList;
    private List<IOSMediaReceiver.IOSMediaItem> mPhotoList;
    private long mBytesReceived;
    private String mBackupDirPath = "";

    private IOSServiceState mState = IOSServiceState.STATE_SPAWNED;

    private IOSBackgroundServiceBinder mLocalBinder = new IOSBackgroundServiceBinder();

    private BroadcastReceiver mFinishedReceiver;

    private Handler mDebugHandler = new Handler();

    private NotificationHandler mNotificationHandler;

    private FakedProgressEngine mBackupProgressEngine = new DataProgressEngine();
    private IPhoneRestoreProcessEngine mRestoreProgressEngine = new IPhoneRestoreProcessEngine();

    private boolean mIsAnalyticsTimerRunning;
    private long mStartTimeAnalytics;

    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                stop();
            }
        }
    };

    /**
     * Initializes a new IOSBackgroundService object.
     */
    public IOSBackgroundService() {
        mContentTypeList = IOSContentTypeList.getInstance();

        mBytesReceived = 0;
        mCommandCenter = CommandCenter.getInstance();

        mStartTimeAnalytics = 0;
        mIsAnalyticsTimerRunning = false;
    }

    /**
     * The IOSBackgroundServiceBinder class is used to return the IOSBackgroundService object when
     * the service is bound to an activity.
     */
    public class IOSBackgroundServiceBinder extends Binder {
        /**
         * Returns the IOSBackgroundService object.
         *
         * @return The IOSBackgroundService object.
         */
        public IOSBackgroundService getService() {
            return IOSBackgroundService.this;
        }
    }

    /**
     * Listener for events from the IOSBackgroundService.
     */
    public interface IOSBackgroundServiceListener {
        /**
         * Called when the backup fetching is complete.
         *
         * @param res The result of the backup fetching
         */
        void onBackupFetchComplete(BackupResult res);

        /**
         * Called when the restore progress is complete.
         *
         * @param success true for success, false otherwise
         */
        void onRestoreComplete(boolean success);

        /**
         * Called when an error while transferring media is detected.
         *
         * @param result the result of the backup fetching
         */
        void onMediaRestoreError(BackupResult result);

        /**
         * Called when an error while transferring music is detected.
         *
         * @param result the result of the backup fetching
         */
        void onMusicRestoreError(BackupResult result);

        /**
         * Called when the Progress Engine has completed.
         */
        void onProgressbarCompleted();

        /**
         * Called when the amount of received bytes is updated during backup fetching.
         *
         * @param totalBytesReceived The amount of received bytes that shall return
         */
        void onBytesReceived(long totalBytesReceived);

        /**
         * Called when an preparing or transfer message is updated.
         *
         * @param messageId The message that shall be returned
         */
        void onTransferCatetoryTypeUpdate(String messageId);

        /**
         * Called when the service object runs out of memory.
         */
        void onOutOfMemory();
    }

    /**
     * Called by the system when the service is started.
     *
     * @param intent  The intent that was used to start the service
     * @param flags   Flags
     * @param startId Start ID
     * @return The start mode, START_NOT_STICKY
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The byte baseline is reset only when the stored progress or byte count is zero, so a
        // restarted service keeps counting from its old baseline during a transfer already in
        // progress.
        if (mCommandCenter.getProgress() == 0 || mCommandCenter.getProgressBytes() == 0) {
            mBackupProgressEngine.reset();
        }

        mBackupProgressEngine.addListener(this);

        if (mFinishedReceiver == null) {
            mFinishedReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, final Intent intent) {
                    stop();
                }
            };

            // Guarded by the null check so the finish receiver is registered only once, matching
            // the single unregister in onDestroy.
            registerReceiver(mFinishedReceiver, new IntentFilter("finish_action"));
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // This registration runs on every start command, unlike the finish receiver, while
        // onDestroy unregisters it once.
        registerReceiver(mUsbReceiver, filter);

        return START_NOT_STICKY;
    }

    /**
     * Called when binding the service.
     *
     * @param intent The intent that was used to bind the service
     * @return An object that implements the IBinder interface
     * @see android.app.Service#onBind(Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    /**
     * Called by the system to notify the service that it is no longer in use and is being removed.
     *
     * @param intent  The Intent that was used to start the service
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        IddManager.sendIfCritical(IddConstants.Event.XT2_ERROR, IddConstants.CriticalTimeActivities
                .SWIPE_FROM_RECENT);

        stop();
    }

    /**
     * Called by the system when the service is no longer used and is being destroyed.
     */
    @Override
    public void onDestroy() {
        mCommandCenter.removeListener(this);
        mBackupProgressEngine.removeListener(this);
        // Both receivers are unregistered without a check, which assumes onStartCommand ran before
        // the service is destroyed.
        unregisterReceiver(mFinishedReceiver);
        unregisterReceiver(mUsbReceiver);

        if (mMediaReceiver != null) {
            mMediaReceiver.removeIOSMediaListener(this);
        }

        cleanBackupFiles();

        WakeLockUtil.releaseWakeLock(this);

        mBackupProgressEngine.pause();
        mRestoreProgressEngine.pause();

        TransferApplication.watch(this);
        super.onDestroy();
    }

    /**
     * Called when the progress is updated; stores it in the CommandCenter.
     *
     * @param progress The new updated progress
     */
    @Override
    public void onProgressUpdate(int progress) {
        CommandCenter.getInstance().setProgress(progress);
    }

    /**
     * Signals to all listeners that the progress bar has completed.
     */
    @Override
    public void onCompleted() {
        for (IOSBackgroundServiceListener l : mListeners) {
            l.onProgressbarCompleted();
        }
    }

    /**
     * Called when the backup fetching is complete.
     *
     * @param result The result of backup fetching
     */
    @Override
    public void onBackupFetched(final BackupResult result) {
        TransferLog.v("result = [" + result + "]");

        if (result == BackupResult.SUCCESS) {
            parseMediaInformation();
        } else {
            onBackupProcessCompleted(result);
        }
    }

    /**
     * Called when the import of a content is done.
     *
     * @param info The imported content
     */
    @Override
    public void onImportDone(final ContentInformation info) {
        importDone(info.getContentType(), BackupResult.SUCCESS);
    }

    /**
     * Callback on import failed.
     */
    @Override
    public void onImportFailed(ContentInformation info) {
        if (info != null) {
            importDone(info.getContentType(), BackupResult.ERROR_OTHER);
        } else {
            onRestoreProcessCompleted(false);
        }
    }

    /**
     * Callback on import on hold.
     */
    @Override
    public void onImportOnHold() {
        restoreNextContentInQueue();
    }

    /**
     * This does not get used here at this point.
     */
    @Override
    public void onImportRestoreProgress() {
        // NOT USED
    }

    /**
     * Nothing to do: an import is only cancelled through stopImport(), after which the activity
     * stops this service.
     */
    @Override
    public void onImportCanceled() {
    }

    /**
     * Called when media is finished moving.
     *
     * @see com.velnenor.xperiatransfermobile2.content.receiver.ios.IOSMediaReceiver
     * .IOSMediaListener
     */
    @Override
    public void onMediaMovedComplete(BackupResult result, int skipped,
        List<String> skippedItemPaths, Content type, long size) {
        TransferLog.v("onMediaMovedComplete, result: " + result);
        IOSContentInformation info = mContentTypeList.get(type);
        info.setSkippedItems(skippedItemPaths);
        info.setRestoreCount(skipped);
        info.updateRestoreTotalBytes(size);
        // Removed storage stops the queue and goes to the listeners instead of completing the
        // content, because later moves would fail too.
        if (result == BackupResult.ERROR_STORAGE_REMOVED) {
            alertErrorDuringMediaTransfer(result);
        } else {
            importDone(type, result);
        }
    }

    @Override
    public void onImageVideoSizeCalculated(long size) {
        ((DataProgressEngine) mBackupProgressEngine).estimateBytesLeft(size);
    }

    /**
     * Called when the parsing of the media information is complete.
     *
     * @see com.velnenor.xperiatransfermobile2.content.receiver.ios.IOSMediaReceiver
     * .IOSMediaListener
     */
    @Override
    //CHECKSTYLE:OFF
    public void onMediaParsedComplete(List<IOSMediaReceiver.IOSMediaItem> mediaItems) {
        //CHECKSTYLE:ON
        TransferLog.v();

        sortMediaByContent(mediaItems);

        // Backup fetching ends only after both media parsing and music parsing have reported;
        // whichever finishes second triggers completion.
        if (mMusicTracks != null){
            onBackupProcessCompleted(BackupResult.SUCCESS);
        }
    }

    /**
     * Called when the parsing of information about music is complete.
     *
     * @see CommandCenter
     * @see com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter
     * .CommandCenterListener
     */
    @Override
    public void onMusicParsedComplete(Pair<BackupResult, List<Track>> pair) {
        TransferLog.d();

        // A null track list becomes empty, so the completion check in onMediaParsedComplete sees
        // music as parsed and later size loops are safe.
        mMusicTracks = pair.second == null ? new ArrayList<Track>() : pair.second;

        if (pair.first != BackupResult.SUCCESS) {
            alertErrorDuringMusicTransfer(pair.first);
        } else if (mPhotoList != null && mVideoList != null) {
            onBackupProcessCompleted(BackupResult.SUCCESS);
        }
    }

    /**
     * Called when the media receiver starts preparing a content category; passed on to the
     * listeners.
     */
    @Override
    public void onPrepareCatetoryTypeUpdate(String categoryType) {
        signalPrepareOrTransferCatetoryType(categoryType);
    }

    private void alertErrorDuringMediaTransfer(BackupResult result) {
        for (IOSBackgroundServiceListener l : mListeners) {
            l.onMediaRestoreError(result);
        }
    }

    private void alertErrorDuringMusicTransfer(BackupResult result) {
        // With no UI listener, a music failure is handled here: music is deselected unless it
        // already finished, and the queue moves on so the restore does not stall.
        if (mListeners.isEmpty()) {
            IOSContentInformation info = mContentTypeList.get(Content.MUSIC);
            if (!info.isRestoreCompleted()) {
                info.setSelectedForTransfer(false);
            }
            restoreNextContentInQueue();
        } else {
            for (IOSBackgroundServiceListener l : mListeners) {
                l.onMusicRestoreError(result);
            }
        }
    }

    /**
     * Called when the transfer of music is complete.
     *
     * @see CommandCenter
     * @see com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter
     * .CommandCenterListener
     */
    @Override
    public void onMusicTransferComplete(BackupResult result) {
        TransferLog.d("result: " + result);

        FileUtil.updateMediaDatabaseForDirectory(this, mMusicDir);

        if (result == BackupResult.SUCCESS) {
            IOSContentInformation info = mContentTypeList.get(Content.MUSIC);
            // A transfer reported as successful is downgraded when any track was skipped or
            // failed, so the final result shows a partial transfer.
            if (info.getSkippedAndFailedItems().size() > 0) {
                result = BackupResult.ERROR_NOT_ALL_FILES_TRANSFERRED;
            }
            importDone(Content.MUSIC, result);
            
        } else {
            boolean result_handled = false;
            // A network error is retried only while the device is still connected; otherwise it is
            // dropped without alerting listeners.
            if (result == BackupResult.ERROR_NETWORK) {
                result_handled = true;
                if (mCommandCenter.isConnected()) {
                    retryTransfer();
                }
            }

            if (!result_handled) {
                // A partial music transfer is marked completed so the queue does not pick music
                // again, then listeners are alerted.
                if (result == BackupResult.ERROR_NOT_ALL_FILES_TRANSFERRED) {
                    mContentTypeList.setRestoreCompleted(Content.MUSIC, result);
                }
                alertErrorDuringMusicTransfer(result);
            }
        }
    }

    @Override
    public void onDocumentsScanned(BackupResult result) {
        if (result == BackupResult.SUCCESS) {
            IOSContentInformation info = mContentTypeList.get(Content.DOCUMENTS);
            if (info != null) {
                info.setCount(IOSDocumentManager.getInstance().getDocumentsCount());
                info.setSize(IOSDocumentManager.getInstance().getDocumentsSize());
                info.setEnabled(info.getCount() > 0);
            }
        }
    }

    /**
     * Called when the transfer of documents is complete.
     */
    @Override
    public void onDocumentsTransferComplete(BackupResult result) {
        importDone(Content.DOCUMENTS, result);
    }

    @Override
    public void onSyncCompleted(BackupResult result) {
        // After a successful sync the backup service starts directly; a failed sync is reported as
        // a failed backup fetch.
        if (result == BackupResult.SUCCESS) {
            mSyncCompleted = true;

            mCommandCenter.startBackupService();
        } else {
            onBackupFetched(result);
        }
    }

    /**
     * Called when bytes is received.
     *
     * @see CommandCenter
     * @see com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter
     * .CommandCenterListener
     */
    @Override
    public void onProgress(double progress) {
        // not used
    }

    /**
     * Called when an unknown state change has occurred.
     *
     * @param oldstate the old state
     * @param newstate the new state
     * @see CommandCenter
     * @see com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter
     * .CommandCenterListener
     */
    @Override
    public void onStateChange(int oldstate, int newstate) {
        // Not used here
    }

    /**
     * Called when an incompatible device is detected.
     *
     * @see CommandCenter
     * @see com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter
     * .CommandCenterListener
     */
    @Override
    public void onDeviceIncompatible() {
        // NOT USED
    }

    /**
     * Called when a device is updated and needs to be reloaded.
     *
     * @see CommandCenter
     * @see com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter
     * .CommandCenterListener
     */
    @Override
    public void onDeviceUpdated() {
        // NOT USED
    }

    /**
     * Called when the pairing has failed.
     *
     * @param result the result, can for example tell about missing drivers
     * @see CommandCenter
     * @see CommandCenter.CommandCenterListener
     */
    @Override
    public void onPairingFailed(CommandCenter.CommandCenterResult result) {
        // NOT USED
    }

    /**
     * Called when the service object runs out of memory.
     */
    @Override
    public void onOutOfMemory() {
        TransferLog.d();

        for (IOSBackgroundServiceListener l : mListeners) {
            l.onOutOfMemory();
        }

        IOSBackgroundService.this.stop();
    }

    /**
     * Continues the transfer from the current state of the service.
     */
    private void resumeTransfer() {
        // The state is read once so a concurrent change cannot start both paths.
        IOSServiceState state = mState; // one-time copy for this method

        if (state == IOSServiceState.STATE_PREPARING_TRANSFER) {
            startBackupFetch();
        } else if (state == IOSServiceState.STATE_RESTORING) {

            resumeRestoreProcess();
        }
    }

    /**
     * Retries transferring, after waiting for a while.
     */
    private void retryTransfer() {
        TransferLog.d("retry transfer");

        try {
            // Waits one second before resuming after a network error; an interrupt only shortens
            // the wait.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // just in case we are interrupted, carry on with the retry anyway.
        }

        resumeTransfer();
    }

    /**
     * Signals to all listeners that the backup fetching is complete.
     */
    private void onBackupProcessCompleted(BackupResult result) {
        TransferLog.d();

        if (result == BackupResult.SUCCESS) {
            processReceivedDataSizes();
            if (Analytics.isEnabled() && mIsAnalyticsTimerRunning) {
                Analytics.getInstance().sendIOSContentInformationData(
                        mContentTypeList.getContentList());

            }

            setServiceState(IOSServiceState.STATE_READY_TO_RESTORE);
        } else {
            // A failed fetch goes back to STATE_SPAWNED so a new fetch can be started from the
            // beginning.
            mState = IOSServiceState.STATE_SPAWNED;
        }

        WakeLockUtil.releaseWakeLock(this);

        for (IOSBackgroundServiceListener l : mListeners) {
            l.onBackupFetchComplete(result);
        }
    }

    /**
     * Signals to all listeners that the restore progress is complete.
     *
     * @param success True for success, false otherwise
     */
    private void onRestoreProcessCompleted(boolean success) {
        TransferLog.d();

        if (success) {
            WakeLockUtil.releaseWakeLock(this);
            mState = IOSServiceState.STATE_FINISHED;
            if (Analytics.isEnabled() && mIsAnalyticsTimerRunning) {
                long time = stopAnalyticsTimer();
                Analytics.getInstance().sendAnalyticsTimerData(time);
            }
        } else {
            // A failed restore goes back to STATE_READY_TO_RESTORE so the restore can be started
            // again.
            mState = IOSServiceState.STATE_READY_TO_RESTORE;
        }

        for (IOSBackgroundServiceListener l : mListeners) {
            l.onRestoreComplete(success);
        }
    }

    /**
     * Signals to all listeners that the amount of received bytes is updated during backup fetching.
     *
     * @param totalBytesReceived The amount of received bytes that will be returned
     */
    private void signalBytesReceivedUpdated(long totalBytesReceived) {
        mCommandCenter.setProgressBytes(totalBytesReceived);
        for (IOSBackgroundServiceListener l : mListeners) {
            l.onBytesReceived(totalBytesReceived);
        }
    }

    /**
     * Signals to the system that the preparing or transfer message is updated.
     *
     * @param type The message to be returned
     */
    private void signalPrepareOrTransferCatetoryType(String type) {
        for (IOSBackgroundServiceListener l : mListeners) {
            l.onTransferCatetoryTypeUpdate(type);
        }
    }

    /**
     * Parsing information about iOS media
     */
    private void parseMediaInformation() {
        if (mMediaReceiver == null) {
            mMediaReceiver = new IOSMediaReceiver(getApplicationContext());
            mMediaReceiver.addIOSMediaListener(this);
        }

        mMediaReceiver.parseMedia();
    }

    /**
     * Processing size of iOS photos and videos
     */
    private void processMediaListSize() {
        long currentSizePhotos = 0;
        long currentSizeVideos = 0;
        TransferLog.d("PHOTOS size: " + mPhotoList.size());
        IOSContentInformation infoPhotos = mContentTypeList.get(Content.PHOTOS);
        infoPhotos.setCount(mPhotoList.size());

        for (IOSMediaReceiver.IOSMediaItem item : mPhotoList) {
            currentSizePhotos += item.fileSize;
        }

        infoPhotos.setSize(currentSizePhotos);

        TransferLog.d("VIDEOS size: " + mVideoList.size());
        IOSContentInformation infoVideos = mContentTypeList.get(Content.VIDEO);
        infoVideos.setCount(mVideoList.size());

        for (IOSMediaReceiver.IOSMediaItem item : mVideoList) {
            currentSizeVideos += item.fileSize;
        }

        infoVideos.setSize(currentSizeVideos);
    }

    /**
     * Iterates through the list of Track and calculates the total size.
     */
    private void processMusicTracksListSize() {
        TransferLog.d();
        long totalSize = 0;
        long totalCount = 0;

        for (Track track : mMusicTracks) {
            totalSize += track.getFileSize();
            totalCount++;
        }

        IOSContentInformation info = mContentTypeList.get(Content.MUSIC);

        // allow extra 5% space
        long sizeNeededFor5PerCentMoreSpace = (long) ((double) totalSize * 1.05);
        mMusicDir = StorageUtils.getMediaStoragePublicDirectory(this, Environment
                .DIRECTORY_MUSIC, sizeNeededFor5PerCentMoreSpace);

        // An empty track list always counts as fitting; otherwise music is disabled and flagged as
        // too big when the free space is below the padded size.
        if (mMusicTracks.isEmpty()
                || StorageUtils.getFreeSpaceByPath(mMusicDir.getPath()) >= sizeNeededFor5PerCentMoreSpace) {
            //set music size
            info.setSize(totalSize);
            //set number of music tracks
            info.setCount(totalCount);
        } else {
            info.setRestoreIsTooBig(true);
            info.setEnabled(false);
        }
    }

    /**
     * Processing sizes related to data received during backup fetching
     */
    private void processReceivedDataSizes() {
        TransferLog.d();

        IOSDevice device = mCommandCenter.getDevice();

        if (device == null) {
            return;
        }

        String backupDirPath = TransferApplication.IOSBackupDirectory + device.getUuid();

        IPhoneBackupInfo b = IPhoneBackupHelper.getBackupInfo(backupDirPath, true);

        if (b == null) {
            return;
        }

        // Media sizes are counted only when both photo and video entries exist in the list, since
        // processMediaListSize reads both.
        if (mContentTypeList.get(Content.PHOTOS) != null && mContentTypeList.get(Content.VIDEO) != null) {
            processMediaListSize();
        }
        processMusicTracksListSize();

        // App domain files are deleted before restoring, so only the device content data stays in
        // the backup directory.
        removeUnusedBackupFiles(backupDirPath, b);

        for (IOSContentInformation info : mContentTypeList.getContentList()) {

            // Documents, music, photos and videos get their counts elsewhere; every other type
            // takes size and count from the backup info.
            if (info.getContentType() != Content.DOCUMENTS && info
                    .getContentType() != Content.MUSIC && info
                    .getContentType() != Content.PHOTOS && info
                    .getContentType() != Content.VIDEO) {

                IPhoneContentMerger.ContentType type = ContentMap
                        .getMergeContentTypeIphone(info.getContentType());
                info.setSize(b.getContentSize(type));
                info.setCount(b.getContentCount(type));

                if (info.getContentType() == Content.CONVERSATIONS) {
                    info.setSmsCount(b.getContentInfoCount(
                                    ContentInfo.ContentInfoType.SMSMessages));
                    info.setMmsCount(b.getContentInfoCount(
                                    ContentInfo.ContentInfoType.MMSMessages));

                }
            }
            // Any content type with a count of zero is disabled, including ones counted elsewhere.
            info.setEnabled(info.getCount() > 0);
        }
    }

    /**
     * Removes app domain files from the current backup
     */
    private void removeUnusedBackupFiles(String backupDirPath, IPhoneBackupInfo b) {
        if (b == null || b.files == null || backupDirPath == null) {
            return;
        }

        for (IPhoneFileInfo i : b.files) {
            if (i.iphoneDomain.contains("AppDomain")) {
                try {
                    new File(backupDirPath, i.backupFilename).delete();
                } catch (NullPointerException e) {
                    TransferLog.e("Tried to delete non existing file " +
                            i.backupFilename);
                }
            }
        }
    }

    public Content getContentBeingRestored() {
        return mCurrentContent;
    }

    /**
     * Adds a listener to the service.
     *
     * @param listener The listener that will be added
     */
    public synchronized void addListener(IOSBackgroundServiceListener listener) {
        // Duplicate and null listeners are ignored, so each listener gets each callback once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void addRestoreProgressListener(IOSContentProgressListener listener) {
        TransferLog.d("Added restore progress listener");

        mRestoreProgressEngine.addProgressListener(listener);
    }

    public void removeRestoreProgressListener(IOSContentProgressListener listener) {
        mRestoreProgressEngine.removeProgressListener(listener);
    }

    /**
     * Returns background progress engine.
     *
     * @see FakedProgressEngine
     */
    public FakedProgressEngine getBackupProgressEngine() {
        return mBackupProgressEngine;
    }

    /**
     * Returns restore progress engine.
     *
     * @see FakedProgressEngine
     */
    public FakedProgressEngine getRestoreProgressEngine() {
        return mRestoreProgressEngine;
    }

    /**
     * Returns photos from IOS backup.
     *
     * @return Photos as a list
     */
    public List<IOSMediaReceiver.IOSMediaItem> getPhotoList() {
        return mPhotoList;
    }

    /**
     * Returns the currently received number of bytes.
     *
     * @return Received bytes
     */
    public long getBytesReceived() {
        return mBytesReceived;
    }

    /**
     * Removes a listener from the service.
     *
     * @param listener The listener to be removed
     */
    public synchronized void removeListener(IOSBackgroundServiceListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }

        // With no listener left, both progress engines pause so no progress work goes on while
        // nothing is shown.
        if (mListeners.isEmpty()) {
            mBackupProgressEngine.pause();
            mRestoreProgressEngine.pause();
        }
    }

    /**
     * Starts to retrieve backup from connected iOS device.
     */
    public void startBackupFetch() {
        TransferLog.d();

        WakeLockUtil.acquireWakeLock(this);

        mCommandCenter.addListener(this);
        mContentTypeList.initialize(getApplicationContext()); // just to be sure..

        IOSDocumentManager.getInstance().clearDocuments();

        IOSDevice device = mCommandCenter.getDevice();

        if (device != null) {
            File secondaryCacheDir = StorageUtils.getSecondaryCacheDir(this);

            IOSBackupFileManager.getInstance().setSecondaryCacheDir(secondaryCacheDir);
            mBackupDirPath = TransferApplication.IOSBackupDirectory + device.getUuid();

            // Clearing these lists resets the parse completion checks in onMediaParsedComplete and
            // onMusicParsedComplete for the new fetch.
            mPhotoList = null;
            mVideoList = null;
            mMusicTracks = null;

            mRestoreProgressEngine.pause();

            // check sync already done
            if (!mSyncCompleted) {
                mCommandCenter.startSync();
            } else {
                // Sync runs once per service instance; a later fetch reuses it and goes straight
                // to the backup step.
                onSyncCompleted(BackupResult.SUCCESS);
            }

            // The state is set after sync is started; a sync that completes at once calls into
            // CommandCenter while the state is still the old one.
            mState = IOSServiceState.STATE_PREPARING_TRANSFER;

            if (Analytics.isEnabled() && !mIsAnalyticsTimerRunning) {
                //Start the UI timer
                mStartTimeAnalytics = System.currentTimeMillis();
                mIsAnalyticsTimerRunning = true;
            }
        } else {
            // With no device the fetch fails at once and is reported as a network error, which
            // resets the state to STATE_SPAWNED.
            onBackupProcessCompleted(BackupResult.ERROR_NETWORK);
        }
    }

    /**
     * Starts restore process.
     */
    public void resumeRestoreProcess() {
        WakeLockUtil.acquireWakeLock(this);

        // The controller is created and prepared only once, so a resume after a network retry
        // keeps the same import session and selection.
        if (mImportController == null) {
            mImportController = new ImportController(getApplicationContext(), null);
            mImportController.addImportListener(this);
            prepareImport();
        }

        if (Analytics.isEnabled() && !mIsAnalyticsTimerRunning) {
            //Start the UI timer
            mStartTimeAnalytics = System.currentTimeMillis();
            mIsAnalyticsTimerRunning = true;
        }

        // The state has to be STATE_RESTORING before the queue is driven, or
        // restoreNextContentInQueue returns without starting anything.
        mState = IOSServiceState.STATE_RESTORING;
        mBackupProgressEngine.pause();
        restoreNextContentInQueue();
    }

    private void prepareImport() {
        List<IContentInformation> contentInfoList = new ArrayList<>(mContentTypeList
                .getSelectedContentList());
        IContentInformation[] contentInfoArray = new IContentInformation[contentInfoList.size()];

        mImportController.prepareForImport(contentInfoList.toArray(contentInfoArray));
    }

    /**
     * Stops transfer process.
     */
    public void stopImport() {
        if (mImportController != null) {
            mImportController.stopImportContent();
        }
    }

    /**
     * Returns the state of this service. E.g. preparing or restoring.
     *
     * @return the state of this service
     */
    public IOSServiceState getState() {
        return mState;
    }

    /**
     * Sets the current state of this service.
     *
     * @param state the new state of this service
     */
    public void setServiceState(IOSServiceState state) {
        mState = state;
    }

    /**
     * Sorting by content media items
     *
     * @param mediaItems List of media items
     */
    private void sortMediaByContent(List<IOSMediaReceiver.IOSMediaItem> mediaItems) {
        mPhotoList = new ArrayList<>();
        mVideoList = new ArrayList<>();

        if (mediaItems != null) {
            for (IOSMediaReceiver.IOSMediaItem item : mediaItems) {
                switch (item.contentType) {
                    case PHOTOS:
                        mPhotoList.add(item);
                        break;
                    case VIDEO:
                        mVideoList.add(item);
                        break;
                    default:
                        // unknown media type
                        break;
                }
            }
        }
    }

    /**
     * Triggers a forced cleaning of backup files in the secondary cache.
     */
    private void cleanBackupFiles() {
        if (XTConstants.CLEAR_BACKUP_DATA_IOS) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Clearing runs on a new thread but is locked on the service, so it cannot
                    // overlap with restoreNextContentInQueue, which locks the same object.
                    synchronized (IOSBackgroundService.this) {
                        IOSBackupFileManager.getInstance().clearBackupContents();
                    }
                }
            };

            Thread cleaningThread = new Thread(r);
            cleaningThread.start();
        }
    }

    /**
     * Cleans downloaded files if there is no more data to transfer left
     * including media.
     */
    private void cleanBackupIfPossible() {
        boolean nothingLeft = true;
        for (IOSContentInformation info : mContentTypeList.getContentList()) {
            // Music is copied from the device, not from the backup, so it does not delay deleting
            // backup files.
            if (info.getContentType() != Content.MUSIC) {
                if (!info.isRestoreCompleted()) {
                    nothingLeft = false;
                }
            }
        }
        if (nothingLeft) {
            cleanBackupFiles();
        }
    }

    private void startMusicTransfer() {
        TransferLog.d();

        mCommandCenter.startTransferService(mMusicTracks, mMusicDir);
    }

    /**
     * Stops the restore process for the specified content.
     *
     * @param content Specifies content for import.
     * @param result  The result of the backup fetching
     */
    private void importDone(Content content, BackupResult result) {
        TransferLog.v("content = [" + content + "], result = [" + result + "]");

        IOSContentInformation info;

        // The combined contacts and call log import completes both entries, and the lookup below
        // then uses the combined key.
        if (content == Content.CONTACTS_AND_CALL_LOG) {
            mContentTypeList.setRestoreCompleted(Content.CONTACTS, result);
            mContentTypeList.setRestoreCompleted(Content.CALL_LOG, result);
        } else {
            mContentTypeList.setRestoreCompleted(content, result);
        }

        info = mContentTypeList.get(content);

        // Documents and media update their restored bytes through their own callbacks; here only
        // other content is credited, and only its full size on success.
        if (info != null && !content.isDocumentContent()
                && !content.isMediaContent()) {
            if (result.equals(BackupResult.SUCCESS)) {
                info.updateRestoreTotalBytes(info.getSize());
            }
        }

        // Each finished content moves the queue forward, so every import callback path has to end
        // here or in restoreNextContentInQueue.
        restoreNextContentInQueue();
    }

    private synchronized void restoreNextContentInQueue() {
        TransferLog.d();

        // Remove backup files that are no longer needed
        cleanBackupIfPossible();

        // When every content type is done, completion is signalled and the state becomes
        // STATE_FINISHED, so the state check below returns before any further content is picked.
        if (mContentTypeList.isRestoreCompleted()) {
            mCurrentContent = null;
            onRestoreProcessCompleted(true);
        }

        // A restore started before a failure, stop or finish does not continue: only
        // STATE_RESTORING lets the next content start.
        if (mState != IOSServiceState.STATE_RESTORING) {
            TransferLog.d("stop restoring");

            return;
        }

        if (Analytics.isEnabled()) {
            if (!mIsAnalyticsTimerRunning) {
                TransferLog.d("timer should have been running!!!");
            }
        }

        final List<IOSContentInformation> contentList = mContentTypeList.getContentList();
        IOSContentInformation info = null;
        // Contents are restored one at a time in list order; the first entry whose mustRestore()
        // is true is chosen.
        for (IOSContentInformation i : contentList) {
            if (i.mustRestore()) {
                info = i;
                break;
            }
        }

        // A null mCurrentContent tells the restore progress engine that nothing is currently being
        // restored.
        mCurrentContent = info != null ? info.getContentType() : null;

        mRestoreProgressEngine.setCurrentContentWithFakedProgress(mCurrentContent);

        if (info != null) {
            TransferLog.d("restore " + mCurrentContent);

            signalPrepareOrTransferCatetoryType(mCurrentContent.toString());
            info.setRestoreStarted();
            // Photos and videos are moved from the parsed lists, so mPhotoList, mVideoList and
            // mMediaReceiver must already be set from a successful backup parse.
            if (mCurrentContent == Content.PHOTOS || mCurrentContent == Content.VIDEO) {
                mMediaReceiver.moveMediaToExternalStoragePublicPicture(mCurrentContent == Content
                        .PHOTOS ? mPhotoList : mVideoList, mCurrentContent);
            } else if (mCurrentContent == Content.MUSIC) {
                // Music is copied from the connected device, not from the backup, so nothing
                // starts while it is disconnected and this content stays pending.
                if (mCommandCenter.isConnected()) {
                    startMusicTransfer();
                }
            } else if (mCurrentContent == Content.DOCUMENTS) {
                mCommandCenter.startDocumentsTransfer();
            } else {
                // All other content types are imported by the ImportController from the backup
                // directory set in startBackupFetch.
                ExtractionInformation extractInfo = new ExtractionInformation(new File(
                        mBackupDirPath), -1);
                ContentInformation contentInfo = new ContentInformation(mCurrentContent);
                // Conversations carry separate SMS and MMS counts, taken from the backup info in
                // processReceivedDataSizes.
                if (mCurrentContent == Content.CONVERSATIONS) {
                    // TODO: sort this out in IContentInformation or somewhere else
                    ConversationsMetaData metaData = (ConversationsMetaData) contentInfo
                            .getMetaData();
                    metaData.setSmsCount(info.getSmsCount());
                    metaData.setMmsCount(info.getMmsCount());
                }
                contentInfo.updateExtractionInfo(extractInfo);
                mImportController.importContent(contentInfo);
            }
        }
    }

    public void startForeGroundInPreparingState() {
        mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
        Notification notification = mNotificationHandler.getCurrentNotification();

        if (notification != null) {
            startForeground(mNotificationHandler.getCurrentNotificationId(), notification);
        }
    }

    /**
     * Stops the background service and hides notifications.
     */
    public void stop() {
        TransferLog.d("stop backup engine and service");

        mIsAnalyticsTimerRunning = false;

        // STATE_UNKNOWN stops the restore queue at its next state check.
        mState = IOSServiceState.STATE_UNKNOWN;
        mCommandCenter.removeListener(this);
        mCommandCenter.stopBackupService();

        // The handler is taken here too, since a cable pulled before startForeGroundInPreparingState
        // also stops the service.
        NotificationHandler.getInstance(getApplicationContext())
                .hideNotification(NotificationHandler.NotificationType.TYPE_IOS);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Calculates how many bytes that has been received.
     */
    private class DataProgressEngine extends FakedProgressEngine {
        /**
         * Assumed number of bytes left to receive if we don't know.
         */
        private static final double BYTES_LEFT_TO_RECEIVE = 500e6;

        private long mBytesReceivedAtStart;
        private double mBytesLeft = BYTES_LEFT_TO_RECEIVE;

        private void estimateBytesLeft(long size) {
            // The parsed photo and video size is added to the fixed 500 MB allowance rather than
            // replacing it, so the estimate never drops below 500 MB. Example: 200e6 bytes of
            // media gives mBytesLeft of 700e6.
            mBytesLeft = size + BYTES_LEFT_TO_RECEIVE;
        }

        @Override
        public void reset() {
            // Progress is measured from the CommandCenter byte total at reset time, so bytes
            // received before the reset are not counted.
            mBytesReceivedAtStart = mCommandCenter.getTotalBytesReceived();
        }

        @Override
        protected void updateProgress() {
            long currTotalBytes = mCommandCenter.getTotalBytesReceived();
            long bytesReceivedSinceStart = currTotalBytes - mBytesReceivedAtStart;

            TransferLog.d("received " + bytesReceivedSinceStart / 1024 + "K");

            // value from 0.0 - 1.0 how much of total that has been received
            double unfiltered = bytesReceivedSinceStart / (mBytesLeft + bytesReceivedSinceStart);

            final double firstStepThreshold = 0.005;
            final double firstStepProgress = 0.05;
            // progress unfiltered divided between the first step and the rest
            double normalizedProgress = unfiltered < firstStepThreshold ?
                    unfiltered * firstStepProgress / firstStepThreshold :
                    (unfiltered - firstStepThreshold) * 0.995 + firstStepProgress;

            mBytesReceived = bytesReceivedSinceStart;

            signalBytesReceivedUpdated(mBytesReceived);

            // Progress is reported on a 0 to 1000 scale, so 0.5425 becomes 542.
            setProgress((int) (normalizedProgress * 1000.0));
        }
    }

    /**
     * Stops the analytics recording.
     *
     * @return The recorded time.
     */
    private long stopAnalyticsTimer() {

        mIsAnalyticsTimerRunning = false;
        // Elapsed time in milliseconds since the timer was started in startBackupFetch or
        // resumeRestoreProcess.
        return System.currentTimeMillis() - mStartTimeAnalytics;
    }
}
