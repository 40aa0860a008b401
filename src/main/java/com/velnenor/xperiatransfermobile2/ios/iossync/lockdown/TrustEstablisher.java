/*
 * Drives pairing with a USB-attached iOS device on a worker thread. run keeps opening lockdown
 * sessions while they fail with an SSL error and marks the device ready on success. Otherwise it
 * pairs directly, or on iOS 7 and later it announces this host's BUID, tries to pair once and then
 * listens on the insecure notification proxy. onNotification answers the device's later requests
 * for a BUID or for pairing, each on a fresh Lockdown connection. Results reach the device only
 * through its onReady, onPasswordProtected and onFailure callbacks.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.lockdown;

import android.content.Context;

import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.ios.iossync.db.Settings;
import com.velnenor.xperiatransfermobile2.ios.iossync.db.SettingsDB;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDeviceUSB;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile2.ios.iossync.notification.NotificationProxy;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;

public class TrustEstablisher implements Runnable, NotificationProxy.NotificationProxyListener {
    private static final boolean DEBUG = false;

    private IOSDeviceUSB mDevice;

    private NotificationProxy mNP;

    /**
     * Set when startSession ends with any result other than invalid host ID, SSL error or success;
     * on iOS 7 and later it skips the extra pairing attempt.
     */
    private boolean mPaired;

    private SettingsDB mDB;

    private IOSSocketManager mMgr;

    private Thread mTrustWorker;

    private boolean mConnected;

    public TrustEstablisher(Context ctx, IOSDeviceUSB device) {
        mMgr = IOSSocketManager.getInstance(ctx);
        mDevice = device;
        mDB = SettingsDB.getInstance(ctx);
    }

    /**
     * Connection failures are only logged; the caller goes on to use the Lockdown either way.
     */
    private void connectToLockDown(Lockdown ld) {
        try {
            ld.connect(mDevice, "usbmuxd");
        } catch (IOException e) {
            TransferLog.e("Exception connecting to lockdown", e);
        }
    }

    /**
     * The BUID is created once and saved in settings, so later runs and notifications send the
     * same value.
     */
    private String getSystemBuid() {
        Settings settings = mDB.getSettings();
        String buid = settings.getSystemBuid();
        if (buid == null) {
            buid = settings.generateSystemBuid();
            mDB.update(settings);
        }

        return buid;
    }

    /**
     * Tells the device which host is about to ask for trust, as usbmuxd does before pairing.
     */
    private void setUntrustedHostBuid(Lockdown ld) {
        ld.setValue(null, "UntrustedHostBUID", new NSString(getSystemBuid()));
    }

    private void startInsecureNotificationProxy(Lockdown ld) {
        ServiceDescriptor sd = ld
                .startService("com.apple.mobile.insecure_notification_proxy");
        if (sd == null) {
            TransferLog.e("No notification proxy");
            return;
        }
        try {
            NotificationProxy np = new NotificationProxy(mMgr, mDevice, sd);
            np.observeNotification("com.apple.mobile.lockdown.request_host_buid");
            np.observeNotification("com.apple.mobile.lockdown.request_pair");
            np.startNotificationListener(this);
        } catch (IOException e) {
            TransferLog.e("Exception in startInsecureNotificationProxy", e);
        }
    }

    public void deviceRemoved(IOSDevice device) {
        if (mDevice == device) {
            mConnected = false;
        }
    }

    @Override
    public void onNotification(String notification) {
        if ("com.apple.mobile.lockdown.request_pair".equalsIgnoreCase(notification)) {
            Lockdown ld = new Lockdown(mMgr);
            connectToLockDown(ld);
            ld.pair();
            ld.close();

            mDevice.setReconnecting(true);
            mDevice.onRemove();
            mDevice.rePair();
        } else if ("com.apple.mobile.lockdown.request_host_buid"
                .equalsIgnoreCase(notification)) {
            Lockdown ld = new Lockdown(mMgr);
            connectToLockDown(ld);
            setUntrustedHostBuid(ld);
            ld.close();
        }
    }

    @Override
    public void run() {
        Lockdown ld;
        String productVersion;
        int version;
        boolean done = false;
        // The loop repeats only on an SSL error, each time with a new Lockdown; the product
        // version is read again and published on every pass.
        do {
            ld = new Lockdown(mMgr);
            connectToLockDown(ld);

            productVersion = ld
                    .getStringValue("ProductVersion");
            CommandCenter.getInstance().setProductVersion(productVersion);

            Lockdown.LockdownResult lr = ld.startSession();
            switch (lr) {
                // An invalid host ID leaves mPaired false, so the pairing step below runs.
                case LOCKDOWN_E_INVALID_HOST_ID:
                    done = true;
                    break;

                case LOCKDOWN_E_SSL_ERROR:
                    ld.close();
                    ld = null;
                    done = false;
                    break;

                case LOCKDOWN_E_SUCCESS:
                    done = true;
                    ld.close();

                    setReady();
                    return;

                // Any other result keeps the open Lockdown for the steps below and sets mPaired.
                default:
                    mPaired = true;
                    done = true;
                    break;
            }
        } while (!done);

        if (productVersion == null) {
            return;
        }

        // Takes the major number: for "12.4" the index is 2 and version is 12.
        int index = productVersion.indexOf('.');
        version = Integer.parseInt(productVersion.substring(0, index));

        // Below iOS 7 the pair result maps straight onto the device callbacks; any other result
        // leaves the device without a callback.
        if (version < IOSDevice.IOS_7) {
            Lockdown.LockdownResult lr = ld.pair();
            switch (lr) {
                case LOCKDOWN_E_SUCCESS:
                    setReady();
                    break;

                case LOCKDOWN_E_PASSWORD_PROTECTED:
                    setPasswordProtected();
                    break;

                case LOCKDOWN_E_FAILED:
                    TransferLog.d("Lockdown failed");

                    setFailure();
                    break;

                default:
            }
        } else {
            // On iOS 7 and later the device gets this host's BUID before any pairing; if pairing
            // is skipped or does not succeed, the notification proxy waits for the device to ask.
            setUntrustedHostBuid(ld);
            if (!mPaired) {
                Lockdown.LockdownResult lr = ld.pair();
                if (lr == Lockdown.LockdownResult.LOCKDOWN_E_SUCCESS) {
                    ld.close();
                    setReady();
                    return;
                }
            }
            startInsecureNotificationProxy(ld);
        }
    }

    private void setFailure() {
        mDevice.onFailure();
    }

    private void setPasswordProtected() {
        mDevice.onPasswordProtected();
    }

    private void setReady() {
        mDevice.onReady();

    }

    /**
     * Sets mConnected and then runs run on a new thread.
     */
    public void start() {
        if (mTrustWorker != null) {
            TransferLog.e("Already running");
        }
        mConnected = true;
        mTrustWorker = new Thread(this);
        mTrustWorker.start();
    }
}
