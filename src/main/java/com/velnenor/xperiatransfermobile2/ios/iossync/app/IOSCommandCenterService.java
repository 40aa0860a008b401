/*
 * Runs as a started, unbound service that watches USB attach, detach and permission broadcasts and
 * hands iOS devices it may open to the sync helper held by the shared CommandCenter. The first
 * start command builds the sync and backup helpers, registers the service as a CommandCenter
 * listener and registers the receiver; later start commands reuse them. Devices that already have
 * permission go to deviceAttached; an iOS device without permission raises one request at a time,
 * guarded by mIsRequesting; other cases schedule a recheck two seconds later. Destroying the
 * service clears backup contents, unregisters the receiver and tears down the CommandCenter.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.file.IOSBackupFileManager;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.Mux;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.HashMap;

public class IOSCommandCenterService extends Service implements CommandCenter.CommandCenterListener {
    /**
     * Action of the broadcast that carries the user's answer to a permission request; the
     * PendingIntent is built with it and the receiver filter includes it.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Delay before checkUsbConnected scans again when an attach event can neither be handled nor
     * start a request, for example while another request is outstanding.
     */
    private static final long USB_RECHECK_INTERVAL_MS = 2000L;

    /**
     * Set only on the first onStartCommand; onDestroy uses null here to tell that the receiver was
     * never registered.
     */
    private CommandCenter mCommandCenter;
    /**
     * Created when the service is constructed; only used to post the delayed USB rechecks.
     */
    private Handler mHandler = new Handler();
    /**
     * True while a permission request is outstanding, so at most one system dialog is raised; the
     * permission broadcast clears it whatever the answer.
     */
    private boolean mIsRequesting = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients start the service instead.
        return null;
    }

    /**
     * Runs on every plain start command and from the delayed recheck, so devices attached before
     * the receiver was registered are still found.
     */
    private void checkUsbConnected() {
        TransferLog.d();

        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDevices = manager.getDeviceList();

        // Every attached device with permission is passed on; deviceAttached itself skips devices
        // that are not iOS or already known. Opening a device without permission would fail.
        for (UsbDevice device : usbDevices.values()) {
            if (manager.hasPermission(device)) {
                mCommandCenter.getSyncHelper().deviceAttached(device);
            } else if (Mux.isIOSDevice(device) && !mIsRequesting) {
                // Only the first iOS device without permission in this pass is asked for; the flag
                // holds back further requests until the answer arrives.
                mIsRequesting = true;
                manager.requestPermission(device, createUsbPermissionIntent());
            }
        }
    }

    /**
     * The package restriction makes the broadcast reach only this app's receiver, which is not
     * exported on API 33 and later; the intent is mutable so the system can add the device and
     * granted extras to it.
     */
    private PendingIntent createUsbPermissionIntent() {
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(getPackageName());
        return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Handles the check-permission start command: requests permission for the first attached iOS
     * device if it lacks one, without using or setting mIsRequesting and without passing the
     * device to deviceAttached.
     */
    private void checkUsbPermission(UsbManager manager) {
        IOSSyncHelper helper = new IOSSyncHelper(this, manager);

        UsbDevice device = helper.getAttachedUsbDevice();

        if (device != null) {
            if (!manager.hasPermission(device)) {
                manager.requestPermission(device, createUsbPermissionIntent());
            }
        }
    }

    /**
     * Reached from attach broadcasts and from granted permission answers, since both carry the
     * device in EXTRA_DEVICE.
     */
    private void onUsbDeviceAttached(Intent intent) {
        TransferLog.i();

        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        if (manager.hasPermission(device)) {
            TransferLog.d("has permission");
            //if has already permission
            mCommandCenter.getSyncHelper().deviceAttached(device);
        } else if (Mux.isIOSDevice(device) && !mIsRequesting){
            TransferLog.d("request");
            //if not, request permission
            mIsRequesting = true;
            manager.requestPermission(device, createUsbPermissionIntent());
        } else {
            // Reached for a device without permission that is not iOS, or while a request is
            // pending; the recheck scans every attached device again, by which time the pending
            // request may have been answered.
            TransferLog.d("post delayed");
            // recheck USB later
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TransferLog.d("recheck USB");
                    checkUsbConnected();
                }
            }, USB_RECHECK_INTERVAL_MS);
        }
    }

    /**
     * Treats the platform attach action and the app-specific attach action the same way; detach
     * goes straight to deviceRemoved, which ignores devices the mux does not know.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TransferLog.d("intent = " + intent.getAction());
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || "com.velnenor.xperiatransfermobile2.ACTION_USB_DEVICE_ATTACHED".equals(action)) {
                onUsbDeviceAttached(intent);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                mCommandCenter.getSyncHelper().deviceRemoved(usbDevice);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                // Inside the anonymous class, this is the receiver object, not the service.
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The answer ends the request whether permission was granted or denied, so
                    // the next attach may ask again; on a grant with no device only the flag is
                    // cleared.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            // With permission now held, the permission intent takes the first
                            // branch of onUsbDeviceAttached and reaches deviceAttached, even
                            // though mIsRequesting is still set at this point.
                            onUsbDeviceAttached(intent);
                        } else {
                            TransferLog.d("permission denied for device " + device);
                        }
                    }
                    mIsRequesting = false;
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // The helpers live on in the CommandCenter singleton, so only the first start builds them;
        // registering the receiver twice is avoided the same way.
        if (mCommandCenter == null) {
            IOSSyncHelper syncHelper = new IOSSyncHelper(this, manager);
            IOSBackupHelper backupHelper = new IOSBackupHelper();

            mCommandCenter = CommandCenter.getInstance();
            mCommandCenter.addListener(this);
            mCommandCenter.setSyncHelper(syncHelper);
            mCommandCenter.setBackupHelper(backupHelper);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.velnenor.xperiatransfermobile2.ACTION_USB_DEVICE_ATTACHED");
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_USB_PERMISSION);
            // From API 33 a receiver registered at runtime must state whether it is exported;
            // system USB broadcasts still reach a receiver that is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mUsbReceiver, filter);
            }
        }

        String action = intent.getAction();
        if (action != null && action.equals("com.velnenor.xperiatransfermobile2.ACTION_CHECK_USB_PERMISSION")) {
            checkUsbPermission(manager);
        } else {
            // pick up devices that are already attached
            checkUsbConnected();
        }
        // The system will not restart the service after killing it; a new start command is needed
        // to watch USB again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Runs even if no start command ever arrived.
        IOSBackupFileManager.getInstance().clearBackupContents();
        if (mCommandCenter != null) {
            // The receiver was registered only on the start that created mCommandCenter, so
            // unregistering is tied to the same check.
            unregisterReceiver(mUsbReceiver);
            mCommandCenter.onDestroy();
        }
        TransferApplication.watch(this);
        super.onDestroy();
    }

    /**
     * Each CommandCenter callback from here down is left empty; the service is registered as a
     * listener but acts on none of its events.
     */
    @Override
    public void onStateChange(int oldState, int newState) {

    }

    @Override
    public void onSyncCompleted(BackupResult result) {

    }

    @Override
    public void onBackupFetched(BackupResult result) {

    }

    @Override
    public void onDeviceUpdated() {

    }

    @Override
    public void onMusicTransferComplete(BackupResult result) {

    }

    @Override
    public void onDocumentsTransferComplete(BackupResult result) {

    }

    @Override
    public void onDocumentsScanned(BackupResult result) {

    }

    @Override
    public void onDeviceIncompatible() {

    }

    @Override
    public void onOutOfMemory() {

    }

    @Override
    public void onImageVideoSizeCalculated(long size) {

    }

    @Override
    public void onPairingFailed(CommandCenter.CommandCenterResult result) {

    }

    @Override
    public void onProgress(double progress) {

    }
}
