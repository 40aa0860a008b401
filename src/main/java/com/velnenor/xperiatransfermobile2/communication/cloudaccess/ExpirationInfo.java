package com.velnenor.xperiatransfermobile2.communication.cloudaccess;

import java.io.File;

/**
 * Server response for expiration information
 *
 */
public class ExpirationInfo {
    private String mExpirationDate;
    private File mFile;
    private String mServerTime;

    /**
     * Creates a response object.
     *
     * @param file the file that is about to expire
     * @param expirationDate the expire time of the file
     * @param serverTime the current server time
     */
    public ExpirationInfo(File file, String expirationDate, String serverTime) {
        // All three values are stored as given; the dates stay as server-supplied strings and are
        // not parsed here.
        mFile = file;
        mExpirationDate = expirationDate;
        mServerTime = serverTime;
    }

    /**
     * @return the expiration date
     */
    public String getExpirationDate() {
        return mExpirationDate;
    }

    /**
     * @return the file about to expire
     */
    public File getFile() {
        return mFile;
    }

    /**
     * @return the server time
     */
    public String getServerTime() {
        return mServerTime;
    }

}
