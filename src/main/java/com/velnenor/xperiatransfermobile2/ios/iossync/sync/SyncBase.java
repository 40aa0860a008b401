/*
 * Pulls every record of one data class from the device and hands each record to the subclass's
 * processItem. sync runs the MobileSync steps in protocol order and closes the MobileSync in a
 * finally block, so the MobileSync passed in is closed once sync returns.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.sync;

import com.dd.plist.NSDictionary;

import java.io.IOException;

public abstract class SyncBase {
    private static final boolean DEBUG = false;

    private String mSyncDataClass;
    private MobileSync mMobileSync;

    public SyncBase(MobileSync mobileSync, String dataclass) {
        mMobileSync = mobileSync;
        mSyncDataClass = dataclass;
    }

    /**
     * Called once per record with that record's key in the batch and its dictionary.
     */
    public abstract void processItem(String index, NSDictionary item);

    public MobileSync getMobileSync() {
        return mMobileSync;
    }

    /**
     * A null batch, which receiveChanges sets when slot 2 is not a dictionary, is skipped; every
     * value in the batch is cast to NSDictionary.
     */
    private void processItems(NSDictionary collection) {
        if (collection == null) {
            return;
        }

        String[] keys = collection.allKeys();
        for (int i = 0; i < keys.length; i++) {
            NSDictionary item = (NSDictionary) collection.objectForKey(keys[i]);
            processItem(keys[i], item);
        }
    }

    public void sync() {
        try {
            mMobileSync.versionExchange();

            // No device name or anchor is passed, so startSync sends its placeholder name and a
            // timestamp anchor.
            MobileSync.SyncSession session = mMobileSync.startSync(mSyncDataClass, null, null, MobileSync.DEFAULT_DATA_CLASS_VERSION, "macos.10K549");

            mMobileSync.getAllRecordsFromDevice(session, mSyncDataClass);
            boolean loop = true;
            MobileSync.Changes chg = mMobileSync.allocateChanges();
            // receiveChanges returns the moreComing flag, so the loop runs at least once and stops
            // after the batch marked as the last; each batch is processed and acknowledged before
            // the next read.
            while (loop) {
                loop = mMobileSync.receiveChanges(session, chg);
                processItems(chg.items);
                mMobileSync.acknowledgeChanges(session);
            }

            mMobileSync.readyToReceiveChanges(session);

            mMobileSync.finishSession(session);
        } catch (IOException e) {
            // Failures, SyncException included, are printed and not rethrown.
            e.printStackTrace();
        } finally {
            mMobileSync.close();
        }
    }
}
