package com.velnenor.xperiatransfer.libxt;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * IPhone backup info class.
 */
public class IPhoneBackupInfo {
    // Is this backup valid?
    public boolean valid;
    // Does the keybag of this (encrypted) backup contain keys?
    public boolean hasKeys;
    // Could the keybag of this (encrypted) backup not be unlocked?
    public boolean unlockError;
    /**
     * These stay empty strings unless something outside the code shown sets them.
     */
    public String deviceName;
    public String displayName;
    public String productVersion;
    public String backupDate;
    // Listing order
    public ArrayList<IPhoneFileInfo> files;
    // Keyed by content type string
    public Map<String, Long> contentSizes;
    public Map<String, Integer> contentCounts;
    public Map<String, ContentInfo> contentInfos;

    /**
     * Opaque native backup session, set by IPhoneBackupHelper.getBackupInfo and used by its
     * decryption methods. It is null until then.
     */
    private Object mInternalSession;

    public IPhoneBackupInfo() {
        valid = false;
        hasKeys = false;
        unlockError = false;
        deviceName = "";
        displayName = "";
        productVersion = "";
        backupDate = "";
        files = new ArrayList<IPhoneFileInfo>();
        // TreeMaps keep the keys in sorted string order. A missing key makes the getters return 0
        // or null.
        contentSizes = new TreeMap<String, Long>();
        contentCounts = new TreeMap<String, Integer>();
        contentInfos = new TreeMap<String, ContentInfo>();
        mInternalSession = null;
    }

    public void assignInternalSession(Object session) {
        mInternalSession = session;
    }

    public Object getInternalSession() {
        return mInternalSession;
    }

    /**
     * Get number of contenttype in backup.
     *
     * @param contentType to query.
     * @return number of entries of this type.
     */
    public int getContentCount(IPhoneContentMerger.ContentType contentType) {
        String contentTypeString = IPhoneContentMerger.getContentTypeString(contentType);
        if (contentTypeString != null) {
            Integer entry = contentCounts.get(contentTypeString);
            if (entry != null) {
                return entry.intValue();
            }
        }
        return 0;
    }

    /**
     * Get contentinfo of contenttype in backup.
     *
     * @param contentInfoType to query.
     * @return data.
     */
    public ContentInfo getContentInfo(ContentInfo.ContentInfoType contentInfoType) {
        String contentTypeString = ContentInfo.getContentInfoTypeString(contentInfoType);
        if (contentTypeString != null) {
            // May return null if the type was never calculated, even when its string mapping
            // exists.
            return contentInfos.get(contentTypeString);
        }
        return null;
    }

    /**
     * Get number of entries of a specific contentinfotype (or 0).
     * @param contentInfoType type.
     * @return >=0 count.
     */
    public int getContentInfoCount(ContentInfo.ContentInfoType contentInfoType) {
        ContentInfo contentInfo = getContentInfo(contentInfoType);
        // Entries that are absent or not valid count as 0, so callers never receive a null.
        if (contentInfo != null && contentInfo.valid) {
            return contentInfo.count;
        }
        return 0;
    }

    /**
     * Get size of contenttype in backup.
     *
     * @param contentType to query.
     * @return size of entries of this type.
     */
    public long getContentSize(IPhoneContentMerger.ContentType contentType) {
        String contentTypeString = IPhoneContentMerger.getContentTypeString(contentType);
        if (contentTypeString != null) {
            Long entry = contentSizes.get(contentTypeString);
            if (entry != null) {
                return entry.longValue();
            }
        }
        return 0;
    }
}
