/*
 * Holds the cookie header, origin header and web id. The origin is chosen once, at construction,
 * from ICloudLoginHandler.isNeedRedirectToCNURL, so changing that flag later does not affect
 * existing instances.
 */
package com.velnenor.xperiatransfer.libicloudweb;

/**
 * Information to enable access to icloud services
 */
public class ICloudAuthorizationInfo {

    public String cookieHeader;
    public String originHeader;
    public String webId;

    public ICloudAuthorizationInfo() {
        cookieHeader = "";
        originHeader = ICloudLoginHandler.isNeedRedirectToCNURL ? "https://www.icloud.com.cn" : "https://www.icloud.com";
        webId = "";
    }

}
