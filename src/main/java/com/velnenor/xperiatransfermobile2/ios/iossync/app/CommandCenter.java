/*
 * Process-wide singleton that coordinates one connected iOS device for the transfer app and fans
 * its events out to registered CommandCenterListeners. It receives attach, detach and pairing
 * events and device info from IOSSyncHelper, backup and music parsing results from
 * IOSBackupHelper, and transfer progress from BackupEngine2. A small state machine moves from
 * STATE_INITIAL to STATE_SYNC_FINISHED once device info arrives, to STATE_APPS while startSync
 * fetches the app list, and back to STATE_SYNC_FINISHED when it arrives. setSyncHelper and
 * setBackupHelper must be called first, because progressState resets to the initial state while
 * either is null. Backup, documents and music operations each run on a new thread with a fresh
 * BackupEngine2 kept in mBe2, and per-content counts go into the shared IOSContentTypeList.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.app;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.file.IOSBackupFileManager;
import com.velnenor.xperiatransfermobile2.ios.backup.Backups;
import com.velnenor.xperiatransfermobile2.ios.backup.app.App;
import com.velnenor.xperiatransfermobile2.ios.backup.music.MusicParser;
import com.velnenor.xperiatransfermobile2.ios.backup.music.Track;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupEngine2;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.MobileBackup2;
import com.velnenor.xperiatransfermobile2.ios.iossync.housearrest.HouseArrest;
import com.velnenor.xperiatransfermobile2.ios.iossync.housearrest.IOSDocumentFile;
import com.velnenor.xperiatransfermobile2.ios.iossync.housearrest.IOSDocumentManager;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.Lockdown;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDeviceUSB;
import com.velnenor.xperiatransfermobile2.ios.iossync.notification.NotificationProxy;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentTypeList;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance implements all five callback interfaces, so every event source reports here; most
 * signal methods are synchronized on this instance so the listener list is not changed while being
 * iterated.
 */
public class CommandCenter implements
		IOSSyncHelper.IOSSyncHelperDeviceListener, IOSSyncHelper.IOSSyncHelperListener,
		IOSBackupHelper.Callback, NotificationProxy.NotificationProxyListener,
		BackupEngine2.BackupEngine2Listener {
	private static final boolean DEBUG = false;

	/**
	 * isPaired treats any state other than STATE_INITIAL as paired.
	 */
	public static final int STATE_INITIAL = 1;
	public static final int STATE_SYNC_FINISHED = 2;
	public static final int STATE_FINISHED = 3;
	public static final int STATE_APPS = 4;

	/**
	 * Milliseconds a reconnecting USB device is given to come back before it is treated as
	 * detached.
	 */
	private static final int RECONNECT_TIMEOUT = 30 * 1000;

	private static CommandCenter mInstance = null;

	private IOSBackupHelper mBackupHelper;
	private BackupEngine2 mBe2;
	private IOSDevice mDevice;
	private String mDeviceName;
	/**
	 * Set by signalDeviceIncompatible and cleared on every attach or detach event.
	 */
	private boolean mDeviceIncompatible = false;
	private List<App> mApps;
	private NotificationProxy mNotificationProxy;
	/**
	 * Duplicates and null are rejected by addListener.
	 */
	private List<CommandCenterListener> mListeners = new ArrayList<CommandCenterListener>();
	public enum CommandCenterResult {
		ERROR_PASSWORD_PROTECTED, ERROR_PAIRING_FAILURE, SUCCESS
	}
	/**
	 * These defaults stay in place when the device reports a null or empty product type or device
	 * class.
	 */
	private String mProductType = "iPhone";
	private String mDeviceClass = "iPhone";
	private String mProductVersion;
	/**
	 * Major version parsed from mProductVersion by setProductVersion, for example 12 from
	 * "12.4.1".
	 */
	private int mProductVersionInt;
	private int mState = STATE_INITIAL;
	private IOSSyncHelper mSyncHelper;
	/**
	 * True from startSync until the app list result arrives; if the device is reset while it is
	 * set, setStateToInitial reports the interrupted sync as ERROR_NETWORK.
	 */
	private boolean mSyncInProgress;
	private int mDeviceVersion;
	private IOSContentTypeList mContentList = IOSContentTypeList.getInstance();
	/**
	 * Keybags keyed by device UUID, kept in memory only; setStateToInitial does not clear them.
	 */
	private HashMap<String, NSObject> mEscrowBags = new HashMap<String, NSObject>();

	private int mProgress = 0;
	private long mProgressBytes = 0;
	/**
	 * Posted by onDeviceDetached when the current device is reconnecting, and removed by setDevice
	 * and onDestroy, so a device that returns within the timeout cancels the pending detach.
	 */
	private Runnable mReconnectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			// This runs on the handler's thread after the delay. The device is detached whether or
			// not pairing has moved the state away from STATE_INITIAL.
			boolean paired = isPaired();
			if (mDevice != null && mDevice instanceof IOSDeviceUSB) {
				TransferLog.d("Reconnect timeout, detach mDevice. paired = " + paired);
				((IOSDeviceUSB) mDevice).setReconnecting(false);
				onDeviceDetached(mDevice);
			}
		}
	};
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the singleton, so
	 * getInstance must first be called on a thread that has a Looper.
	 */
	private Handler mDeviceReconnectHandler = new Handler();

	private CommandCenter() {
	}

   /**
    * Synchronized so concurrent first calls create only one instance.
    */
   public static synchronized CommandCenter getInstance() {
   		if (mInstance == null) {
	        mInstance = new CommandCenter();
       	}

		return mInstance;
	}

	private synchronized void signalDeviceUpdated() {
		TransferLog.d();
		for (CommandCenterListener listener : mListeners) {
			listener.onDeviceUpdated();
		}
	}

	private synchronized void signalPairingError(
			CommandCenterResult errorReason) {
		TransferLog.d("result = [" + errorReason + "]");
		for (CommandCenterListener listener : mListeners) {
			listener.onPairingFailed(errorReason);
		}
	}

	private synchronized void signalBackupFetched(BackupResult result) {
		for (CommandCenterListener listener : mListeners) {
			listener.onBackupFetched(result);
		}
	}

	private synchronized void signalDocumentsTransferComplete(BackupResult result) {
		for (CommandCenterListener listener : mListeners) {
			listener.onDocumentsTransferComplete(result);
		}
	}

	private synchronized void signalDocumentsScanned(BackupResult result) {
		TransferLog.d("result = [" + result + "]");
		for (CommandCenterListener listener : mListeners) {
			listener.onDocumentsScanned(result);
		}
		// Scanned documents are also reported as a fetched backup, so listeners waiting on either
		// callback are told.
		signalBackupFetched(result);
	}

	private synchronized void signalStateChange(int oldState, int newState) {
		TransferLog.d("oldState = [" + oldState + "], newState = [" +
				newState + "]");
		for (CommandCenterListener listener : mListeners) {
			listener.onStateChange(oldState, newState);
		}
	}

	/**
	 * Advances the state machine: STATE_INITIAL and STATE_APPS both move to STATE_SYNC_FINISHED,
	 * and only the STATE_APPS case finishes a sync. For example, after startSync sets STATE_APPS,
	 * a successful onAppList lands here, moves to STATE_SYNC_FINISHED and signals
	 * onSyncCompleted(SUCCESS). In other states nothing happens.
	 */
	private void progressState() {
		if (mDevice != null && mSyncHelper != null && mBackupHelper != null) {
			TransferLog.d();
			switch (mState) {
			case STATE_INITIAL:
				setState(STATE_SYNC_FINISHED, false);
				break;
			case STATE_APPS:
				setState(STATE_SYNC_FINISHED, false);
				// Cleared before signalling so a later reset does not also report ERROR_NETWORK
				// for a sync that already finished.
				mSyncInProgress = false;
				signalSyncCompleted(BackupResult.SUCCESS);
				break;
			}
		} else {
			// A missing device or helper means the state cannot advance, so everything is dropped
			// back to the initial state.
			TransferLog.e("Error in state change, mDevice: " + mDevice
					+ " mSyncHelper: " + mSyncHelper);
			reset();
		}
	}

	private void reset() {
		TransferLog.i();
		setStateToInitial();
	}

	private synchronized void signalSyncCompleted(BackupResult result) {
		TransferLog.d("result = [" + result + "]");
		for (CommandCenterListener listener : mListeners) {
			listener.onSyncCompleted(result);
		}
	}

	public synchronized void addListener(
			CommandCenterListener listener) {
		if (listener == null) {
			return;
		}
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/**
	 * Creates an empty list on first use so callers never get null.
	 */
	public List<App> getAppList() {
		if (null == mApps) {
			mApps = new ArrayList<App>();
		}
		return mApps;
	}

	/**
	 * prePath is appended to the files directory as a string, so it must begin with a separator.
	 * Only immediate subdirectories are returned, as absolute paths; for prePath "/backup"
	 * containing folders a and b plus a file, the result holds ".../files/backup/a" and
	 * ".../files/backup/b". A missing directory gives an empty list because listFiles returns
	 * null.
	 */
	public ArrayList<String> getBackupDirs(Context context, String prePath) {
		ArrayList<String> list = new ArrayList<String>();

		File file = new File(context.getFilesDir() + prePath);

		File[] subFile = file.listFiles();

		if (subFile != null) {
			for (File value : subFile) {
				if (value.isDirectory()) {
					list.add(value.getAbsolutePath());
				}
			}
		}
		return list;
	}

	public IOSBackupHelper getBackupHelper() {
		return mBackupHelper;
	}

	public IOSDevice getDevice() {
		return mDevice;
	}

	public String getDeviceClass() {
		return mDeviceClass;
	}

	/**
	 * Requires setSyncHelper to have been called; setDevice relies on this.
	 */
	public IOSSyncHelper.DeviceInfo getDeviceInfo() {
		return mSyncHelper.getDeviceInfo(mDevice);
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public int getDeviceVersion() {
		return mDeviceVersion;
	}

	/**
	 * Returns null when no keybag was stored for the UUID.
	 */
	public NSObject getEscrowBag(String deviceUuid) {
		TransferLog.secureLog("deviceKey = [" + deviceUuid + "]");
		return mEscrowBags.get(deviceUuid);
	}

	public String getProductType() {
		return mProductType;
	}

	public String getProductVersion() {
		return mProductVersion;
	}

	public int getProductVersionInt() {
		return mProductVersionInt;
	}

	public int getProgress() {
		return mProgress;
	}

	public long getProgressBytes() {
		return mProgressBytes;
	}

	public int getState() {
		return mState;
	}

	public IOSSyncHelper getSyncHelper() {
		return mSyncHelper;
	}

	/**
	 * Returns 0 until a sync helper is set.
	 */
	public long getTotalBytesReceived() {
		long ret = 0;
		if (mSyncHelper != null) {
			ret = mSyncHelper.getSocketManager().getTotalBytesReceived();
		}
		return ret;
	}

	public boolean isConnected() {
		return mDevice != null;
	}

	public boolean isDeviceIncompatible() {
		return mDeviceIncompatible;
	}

	public boolean isPaired() {
		return mState != STATE_INITIAL;
	}

	@Override
	public void onAppList(IOSSyncHelper.DeviceInfo info, List<App> apps, BackupResult backupResult) {
		TransferLog.d();
		// A null app list is replaced by an empty one so getAppList never returns null.
		mApps = apps;
		if (null == mApps) {
			mApps = new ArrayList<App>();
		}
		if (backupResult == BackupResult.SUCCESS) {
			// Success goes through progressState, which ends the sync only when the state is still
			// STATE_APPS.
			progressState();
		} else {
			// The flag is cleared before the reset, so setStateToInitial does not emit
			// ERROR_NETWORK and only the real result is signalled here.
			mSyncInProgress = false;
			reset();
			signalSyncCompleted(backupResult);
		}
	}

	@Override
	public void onBackupComplete(BackupResult result) {
		TransferLog.d("onBackupComplete, result: " + result);
		signalDocumentsScanned(result);
	}

	/**
	 * Called with the device's properties; null info means the device could not be read.
	 */
	@Override
	public void onBasicInfo(IOSSyncHelper.DeviceInfo deviceInfo) {
		TransferLog.d();
		if (null == deviceInfo) {
			// Reset only if no device is set any more.
			if (mDevice == null) {
				reset();
			}
			return;
		}
		// Not forced, so info for a non-USB device does not replace a connected USB device.
		setDevice(deviceInfo.mDevice, false);

		// This is just to have all device specific data cleared
		if (mDevice == deviceInfo.mDevice && XTConstants.CLEAR_BACKUP_DATA_IOS) {
			Runnable clearData = new Runnable() {

				@Override
				public void run() {
					if ((mDevice != null) && (mDevice.getUuid() != null)) {
						FileUtil.clearDirectoryContent(TransferApplication.IOSBackupDirectory, mDevice.getUuid());
						IOSBackupFileManager.getInstance().setDeviceUuid(mDevice.getUuid());
					}
				}
			};

			Thread clearDataThread = new Thread(clearData);
			clearDataThread.start();
		}
		// Moves STATE_INITIAL to STATE_SYNC_FINISHED, marking the device as paired.
		progressState();
	}

	/**
	 * Stops the device and reports any interrupted sync, then stops notifications, cancels a
	 * pending reconnect timeout and closes the sync helper; mSyncHelper must already be set.
	 */
	public void onDestroy() {
		TransferLog.i();
		setStateToInitial();
		if (mNotificationProxy != null) {
			mNotificationProxy.stopNotificationListener();
			mNotificationProxy = null;
		}
		mDeviceReconnectHandler.removeCallbacks(mReconnectTimeoutTask);
		mSyncHelper.close();
	}

	@Override
	public void onDeviceAttached(IOSDevice device) {
		TransferLog.d();
		mDeviceIncompatible = false;
		// Not forced, so a USB connection keeps precedence over a newly attached device of another
		// type.
		setDevice(device, false);
	}

	@Override
	public void onDeviceConnectionFailure() {
		signalPairingError(CommandCenterResult.ERROR_PAIRING_FAILURE);
	}

	@Override
	public synchronized void onDeviceDetached(IOSDevice device) {
		mDeviceIncompatible = false;
		TransferLog.d();
		// Any other detach, including one for a device other than mDevice, resets the whole state.
		if (device == mDevice && device.isReconnecting()) {
			// The device may come back shortly, so delay the detach.
			TransferLog.d("device is reconnecting, delay detach");
			// When the timeout fires it clears the reconnecting flag and calls this method again,
			// which then takes the reset branch.
			mDeviceReconnectHandler.postDelayed(mReconnectTimeoutTask, RECONNECT_TIMEOUT);
		} else {
			setStateToInitial();
		}
	}

	@Override
	public void onDeviceIsPasswordProtected(IOSDevice device) {
		signalPairingError(CommandCenterResult.ERROR_PASSWORD_PROTECTED);
	}

    @Override
    public void onDeviceListChanged() {
        //Do nothing
    }

	@Override
	public void onDocumentsTransferFileTransferFailed(IOSDocumentFile document) {
		// Records the failed document by name and adds its size to the failed total.
		IOSContentInformation iosContentInformation = mContentList.get(Content.DOCUMENTS);
		iosContentInformation.addFailedItem(document.getIOSFileName());
		iosContentInformation.addFailedSize(document.getFileSize());
	}

	@Override
	public void onDocumentsTransferFileTransferred(long size) {
		TransferLog.d("onDocumentsTransferFileTransferred : " + size);
		IOSContentInformation iosContentInformation = mContentList.get(Content.DOCUMENTS);
		// Each transferred document adds one to the restore count and its size to the restored
		// bytes; nothing is recorded when no DOCUMENTS entry exists.
		if (iosContentInformation != null) {
			iosContentInformation.setRestoreCount(iosContentInformation.getRestoreCount() + 1);
			iosContentInformation.updateRestoreTotalBytes(size);
		}
	}

    @Override
	public void onInforPlistCompleted(String result) {

	}

	@Override
	public void onImageVideoSizeCalculated(long iosPhotoSize) {
		for (CommandCenterListener listener : mListeners) {
			listener.onImageVideoSizeCalculated(iosPhotoSize);
		}
	}

	@Override
	public synchronized void onMusicTransferComplete(BackupResult result) {
		for (CommandCenterListener listener : mListeners) {
			listener.onMusicTransferComplete(result);
		}
	}

	@Override
	public void onMusicTransferFileTransferFailed(Track track) {
		IOSContentInformation iosContentInformation = mContentList.get(Content.MUSIC);
		iosContentInformation.addFailedItem(track.getArtist() + " - "
				+ track.getTitle());
		iosContentInformation.addFailedSize(track.getFileSize());
		// A total of zero would divide by zero, so progress is reported as 0 instead.
		double percentage = iosContentInformation.getCount() == 0 ? 0
				: iosContentInformation.getRestoreCount() * 100.0 / iosContentInformation
						.getCount();
		TransferLog.d("onMusicTransferFileFailed: " + iosContentInformation.getRestoreCount()
				+ "/" + iosContentInformation.getCount() + ", " + percentage + "%");
		iosContentInformation.setRestoreProgress(percentage);
	}

	@Override
	public void onMusicTransferFileTransferred(long size) {
		IOSContentInformation iosContentInformation = mContentList.get(Content.MUSIC);
		iosContentInformation.setRestoreCount(iosContentInformation.getRestoreCount() + 1);
		double percentage = iosContentInformation.getCount() == 0 ? 0
				: iosContentInformation.getRestoreCount() * 100.0 / iosContentInformation
						.getCount();
		TransferLog.d("onMusicTransferFileTransferred: "
				+ iosContentInformation.getRestoreCount() + "/"
				+ iosContentInformation.getCount() + ", " + percentage + "%");
		iosContentInformation.setRestoreProgress(percentage);
		iosContentInformation.updateRestoreTotalBytes(size);
	}

	@Override
	public void onNotification(String notification) {
		TransferLog.i("event = [" + notification + "]");
	}

	@Override
	public synchronized void onOutOfMemory() {
		TransferLog.d();
		for (CommandCenterListener listener : mListeners) {
			listener.onOutOfMemory();
		}
	}

	@Override
	public void onParsedBackups(final List<Backups.Backup> backups) {
		progressState();
	}

	@Override
	public void onParsedMusic(MusicParser parser) {
		IOSContentInformation iosContentInformation = mContentList.get(Content.MUSIC);
		ArrayList<String> skippedTracks = new ArrayList<String>();
		long skippedSize = 0;
		for (Track track : parser.getSkippedTracks()) {
			skippedSize += track.getFileSize();
			skippedTracks.add(track.getArtist() + " - " + track.getTitle());
		}
		iosContentInformation.setSkippedItems(skippedTracks);
		iosContentInformation.setSkippedCount(skippedTracks.size());
		iosContentInformation.setSkippedSize(skippedSize);
	}

	@Override
	public void onProgress(double percents) {
		signalProgress(percents);
	}

	/**
	 * The path is the media library directory followed by the device UUID; parsing runs in the
	 * backup helper, which must already be set, and returns false when no device is connected.
	 */
	public boolean parseMusic() {
		boolean parsed = false;
		if (getDevice() != null) {
			String backupPath = TransferApplication.IOSMediaLibraryDirectory + getDevice().getUuid();
			if (!backupPath.isEmpty()) {
				mBackupHelper.parseMusic(backupPath);
				parsed = true;
			}
		}
		return parsed;
	}

	/**
	 * Only USB devices can be re-paired; other connections are left alone.
	 */
	public void rePairConnectedUsbDevice() {
		if (mDevice != null && mDevice instanceof IOSDeviceUSB) {
			((IOSDeviceUSB) mDevice).rePair();
		}
	}

	public synchronized void removeListener(CommandCenterListener listener) {
		if (listener != null) {
			mListeners.remove(listener);
		}
	}

	public void setBackupHelper(IOSBackupHelper backupHelper) {
		mBackupHelper = backupHelper;
		// Registers this instance so backup parsing results arrive through the
		// IOSBackupHelper.Callback methods.
		mBackupHelper.addCallback(this);
	}

	/**
	 * force bypasses the USB precedence rule: with a USB device connected, a non-USB device passed
	 * with force false is ignored and no update is signalled. A null device is always accepted and
	 * clears mDevice. Name, product type and class are overwritten only by non-null values, and
	 * type and class also only by non-empty ones.
	 */
	public synchronized void setDevice(IOSDevice device, boolean force) {
		TransferLog.d("type = " + (device == null ? "null" : device.getClass().getName()));
		if (!force && mDevice != null && mDevice instanceof IOSDeviceUSB
				&& device != null && !(device instanceof IOSDeviceUSB)) {
			// A USB connection takes precedence over other connection types
			TransferLog.d("ignored; already connected via USB");
			return;
		}
		// Any accepted device, including a returning one, cancels a pending reconnect detach.
		mDeviceReconnectHandler.removeCallbacks(mReconnectTimeoutTask);
		mDevice = device;
		if (device != null) {
			IOSSyncHelper.DeviceInfo deviceInfo = getDeviceInfo();
			if (deviceInfo != null && deviceInfo.mDeviceProperties != null) {
				String deviceName = deviceInfo.mDeviceProperties
						.getDeviceName();
				if (deviceName != null) {
					mDeviceName = deviceName;
				}
				String productType = deviceInfo.mDeviceProperties
						.getProductType();
				String deviceClass = deviceInfo.mDeviceProperties
						.getDeviceClass();
				if (productType != null && !productType.isEmpty()) {
					mProductType = productType;
				}
				if (deviceClass != null && !deviceClass.isEmpty()) {
					mDeviceClass = deviceClass;
				}
				setProductVersion(deviceInfo.mDeviceProperties.
						getProductVersion());
				IddManager.addIddDataSenderInfo(deviceInfo.mDeviceProperties);
				TransferLog.secureLog(deviceInfo.mDeviceProperties.toString());
			}
		}
		// Signalled even when the device was cleared to null.
		signalDeviceUpdated();
	}

	public void setEscrowBag(String deviceUuid, NSObject keybag) {
		TransferLog.secureLog("deviceUuid = [" + deviceUuid + "]");
		mEscrowBags.put(deviceUuid, keybag);
	}

	/**
	 * Keeps the text before the first dot as the major version. A version with no dot makes
	 * indexOf return -1 so substring throws, and non-numeric text fails parsing; both fall back to
	 * IOSDevice.IOS_5. Null or empty input leaves both fields unchanged.
	 */
	public void setProductVersion(String productVersion) {
		if (!TextUtils.isEmpty(productVersion)) {
			mProductVersion = productVersion;

			try {
				mProductVersionInt = Integer.parseInt(productVersion.
					substring(0, productVersion.indexOf('.')));
			} catch (Exception e) {
				// just for sure, default set to iOS5. 

				mProductVersionInt = IOSDevice.IOS_5;
			}

			TransferLog.i("productVersion = " + productVersion);
			TransferLog.i("productVersionInt = " + mProductVersionInt);
		}
	}

	public void setProgress(int progress) {
		mProgress = progress;
	}

	public void setProgressBytes(long progressBytes) {
		mProgressBytes = progressBytes;
	}

	/**
	 * Stops the device and clears it, then forces an initial-state notification even when the
	 * state was already initial.
	 */
	public void setStateToInitial() {
		if (mDevice != null) {
			mDevice.stop();
		}
		mDevice = null;
		mDeviceName = null;
		setState(STATE_INITIAL, true);
		if (mSyncInProgress) {
			// Sync was interrupted before it finished
			mSyncInProgress = false;
			signalSyncCompleted(BackupResult.ERROR_NETWORK);
		}
	}

	/**
	 * Registers for both listener types, then re-announces the current state with a forced
	 * notification so listeners learn it immediately.
	 */
	public void setSyncHelper(IOSSyncHelper syncHelper) {
		mSyncHelper = syncHelper;
		mSyncHelper.addListener(this);
		mSyncHelper.addDeviceListener(this);
		setState(mState, true);
	}

	/**
	 * Stores the version the device reported; the flag is cleared on the next attach or detach.
	 */
	public void signalDeviceIncompatible(int deviceVersion) {
		mDeviceIncompatible = true;
		mDeviceVersion = deviceVersion;
		for (CommandCenterListener listener : mListeners) {
			listener.onDeviceIncompatible();
		}
	}

	/**
	 * Runs on a new thread because starting the service and engine blocks; results then arrive
	 * through onBackupComplete, and a failed start is reported as onBackupFetched(ERROR_NETWORK).
	 */
	public synchronized void startBackupService() {
		TransferLog.d();
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				mBe2 = startBackupEngine();
				if (mBe2 == null) {
					signalBackupFetched(BackupResult.ERROR_NETWORK);
				} else {
					TransferLog.i("Calling init");
					mBe2.start("Backup");
					TransferLog.i("Init called");
				}
			}
		});
		mThread.start();
	}

	/**
	 * For each app with documents that HouseArrest allows, opens a session, relays each file's
	 * result through mBe2 and closes it. Any failed or throwing app sets
	 * ERROR_NOT_ALL_FILES_TRANSFERRED while the loop goes on; the result is signalled once after
	 * all apps.
	 */
	public void startDocumentsTransfer() {
		TransferLog.d();
		Thread mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				mBe2 = startBackupEngine();
				if (mBe2 != null) {
					/**
					 * The list of applications that have documents
					 */
					List<App> applicationList = IOSDocumentManager.getInstance().getAppsWithDocuments();

					BackupResult overallStatus = BackupResult.SUCCESS;
					for (App app : applicationList) {
						HouseArrest houseArrest;
						try {
							if (!HouseArrest.isAllowedApp(app)) {
								continue;
							}
							// mBe2 is read again for each app because stopBackupService can clear
							// it from another thread; the loop then stops with ERROR_OTHER.
							if (mBe2 != null) {

								houseArrest = mBe2.startHouseArrest();
								houseArrest.addDocumentsTransferredListener(new HouseArrest.DocumentsTransferredListener() {

									@Override
									public void onDocumentsTransferFileTransferFailed(IOSDocumentFile document) {
										mBe2.signalDocumentsTransferFileTransferFailed(document);
									}

									@Override
									public void onDocumentsTransferFileTransferred(long size) {
										mBe2.signalDocumentsTransferFileTransferred(size);
									}
								});

								if (!houseArrest.transferDocuments(app)) {
									overallStatus = BackupResult.ERROR_NOT_ALL_FILES_TRANSFERRED;
								}
								houseArrest.close();
							} else {
								overallStatus = BackupResult.ERROR_OTHER;
								break;
							}
						} catch (IOException e) {
							e.printStackTrace();
							overallStatus = BackupResult.ERROR_NOT_ALL_FILES_TRANSFERRED;
						}
					}
					signalDocumentsTransferComplete(overallStatus);
				} else {
					signalDocumentsTransferComplete(BackupResult.ERROR_NETWORK);
				}
			}
		});
		mThread.start();
	}

	/**
	 * Runs on a new thread; the app list result comes back through onAppList.
	 */
	public synchronized void startSync() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				mSyncInProgress = true;
				// The state is set to STATE_APPS before the async request is issued, since
				// progressState only finishes the sync from STATE_APPS.
				setState(STATE_APPS, false);
				mSyncHelper.getAppsAsync(mSyncHelper.getDeviceInfo(mDevice));
			}
		});
		t.start();
	}

	public synchronized void startTransferService(final List<Track> tracks, final File destDir) {
		TransferLog.d();
		// Reset on the caller's thread before the worker starts, so progress percentages count
		// from zero.
		mContentList.get(Content.MUSIC).setRestoreCount(0);
		Thread mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				mBe2 = startBackupEngine();
				if (mBe2 == null) {
					// A failed engine start is reported through the same path as a finished
					// transfer.
					onMusicTransferComplete(BackupResult.ERROR_NETWORK);
				} else {
					mBe2.startMusicTransfer(tracks, destDir);
				}
			}
		});
		mThread.start();
	}

	/**
	 * The listener is removed before stopping, and the reference is cleared so the next start
	 * builds a new engine.
	 */
	public void stopBackupService() {
		if (mBe2 != null) {
			mBe2.removeBackupEngine2Listener(this);
			mBe2.stop();
			mBe2 = null;
		}
	}

	// Private

	private BackupEngine2 startBackupEngine() {
		// Asks lockdown to start the MobileBackup2 service and wraps it in a new BackupEngine2
		// with this instance as listener. Returns null when the service does not start or
		// construction throws.
		final ServiceDescriptor descriptor = startService(
				"MobileBackup2",
				"com.apple.mobilebackup2");
		BackupEngine2 mobileBackup2 = null;
		if (descriptor != null) {
			try {
				MobileBackup2 mb2 = new MobileBackup2(mSyncHelper.getSocketManager(), mDevice, descriptor);
				mobileBackup2 = new BackupEngine2(mb2);
				mobileBackup2.addBackupEngine2Listener(this);
			} catch (Exception e) {
				TransferLog.e("Exception in startBackupEngine", e);
			}
		}

		return mobileBackup2;
	}

	private ServiceDescriptor startService(String serviceName,
			String identifier) {
		// A new Lockdown is created for each call, using the sync helper's socket manager and the
		// current device.
		Lockdown lockdown = new Lockdown(mSyncHelper.getSocketManager());

		return lockdown.startService(mDevice, serviceName, identifier);
	}

	/**
	 * Notifies only on a real change unless forced: setState(STATE_SYNC_FINISHED, false) while
	 * already STATE_SYNC_FINISHED stays silent.
	 */
	private void setState(int newState, boolean forceNotification) {
		if (newState != mState || forceNotification) {
			int oldState = mState;
			mState = newState;

			signalStateChange(oldState, mState);
		}
	}

	private synchronized void signalProgress(double percents) {
		for (int i = 0; i < mListeners.size(); i++) {
			mListeners.get(i).onProgress(percents);
		}
	}

	/**
	 * Some callbacks, such as onBackupFetched with ERROR_NETWORK and onDocumentsTransferComplete,
	 * are called from worker threads started here, so implementations cannot assume the main
	 * thread.
	 */
	public interface CommandCenterListener {
		void onSyncCompleted(BackupResult reason);

		void onBackupFetched(BackupResult reason);

		void onDeviceUpdated();

		void onDeviceIncompatible();

		void onDocumentsScanned(BackupResult reason);

		void onDocumentsTransferComplete(BackupResult reason);

		void onImageVideoSizeCalculated(long iosPhotoSize);

		void onMusicTransferComplete(BackupResult reason);

		void onOutOfMemory();

		void onPairingFailed(CommandCenterResult reason);

		void onProgress(double progress);

		void onStateChange(int oldState, int newState);
	}
}
