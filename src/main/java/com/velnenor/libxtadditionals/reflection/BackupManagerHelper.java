/*
 * Drives the hidden full backup and restore calls of the platform backup service through
 * reflection, with no user confirmation step. isFullBackupWithoutConfirmAvailable picks the
 * parameter list for the running SDK level and asks whether the interface has a method with that
 * list. Each of the four fullBackupWithoutConfirm overloads resolves and invokes one of those four
 * lists, so a caller should use the overload that matches the same SDK branch. Each call resolves
 * the Method, then gets the service object from the Stub class and ContextHelper.BACKUP_SERVICE,
 * then invokes it.
 */
package com.velnenor.libxtadditionals.reflection;

import android.app.backup.IFullBackupRestoreObserver;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;

/**
 * Reflection helper class for BackupManager.
 */
//Disable Checkstyle line-length.
//CHECKSTYLE:OFF
public class BackupManagerHelper extends ReflectionHelper {

    /**
     * The interface is named as a fully qualified string and resolved at runtime rather than
     * imported.
     */
    private static final String BACKUP_MANAGER_INTERFACE = "android.app.backup.IBackupManager";
    /**
     * The "$" form is the binary name of the nested Stub class, which is the form reflection uses
     * for nested classes.
     */
    private static final String BACKUP_MANAGER_INTERFACE_STUB =
            BACKUP_MANAGER_INTERFACE + "$Stub";

    /**
     * The same method name is looked up with a different parameter list by each backup overload
     * below.
     */
    private static final String BACKUP_MANAGER_FULL_BACKUP = "fullBackupWithoutConfirm";
    private static final String BACKUP_MANAGER_FULL_RESTORE = "fullRestoreWithoutConfirm";

    /**
     * The signature within the generic IBackupManager differs between API-versions.
     */
    public static boolean isFullBackupWithoutConfirmAvailable() {
        // Branches run from the newest level down, so the first >= test that passes wins. For
        // example, SDK 29 fails the R test and takes the LOLLIPOP branch. The result is whatever
        // hasClassAndMethod reports for the interface name and that list.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //API 30
            // Thirteen parameters: the descriptor, eight booleans, the package list, two strings
            // and the observer. This matches the overload that takes kbAllIncludeSystem.
            return hasClassAndMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                    new Class[] {
                            ParcelFileDescriptor.class, boolean.class, boolean.class, boolean.class, //parcelFileDescriptor, kbAllowd, kbIncludeApks, kbIncludeObbs
                            boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, //kbIncludeShared, kbAll, kbIncludeSystem, kbDoWidgets, kbAllIncludeSystem
                            String[].class, String.class, String.class, IFullBackupRestoreObserver.class //pkgList, curPassword, encryptionPassword, fullbackupObserver
                    });
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //API 21
            // Twelve parameters: the list above without the final boolean. This matches the
            // overload whose booleans end at kbDoWidgets.
            return hasClassAndMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                    new Class[] {
                            ParcelFileDescriptor.class, boolean.class, boolean.class, boolean.class, //parcelFileDescriptor, kbAllowd, kbIncludeApks, kbIncludeObbs
                            boolean.class, boolean.class, boolean.class, boolean.class, //kbIncludeShared, kbAll, kbIncludeSystem, kbDoWidgets
                            String[].class, String.class, String.class, IFullBackupRestoreObserver.class //pkgList, curPassword, encryptionPassword, fullbackupObserver
                    });
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { //API 18
            // Ten parameters with five booleans: kbIncludeObbs is present, but there are no system
            // or widget flags. This matches the ten-argument overload.
            return hasClassAndMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                    new Class[] {
                            ParcelFileDescriptor.class, boolean.class, boolean.class, boolean.class, //parcelFileDescriptor, kbAllowd, kbIncludeApks, kbIncludeObbs
                            boolean.class, boolean.class, //kbIncludeShared, kbAll
                            String[].class, String.class, String.class, IFullBackupRestoreObserver.class //pkgList, curPassword, encryptionPassword, fullbackupObserver
                    });
        } else { //older versions
            // Nine parameters with four booleans and no kbIncludeObbs. This matches the
            // nine-argument overload.
            return hasClassAndMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                    new Class[] {
                            ParcelFileDescriptor.class, boolean.class, boolean.class, //parcelFileDescriptor, kbAllowd, kbIncludeApks
                            boolean.class, boolean.class, //kbIncludeShared, kbAll
                            String[].class, String.class, String.class, IFullBackupRestoreObserver.class //pkgList, curPassword, encryptionPassword, fullbackupObserver
                    });
        }
    }

    /**
     * Calls IBackupManager#fullBackupWithoutConfirm on the backup service via reflection.
     *
     * @throws IllegalArgumentException if the method could not be accessed.
     */
    public static void fullBackupWithoutConfirm(ParcelFileDescriptor parcelFileDescriptor, boolean kbAllowd, boolean kbIncludeApks, boolean kbIncludeObbs, boolean kbIncludeShared, boolean kbAll, boolean kbIncludeSystem, boolean kbDoWidgets, boolean kbAllIncludeSystem, String[] pkgList, String curPassword, String encryptionPassword, IFullBackupRestoreObserver fullbackupObserver) {
        // This overload requests the thirteen-parameter signature, the one
        // isFullBackupWithoutConfirmAvailable tests on SDK R and above.
        Method m;
        try {
            // Types must be listed in the interface's declared order. boolean.class is the
            // primitive type, which reflection treats as distinct from Boolean.class when matching
            // a method.
            m = getMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                    new Class[] {
                            ParcelFileDescriptor.class, boolean.class, boolean.class, boolean.class, //parcelFileDescriptor, kbAllowd, kbIncludeApks, kbIncludeObbs
                            boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, //kbIncludeShared, kbAll, kbIncludeSystem, kbDoWidgets, kbAllIncludeSystem
                            String[].class, String.class, String.class, IFullBackupRestoreObserver.class //pkgList, curPassword, encryptionPassword, fullbackupObserver
                    });
            // The service name comes from ContextHelper.BACKUP_SERVICE, which that class reads
            // from Context by reflection in its static initializer. If that read fails, its
            // IllegalArgumentException surfaces here as ExceptionInInitializerError, which the
            // catch below does not handle.
            Object backupmanager = getSystemServiceInstance(BACKUP_MANAGER_INTERFACE_STUB, ContextHelper.BACKUP_SERVICE);
            // Values follow the target in exactly the order of the Class array, because reflection
            // matches arguments by position, not by name.
            invokeMethod(m, backupmanager, parcelFileDescriptor,
                    kbAllowd, // data
                    kbIncludeApks, // APKs
                    kbIncludeObbs, // Extra
                    kbIncludeShared, // Shared
                    kbAll,
                    kbIncludeSystem, //Include system apps
                    kbDoWidgets, //Widgets
                    kbAllIncludeSystem,
                    pkgList,
                    curPassword, //Current password of backup
                    encryptionPassword, //Encryption
                    fullbackupObserver); //callback-object


        } catch (IllegalArgumentException e) {
            // The same exception is rethrown after logging, so the caller still decides how to
            // fail.
            LibLog.e("Error accessing method: " + BACKUP_MANAGER_FULL_BACKUP, e);
            throw e;
        }
    }

    /**
     * Twelve-parameter variant: this is the signature the availability check tests from LOLLIPOP
     * up to just below R, and it has no kbAllIncludeSystem.
     */
    public static void fullBackupWithoutConfirm(ParcelFileDescriptor parcelFileDescriptor, boolean kbAllowd, boolean kbIncludeApks, boolean kbIncludeObbs, boolean kbIncludeShared, boolean kbAll, boolean kbIncludeSystem, boolean kbDoWidgets, String[] pkgList, String curPassword, String encryptionPassword, IFullBackupRestoreObserver fullbackupObserver) {
        Method m;
        try {
            m = getMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                    new Class[] {
                            ParcelFileDescriptor.class, boolean.class, boolean.class, boolean.class, //parcelFileDescriptor, kbAllowd, kbIncludeApks, kbIncludeObbs
                            boolean.class, boolean.class, boolean.class, boolean.class, //kbIncludeShared, kbAll, kbIncludeSystem, kbDoWidgets
                            String[].class, String.class, String.class, IFullBackupRestoreObserver.class //pkgList, curPassword, encryptionPassword, fullbackupObserver
                    });
            Object backupmanager = getSystemServiceInstance(BACKUP_MANAGER_INTERFACE_STUB, ContextHelper.BACKUP_SERVICE);
            // The same positional rule applies, with only twelve values after the target.
            invokeMethod(m, backupmanager, parcelFileDescriptor,
                    kbAllowd, // data
                    kbIncludeApks, // APKs
                    kbIncludeObbs, // Extra
                    kbIncludeShared, // Shared
                    kbAll,
                    kbIncludeSystem, //Include system apps
                    kbDoWidgets, //Widgets
                    pkgList,
                    curPassword, //Current password of backup
                    encryptionPassword, //Encryption
                    fullbackupObserver); //callback-object


        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + BACKUP_MANAGER_FULL_BACKUP, e);
            throw e;
        }
    }

    /**
     * Ten-parameter variant for JELLY_BEAN_MR2 up to just below LOLLIPOP. It drops kbIncludeSystem
     * and kbDoWidgets but keeps kbIncludeObbs.
     */
    public static void fullBackupWithoutConfirm(ParcelFileDescriptor parcelFileDescriptor, boolean kbAllowd, boolean kbIncludeApks, boolean kbIncludeObbs, boolean kbIncludeShared, boolean kbAll, String[] pkgList, String curPassword, String encryptionPassword, IFullBackupRestoreObserver fullbackupObserver) {
        Method m;
        try {
            m = getMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                    new Class[] {
                            ParcelFileDescriptor.class, boolean.class, boolean.class, boolean.class, //parcelFileDescriptor, kbAllowd, kbIncludeApks, kbIncludeObbs
                            boolean.class, boolean.class, //kbIncludeShared, kbAll
                            String[].class, String.class, String.class, IFullBackupRestoreObserver.class //pkgList, curPassword, encryptionPassword, fullbackupObserver
                    });
                    Object backupmanager = getSystemServiceInstance(BACKUP_MANAGER_INTERFACE_STUB, ContextHelper.BACKUP_SERVICE);
                    invokeMethod(m, backupmanager, parcelFileDescriptor,
                                    kbAllowd, // data
                                    kbIncludeApks, // APKs
                                    kbIncludeObbs, // Extra
                                    kbIncludeShared, // Shared
                                    kbAll,
                                    pkgList,
                                    curPassword, //Current password of backup
                                    encryptionPassword, //Encryption
                                    fullbackupObserver); //callback-object


        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + BACKUP_MANAGER_FULL_BACKUP, e);
            throw e;
        }
    }

    /**
     * Nine-parameter variant for levels below JELLY_BEAN_MR2. With no kbIncludeObbs,
     * kbIncludeShared comes directly after kbIncludeApks.
     */
    public static void fullBackupWithoutConfirm(ParcelFileDescriptor parcelFileDescriptor, boolean kbAllowd, boolean kbIncludeApks, boolean kbIncludeShared, boolean kbAll, String[] pkgList, String curPassword, String encryptionPassword, IFullBackupRestoreObserver fullbackupObserver) {
        Method m;
        try {
            m = getMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_BACKUP,
                    new Class[] {
                            ParcelFileDescriptor.class, boolean.class, boolean.class, //parcelFileDescriptor, kbAllowd, kbIncludeApks
                            boolean.class, boolean.class, //kbIncludeShared, kbAll
                            String[].class, String.class, String.class, IFullBackupRestoreObserver.class //pkgList, curPassword, encryptionPassword, fullbackupObserver
                    });
                    Object backupmanager = getSystemServiceInstance(BACKUP_MANAGER_INTERFACE_STUB, ContextHelper.BACKUP_SERVICE);
                    invokeMethod(m, backupmanager, parcelFileDescriptor,
                                    kbAllowd, // data
                                    kbIncludeApks, // APKs
                                    kbIncludeShared, // Shared
                                    kbAll,
                                    pkgList,
                                    curPassword, //Current password of backup
                                    encryptionPassword, //Encryption
                                    fullbackupObserver); //callback-object


        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + BACKUP_MANAGER_FULL_BACKUP, e);
            throw e;
        }
    }

    /**
     * Restore uses one four-parameter signature on every SDK level, so it has a single form and
     * this class gives it no availability check.
     */
    public static void fullRestoreWithoutConfirm(ParcelFileDescriptor parcelFileDescriptor, String curPassword, String encryptionPassword, IFullBackupRestoreObserver fullbackupObserver) {
        Method m;
        try {
            m = getMethod(BACKUP_MANAGER_INTERFACE, BACKUP_MANAGER_FULL_RESTORE,
                    new Class[] {
                            ParcelFileDescriptor.class, //pfd
                            String.class, //curPassword
                            String.class, //encryptionPassword
                            IFullBackupRestoreObserver.class //fullbackupObserver
                    });

            Object backupmanager = getSystemServiceInstance(BACKUP_MANAGER_INTERFACE_STUB, ContextHelper.BACKUP_SERVICE);
            invokeMethod(m, backupmanager, parcelFileDescriptor,
                    curPassword,
                    encryptionPassword,
                    fullbackupObserver); //callback-object
        } catch (IllegalArgumentException e) {
            // Failures are logged under the restore method name, which keeps them apart from
            // backup failures in the log.
            LibLog.e("Error accessing method: " + BACKUP_MANAGER_FULL_RESTORE, e);
            throw e;
        }
    }
}
//CHECKSTYLE:ON
