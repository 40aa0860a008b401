/*
 * Runtime container grouping the authorization, client and account records and a map of content
 * entries keyed by name, all created in the constructor. getOrAddContent creates content entries
 * on first request.
 */
package com.velnenor.xperiatransfer.libicloudweb;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime container for login information
 */
public class ICloudInfo {

    public ICloudAuthorizationInfo authorization;
    public ICloudClientInfo client;
    public ICloudAccountInfo account;
    public Map<String, ICloudContentInfo> content;

    protected ICloudLoginCallbacks mCallbacks;

    public ICloudInfo(ICloudLoginCallbacks callbacks) {
        mCallbacks = callbacks;

        content = new HashMap<String, ICloudContentInfo>();
        account = new ICloudAccountInfo();
        client = new ICloudClientInfo();
        authorization = new ICloudAuthorizationInfo();
    }

    /**
     * Returns the stored entry for the name, creating one whose contentType equals the name when
     * absent. Repeated calls therefore return the same object.
     */
    public ICloudContentInfo getOrAddContent(String name) {
        if (!content.containsKey(name)) {
            ICloudContentInfo contentInfo = new ICloudContentInfo();
            contentInfo.contentType = name;
            content.put(name, contentInfo);
        }

        return content.get(name);
    }
}
