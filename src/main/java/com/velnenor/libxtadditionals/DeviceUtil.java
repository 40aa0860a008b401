package com.velnenor.libxtadditionals;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * A simple utility class intended for getting the running device's build information.
 * For certain android versions, a different way of getting the information is applied.
 * Any new particularity of an android version should be added/excluded here.
 */
public class DeviceUtil {

    /**
     * Checks if a specific android version is used.
     *
     * @param apiVersion The specific version
     * @return true if the device is using the specific version, else false.
     */
    public static boolean isAndroidVersion(final int apiVersion) {
        return Build.VERSION.SDK_INT == apiVersion;
    }

    /**
     * Checks if the running android version is the same as or newer than a specific android version.
     *
     * @param apiVersion The specific version
     * @return true if the device is using the same or a new version, else false.
     */
    public static boolean isAndroidVersionOrLater(final int apiVersion) {
        return Build.VERSION.SDK_INT >= apiVersion;
    }

    /**
     * Checks if the running android version is later than a specific android version. A preview
     * build of the specific version also counts as later.
     *
     * @param apiVersion The specific version
     * @return true if the running version is newer than the specific version, else false.
     */
    public static boolean isLaterAndroidVersion(final int apiVersion) {
        // On a preview build SDK_INT still reports the last release and PREVIEW_SDK_INT is above
        // 0. For example, apiVersion 30 with SDK_INT 30 and preview 1 gives true.
        return apiVersion < Build.VERSION.SDK_INT || (apiVersion == Build.VERSION.SDK_INT &&
                Build.VERSION.PREVIEW_SDK_INT > 0);
    }

    /**
     * Checks if the device is already provisioned.
     *
     * @param context   the context
     * @return true if the device is provisioned
     */
    public static boolean deviceIsProvisioned(final Context context) {
        boolean provisioned;
        ContentResolver resolver = context.getContentResolver();

        // Settings.Global only exists from API 17. Before that the same flag is read from
        // Settings.Secure, and a missing value counts as not provisioned.
        if (isAndroidVersionOrLater(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            provisioned = Settings.Global.getInt(resolver, Settings.Global.DEVICE_PROVISIONED, 0) != 0;
        } else {
            // The Global constant is a compile-time string, so it is inlined and does not touch
            // Settings.Global on older devices.
            provisioned = Settings.Secure.getInt(resolver, Settings.Global.DEVICE_PROVISIONED, 0) != 0;
        }
        return provisioned;
    }

}
