/*
 * Mutable holder of account profile fields. Every field starts as an empty string except locale
 * and countryCode, which default to en-US and US until they are overwritten.
 */
package com.velnenor.xperiatransfer.libicloudweb;

/**
 * Information associated with an account's contents
 */
public class ICloudAccountInfo {

    public String firstName;
    public String lastName;
    public String fullName;
    public String locale;
    public String countryCode;
    public String dsid;
    public String notificationId;
    public String aDsID;

    public ICloudAccountInfo() {
        firstName = "";
        lastName = "";
        fullName = "";
        locale = "en-US";
        countryCode = "US";
        dsid = "";
        notificationId = "";
        aDsID = "";
    }

}
