/*
 * Snapshots a device's lockdown values at construction. Five root-level strings, two feature flags
 * and a Bonjour service name come from separate queries on the given Lockdown. The whole root
 * dictionary is then fetched once more and kept for lookups by name. The getters only return these
 * cached values and send no further queries, so the Lockdown must already be usable when the
 * constructor runs, and later changes on the device are not seen.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.lockdown;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class DeviceProperties {

    private static final boolean DEBUG = false;

    /**
     * Full root dictionary, fetched with a null domain and a null key; getProperty and
     * getStringProperty read only from it.
     */
    private NSDictionary mAllProperties;

    private String mBonjourFullServiceName;

    private String mBuildVersion;

    private String mDeviceClass;

    private String mDeviceName;

    private Lockdown mLockdown;

    private String mProductType;

    private String mProductVersion;

    private boolean mSupportsAirTraffic;

    private boolean mSupportsWifiSyncing;

    public DeviceProperties(Lockdown lockdown) {
        mLockdown = lockdown;

        mProductVersion = getStringValue("ProductVersion");
        mProductType = getStringValue("ProductType");
        mBuildVersion = getStringValue("BuildVersion");
        mDeviceClass = getStringValue("DeviceClass");
        mDeviceName = getStringValue("DeviceName");

        mSupportsWifiSyncing = mLockdown.getBooleanValue("com.apple.mobile.wireless_lockdown",
                "SupportsWifiSyncing");
        mSupportsAirTraffic = mLockdown.getBooleanValue("com.apple.mobile.iTunes",
                "SupportsAirTraffic");
        mBonjourFullServiceName = mLockdown.getStringValue("com.apple.mobile.wireless_lockdown",
                "BonjourFullServiceName");

        // A null root reply makes the allKeys call below throw, so construction fails instead of
        // leaving mAllProperties null.
        NSDictionary rootDict = (NSDictionary)mLockdown.getValue(null, null);
        rootDict.allKeys();
        mAllProperties = rootDict;
    }

    private String getStringValue(String key) {
        return mLockdown.getStringValue(key);
    }

    public String getBuildVersion() {
        return mBuildVersion;
    }

    public String getDeviceClass() {
        return mDeviceClass;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getProductType() {
        return mProductType;
    }

    public String getProductVersion() {
        return mProductVersion;
    }

    /**
     * Returns null for a null name, and also for a key that the cached dictionary lacks.
     */
    public NSObject getProperty(String property) {
        if (property == null) {
            return null;
        }

        return mAllProperties.objectForKey(property);
    }

    /**
     * Converts with NSObject.toString, so a non-string value such as a number comes back as its
     * text form; returns null whenever getProperty does.
     */
    public String getStringProperty(String property) {
        NSObject obj = getProperty(property);
        if (obj != null) {
            return obj.toString();
        } else {
            return null;
        }
    }

    public boolean getSupportsAirTraffic() {
        return mSupportsAirTraffic;
    }

    public boolean getSupportsWifiSyncing() {
        return mSupportsWifiSyncing;
    }

    @Override
    public String toString() {
        return "Device properties> DeviceName: " + mDeviceName + " DeviceClass: " + mDeviceClass
                + " ProductVersion: " + mProductVersion + " ProductType: " + mProductType
                + " BuildVersion: " + mBuildVersion;
    }
}
