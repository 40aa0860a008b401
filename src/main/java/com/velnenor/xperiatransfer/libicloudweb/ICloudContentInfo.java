package com.velnenor.xperiatransfer.libicloudweb;

import java.util.HashMap;
import java.util.Map;

/**
 * information about a specific type of data that is logically separated in icloud
 */
public class ICloudContentInfo {

    /**
     * Empty defaults. Only a status equal to "active", ignoring case, counts as active.
     */
    public String contentType;
    public String url;
    public String status;

    public Map<String, String> contentSpecificValues;

    public ICloudContentInfo() {
        contentType = "";
        url = "";
        status = "";

        contentSpecificValues = new HashMap<String, String>();
    }

    public boolean isActive() {
        return status.equalsIgnoreCase("active");
    }

}
