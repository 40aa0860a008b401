/*
 * Holds the shared state and app selection logic for extractors that back up installed
 * applications. loadApplications sorts installed apps into two lists: every user-installed app,
 * used for APK extraction, and the subset whose data may be backed up. setOutputPath sets where
 * app data is written and which key encrypts it. For SD card transfers it builds the path from the
 * storage path, so setStoragePath must be called first. cancel records cancellation in
 * mIsCancelled for subclasses to check.
 */
package com.velnenor.libxtadditionals.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ApplicationExtractorBase is used for extracting all applications from the current device.
 */
public abstract class ApplicationExtractorBase extends ContentExtractor {

    public static final String APPLICATION_DATA_FILE_NAME = "app_data";

    /**
     * Apps that allow data backup and are not stopped; always a subset of mAllApplicationsList.
     */
    protected List<ApplicationInfo> mBackedUpApplicationsList;
    protected List<ApplicationInfo> mAllApplicationsList;

    protected boolean mOnlyTakeData;

    protected String mOutputPath;
    protected boolean mIsCancelled;

    protected byte[] mEncryptionKey;

    /**
     * Static, so a value set through any instance is seen by all of them, while the synchronized
     * setter locks only the calling instance.
     */
    protected static boolean mIsXperiaPlatform;

    protected static final String CONTENT_NAME = "APPLICATION_DATA";

    protected String mStoragePath;

    /**
     * Class constructor.
     */
    public ApplicationExtractorBase() {
        super(ContentType.Other);
    }

    @Override
    public void cancel() {
        super.cancel();
        mIsCancelled = true;
        LibLog.d("Cancel extraction of applications");
    }

    /**
     * If two entries share a package name, the later one replaces the earlier in the map.
     */
    protected Map<String, PackageInfo> convertPackageListToMap(final List<PackageInfo> packages) {
        Map<String, PackageInfo> packageMap = new HashMap<String, PackageInfo>();
        for (PackageInfo info : packages) {
            packageMap.put(info.packageName, info);
        }
        return packageMap;
    }

    protected String[] extractPackageNames(final List<ApplicationInfo> applicationList) {
        String[] packageNames = new String[applicationList.size()];
        for (int i = 0; i < applicationList.size(); i++) {
            packageNames[i] = applicationList.get(i).packageName;
        }
        return packageNames;
    }

    protected List<ApplicationInfo> getAllApplicationsList() {
        return mAllApplicationsList;
    }
    protected List<ApplicationInfo> getBackedUpApplicationsList() {
        return mBackedUpApplicationsList;
    }

    protected void loadApplications(final Context serviceContext) {
        // Both lists are recreated on every call, so earlier results are discarded even when the
        // method returns early.
        mBackedUpApplicationsList = new ArrayList<ApplicationInfo>();
        mAllApplicationsList = new ArrayList<ApplicationInfo>();

        PackageManager packageManager = serviceContext.getPackageManager();
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(0);
        List<PackageInfo> packages =  packageManager.getInstalledPackages(0);
        Map<String, PackageInfo> packageMap = convertPackageListToMap(packages);
        PackageInfo latestInstalledSystemPackage = AppsUtil.getLatestInstalledSystemPackage(packages);
        // Without a reference system package the pre-installed check cannot run, so both lists are
        // left empty.
        if (latestInstalledSystemPackage == null) {
            return;
        }
        for (ApplicationInfo app : applications) {
            // Skip blacklisted, system and pre-installed apps
            if (AppsUtil.isBlacklisted(app.packageName) || AppsUtil.isSystemApp(app) || AppsUtil.isPreInstalled(packageMap.get(app.packageName), latestInstalledSystemPackage)) {
                continue;
            }
            // Data backup needs both the allow-backup flag and an app that is not stopped, but
            // every app not skipped still goes into the full list for APK copies.
            if (AppsUtil.allowsBackupData(app) && AppsUtil.isApplicationStarted(app)) {
                mBackedUpApplicationsList.add(app);
            }
            // All applications for apk extraction
            mAllApplicationsList.add(app);
        }
    }

    public synchronized void setIsXperiaPlatform(final boolean isXperiaPlatform) {
        mIsXperiaPlatform = isXperiaPlatform;
    }

    public void setOnlyTakeData(final boolean value) {
        mOnlyTakeData = value;
    }

    @Override
    public void setOutputPath(final String outputPath, final EncryptionType encryptionType, final byte[] encryptionKey) {
        // For SD card transfers the given path is ignored and data goes to
        // storagePath/XperiaTransferTemp/app_data; if the storage path is unset, string
        // concatenation puts "null" at the start.
        if (TransferUtils.getTransferType() == TransferUtils.TransferType.SDCARD) {
            mOutputPath = mStoragePath + File.separator + ApkExtractor.TEMP_FOLDER_NAME + File.separator + APPLICATION_DATA_FILE_NAME;
        } else {
            mOutputPath = outputPath + File.separator + APPLICATION_DATA_FILE_NAME;
        }
        mEncryptionKey = encryptionKey;
    }

    public void setStoragePath(final String storagePath) {
        mStoragePath = storagePath;
    }

    @Override
    public void setOutputPath(final String outputPath, final EncryptionType encryptionType, final byte[] encryptionKey, final byte[] macKey) {
        super.setOutputPath(outputPath, encryptionType, encryptionKey, macKey);
        // With encryption on and both keys present, the stored key becomes the combination of the
        // encryption key and the MAC key; otherwise this method itself leaves mEncryptionKey
        // unchanged.
        if (encryptionType != EncryptionType.NoEncryption && encryptionKey != null && macKey != null) {
            mEncryptionKey = Encryption.createCombinedEncryptionKey(encryptionKey, macKey);
        }
    }


}
