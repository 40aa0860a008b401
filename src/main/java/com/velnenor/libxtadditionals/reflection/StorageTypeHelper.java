package com.velnenor.libxtadditionals.reflection;

import android.os.storage.StorageManager;

import com.velnenor.libxtadditionals.LibLog;

/**
 * Reflection helper class for StorageType.
 */
public class StorageTypeHelper {

    // StorageType is a nested enum class in StorageManager
    private static final String CLASS_STORAGE_TYPE = "android.os.storage.StorageManager$StorageType";

    /**
     * These are raw types, because the enum class is only known at runtime.
     */
    private static Class sStorageTypeClass;
    private static Enum[] sStorageTypeEnumConstants;

    private static final String INTERNAL = "INTERNAL";
    private static final String EXTERNAL_CARD = "EXTERNAL_CARD";

    static {
        // The StorageType enum may be missing from StorageManager on some systems.
        boolean foundStorageType = false;

        Class[] classes = StorageManager.class.getDeclaredClasses();
        for (Class clazz : classes) {
            // Nested class names use $, so the full binary name is compared.
            if (CLASS_STORAGE_TYPE.equals(clazz.getName())) {
                sStorageTypeClass = clazz;
                // getEnumConstants returns null when the class is not an enum, and the check below
                // covers that case.
                sStorageTypeEnumConstants = (Enum[]) clazz.getEnumConstants();
                foundStorageType = true;
                break;
            }
        }

        if (foundStorageType && (sStorageTypeEnumConstants != null)) {
            // We found it!
        } else {
            // We didn't find it...
            LibLog.e("Unable to find StorageType enum in StorageManager!");

            // Fall back to an empty set of constants; lookups by name will then fail.
            sStorageTypeClass = Object.class;
            // With the empty array, every lookup by name throws IllegalArgumentException.
            sStorageTypeEnumConstants = new Enum[0];
        }
    }

    // Don't allow instances of StorageManager wrapper
    private StorageTypeHelper() {
    }

    /**
     * This returns null when the name or array is null, or when no constant has that name.
     */
    private static Enum getEnumConstWithName(
            Enum[] enumConstants, String name) {
        Enum enumConst = null;
        if ((name != null) && (enumConstants != null)) {
            for (Enum aConst : enumConstants) {
                if (name.equals(aConst.name())) {
                    enumConst = aConst;
                    break;
                }
            }
        }

        return enumConst;
    }

    public static Class getStorageTypeClass() {
        return sStorageTypeClass;
    }

    /**
     * Local method, to get the correct StorageType from this class
     *
     * @param storageTypeName the name of the StorageType constant
     *
     * @return the storage type with the given name
     *
     * @throws IllegalArgumentException if no StorageType with that name exists.
     */
    private static Enum getStorageTypeWithName(String storageTypeName) {
        Enum storageType = getEnumConstWithName(sStorageTypeEnumConstants, storageTypeName);
        if (storageType == null) {
            throw new IllegalArgumentException("Couldn't find StorageType: " + storageTypeName);
        }
        return storageType;
    }

    /**
     * This throws IllegalArgumentException when the enum is missing or has no EXTERNAL_CARD.
     */
    public static Enum getTypeExternalCard() {
        return getStorageTypeWithName(EXTERNAL_CARD);
    }

    public static Enum getTypeInternal() {
        return getStorageTypeWithName(INTERNAL);
    }
}
