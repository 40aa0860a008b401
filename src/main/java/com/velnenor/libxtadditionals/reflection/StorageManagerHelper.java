package com.velnenor.libxtadditionals.reflection;

import android.os.storage.StorageManager;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;

/**
 * Helper class to generate Method objects that calls into the android.os.storage.StorageManager
 */
public class StorageManagerHelper extends ReflectionHelper {

    private static final String METHOD_GET_VOLUME_PATH = "getVolumePath";

    private static final String METHOD_GET_VOLUME_STATE = "getVolumeState";

    /**
     * Private constructor: only the static methods are meant to be used.
     */
    private StorageManagerHelper() {}

    /**
     * Getter method for "getVolumePath" for android.os.storage
     * {@link android.os.storage.StorageManager} class. This method calls
     * getVolumePath(storage type volumeType)
     *
     * @return the result of invoke method getVolumePath. The expected return type is
     *         {@link java.lang.String}
     */
    public static String getVolumePath(StorageManager sm, Enum type) {
        try {
            // The parameter type is looked up at runtime through StorageTypeHelper rather than
            // named here, so the signature matches whatever enum class that helper resolves.
            Method m = ReflectionHelper.getMethod(StorageManager.class, METHOD_GET_VOLUME_PATH,
                    new Class[]{StorageTypeHelper.getStorageTypeClass()});
            // The result is cast to String; a method returning another type would fail with
            // ClassCastException here, not in the catch below.
            return (String) ReflectionHelper.invokeMethod(m, sm, type);
        } catch (IllegalArgumentException e) {
            // The failure is logged and then rethrown unchanged, so callers still receive the
            // IllegalArgumentException.
            LibLog.e("Error accessing method: " + METHOD_GET_VOLUME_PATH, e);
            throw e;
        }
    }

    /**
     * Getter method for "getVolumeState" for android.os.storage
     * {@link android.os.storage.StorageManager} class. This method calls getVolumeState(
     * {@link java.lang.String} path)
     *
     * @return the result of invoke method getVolumeState. The expected return type is
     *         {@link java.lang.String}
     */
    public static String getVolumeState(StorageManager sm, String path) {
        try {
            // Resolved on every call; nothing is cached between calls.
            Method m = ReflectionHelper.getMethod(StorageManager.class, METHOD_GET_VOLUME_STATE,
                    new Class[]{String.class});
            return (String) ReflectionHelper.invokeMethod(m, sm, path);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + METHOD_GET_VOLUME_STATE, e);
            throw e;
        }
    }

}
