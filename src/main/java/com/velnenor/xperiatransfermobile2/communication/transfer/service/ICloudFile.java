package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import java.util.Date;

/**
 * Class containing information about ICloud files.
 *
 */
public class ICloudFile {
    /**
     * Creates {@link ICloudFile} instance with default values.
     */
    ICloudFile() {
    }

    /**
     * Domain of file.
     */
    public String domain = "";

    /**
     * Path to file.
     */
    public String path = "";

    /**
     * File path on device.
     */
    public String fullDevicePath = "";

    /**
     * File size in bytes.
     */
    public long size = 0;

    /**
     * Last modification date.
     */
    public Date date = new Date(0);
}
