package com.velnenor.libxtadditionals.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Instances sort by display label, not by package name.
 */
public class Application implements Comparable<Application> {

    private Drawable mIcon;
    private String mName;
    private String mPackageName;

    /**
     * Class constructor
     * @param context - The application context
     * @param packageName - The application package name
     * @throws PackageManager.NameNotFoundException
     */
    public Application(final Context context, final String packageName)
            throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
        // Icon and label are loaded once at construction, so later label changes are not
        // reflected.
        mIcon = packageManager.getApplicationIcon(info);
        mName = packageManager.getApplicationLabel(info).toString();
        mPackageName = packageName;
    }

    /**
     * Get application icon
     * @return - Drawable representation of application icon
     */
    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * Get application name
     * @return - Application name
     */
    public String getName() {
        return mName;
    }

    /**
     * Get application package name
     * @return - Application package name
     */
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public int compareTo(final Application another) {
        // Comparison is case-sensitive and uses the label; two apps with the same label compare
        // equal.
        return mName.compareTo(another.getName());
    }

}
