package com.velnenor.libxtadditionals.reflection;

import android.app.ActivityManager;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;

/**
 * Reflection helper class for ActivityManager.
 */
public class ActivityManagerHelper extends ReflectionHelper {

    /**
     * This method is hidden, so it can only be reached by reflection and is looked up by name.
     */
    private static final String FORCE_STOP_PACKAGE = "forceStopPackage";

    // Don't allow instances of ActivityManager wrapper
    private ActivityManagerHelper() {
    }

    /**
     * Force stops a package through the hidden ActivityManager#forceStopPackage method.
     *
     * @param am the activity manager
     * @param packageName the package to stop
     */
    public static void forceStopPackage(ActivityManager am, String packageName) {
        Method m;
        try {
            m = getMethod(ActivityManager.class, FORCE_STOP_PACKAGE,
                    new Class[] {
                        String.class
                    });
            // Lookup or invoke failures surface as IllegalArgumentException; they are logged and
            // then rethrown to the caller.
            invokeMethod(m, am, packageName);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + FORCE_STOP_PACKAGE, e);
            throw e;
        }
    }
}
