/*
 * Reads the device's tethered sync settings through a lockdown connection and switches sync types
 * on and back off. getTetheredSync fetches the whole settings domain and caches it in
 * mTetheredSync. enableSync builds a fresh dictionary for one type, so the cache keeps the
 * original values. restoreSync later writes those original values back, so the cache must be
 * filled (by getTetheredSync, enableSync or setTetheredSync) before it. The object owns its
 * lockdown session only when it opened it itself, and close ends only that session.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.sync;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.Lockdown;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;

public class SyncHelper {

    private static final boolean DEBUG = false;

    public static final String TETHERED_SYNC = "com.apple.mobile.tethered_sync";

    private static final String SYNCING_OS = "SyncingOS";
    private static final String DISABLE_TETHERED = "DisableTethered";

    private Lockdown mLockdown;
    private boolean localLockdown;
    private NSDictionary mTetheredSync;

    class SyncObject {

    }

    public class TetheredSync {

        /**
         * Expects every value under the top-level keys to be a dictionary, because each one is
         * cast without a check; it reads the DisableTethered flag of each sync type.
         */
        void parse(NSDictionary syncDict) {

            final String[] keys = syncDict.allKeys();

            for (int i = 0; i < syncDict.count(); i++) {
                NSDictionary dict = (NSDictionary)syncDict.objectForKey(keys[i]);
                NSObject disableTethered = dict.objectForKey(DISABLE_TETHERED);

                if (disableTethered != null && disableTethered instanceof NSNumber) {
                    ((NSNumber)disableTethered).boolValue();
                }

            }
        }
    }

    public SyncHelper(Lockdown lockdown) {
        mLockdown = lockdown;
    }

    /**
     * Opens its own lockdown connection and session and marks it as owned, so close knows to tear
     * it down.
     */
    public SyncHelper(IOSSocketManager socketManager, IOSDevice device) throws IOException {
        mLockdown = new Lockdown(socketManager);
        mLockdown.connect(device, "SyncHelper");
        mLockdown.startSession();
        localLockdown = true;
    }

    /**
     * A lockdown passed in by the caller is left open; only a self-opened one has its session
     * stopped and its connection closed.
     */
    public void close() {
        if (localLockdown) {
            mLockdown.stopSession();
            mLockdown.close();
            localLockdown = false;
        }
        mLockdown = null;
    }

    /**
     * Writes only SyncingOS plus a cleared DisableTethered, and only when the type already has a
     * numeric DisableTethered; otherwise nothing is sent to the device.
     */
    public void enableSync(String type) {
        if (mTetheredSync == null) {
            getTetheredSync();
        }
        NSObject object = mTetheredSync.objectForKey(type);
        if (object != null && object instanceof NSDictionary) {
            NSDictionary syncObject = new NSDictionary();
            NSDictionary dict = (NSDictionary)object;
            NSObject SyncingOS = dict.objectForKey(SYNCING_OS);
            NSObject DisableTethered = dict.objectForKey(DISABLE_TETHERED);

            if (SyncingOS != null) {
                syncObject.put(SYNCING_OS, SyncingOS);
            }

            if (DisableTethered != null && DisableTethered instanceof NSNumber) {
                // Keeps the flag's stored kind: a boolean flag is written as false, any other
                // number as integer 0.
                if (((NSNumber) DisableTethered).type() == NSNumber.BOOLEAN) {
                    syncObject.put(DISABLE_TETHERED, false);
                } else {
                    syncObject.put(DISABLE_TETHERED, 0);
                }
                mLockdown.setValue(TETHERED_SYNC, type, syncObject);
            }

        } else {
            TransferLog.e("No such type: " + type);
        }

    }

    public NSDictionary getTetheredSync() {
        // A null key asks lockdown for the whole tethered sync domain rather than one entry, and
        // the result replaces the cache.
        mTetheredSync = (NSDictionary) mLockdown.getValue(TETHERED_SYNC, null);

        return mTetheredSync;
    }

    /**
     * Does nothing when no snapshot is cached; otherwise it pushes the cached dictionary for the
     * type back to the device unchanged.
     */
    public void restoreSync(String type) {
        if (mTetheredSync == null) {
            return;
        }
        NSObject object = mTetheredSync.objectForKey(type);
        if (object != null && object instanceof NSDictionary) {
            NSDictionary dict = (NSDictionary) object;
            mLockdown.setValue(TETHERED_SYNC,  type, dict);
        } else {
            TransferLog.e("No such type: " + type);
        }
    }

    /**
     * Lets a caller supply a saved snapshot so restoreSync can put back settings captured earlier.
     */
    public void setTetheredSync(NSDictionary tetheredSync) {
        mTetheredSync = tetheredSync;
    }
}
