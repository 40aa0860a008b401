/*
 * Holds one iOS app's identifiers and display name, fixed at construction, plus an icon URL, a
 * path and a list of document files that are filled in afterwards. isInstalled asks DeviceManager
 * whether an app with the same bundle identifier is installed in the given context.
 */
package com.velnenor.xperiatransfermobile2.ios.backup.app;

import android.content.Context;

import com.velnenor.xperiatransfermobile2.ios.iossync.housearrest.IOSDocumentFile;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;

import java.util.ArrayList;
import java.util.List;

public class App {

    private String mDisplayName;
    private String mDisplayIdentifier;
    private String mBundleIdentifier;
    private String mIconUrl;
    /**
     * getDocumentsList returns this same instance, so callers add documents to it directly.
     */
    private List<IOSDocumentFile> mDocumentsList = new ArrayList<>();
    private String mPath;


    public App(String bundleIdentifier, String displayName, String displayIdentifier) {
        this.mBundleIdentifier = bundleIdentifier;
        this.mDisplayName = displayName;
        this.mDisplayIdentifier = displayIdentifier;
    }

    public String getBundleIdentifier() {
        return mBundleIdentifier;
    }

    public String getDisplayIdentifier() {
        return mDisplayIdentifier;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public List<IOSDocumentFile> getDocumentsList() {
        return mDocumentsList;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isInstalled(Context context) {
        // The iOS bundle identifier is passed as is, so the result depends on DeviceManager
        // matching it against installed package names.
        return DeviceManager.isAppInstalled(context, mBundleIdentifier);
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public void setPath(String path) {
        mPath = path;
    }

    @Override
    public String toString() {
        // The display identifier, path and documents are left out of this text.
        return "name = " + mDisplayName + ", id = " + mBundleIdentifier +
        ", mIconUrl = " + mIconUrl;
    }
}
