package com.velnenor.xperiatransfer.libxt;

import java.util.Date;

/**
 * Information about file in iPhone backup
 *
 */
public class IPhoneFileInfo {
    // Domain string of file
    public String iphoneDomain;
    // Directory path of file on iphone
    public String iphoneDirectory;
    // Filename of file on iphone e.g. abcd.jpg
    public String iphoneFilename;
    // Backup filename of file on iphone e.g. 2f3994fc806c43c46dd25691196c67c85498f085
    public String backupFilename;
    // File size in bytes
    public long filesize;
    // File date
    public Date filedate;

    /**
     * IPhoneFileInfo constructor, initializes members
     */
    public IPhoneFileInfo()
    {
        iphoneDomain = "";
        iphoneDirectory = "";
        iphoneFilename = "";
        backupFilename = "";
        filesize = 0;
        filedate = new Date();
    }
}
