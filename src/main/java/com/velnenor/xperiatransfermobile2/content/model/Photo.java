package com.velnenor.xperiatransfermobile2.content.model;

import java.io.File;

/**
 * Represents a photo on the device
 *
 */
public class Photo implements Comparable<Photo> {

    private final long mLastModified;

    private final String mPhotoFilePath;

    /**
     * Creates a new Photo object
     *
     * @param photoPath Absolute path to the photo file
     */
    public Photo(String photoPath) {
        // File.lastModified() returns 0 for a missing file, so missing photos sort before all
        // existing ones.
        File photoFile = new File(photoPath);
        mPhotoFilePath = photoPath;
        mLastModified = photoFile.lastModified();
    }


    /**
     * Sorts oldest first by modification time. The explicit branches avoid the overflow that
     * subtracting two longs could cause.
     */
    @Override
    public int compareTo(Photo another) {
        long anotherLastModified = another.getLastModified();

        if (mLastModified < anotherLastModified) {
            return -1;
        }

        if (mLastModified == anotherLastModified) {
            return 0;
        }

        return 1;
    }

    /**
     * Method for getting last modified attribute
     *
     * @return Returns the time that the file photo represented by photo was last modified, measured in milliseconds since January 1, 1970.
     * Returns 0L if the file does not exist
     */
    public long getLastModified() {
        return mLastModified;
    }

    /**
     * Method for getting photo file path
     *
     * @return Absolute path to the photo file
     */
    public String getPhotoFilePath() {
        return mPhotoFilePath;
    }
}
