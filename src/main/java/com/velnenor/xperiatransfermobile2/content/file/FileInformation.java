/*
 * Describes a set of files to transfer with a list of absolute paths, a file count, a total byte
 * size and a flag for a single-folder source. The constructor chooses between three cases: no
 * files, one directory (counted recursively through tallyFilesInDir), or a list of files counted
 * directly. Setters then attach the results of a transfer, such as an IV, a display name, per-file
 * checksums and an untransferable count, which stay null or zero until they are set.
 */
package com.velnenor.xperiatransfermobile2.content.file;

import java.io.File;
import java.util.Map;

/**
 * Class handle file information for the file to be transferred
 */

public class FileInformation {
    /**
     * Number of regular files described; in the directory case, files found by the recursive walk
     * rather than the number of constructor arguments.
     */
    protected int mCount;

    protected String[] mPaths;

    /**
     * Sum of File.length() over the counted files, in bytes.
     */
    protected long mTotalSize = 0;

    protected boolean mIsDir = false;

    private String mFileName;

    protected byte[] mInitializationVector;

    private Map<String, Long> mOutputFilesChecksum;

    protected int mUntransferableFileCount;

    public FileInformation(File... files) {
        mCount = files.length;
        if (mCount == 0) {
            // With no arguments the paths array is empty rather than null, so getPath returns its
            // empty fallback.
            mPaths = new String[0];
        } else if (mCount == 1 && files[0].isDirectory()) {
            mIsDir = true;
            mPaths = new String[] {
                    files[0].getAbsolutePath()
            };
            // The directory itself must not be counted, so the count restarts from zero before the
            // walk adds one for each file.
            mCount = 0;
            tallyFilesInDir(files[0]);
        } else {
            // A single regular file also lands here, giving one path, count 1 and that file's
            // length as the total.
            int count = 0;
            mPaths = new String[mCount];
            for (File file : files) {
                mTotalSize += file.length();
                mPaths[count++] = file.getAbsolutePath();
            }
        }
    }

    public int getCount() {
        return mCount;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getFileSize() {
        return mTotalSize;
    }

    public byte[] getIV() {
        return mInitializationVector;
    }

    public Map<String, Long> getOutputFilesChecksum() {
        return mOutputFilesChecksum;
    }

    public String getPath() {
        // Returns the first path, or an empty string if there is none
        if (mPaths == null || mPaths.length == 0) {
            return "";
        } else {
            return mPaths[0];
        }
    }

    public String[] getPaths() {
        return mPaths;
    }

    public int getUntransferableFileCount() {
        return mUntransferableFileCount;
    }

    public boolean isDirectory() {
        return mIsDir;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public void setFileName(String name) {
        mFileName = name;
    }

    public void setFileSize(long fileSize) {
        mTotalSize = fileSize;
    }

    public void setIV(byte[] iv) {
        mInitializationVector = iv;
    }

    public void setOutputFilesChecksum(Map<String, Long> checksums) {
        mOutputFilesChecksum = checksums;
    }

    public void setUntransferableFileCount(int count) {
        mUntransferableFileCount = count;
    }

    void tallyFilesInDir(File dir) {
        // Hidden entries are skipped whole, so a hidden folder's contents never add to the count
        // or the size.
        if (dir.exists() && !dir.isHidden()) {
            if (dir.isDirectory() && dir.listFiles() != null) {
                for (File file : dir.listFiles()) {
                    tallyFilesInDir(file);
                }
            } else if (dir.isFile()) {
                // Only regular files add to the totals; directories only recurse.
                mTotalSize += dir.length();
                mCount++;
            }
        }
    }
}
