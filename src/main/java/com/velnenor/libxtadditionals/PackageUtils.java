package com.velnenor.libxtadditionals;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for handling packages
 */
public class PackageUtils {

    private static final String COM_SONYMOBILE_XPERIATRANSFERMOBILE =
            "com.velnenor.xperiatransfermobile";

    private static final String COM_SONYMOBILE_GETTOKNOWIT = "com.velnenor.gettoknowit";

    /**
     * Returns a list of the enabled installed packages on the device. The
     * transfer app and gettoknowit are assumed to be equivalent, so if
     * gettoknowit is installed only that package is reported.
     *
     * @param context the context used to reach the package manager
     * @return The list of installed packages.
     */
    public static List<String> getInstalledPackages(Context context) {
        List<String> installedAppsPackages = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        // Flag 0 asks the package manager for no extra metadata, only the basic application info.
        for (ApplicationInfo packageInfo : packageManager
                .getInstalledApplications(0)) {
            // Disabled packages are left out, so they are never reported as installed.
            if (packageInfo.enabled) {
                String packageName = packageInfo.packageName;
                installedAppsPackages.add(packageName);
            }
        }

        // Ensure that we only report transfer app or get to know it, but not
        // both
        if (installedAppsPackages.contains(COM_SONYMOBILE_GETTOKNOWIT)) {
            // Runs after the list is complete, so the transfer app is dropped no matter where it
            // came in the list.
            installedAppsPackages.remove(COM_SONYMOBILE_XPERIATRANSFERMOBILE);
        }

        return installedAppsPackages;
    }

}
