package com.velnenor.xperiatransfermobile2.ios.iossync.housearrest;

/**
 * Class representing the iOS document file.
 */
public class IOSDocumentFile {

    private long mFileSize = 0;
    private String mIOSPath;
    private String mIOSFileName;

    /**
     * Constructor initializing the path and trimming the desired file name.
     * @param iOSPath the path
     * @param fileSize the file size
     */
    public IOSDocumentFile(String iOSPath, long fileSize) {
        // A path ending in "/" makes split drop the trailing empty segment, so the name is the
        // last non-empty segment.
        mIOSPath = iOSPath;
        mFileSize = fileSize;
        // The file name is the last segment of the path.
        String[] paths = iOSPath.split("/");
        mIOSFileName = paths[paths.length - 1];
    }

    /**
     * Identity is the file name plus size, not the path. Same-named, same-sized files in different
     * folders or apps count as one document.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof IOSDocumentFile
                && mIOSFileName.equals(((IOSDocumentFile) o).getIOSFileName())
                && mFileSize == ((IOSDocumentFile) o).getFileSize();
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getIOSFileName() {
        return mIOSFileName;
    }

    public String getIOSPath() {
        return mIOSPath;
    }

    /**
     * Uses the name only, which stays consistent with equals because equal objects share a name.
     */
    @Override
    public int hashCode() {
        return mIOSFileName.hashCode();
    }

    @Override
    public String toString() {
        return "getIOSFileName = " + mIOSFileName +
                ", getIOSPath = " + mIOSPath +
                ", mFileSize = " + mFileSize;
    }
}
