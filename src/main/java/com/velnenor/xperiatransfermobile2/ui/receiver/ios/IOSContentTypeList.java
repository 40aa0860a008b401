/*
 * A singleton that holds one IOSContentInformation for each content type the device supports.
 * initialize must run before get can find anything. It rebuilds the list from
 * DeviceManager.getSupportedContent and sets the bytes-to-restore value for music to 4000. Callers
 * read and update entries by type, and the summary queries report whether anything is selected and
 * whether every selected type has a restore result.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver.ios;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.ios.iossync.backup.BackupResult;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;

import java.util.ArrayList;
import java.util.List;

public class IOSContentTypeList  {

    private static IOSContentTypeList sInstance;
    private List<IOSContentInformation> mContentList = new ArrayList<IOSContentInformation>();

    @SuppressWarnings({"squid:S1118"})
    private IOSContentTypeList() {
    }

    private void add(Content type) {
        IOSContentInformation contentInformation = new IOSContentInformation();
        contentInformation.setContentType(type);
        mContentList.add(contentInformation);
    }

    /**
     * Returns the Singleton instance.
     */
    public static IOSContentTypeList getInstance() {
        // Created on first use.
        if (sInstance == null) {
            sInstance = new IOSContentTypeList();
        }
        return sInstance;
    }

    /**
     * Searches the list in order and compares types by identity. It returns null for a type that
     * is not in the list, for example before initialize has run.
     */
    public IOSContentInformation get(Content type) {
        for (IOSContentInformation contentInformation : mContentList) {
            if (type == contentInformation.getContentType()) {
                return contentInformation;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so callers see the stored entries and can change them.
     */
    public List<IOSContentInformation> getContentList() {
        return mContentList;
    }

    public List<IOSContentInformation> getSelectedContentList() {
        List<IOSContentInformation> list = new ArrayList<IOSContentInformation>();
        for (IOSContentInformation contentInformation : mContentList) {
            if (contentInformation.isSelectedForTransfer()) {
                list.add(contentInformation);
            }
        }
        return list;
    }

    public void initialize(Context context) {

        List<Content> contentList = DeviceManager.getSupportedContent(context, false);
        // Cleared first so that calling initialize again does not create duplicate entries.
        mContentList.clear();

        for (Content content : contentList) {
            add(content);
            if (content == Content.MUSIC) {
                get(content).setBytesToRestore(4000);
            }
        }
    }

    public boolean isRestoreCompleted() {
        // Returns true when nothing is selected.
        boolean restoreComplete = true;
        for (IOSContentInformation tc : mContentList) {
            if (tc.isSelectedForTransfer() && tc.isEnabled()) {
                restoreComplete &= tc.isRestoreCompleted();
            }
        }
        return restoreComplete;
    }

    public boolean isSomethingSelectedForRestore() {
        boolean transfer = false;
        for (IOSContentInformation tc : mContentList) {
            if (tc.isSelectedForTransfer()) {
                transfer = true;
                break;
            }
        }
        return transfer;
    }

    public void setRestoreCompleted(Content type, BackupResult completed) {

        // The type must be in the list, because get returns null for an unknown type and that
        // value is dereferenced here and in setRestoreProgress.
        setRestoreProgress(type, (completed == BackupResult.NOT_STARTED ? 0 : 100));
        IOSContentInformation contentInformation = get(type);
        contentInformation.setRestoreCompleted(completed);
    }

    public void setRestoreProgress(Content type, int progress) {
        IOSContentInformation content = get(type);
        content.setRestoreProgress(progress);
    }
}
