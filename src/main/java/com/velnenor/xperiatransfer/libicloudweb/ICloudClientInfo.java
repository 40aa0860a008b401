/*
 * Client settings with empty ids and build numbers and locale en_US (underscore form, unlike the
 * account's en-US). The source URL is picked from ICloudLoginHandler.isNeedRedirectToCNURL when
 * the object is built.
 */
package com.velnenor.xperiatransfer.libicloudweb;

/**
 * icloud client info settings for icloud contents access
 */
public class ICloudClientInfo {

    public String clientId;
    public String buildNumber;
    public String masteringNumber;
    public String locale;
    public String sourceUrl;
    
    public ICloudClientInfo() {
        clientId = "";
        buildNumber = "";
        masteringNumber = "";
        locale = "en_US";
        sourceUrl = ICloudLoginHandler.isNeedRedirectToCNURL ? "https://www.icloud.com.cn/" : "https://www.icloud.com/";
    }

}
