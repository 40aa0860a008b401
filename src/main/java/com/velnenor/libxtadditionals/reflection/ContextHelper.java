package com.velnenor.libxtadditionals.reflection;

import android.content.Context;

import com.velnenor.libxtadditionals.LibLog;

/**
 * Reflection helper class for Context.
 */
public class ContextHelper extends ReflectionHelper {

    private static final String FIELD_BACKUP_SERVICE = "BACKUP_SERVICE";
    /**
     * This is read once, while the class is initialized. If the field is missing, the exception
     * makes class initialization fail, so every backup helper that uses it fails too.
     */
    public static final String BACKUP_SERVICE = getBackupService();

    // Don't allow instances of Context wrapper
    private ContextHelper() {
    }

    /**
     * Reads Context.BACKUP_SERVICE via reflection.
     *
     * @return the backup service name
     */
    private static String getBackupService() {
        try {
            // The null target reads the field as static.
            return (String) getField(Context.class, FIELD_BACKUP_SERVICE, null);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing field: " + FIELD_BACKUP_SERVICE, e);
            throw e;
        }
    }
}
