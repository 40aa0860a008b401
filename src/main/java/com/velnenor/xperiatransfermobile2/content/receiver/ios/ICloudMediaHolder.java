package com.velnenor.xperiatransfermobile2.content.receiver.ios;

import java.util.ArrayList;
import java.util.List;

/**
 * Container holding multiple {@link ICloudMediaItem}
 */
public class ICloudMediaHolder {

    // List of ICloudMediaItems
    private List<ICloudMediaItem> mICloudMediaItems = new ArrayList<>();

    // Sum of the file sizes of all added items
    private long mTotalSize = 0L;

    /**
     * Creates a {@link ICloudMediaItem} using the iCloudPath and the file size,
     * and adds it to the ICloudMediaList
     *
     * @param iCloudPath
     *         The path to the iCloud media
     * @param fileSize
     *         The size of the media file
     */
    public void addFile(String iCloudPath, long fileSize) {
        // Duplicate paths are not checked, so the same file added twice counts twice in the total
        // size.
        ICloudMediaItem iCloudMediaItem = new ICloudMediaItem(iCloudPath);
        iCloudMediaItem.setFileSize(fileSize);
        mICloudMediaItems.add(iCloudMediaItem);
        mTotalSize += fileSize;
    }

    /**
     * Returns the number of items added so far as a long.
     */
    public long getCount() {
        return mICloudMediaItems.size();
    }

    /**
     * Get the ICloudMediaList
     *
     * @return the ICloudMediaList
     */
    public List<ICloudMediaItem> getICloudMediaItems() {
        // Returns the live list, so changes made by callers affect this holder but leave the total
        // size as it was.
        return mICloudMediaItems;
    }

    /**
     * Get the total size of all media items to download
     *
     * @return the total size
     */
    public long getTotalSize() {
        return mTotalSize;
    }
}
