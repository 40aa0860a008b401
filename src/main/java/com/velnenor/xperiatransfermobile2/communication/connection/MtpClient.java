/*
 * Detects USB devices that look like MTP devices, opens them through the Android MTP API and
 * imports files from them by path. A broadcast receiver handles attach, detach and permission
 * intents, and checkMtpDevice either requests permission or opens the device on a helper thread
 * with a bounded wait. setMtpDevice builds one MtpFileMap per storage id and moves the shared
 * State. Unless the user chose to send, it also starts an event reader and a timer that launches
 * PeerInfoReaderThread, which copies the peer info file and parses it. Lookups go through find,
 * which strips storage prefixes and scans storages lazily, and transferFile imports the found
 * object with stuck detection, while device, state and reader fields are shared by the receiver,
 * timer, scan, import and reader threads.
 */
package com.velnenor.xperiatransfermobile2.communication.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpEvent;
import android.mtp.MtpObjectInfo;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.os.PowerManager;
import android.util.Log;

import com.velnenor.xperiatransfermobile2.communication.connection.mtp.MtpTransferFileProgressListener;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.Mux;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.MtpUtils;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Singleton: the private constructor registers the USB receiver and starts a background device
 * check, so callers obtain the object through getInstance.
 */
public class MtpClient {
    /**
     * Assigned in the constructor as well as in getInstance, so it is already set while the
     * constructor's background check runs.
     */
    private static MtpClient sInstance;
    /**
     * Action of the permission PendingIntent; the receiver is registered for it only above KITKAT,
     * matching the only branch that requests permission.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Milliseconds of MTP event silence before peer discovery starts; every received event cancels
     * and reschedules the timer.
     */
    private static final int DELAY_TO_DISCOVER_PEER_DEVICE_INFO = 2000;
    /**
     * Upper bound for joining MTPConnector: 20 * 1000 = 20,000 ms.
     */
    private static final long MTP_CONNECTION_TIMEOUT_MS = 20 * 1000;

    private static final String LOG_TAG = "XT2_MTP";
    private final UsbManager mUsbManager;
    /**
     * The open device, or null when none; only setMtpDevice replaces it, and it closes the
     * previous one first.
     */
    private MtpDevice mMtpDevice;
    /**
     * Pending discovery timer, or null; StartPeerInfoReaderTask clears it after firing, so
     * startTimer can schedule again.
     */
    private Timer mMtpEventTimer;
    private PeerInfoReaderThread mPeerInfoReaderThread;
    /**
     * Non-null while a background check runs, which keeps checkConnectedToMtpDeviceAsync from
     * starting a second one.
     */
    private Thread mCheckConnectedThread;
    /**
     * Set by MTPConnector after a successful open; isConnectedToMtpDevice resets it and reads it
     * after each checkMtpDevice call.
     */
    private boolean mIsConnected = false;
    /**
     * True from the permission request until the permission broadcast arrives, so at most one
     * request is outstanding.
     */
    private boolean mIsRequesting = false;
    private Context mContext;
    /**
     * One map per storage of the current device; setMtpDevice builds a new list on each attach.
     */
    private List<MtpFileMap> mFileMaps = new ArrayList<>();
    /**
     * Value parsed from the peer info file; getPeerDeviceInfo hands it out only in
     * PEER_XT2_DISCOVERED.
     */
    private String mPeerDeviceInfo;
    private MtpEventReader mMtpEventReader;
    /**
     * Copy-on-write, so notification loops on worker threads can run while listeners are added or
     * removed elsewhere.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private State mState = State.DISCONNECTED;
    /**
     * Held while a device is opened, so two openMtpDevice calls cannot create connections at the
     * same time.
     */
    private static volatile Object mMtpScanLock = new Object();
    private boolean mIsScanning;
    /**
     * True from startReadEvent until the reader's run begins; stopReadEvent spins on it so it
     * never tries to cancel a reader that has not yet reached RUNNING.
     */
    private static boolean sIsMtpEventReaderPreparing;
    /**
     * Prefixes stripped from incoming paths; findByRemovingPrefix appends each prefix it
     * discovers, so the list only grows.
     */
    private List<String> mStoragePrefixes = new ArrayList<>();

    /**
     * Milliseconds importFile waits before treating an import that produced no bytes as stuck.
     */
    private static final int TRANSFER_STUCK_TIMEOUT = 30000;
    /**
     * Milliseconds a scan waits for getObjectHandles to return before giving up on that directory.
     */
    private static final int OBJECT_SCAN_STUCK_TIMEOUT = 30000;

    /**
     * Product ids compared against devices with SONY_VENDOR_ID, which supportsMtp then rejects.
     */
    private static int PS_3_CONTROLLER_ID = 0x268;
    private static int PS_4_CONTROLLER_ID = 0x5C4;
    private static int SONY_VENDOR_ID = 0x54C;
    private static int APPLE_VENDOR_ID = 0x05AC;
    private static final boolean DEBUG = false;

    /**
     * Thrown when a storage scan fails; the public find catches it and returns null.
     */
    public static class MtpClientFatalException extends IOException {
        private static final long serialVersionUID = 1L;

        public MtpClientFatalException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown by FileImporter when an import neither finished nor wrote any byte within its
     * timeout; PeerInfoReaderThread clears the file maps when it catches this.
     */
    public static class StuckInTransferException extends IOException {
        private static final long serialVersionUID = 2977591691692379513L;

        public StuckInTransferException(String s) {
            super(s);
        }
    }

    /**
     * Lazily built index of one storage. Keys are paths formed as parent path + separator + name,
     * so the root child "DCIM" becomes "/DCIM" and its child "a.jpg" becomes "/DCIM/a.jpg".
     * cachedObjectHandles records every handle already fetched, so a rescan of a directory fetches
     * info only for new objects.
     */
    private class MtpFileMap {
        public Map<String, MtpObjectInfo> files = new HashMap<>();
        private Set<Integer> cachedObjectHandles = new HashSet<>();
        public int storageId;
        private boolean mScanResult;
        /**
         * Bound at construction, so scans of this map always use the device the map was built for,
         * not the outer field.
         */
        private MtpDevice mMtpDevice;

        public MtpFileMap(MtpDevice mtpDevice, int storageId) {
            mMtpDevice = mtpDevice;
            this.storageId = storageId;
        }

        /**
         * Counts an object as a folder when either its association type or its format says
         * association.
         */
        private boolean isDirectory(MtpObjectInfo object) {
            int associationType = object.getAssociationType();
            boolean result = associationType == MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER
                    || object.getFormat() == MtpConstants.FORMAT_ASSOCIATION;
            if (!result) {
                TransferLog.secureLog(Log.VERBOSE, LOG_TAG, "Not a directory: " + toStr(object));
            }

            return result;
        }

        /**
         * Runs the device queries on a separate thread so a hung device cannot block the caller
         * forever. Only the wait for getObjectHandles is bounded by OBJECT_SCAN_STUCK_TIMEOUT;
         * once the list arrives, the caller waits without limit for the per-object info. A
         * negative parent, as in the root scan ("", 0, -1), accepts every returned object
         * regardless of its parent.
         */
        private void scanObjectsInStorage(
                final String objectPath, final int format, final int parent)
                    throws MtpClientFatalException {
            TransferLog.d(LOG_TAG,
                    "storageId: " + storageId + ", format: " + format + ", parent: " + parent
                    + ", dir: " + objectPath);

            // The first latch opens as soon as the handle list is back and the second at the end
            // of run; the caller waits on them in that order.
            final CountDownLatch getobjectHandlesSignal = new CountDownLatch(1);
            final CountDownLatch doneSignal = new CountDownLatch(1);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Reset on each run; a null handle list or a null object info turns it false.
                    mScanResult = true;

                    // With no device, neither latch is released, so the caller takes the timeout
                    // path.
                    if (mMtpDevice == null) {
                        return;
                    }

                    int[] objectHandles =
                            mMtpDevice.getObjectHandles(storageId, format, parent);
                    getobjectHandlesSignal.countDown();

                    if (objectHandles != null) {
                        for (int objectHandle: objectHandles) {
                            // Handles fetched in an earlier scan are skipped; clear empties this
                            // set together with files, so a cleared map fetches everything again.
                            if (cachedObjectHandles.contains(objectHandle)) {
                                continue;
                            }
                            MtpObjectInfo objectInfo = mMtpDevice.getObjectInfo(objectHandle);
                            cachedObjectHandles.add(objectHandle);
                            if (objectInfo != null) {
                                // Keeps only direct children of the requested parent unless the
                                // parent is negative.
                                if (objectInfo.getParent() == parent || parent < 0) {
                                    String objectName = objectInfo.getName();
                                    String objectNameKey = objectPath + File.separator + objectName;

                                    if (!files.containsKey(objectNameKey)) {
                                        TransferLog.secureLog(LOG_TAG, "add " + objectNameKey
                                                + ", info: " + toStr(objectInfo));
                                    }

                                    // put also refreshes the info of an existing key.
                                    files.put(objectNameKey, objectInfo);
                                }
                            } else {
                                mScanResult = false;
                                TransferLog.i(LOG_TAG, "objectInfo == null, objectHandle = "
                                        + objectHandle);
                                break;
                            }
                        }
                        TransferLog.d(LOG_TAG, "finished");
                    } else {
                        mScanResult = false;
                        TransferLog.i(LOG_TAG, "objectHandles == null");
                    }
                    // Reached on both the success and the failure branch, so the caller's second
                    // wait always ends once the handle list has been returned.
                    doneSignal.countDown();
                }
            };

            Thread thread = new Thread(runnable, "scanObjects");
            thread.start();

            try {
                // On timeout the method returns without throwing, so the caller's following lookup
                // sees only entries that were already in files.
                if (!getobjectHandlesSignal.await(
                        OBJECT_SCAN_STUCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    TransferLog.w(LOG_TAG, "Timeout occurred; cancelled scanObjects");
                    // Drop the entry of the directory whose scan was cancelled
                    files.remove(objectPath);
                    thread.interrupt();
                } else {
                    // The handle list arrived, so wait for the per-object loop however long it
                    // takes.
                    doneSignal.await();
                    if (!mScanResult) {
                        // Turns a null list or a null object info into the checked failure that
                        // the public find reports as null.
                        throw new MtpClientFatalException("scan of MTP file failed");
                    }
                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Clearing both collections lets the next scan fetch every handle's info again.
         */
        public void clear() {
            files.clear();
            cachedObjectHandles.clear();
        }

        /**
         * Resolves a path by first resolving its parent, then scanning the parent's children and
         * looking again. Trace for "/DCIM/a.jpg" with rescan: it recurses to "/DCIM", then to "",
         * which has no '/' and returns null; because parentPath is empty, the root is scanned and
         * "/DCIM" appears; back one level, "/DCIM" is a folder, so its children are scanned and
         * "/DCIM/a.jpg" is returned. rescan gates only the root scan; a known non-root parent is
         * scanned even when rescan is false.
         */
        public MtpObjectInfo find(String path, boolean rescan) throws MtpClientFatalException {
            TransferLog.secureLog(LOG_TAG, path + ", rescan: " + rescan);
            MtpObjectInfo objectInfo;
            if ((objectInfo = files.get(path)) != null) {
                return objectInfo;
            }

            // A path without '/', including the empty root path, has no parent and cannot be
            // resolved.
            int index = path.lastIndexOf('/');
            if (index < 0) {
                return null;
            }
            String parentPath = path.substring(0, index);

            // Recursion resolves every ancestor first, and each level may trigger its own scan.
            MtpObjectInfo parentInfo = find(parentPath, rescan);

            // An empty parent means the path is a top-level entry such as "/DCIM".
            if (parentPath.length() == 0) {
                if (!rescan) {
                    return null;
                }
                scanObjectsInStorage("", 0, -1);
            } else {
                // A missing parent or a parent that is a file ends the lookup without scanning.
                if (parentInfo != null && isDirectory(parentInfo)) {
                    scanObjectsInStorage(parentPath,
                            0, parentInfo.getObjectHandle());
                } else {
                    return null;
                }
            }

            objectInfo = files.get(path);

            return objectInfo;
        }
    }

    /**
     * Builds a log line for an object; from API level 24 the long size getter is used, and below
     * that the int getter is tried.
     */
    private static String toStr(MtpObjectInfo object) {
        String size;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            size = String.valueOf(object.getCompressedSizeLong());
        } else {
            // Only the int getter is available here, and it may throw.
            size = "unknown (IllegalStateException thrown)";
            try {
                size = String.valueOf(object.getCompressedSize());
            } catch (IllegalStateException e) {
            }
        }
        return object.getName()
                + ", handle: " + object.getObjectHandle()
                + ", assoc: " + object.getAssociationType()
                + ", format: " + object.getFormat()
                + ", size: " + size;
    }

    /**
     * Polls once a second for the peer info file, copies it to the temp dir and parses it with
     * MtpUtils. The loop ends when a value is found, the state is DISCONNECTED, the thread is
     * interrupted during the poll pause, or stopMtpP2pReaderThread sets stopped.
     */
    private class PeerInfoReaderThread extends Thread {
        public boolean stopped = false;

        @Override
        public void run() {
            TransferLog.v(LOG_TAG, "started");
            try {
                // One-second pause before the first poll; an interrupt during this pause is
                // ignored.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }

            boolean peerInfoFound = false;
            while (!stopped && !peerInfoFound) {
                try {
                    // Stops polling once the device has been detached.
                    if (mState == MtpClient.State.DISCONNECTED) {
                        stopped = true;
                        break;
                    }

                    String path = findP2pfile();
                    if (path != null) {
                        TransferLog.i(LOG_TAG, "found p2p info file! path = " + path);

                        File localP2pFile =
                                new File(FileUtil.getTempDir(mContext), "xtm_p2p_info");

                        // forceScan is true, so the lookup can scan storages; with a null listener
                        // no progress polling runs and the length argument is unused.
                        transferFile(path + File.separator + "xtm_p2p_info",
                                localP2pFile, localP2pFile.length(), true, null);

                        Properties p2pInfos = MtpUtils.parseP2pInfo(localP2pFile);
                        mPeerDeviceInfo = MtpUtils.getBluetoothInfo(p2pInfos);
                        if (mPeerDeviceInfo != null) {
                            // Notifies listeners, and from now on getPeerDeviceInfo returns the
                            // parsed value.
                            setState(MtpClient.State.PEER_XT2_DISCOVERED);
                            peerInfoFound = true;
                        } else {
                            TransferLog.e(LOG_TAG, "file did not contain BT p2p info");
                        }
                    }

                    // The first poll that finds no peer value moves ATTACHED to CONNECTED; later
                    // polls leave the state as it is.
                    if (!peerInfoFound && mState == MtpClient.State.ATTACHED) {
                        setState(MtpClient.State.CONNECTED);
                    }
                } catch (StuckInTransferException e) {
                    // Emptying the maps makes the next poll scan again from the root instead of
                    // relying on cached handles.
                    TransferLog.e(LOG_TAG, "Stuck in transfer of p2p info", e);
                    clearFileMaps();
                } catch (Exception e) {
                    TransferLog.e(LOG_TAG, "Exception in PeerInfoReaderThread", e);
                }

                try {
                    // Poll interval; an interrupt here ends the loop after this iteration.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    stopped = true;
                }
            }

            // Clears mPeerInfoReaderThread, so a later StartPeerInfoReaderTask can start a new
            // reader.
            stopMtpP2pReaderThread();
            TransferLog.v(LOG_TAG, "PeerInfoReaderThread stopped");
        }

        /**
         * Find the path to the directory that contains xtm_p2p_info file on the device.
         * The file can be in a different directory hierarchy depending on which version of XTM
         * the device is using.
         * @return The path to the directory that contains the xtm_p2p_info file
         */
        private String findP2pfile() {
            // Each candidate is looked up with rescan, so a poll may scan storages on the device.
            String path = "Android/data/com.velnenor.xperiatransfermobile2/files/XperiaTransfer2Temp";
            String relativeFilePath = path + File.separator + "xtm_p2p_info";
            MtpObjectInfo objectInfo = find(relativeFilePath, true);

            if (objectInfo == null) {
                TransferLog.v(LOG_TAG, "can not found application file folder");
                path = "XperiaTransfer2Temp";
                relativeFilePath = path + File.separator + "xtm_p2p_info";
                objectInfo = find(relativeFilePath, true);

                if (objectInfo == null) {
                    TransferLog.v(LOG_TAG, "can not found old temporary folder");
                }
            }

            // Returns the directory, not the file path; run appends the file name itself.
            return objectInfo == null ? null : path;
        }
    }

    /**
     * Fires after DELAY_TO_DISCOVER_PEER_DEVICE_INFO of event silence and starts a reader only if
     * none is running.
     */
    private class StartPeerInfoReaderTask extends TimerTask{
        @Override
        public void run() {
            TransferLog.d(LOG_TAG, "MTP: event was not acquired at the specified time");
            if (mPeerInfoReaderThread == null) {
                mPeerInfoReaderThread = new PeerInfoReaderThread();
                mPeerInfoReaderThread.start();
            }
            // Cleared so startTimer can schedule again after the next event.
            mMtpEventTimer = null;
        }
    }

    /**
     * DISCONNECTED at start and after detach, ATTACHED once a device is set, CONNECTED after a
     * poll without peer data, PEER_XT2_DISCOVERED once data is parsed; openMtpDevice assigns
     * TIMEOUT directly, without notifying listeners.
     */
    public enum State {
        DISCONNECTED,
        ATTACHED,
        CONNECTED,
        PEER_XT2_DISCOVERED,
        TIMEOUT
    }

    /**
     * Callbacks run synchronously on whichever thread changes the state or runs the scan,
     * including worker threads.
     */
    public interface Listener {
        void onMtpStateChanged(State state);
        void onMtpScanStarted();
        void onMtpScanStopped();
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TransferLog.i(LOG_TAG,"action = " + action);

            // The device extra is read before the action is checked.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String deviceName = device.getDeviceName();

            // The app's own attach action is handled exactly like the system one.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)
                    || "com.velnenor.xperiatransfermobile2.ACTION_USB_DEVICE_ATTACHED".equals(action)) {
                checkMtpDevice(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // A detach affects only the open device, matched by device name.
                if (mMtpDevice != null
                        && mMtpDevice.getDeviceName().equals(deviceName)) {
                    setMtpDevice(null);
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    mIsRequesting = false;
                    // Only a grant re-runs checkMtpDevice, which now finds the permission and
                    // opens the device.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        checkMtpDevice(device);
                    } else {
                        TransferLog.i(LOG_TAG, "permission denied for device " + device);
                    }
                }
            }
        }
    };

    /**
     * Runs MtpDevice.importFile on a worker thread, optionally reports progress from the main
     * looper, and waits with stuck detection. The event reader is stopped before the import and
     * restarted only after it succeeds.
     */
    private class FileImporter {
        /**
         * Failed imports are retried up to 20 times, so at most 21 importFile calls with 19 pauses
         * of 500 ms between retries.
         */
        static final int RETRY_COUNT_MAX = 20;
        static final long RETRY_INTERVAL_MS = 500;
        Handler mHandler;
        Runnable mRunnable;
        /**
         * Written by the worker and read by the caller after the latch opens; the latch orders the
         * write before the read.
         */
        boolean mResult;
        CountDownLatch mDoneSignal;
        /**
         * Bytes already reported; it starts at zero because transferFile builds a new importer for
         * each file.
         */
        long mBytesTransferred;

        static final int REPEAT_TIME = 50;

        private void removeTransferProgressListener() {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
            }
        }

        /**
         * Reports only growth of the destination file. Example: with 4096 already reported and a
         * current length of 10240, it publishes 6144 and stores 10240.
         */
        private void updateFileTransferredSize(
                final File destination, final MtpTransferFileProgressListener listener) {
            if (destination.exists()) {
                long currentFileSize = destination.length();
                if (currentFileSize > mBytesTransferred) {
                    listener.publishFileProgress(currentFileSize - mBytesTransferred);
                    mBytesTransferred = currentFileSize;
                }
            }
        }

        public void importFile(
                final MtpObjectInfo info,
                final File destination,
                final long fileLength,
                long timeout,
                MtpTransferFileProgressListener mtpTransferFileProgressListener)
                        throws IOException {
            mDoneSignal = new CountDownLatch(1);
            mResult = false;

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // With no device, mResult stays false, so the caller deletes the destination
                    // and throws.
                    if (mMtpDevice == null) {
                        mDoneSignal.countDown();
                        removeTransferProgressListener();
                        return;
                    } else {
                        mResult = mMtpDevice.importFile(
                                info.getObjectHandle(), destination.getAbsolutePath());
                        TransferLog.d(LOG_TAG, "importFile() Result = " + mResult);

                        // Retry the import while the device is still attached
                        if(mResult == false) {
                            int retryCount = 0;
                            // Retries end on success, when the device is cleared, or when the
                            // state becomes DISCONNECTED.
                            while (mResult == false
                                    && mMtpDevice != null
                                    && mState != State.DISCONNECTED) {
                                retryCount++;
                                mResult = mMtpDevice.importFile(
                                        info.getObjectHandle(), destination.getAbsolutePath());
                                TransferLog.d(LOG_TAG, "importFile() Result(Retry:" + retryCount + ") = " + mResult);
                                if(RETRY_COUNT_MAX <= retryCount) {
                                    break;
                                }
                                try {
                                    Thread.sleep(RETRY_INTERVAL_MS);
                                } catch(InterruptedException e)
                                {
                                    TransferLog.d(e.getMessage());
                                }
                            }
                        }
                    }
                    // Releasing the latch lets the caller read mResult.
                    mDoneSignal.countDown();
                    removeTransferProgressListener();
                }
            };

            // Waits for any running event reader to stop before the import thread starts.
            stopReadEvent();
            Thread t = new Thread(r);
            t.setName("MtpImporter");
            t.start();

            if (mtpTransferFileProgressListener != null) {
                mHandler = new Handler(Looper.getMainLooper());
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateFileTransferredSize(destination, mtpTransferFileProgressListener);
                        // Reschedules every REPEAT_TIME ms until the reported size reaches
                        // fileLength or the callbacks are removed; with a fileLength of 0 it runs
                        // only once.
                        if (fileLength > mBytesTransferred) {
                            mHandler.postDelayed(this, REPEAT_TIME);
                        }
                    }
                };
                // The first poll runs on the main thread.
                mHandler.post(mRunnable);
            }
            boolean temporaryErrorOrTimeout = true;
            try {
                // Bounded wait; the flag is true when the timeout expired first.
                temporaryErrorOrTimeout = !mDoneSignal.await(timeout, TimeUnit.MILLISECONDS);
                if (mDoneSignal.getCount() > 0) {
                    // Stuck only if nothing was written: after 30 s with an absent or empty
                    // destination it throws, but with any bytes already written it keeps waiting
                    // without limit.
                    if (temporaryErrorOrTimeout && (!destination.exists() || destination.length() == 0)) {
                        removeTransferProgressListener();
                        t.interrupt();
                        throw new StuckInTransferException("Got stuck in import of " + destination);
                    }
                    mDoneSignal.await(); // wait more...
                }
            } catch (InterruptedException e) {
                throw new IOException("Import interrrupted", e);
            }

            // A failed import deletes the partial file, and the event reader is not restarted on
            // this path.
            if (!mResult) {
                FileUtil.deleteFile(destination);
                throw new IOException("Import of MTP file failed, destination: " + destination);
            }

            // The reader is restarted without a listener, so MTP events no longer reschedule the
            // discovery timer.
            startReadEvent(null);
        }
    }

    /**
     * Empties each map but keeps the list, so every storage is rescanned on the next lookup.
     */
    private void clearFileMaps() {
        TransferLog.v(LOG_TAG, "");
        for (MtpFileMap fileMap: mFileMaps) {
            fileMap.clear();
        }
    }

    /**
     * Opens MTP devices that Mux.isIOSDevice does not report. Above KITKAT without permission it
     * requests permission once and opens later from the permission broadcast; on KITKAT or below
     * it opens directly.
     */
    private void checkMtpDevice (UsbDevice usbDevice) {
        String deviceName = usbDevice.getDeviceName();
        boolean hasPermission = mUsbManager.hasPermission(usbDevice);
        boolean isMtp = supportsMtp(usbDevice);

        TransferLog.i(LOG_TAG, "deviceName: " + deviceName
                + ", hasPermission: " + hasPermission + ", isMtp: " + isMtp);

        if (isMtp &&  !Mux.isIOSDevice(usbDevice)) {
            if (hasPermission) {
                openMtpDevice(usbDevice);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && !mIsRequesting) {
                // パーミッションがないので要求
                TransferLog.d(MtpClient.LOG_TAG, "request permission");
                mIsRequesting = true;

                Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION);
                // An explicit package limits the permission broadcast to this app.
                usbPermissionIntent.setPackage(mContext.getPackageName());
                // FLAG_MUTABLE lets the system fill in the device and grant extras that the
                // receiver reads.
                PendingIntent permissionIntent =
                        PendingIntent.getBroadcast(mContext, 0,
                                usbPermissionIntent,
                                PendingIntent.FLAG_MUTABLE);
                mUsbManager.requestPermission(usbDevice, permissionIntent);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                openMtpDevice(usbDevice);
            }
        }
    }

    /**
     * Opens the device on its own thread so openMtpDevice can bound the wait; mIsCompleted becomes
     * true when open returns, whatever the result.
     */
    class MTPConnector extends Thread
    {
        private UsbDevice mDevice;
        private UsbDeviceConnection mConnection;
        private boolean mIsCompleted;

        MTPConnector(UsbDevice device, UsbDeviceConnection connection)
        {
            mDevice = device;
            mConnection = connection;
            mIsCompleted = false;
        }

        public boolean isCompleted() {
            return mIsCompleted;
        }

        @Override
        public void run() {
            MtpDevice mtpDevice = new MtpDevice(mDevice);
            boolean result = mtpDevice.open(mConnection);
            if (result) {
                // On success setMtpDevice runs on this thread, so maps, state change and discovery
                // start happen before the join returns.
                setMtpDevice(mtpDevice);
                mIsConnected = true;
            }
            mIsCompleted = true;
        }
    }

    /**
     * Opens a connection and runs MTPConnector, waiting at most MTP_CONNECTION_TIMEOUT_MS under
     * mMtpScanLock; any throwable is logged and dropped.
     */
    private void openMtpDevice(UsbDevice usbDevice) {
        TransferLog.v(LOG_TAG, "mConnector = " + mConnector);
        // Only one open runs at a time; a second call while a connector exists returns at once.
        if (mConnector != null) return;
        try {
            synchronized (mMtpScanLock) {
                UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
                if (connection != null) {
                    long startTime;
                    mConnector = new MTPConnector(usbDevice, connection);
                    startTime = System.currentTimeMillis();
                    mConnector.start();
                    // join returns early once the connector finishes.
                    mConnector.join(MTP_CONNECTION_TIMEOUT_MS);
                    // Timeout is judged by elapsed time, and the state becomes TIMEOUT only if the
                    // connector has not finished.
                    if (System.currentTimeMillis() - startTime >= MTP_CONNECTION_TIMEOUT_MS) {
                        if (!mConnector.isCompleted()) {
                            mState = State.TIMEOUT;
                            mConnector.interrupt();
                        }
                    }
                    // Cleared so a later attach can open again.
                    mConnector = null;
                }
            }
        } catch (Throwable t) {
            TransferLog.i(LOG_TAG, "Exception while opening USB device: " + t);
        }
    }

    /**
     * Non-null only while openMtpDevice is opening a device.
     */
    private MTPConnector mConnector;

    /**
     * Registers the receiver for attach, detach and, above KITKAT, permission actions, seeds the
     * storage prefixes and starts the background check for devices already attached.
     */
    private MtpClient(Context c) {
        mContext = c;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        sInstance = this;

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.velnenor.xperiatransfermobile2.ACTION_USB_DEVICE_ATTACHED");

        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            filter.addAction(ACTION_USB_PERMISSION);
        }
        c.registerReceiver(mUsbReceiver, filter);
        // The trailing slash matters: find keeps the prefix's last '/', so "/storage/sdcard0/DCIM"
        // becomes "/DCIM".
        mStoragePrefixes.add("/storage/sdcard0/");
        mStoragePrefixes.add("/storage/emulated/0/");

        checkConnectedToMtpDeviceAsync();
    }

    /**
     * Creates the instance on first use; every call replaces the stored context with the one
     * passed in.
     */
    public static MtpClient getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new MtpClient(c);
        }
        sInstance.mContext = c;
        return sInstance;
    }

    /**
     * Returns null until getInstance(Context) has been called once.
     */
    public static MtpClient getInstance() {
        return sInstance;
    }

    /**
     * At most one check thread at a time; it clears the field when done.
     */
    public void checkConnectedToMtpDeviceAsync() {
        if (mCheckConnectedThread == null) {
            mCheckConnectedThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    isConnectedToMtpDevice();
                    mCheckConnectedThread = null;
                }
            });
            mCheckConnectedThread.start();
        }
    }

    /**
     * Returns true at once when a device is open; otherwise checks each attached USB device in
     * turn and stops after the first one that opens. A device still waiting for permission yields
     * false here and opens later from the broadcast.
     */
    public boolean isConnectedToMtpDevice(){
        if (mUsbManager == null) {
            return false;
        }

        if (mMtpDevice != null) {
            return true;
        } else {
            mIsConnected = false;

            Map<String, UsbDevice> devices = mUsbManager.getDeviceList();
            for (UsbDevice device: devices.values()) {
                checkMtpDevice(device);
                if (mIsConnected) {
                    break;
                }
            }
            return mIsConnected;
        }
    }

    public String getPeerDeviceInfo() {
        if (mState == State.PEER_XT2_DISCOVERED) {
            return mPeerDeviceInfo;
        }
        return null;
    }

    /**
     * Each MTP event cancels and restarts the 2 s timer, so the reader starts only after the
     * device stays quiet. Example: events at 0 s and 1.5 s start the reader at 3.5 s.
     */
    private void discoverPeerDeviceInfo() {
        // In ATTACHED, discovery starts only when no reader thread exists.
        if (mState == State.CONNECTED || (mState == State.ATTACHED && mPeerInfoReaderThread == null)) {
            startReadEvent(new MtpEventReader.MtpEventListener() {
                @Override
                public void onReceive(MtpEvent event) {
                    cancelTimer();
                    startTimer();
                }
            });
            startTimer();
        }
    }

    /**
     * Also empties the maps, so the next lookup rescans the device.
     */
    public void clearPeerDeviceInfo() {
        mPeerDeviceInfo = null;
        clearFileMaps();
    }

    /**
     * Does nothing while a timer is already pending.
     */
    private synchronized void startTimer() {
        if (mMtpEventTimer == null) {
            TransferLog.d(LOG_TAG, "");
            mMtpEventTimer = new Timer();
            mMtpEventTimer.schedule(
                    new StartPeerInfoReaderTask(), DELAY_TO_DISCOVER_PEER_DEVICE_INFO);
        }
    }

    public void cancelTimer() {
        if (mMtpEventTimer != null) {
            TransferLog.d(LOG_TAG, "");
            mMtpEventTimer.cancel();
            mMtpEventTimer = null;
        }
    }

    /**
     * Reads MTP events in a loop until cancelled or failing: NOT_STARTED, then RUNNING, then
     * CANCELED or FAILED. Each reader owns its CancellationSignal, which stays cancelled, so
     * startReadEvent builds a new reader each time.
     */
    private static class MtpEventReader extends Thread {

        public enum ReadEventState {
            NOT_STARTED,
            RUNNING,
            CANCELED,
            FAILED
        }

        private ReadEventState mReadEventState = ReadEventState.NOT_STARTED;
        private CancellationSignal mCancellationSignal =
                new CancellationSignal();
        private MtpDevice mMtpDevice;
        private MtpEventListener mListener;

        MtpEventReader(MtpDevice device) {
            mMtpDevice = device;
        }

        public void setListener(MtpEventListener listener) {
            mListener = listener;
        }

        public void cancel() {
            TransferLog.d(LOG_TAG, "");
            mCancellationSignal.cancel();
        }

        /**
         * Also the loop condition, so leaving RUNNING ends the loop.
         */
        public boolean isRunning() {
            TransferLog.d(LOG_TAG, "MTP: mReadEventState = " + mReadEventState);
            return mReadEventState == ReadEventState.RUNNING;
        }

        @Override
        public void run() {
            mReadEventState = ReadEventState.RUNNING;
            // Clearing the flag releases stopReadEvent's first wait.
            setEventReaderPreparing(false);

            while (isRunning()) {
                if (mMtpDevice == null) {
                    mReadEventState = ReadEventState.FAILED;
                    break;
                }
                MtpEvent event;
                try {
                    TransferLog.d(LOG_TAG, "MTP: readEvent: start");
                    // Blocks until an event arrives or the signal is cancelled.
                    event = mMtpDevice.readEvent(mCancellationSignal);
                    TransferLog.d(LOG_TAG, "MTP: readEvent: end "
                            + "EventCode = 0x" + Integer.toHexString(event.getEventCode()));

                    if (mListener != null) {
                        mListener.onReceive(event);
                    }

                    // An event can arrive after cancel; setting CANCELED ends the loop at the next
                    // check.
                    if (mCancellationSignal.isCanceled()) {
                        TransferLog.d(LOG_TAG, "MTP: readEvent: end "
                                + "Receive MTP event before OperationCanceledException");
                        mReadEventState = ReadEventState.CANCELED;
                    }
                } catch (OperationCanceledException e) {
                    TransferLog.d(LOG_TAG, "MTP: readEvent cancelled");
                    mReadEventState = ReadEventState.CANCELED;
                    break;
                } catch (IOException | RuntimeException e) {
                    TransferLog.w(LOG_TAG, "MTP: readEvent end" + e);
                    // Any I/O or runtime error ends the reader as FAILED.
                    mReadEventState = ReadEventState.FAILED;
                    break;
                }
            }
        }

        public interface MtpEventListener {
            void onReceive(MtpEvent event);
        }
    }

    /**
     * Normalizes the path to start with '/' and strips the first matching storage prefix. Example:
     * "/storage/emulated/0/DCIM/a.jpg" matches a 20-character prefix, and substring(19) gives
     * "/DCIM/a.jpg". Lookup order is cached maps, then prefix guessing when no prefix matched,
     * then a forced scan bracketed by listener callbacks.
     */
    public MtpObjectInfo find(String filePath, boolean forceScan) {
        String path;
        if (!filePath.startsWith("/")) {
            path = "/" + filePath;
        } else {
            path = filePath;
        }
        boolean storageFound = false;
        Iterator<String> it = mStoragePrefixes.iterator();
        while (!storageFound && it.hasNext()) {
            String storagePrefix = it.next();
            if (path.startsWith(storagePrefix)) {
                storageFound = true;
                path = path.substring(storagePrefix.length() - 1);
            }
        }

        MtpObjectInfo wantedObject = null;

        PowerManager powerManager =
                (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XT2_MtpClient");
        // A partial wake lock is held across lookup and scans and released in finally.
        wakeLock.acquire();

        try {
            wantedObject = findInFileMaps(path, false);

            if (wantedObject == null) {
                if (!storageFound) {
                    wantedObject = findByRemovingPrefix(path);
                }
                if (wantedObject == null && forceScan) {
                    for (Listener l : mListeners) {
                        l.onMtpScanStarted();
                    }
                    mIsScanning = true;

                    // Scans storages in order until one yields the object.
                    wantedObject = findInFileMaps(path, true);

                    mIsScanning = false;
                    for (Listener l : mListeners) {
                        l.onMtpScanStopped();
                    }
                }
            }
        } catch (MtpClientFatalException e) {
            // A failed scan is reported to the caller as a missing file.
            TransferLog.secureLog(Log.INFO, LOG_TAG, "scan of MTP file failed: file = " + filePath);
            wantedObject = null;
        } finally {
            wakeLock.release();
        }

        return wantedObject;
    }

    /**
     * Joins paths[begin..end) with a leading '/' before each part; for ["", "storage", "card",
     * "DCIM"] and (1, 3) it gives "/storage/card".
     */
    private static String constructFileName(String[] paths, int begin, int end) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int k = begin; k < end; k++) {
            stringBuilder.append("/").append(paths[k]);
        }
        return stringBuilder.toString();
    }

    /**
     * Tries dropping one to four leading segments, never the last, using cached lookups only.
     * Trace for "/storage/card/DCIM/a.jpg": split gives 5 parts; i=2 tries "/card/DCIM/a.jpg" with
     * prefix "/storage/", i=3 tries "/DCIM/a.jpg" with prefix "/storage/card/". The first hit's
     * prefix is remembered.
     */
    private MtpObjectInfo findByRemovingPrefix(String path) throws MtpClientFatalException {
        String[] paths = path.split("/");
        MtpObjectInfo wantedObject = null;
        // storage prefix = /storage/sdcard0/, /storage/..../, [emulated/<num>/]
        for (int i = 2; i < (paths.length - 1) && i < 6; i++) {
            String storagePrefix = constructFileName(paths,1, i) + "/";
            path = constructFileName(paths, i, paths.length);
            wantedObject = findInFileMaps(path, false);
            if (null != wantedObject) {
                TransferLog.i(LOG_TAG, "Found by applying prefix " + storagePrefix);
                // Later find calls strip this prefix directly instead of guessing again.
                mStoragePrefixes.add(storagePrefix);
                break;
            }
        }
        return wantedObject;
    }

    /**
     * Returns the first storage's non-null result, in the order getStorageIds reported.
     */
    private MtpObjectInfo findInFileMaps(
            String path, boolean forceScan) throws MtpClientFatalException {
        MtpObjectInfo result = null;
        for (MtpFileMap fileMap: mFileMaps) {
            result = fileMap.find(path, forceScan);
            if (result != null) {
                TransferLog.d(LOG_TAG, "find -> " + toStr(result));
                break;
            }
        }
        return result;
    }

    /**
     * Looks up the source with find and imports it with the TRANSFER_STUCK_TIMEOUT stuck limit; a
     * missing source deletes the destination and throws FileNotFoundException.
     */
    public void transferFile(String sourcePath, File destinationFile,
            long fileLength, boolean forceScan, MtpTransferFileProgressListener listener)
                    throws IOException {
        TransferLog.secureLog(LOG_TAG, "transferFile " + sourcePath + " -> " + destinationFile
                + ", rescan: " + forceScan);
        MtpObjectInfo object = find(sourcePath, forceScan);
        if (object == null) {
            TransferLog.secureLog(Log.INFO, LOG_TAG, "Could not find MTP file " + sourcePath);
            FileUtil.deleteFile(destinationFile);
            throw new FileNotFoundException("Could not open MTP file " + sourcePath);
        }
        // A fresh importer per call, so its progress counter starts at zero.
        FileImporter transferObj = new FileImporter();
        transferObj.importFile(
                object, destinationFile, fileLength, TRANSFER_STUCK_TIMEOUT, listener);
    }

    /**
     * Matches SONY_VENDOR_ID together with either controller product id.
     */
    private boolean isSonyController(UsbDevice usbDevice) {
        if (usbDevice.getVendorId() == SONY_VENDOR_ID) {
            int productId = usbDevice.getProductId();
            if (productId == PS_3_CONTROLLER_ID || productId == PS_4_CONTROLLER_ID) {
                return true;
            }
        }
        return false;
    }

    private static int STILL_IMAGING_DEVICE_PROTOCOL = 1;
    private static int STILL_IMAGING_DEVICE_SUBCLASS = 1;
    private static int NO_USB_SUBCLASS = 0;
    /**
     * Rejects APPLE_VENDOR_ID and the listed controllers, then accepts one of three descriptors:
     * still-image class with subclass 1 and protocol 1, per-interface class with subclass 0, or
     * vendor-specific class with a vendor-specific subclass. Because && binds tighter than ||, the
     * three still-image tests form one group.
     */
    private boolean supportsMtp(UsbDevice usbDevice) {
        TransferLog.i(LOG_TAG, "usb device: " + usbDevice.getDeviceName()
                + ", class: " + usbDevice.getDeviceClass()
                + ", subclass: " + usbDevice.getDeviceSubclass()
                + ", protocol: " + usbDevice.getDeviceProtocol()
                + ", vid: " + usbDevice.getVendorId()
                + ", pid: " + usbDevice.getProductId());

        return !(usbDevice.getVendorId() == APPLE_VENDOR_ID ||
                isSonyController(usbDevice)) &&
                (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_STILL_IMAGE &&
                usbDevice.getDeviceSubclass() == STILL_IMAGING_DEVICE_SUBCLASS &&
                usbDevice.getDeviceProtocol() == STILL_IMAGING_DEVICE_PROTOCOL ||
                (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE &&
                usbDevice.getDeviceSubclass() == NO_USB_SUBCLASS) ||
                (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC &&
                usbDevice.getDeviceSubclass() == UsbConstants.USB_CLASS_VENDOR_SPEC));
    }

    /**
     * Swaps the open device. The old one is closed only after its event reader has been cancelled
     * and waited for. Attaching builds new maps, sets ATTACHED and starts discovery on the
     * receiving side; detaching sets DISCONNECTED, drops maps, cancels the reader and the timer.
     */
    private synchronized void setMtpDevice(MtpDevice mtpDevice) {
        MtpDevice prevDevice = mMtpDevice;
        if (prevDevice != null) {
            TransferLog.i(LOG_TAG, "setMtpDevice: close prevDevice");
            stopReadEvent();
            prevDevice.close();
        }
        mMtpDevice = mtpDevice;

        if (mtpDevice != null) { // 追加されたとき
            // A new list, so maps built for the previous device are dropped.
            mFileMaps = new ArrayList<>();
            int[] storageIds = mMtpDevice.getStorageIds();
            if (storageIds != null) {
                TransferLog.i(LOG_TAG, "#storage ids: " + storageIds.length);

                for (int id: storageIds) {
                    MtpFileMap fileMap = new MtpFileMap(mtpDevice, id);
                    mFileMaps.add(fileMap);
                }
            }

            setState(State.ATTACHED);
            // Peer discovery runs only when the user has not chosen to send.
            boolean isSender = XTPreferences.isUserSelectedSender(mContext, false);
            if (!isSender) {
                discoverPeerDeviceInfo();
            }
        } else if (prevDevice != null && mtpDevice == null) {
            setState(State.DISCONNECTED);
            mFileMaps.clear();
            if (mMtpEventReader != null) {
                mMtpEventReader.cancel();
            }
            cancelTimer();
        }
    }

    public State getState() {
        return mState;
    }

    /**
     * No-op for the same state; listeners run synchronously on the calling thread.
     */
    private void setState(State state) {
        if (mState != state) {
            TransferLog.i(LOG_TAG, "MTP: setState " + state);
            mState = state;
            for (Listener l: mListeners) {
                l.onMtpStateChanged(mState);
            }
        }
    }

    /**
     * Duplicates are ignored.
     */
    public synchronized void addListener(Listener l) {
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public synchronized void removeListener(Listener l) {
        mListeners.remove(l);
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    /**
     * Creates a reader only when none exists and a device is attached; the preparing flag is set
     * before start so stopReadEvent waits for run to begin.
     */
    private void startReadEvent(MtpEventReader.MtpEventListener l) {
        TransferLog.d(LOG_TAG, "");
        if (mMtpEventReader == null && mState != State.DISCONNECTED) {
            setEventReaderPreparing(true);
            mMtpEventReader = new MtpEventReader(mMtpDevice);
            mMtpEventReader.setListener(l);
            mMtpEventReader.start();
        }
    }

    /**
     * Busy-waits in 2 ms steps, first until the reader has started, then, after cancel, until it
     * leaves RUNNING; the field is cleared only if the reader was running.
     */
    public void stopReadEvent() {
        TransferLog.d(LOG_TAG, "");
        //Wait for MtpEventReader thread to start before canceling.
        while (isEventReaderPreparing()) {
            TransferLog.d(LOG_TAG, "Waiting for MtpEventReader thread to start");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
            }
        }
        if (mMtpEventReader != null && mMtpEventReader.isRunning()) {
            mMtpEventReader.cancel();
            while(mMtpEventReader.isRunning()){
                try{
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                }
            }
            mMtpEventReader = null;
        }
    }

    private synchronized boolean isEventReaderPreparing() {
        return sIsMtpEventReaderPreparing;
    }

    /**
     * Static, because the flag itself is static.
     */
    private static synchronized void setEventReaderPreparing(boolean isStarting) {
        sIsMtpEventReaderPreparing = isStarting;
    }

    /**
     * Sets the flag the reader's loop checks and drops the reference; the thread ends after
     * finishing its current poll and pause.
     */
    private void stopMtpP2pReaderThread() {
        if (mPeerInfoReaderThread != null) {
            mPeerInfoReaderThread.stopped = true;
            mPeerInfoReaderThread = null;
        }
    }
}
