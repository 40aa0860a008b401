package com.velnenor.libxtadditionals.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.velnenor.libxtadditionals.LibLog;

import java.util.Arrays;
import java.util.List;

public class AppsUtil {

    /**
     * Length of the hash suffix placed before ".apk" in stored apk file names.
     */
    private static final int APK_SHA_SIZE = 8;

    // Known system apps used as installation time reference to detect pre-installed applications.
    private static final String[] SYSTEM_APPS = {
            "com.sonyericsson.conversations",
            "com.sonyericsson.android.socialphonebook",
            "com.android.calendar",
            "com.sonyericsson.home",
            "com.velnenor.home",
            "com.android.phone",
            "com.android.settings",
            "com.sonyericsson.android.camera",
            "com.android.providers.contacts"
    };

    // Hardcoded blacklist of applications that shouldn't be backed up and cannot be detected in system
    private static final String[] BLACKLISTED_APPS = {
            "com.google.android.play.games",
            "com.google.android.instantapps.supervisor"
    };

    private AppsUtil() {}

    /**
     * Tests if the app allows backup data
     * @param application - Application info object
     * @return true if allows backup data
     */
    public static boolean allowsBackupData(final ApplicationInfo application) {
        return ((application.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0);
    }

    public static String extractPackageName(final String localPackageName) {
        int dotIndex = localPackageName.lastIndexOf('.');
        // Requires a name ending in ".apk" with at least 8 characters before the dot; e.g.
        // "com.a12345678.apk" gives "com.a". Other names are returned unchanged.
        if (localPackageName.endsWith(ApkExtractor.APK_EXTENSION) && dotIndex >= APK_SHA_SIZE && (dotIndex == localPackageName.length() - 3 - 1)) {
            return localPackageName.substring(0, dotIndex - APK_SHA_SIZE);
        } else {
            return localPackageName;
        }
    }

    // Selects the first installed package that is one of the known system applications.
    public static PackageInfo getLatestInstalledSystemPackage(final List<PackageInfo> packages) {
        // Returns the first match in the order the packages are listed, not necessarily the most
        // recent one.
        List<String> systemApps = Arrays.asList(SYSTEM_APPS);
        for (PackageInfo pack : packages) {
            if (systemApps.contains(pack.packageName)) {
                LibLog.d("Using system application " + pack.packageName + " with installation time " + pack.firstInstallTime + " as reference");
                return pack;
            }
        }
        LibLog.d("No system application found to use as reference, this log should NEVER be reached unless the user has manually removed system applications.");
        return null;
    }

    /**
     * Tests if the app is not in stopped state
     * @param application - Application info object
     * @return true if the app is not stopped
     */
    public static boolean isApplicationStarted(final ApplicationInfo application) {
        return ((application.flags & ApplicationInfo.FLAG_STOPPED) == 0);
    }

    public static boolean isBlacklisted(final String packageName) {
        boolean blacklisted = false;
        for (String s : BLACKLISTED_APPS) {
            // Matching ignores case.
            if (packageName.equalsIgnoreCase(s)) {
                blacklisted = true;
                break;
            }
        }
        return blacklisted;
    }

    public static boolean isPreInstalled(final PackageInfo pack, final PackageInfo systemAppReference) {
        // Apps installed no later than one minute after the reference system app count as
        // pre-installed; a null package counts as not pre-installed.
        return pack != null && pack.firstInstallTime <= systemAppReference.firstInstallTime + 1000L * 60L; // plus one minute
    }

    /**
     * Tests if the app has the system flag, its sourceDir starts with /system/ or /oem/, or its package name starts with com.sony
     *
     * @param application - Application info object
     * @return true if system app
     */
    public static boolean isSystemApp(final ApplicationInfo application) {
        // FLAG_SYSTEM has the value 1, so comparing with 1 tests that bit. sourceDir must not be
        // null.
        return (application.flags & ApplicationInfo.FLAG_SYSTEM) == 1 || (application.sourceDir.startsWith("/system/") || application.sourceDir.startsWith("/oem/") || application.packageName.startsWith("com.sony"));
    }

}
