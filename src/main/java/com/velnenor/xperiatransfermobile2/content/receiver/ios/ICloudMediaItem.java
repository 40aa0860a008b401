package com.velnenor.xperiatransfermobile2.content.receiver.ios;

import android.net.Uri;

import java.io.File;

/**
 * A single iCloud media item.
 */
public class ICloudMediaItem {

    // The iCloud path
    private String mICloudPath;

    // The file name retrieved from the iCloud path
    private String mFileName;

    // Size of the Media File
    private long mFileSize;

    // Does the media file already exist on the target device
    private boolean mMediaItemExistsOnTarget;

    // The target file where the cloudfile should be stored
    private File mTargetFile;

    public ICloudMediaItem(String iCloudPath) {
        mICloudPath = iCloudPath;

        // The file name is the text after the last '/' and before the first '?'. For example,
        // "a/b/img.jpg?e=1" gives "img.jpg"; a path with no '/' starts at index 0.
        if (iCloudPath == null) {
            mFileName = null;
        } else if (iCloudPath.contains("?")) {
            // Throws if a '?' comes before the last '/', because the end index would then fall
            // before the start index.
            mFileName = iCloudPath.substring(iCloudPath.lastIndexOf("/") + 1,
                    iCloudPath.indexOf("?"));
        } else {
            mFileName = iCloudPath.substring(iCloudPath.lastIndexOf("/") + 1);
        }
    }

    /**
     * checks if the media item already exists on the target device
     *
     * @return does the media item exists on the target device
     */
    public boolean alreadyExistsOnTarget() {
        return mMediaItemExistsOnTarget;
    }

    /**
     * Get the file name used for this iCloud File
     *
     * @return the file name
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * Get the file size used for this iCloud File
     *
     * @return the file size
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * Get the pathstring used to get this iCloud File
     *
     * @return the iCloud path
     */
    public String getICloudPath() {
        return mICloudPath;
    }

    /**
     * Get the target file where the downloaded media item should be stored
     *
     * @return the target File
     */
    public File getTargetFile() {
        return mTargetFile;
    }

    /**
     * Checks if the URL is expired
     *
     * @return True if url is expired
     */
    public boolean isUrlExpired() {
        boolean expired = false;
        String urlString = getICloudPath();
        // An empty path or one without an "e" parameter never counts as expired; a non-numeric "e"
        // throws NumberFormatException.
        if (urlString != null && !urlString.isEmpty()) {
            Uri url = Uri.parse(urlString);
            String expire = url.getQueryParameter("e");
            if (expire != null) {
                long expiration = Long.parseLong(expire);
                // Counts as expired if it expires within the next minute
                long now = (System.currentTimeMillis() + 60000) / 1000;
                if (expiration < now) {
                    expired = true;
                }
            }
        }
        return expired;
    }

    /**
     * Set a boolean that indicates if the media item already exist on the current target device
     *
     * @param exists
     *            true if the media item exists on the target device
     */
    public void setExistsOnTarget(boolean exists) {
        mMediaItemExistsOnTarget = exists;
    }

    /**
     * Set the file size for this {@link ICloudMediaItem}
     *
     * @param fileSize
     *            the file size of the {@link ICloudMediaItem}
     */
    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    /**
     * Set the target file where the {@link ICloudMediaItem} should be stored
     * locally on the target device
     *
     * @param targetFile
     *            the target File local on the device
     */
    public void setTargetFile(File targetFile) {
        mTargetFile = targetFile;
    }

    /**
     * Set the iCloudPath
     *
     * @param iCloudPath
     *            the new file path
     */
    public void updateICloudPath(String iCloudPath) {
        mICloudPath = iCloudPath;
    }

}
