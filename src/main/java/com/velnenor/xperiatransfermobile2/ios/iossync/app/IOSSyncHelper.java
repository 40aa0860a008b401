/*
 * Tracks iOS devices reached over USB through a Mux and fetches their details over lockdown.
 * deviceAttached adds an iOS USB device to the mux and signals both listener lists; when the mux
 * later reports EVENT_READY, a background task opens a lockdown session, reads the device
 * properties and sync data classes, stores them in mDeviceInfo keyed by device, and reports
 * onBasicInfo. getAppsAsync starts the springboard service in the background to list installed
 * apps and reports onAppList with a result code. deviceRemoved drops the device from the mux and
 * from the map. Info listeners get basic info, app lists and list changes; device listeners get
 * attach, detach, passcode and failure events.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.app;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile2.ios.backup.app.App;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.DeviceProperties;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.Lockdown;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.Mux;
import com.velnenor.xperiatransfermobile2.ios.iossync.springboard.SpringboardService;
import com.velnenor.xperiatransfermobile2.ios.iossync.sync.SyncHelper;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IOSSyncHelper implements Mux.MuxListener {
    /**
     * Attach and detach come from deviceAttached and deviceRemoved; passcode and failure come from
     * mux events in onDeviceEvent.
     */
    public interface IOSSyncHelperDeviceListener {
        public void onDeviceAttached(IOSDevice device);
        public void onDeviceDetached(IOSDevice device);
        public void onDeviceConnectionFailure();
        public void onDeviceIsPasswordProtected(IOSDevice device);
    }

    /**
     * onBasicInfo receives null when the info task fails; onAppList receives ERROR_OTHER and
     * usually a null list on failure.
     */
    public interface IOSSyncHelperListener {
        public void onBasicInfo(DeviceInfo deviceInfo);
        public void onAppList(DeviceInfo deviceInfo, List<App> appList,
                BackupResult error);
        public void onDeviceListChanged();
    }

    private List<IOSSyncHelperListener> mListeners = new ArrayList<IOSSyncHelperListener>();
    private List<IOSSyncHelperDeviceListener> mDeviceListeners = new ArrayList<IOSSyncHelperDeviceListener>();

    /**
     * Filled by the basic info task and cleared per device on detach; an entry exists only after a
     * successful basic info fetch.
     */
    private HashMap<IOSDevice, DeviceInfo> mDeviceInfo = new HashMap<IOSDevice, DeviceInfo>();

    private UsbManager mManager;
    private Mux mMux;
    private IOSSocketManager mSocketManager;

    public class DeviceInfo {
        public IOSDevice mDevice;
        public DeviceProperties mDeviceProperties;
        /**
         * Null when the device returned no SyncDataClasses value.
         */
        public String[] mSyncDataClasses;
    }

    /**
     * Each call starts a new task; the DeviceInfo normally comes from onBasicInfo or
     * getDeviceInfo.
     */
    protected void getAppsAsync(DeviceInfo deviceInfo) {
        new GetAppsAsyncTask().execute(deviceInfo);
    }

    /**
     * result starts as ERROR_OTHER and becomes SUCCESS only once the springboard service was
     * started and listed without an exception; SUCCESS can still come with a null list if
     * getAllApps returns null.
     */
    private class GetAppsAsyncTask extends AsyncTask<DeviceInfo, Void, List<App>> {
        private BackupResult result;
        private DeviceInfo mDeviceInfo;

        @Override
        protected List<App> doInBackground(DeviceInfo... args) {
            result = BackupResult.ERROR_OTHER;
            List<App> response = null;
            try {
                mDeviceInfo = args[0];
                IOSDevice device = mDeviceInfo.mDevice;
                IOSSocketManager socketManager = mSocketManager;

                Lockdown lockdown = new Lockdown(socketManager);
                // A null descriptor leaves result at ERROR_OTHER and the response null.
                ServiceDescriptor descriptor = lockdown.startService(device,
                        "IOSSyncHelper",
                        "com.apple.springboardservices");
                if (descriptor != null) {
                    SpringboardService springboardService = new SpringboardService(socketManager,
                            device, descriptor);
                    TransferLog.i("Calling getAllApps");
                    response = springboardService.getAllApps();
                    TransferLog.i("Got all apps: " + (response == null ? "null" : response.size()));
                    springboardService.close();
                    result = BackupResult.SUCCESS;
                }
            } catch (Exception ex) {
                TransferLog.e("Exception in getApps", ex);
            }

            return response;
        }

        @Override
        protected void onPostExecute(List<App> response) {
            // Runs on the main thread; mDeviceInfo here is this task's own field, which hides the
            // outer map.
            signalApps(mDeviceInfo, response, result);
        }
    }

    private class GetBasicInfoAsyncTask extends AsyncTask<IOSDevice, Void, DeviceInfo> {
        @Override
        protected DeviceInfo doInBackground(IOSDevice... args) {
            try {
                IOSDevice device = args[0];
                IOSSocketManager socketManager = mSocketManager;

                Lockdown lockdown = new Lockdown(socketManager);
                // connect and handshake must come before any getValue or DeviceProperties read on
                // this lockdown.
                lockdown.connect(device, "IOSSyncHelper");
                lockdown.handshake();
                DeviceProperties deviceProperties = new DeviceProperties(lockdown);

                String[] syncDataClasses = getSyncDataClasses(lockdown);

                SyncHelper syncHelper = new SyncHelper(lockdown);
                syncHelper.getTetheredSync();

                lockdown.stopSession();
                lockdown.close();

                // Reusing an existing entry lets a repeated READY event refresh the same
                // DeviceInfo instead of creating a second one.
                DeviceInfo info = mDeviceInfo.get(device);

                if (info == null) {
                    info = new DeviceInfo();
                    info.mDevice = device;
                    mDeviceInfo.put(device, info);
                }

                info.mDeviceProperties = deviceProperties;
                info.mSyncDataClasses = syncDataClasses;
                return info;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            // Any exception yields null, which is still sent to every onBasicInfo listener.
            return null;
        }

        @Override
        protected void onPostExecute(DeviceInfo result) {
            signalBasicInfo(result);
        }

        /**
         * Copies the plist array to strings in the same order, e.g. an array of three entries
         * gives a String[3]; returns null when the key has no value.
         */
        private String[] getSyncDataClasses(Lockdown lockdown) {
            NSArray syncDataClasses = (NSArray) lockdown.getValue("com.apple.mobile.iTunes",
                    "SyncDataClasses");
            if (syncDataClasses == null) {
                TransferLog.e("Failed to get sync data classes");
                return null;
            }
            String[] dataclasses = new String[syncDataClasses.count()];
            TransferLog.i("SyncDataClasses:\n" + syncDataClasses.toASCIIPropertyList());
            for (int i = 0; i < syncDataClasses.count(); i++) {
                NSObject dataclassObj = syncDataClasses.objectAtIndex(i);
                dataclasses[i] = dataclassObj.toString();
            }
            return dataclasses;
        }
    }

    public void getBasicInfo(IOSDevice device) {
        new GetBasicInfoAsyncTask().execute(device);
    }

    /**
     * Each listener list is notified in the order listeners were added.
     */
    private void signalApps(DeviceInfo deviceInfo, List<App> appList, BackupResult error) {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onAppList(deviceInfo, appList, error);
        }
    }

    private void signalBasicInfo(DeviceInfo deviceInfo) {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onBasicInfo(deviceInfo);
        }
    }

    private void signalDeviceListChanged() {
        TransferLog.d();
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onDeviceListChanged();
        }
    }

    private void  signalDeviceConnectionFailure() {
        for (IOSSyncHelperDeviceListener listener : mDeviceListeners) {
            listener.onDeviceConnectionFailure();
        }
    }

    private void signalDeviceIsPasswordProtected(IOSDevice device) {
        for (IOSSyncHelperDeviceListener listener : mDeviceListeners) {
            listener.onDeviceIsPasswordProtected(device);
        }
    }

    private void signalDeviceAttached(IOSDevice device) {
        TransferLog.d();
        for (int i = 0; i < mDeviceListeners.size(); i++) {
            mDeviceListeners.get(i).onDeviceAttached(device);
        }
    }

    private void signalDeviceRemoved(IOSDevice device) {
        for (int i = 0; i < mDeviceListeners.size(); i++) {
            mDeviceListeners.get(i).onDeviceDetached(device);
        }
    }

    public IOSSocketManager getSocketManager() {
        return mSocketManager;
    }

    /**
     * Also returns null before basic info has arrived and after the device was detached.
     */
    public DeviceInfo getDeviceInfo(IOSDevice device) {
        if (device == null) {
            return null;
        }
        return mDeviceInfo.get(device);
    }

    /**
     * Registers itself on the new mux so mux events arrive in onDeviceEvent; the socket manager is
     * the shared instance for the context.
     */
    public IOSSyncHelper(Context context, UsbManager usbManager) {
        mManager = usbManager;
        mMux = new Mux(context, usbManager);
        mMux.addMuxListener(this);
        mSocketManager = IOSSocketManager.getInstance(context);
    }

    /**
     * Devices that are not iOS are ignored, and a device the mux already holds is not added again,
     * so repeated attach broadcasts signal only once; the IDD transfer method is still recorded on
     * each iOS attach.
     */
    public void deviceAttached(UsbDevice usbDevice) {
        TransferLog.d("usbDevice = " + usbDevice);
        TransferLog.d("mMux.isIOSDevice(usbDevice) = " + Mux.isIOSDevice(usbDevice));

        if (Mux.isIOSDevice(usbDevice)) {
            TransferLog.d("mMux.getDevice(usbDevice) == null = " + (mMux.getDevice(usbDevice) == null));
            IddManager.addIddTransferMethod(IddConstants.TransferMethod.IOS_CABLE);

            if (mMux.getDevice(usbDevice) == null) {
                boolean result = mMux.addDevice(usbDevice);
                TransferLog.d("mMux.addDevice(usbDevice) = " + result);
                if (result) {
                    IOSDevice device = mMux.getDevice(usbDevice);
                    // The device-list change is signalled before the attach event.
                    signalDeviceListChanged();
                    signalDeviceAttached(device);
                }
            }
        }
    }

    /**
     * Devices unknown to the mux are ignored; removing the map entry makes getDeviceInfo return
     * null afterwards.
     */
    public void deviceRemoved(UsbDevice usbDevice) {
        IOSDevice device = mMux.getDevice(usbDevice);

        if (device != null) {
            mMux.removeDevice(usbDevice);
            mDeviceInfo.remove(device);
            signalDeviceListChanged();
            signalDeviceRemoved(device);
        }
    }

    /**
     * Returns the first iOS device in HashMap iteration order, which is not defined, and does not
     * check permission.
     */
    public UsbDevice getAttachedUsbDevice() {
        HashMap<String, UsbDevice> usbDevices = mManager.getDeviceList();
        for (UsbDevice device : usbDevices.values()) {
            if (Mux.isIOSDevice(device)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public void onDeviceEvent(int event, IOSDevice device) {
        // READY starts the basic info fetch; REMOVED is only logged, since detach reaches
        // listeners through deviceRemoved.
        if (event == Mux.EVENT_READY) {
            TransferLog.i("EVENT_READY");
            getBasicInfo(device);
        } else if (event == Mux.EVENT_REMOVED) {
            TransferLog.i("EVENT_REMOVE");
        } else if (event == Mux.EVENT_PASSWORD_PROTECTED) {
            signalDeviceIsPasswordProtected(device);
        } else if (event == Mux.EVENT_FAILURE) {
            signalDeviceConnectionFailure();
        }
    }

    /**
     * Clears only the info listeners, not the device listeners; afterwards mMux is null, so
     * getDevices and the attach and remove methods must not be called.
     */
    public void close() {
        if (mListeners != null) {
            mListeners.clear();
        }
        if (mSocketManager != null) {
            mSocketManager = null;
        }
        if (mMux != null) {
            mMux.close();
            mMux = null;
        }
    }

    @Override
    protected void finalize() {
        // Runs when the garbage collector finalizes the helper, so an unclosed helper still closes
        // its mux.
        close();
    }

    public void addListener(IOSSyncHelperListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IOSSyncHelperListener toRemove) {
        mListeners.remove(toRemove);
    }

    public void addDeviceListener(IOSSyncHelperDeviceListener listener) {
        mDeviceListeners.add(listener);
    }

    public void removeDeviceListener(IOSSyncHelperDeviceListener toRemove) {
        mDeviceListeners.remove(toRemove);
    }

    public List<IOSDevice> getDevices() {
        // The list comes straight from the mux.
        return mMux.getDevices();
    }
}
