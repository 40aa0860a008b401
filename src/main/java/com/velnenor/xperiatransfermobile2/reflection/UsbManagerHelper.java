/*
 * Exposes hidden UsbManager members by reflection: the MTP function name constant, setting the
 * current USB function with or without making it default, and unlocking USB data. Each setter
 * resolves the method by its parameter types on every call and invokes it on the given manager.
 * Reflective errors arrive as IllegalArgumentException, are logged with the member name and
 * rethrown.
 */
package com.velnenor.xperiatransfermobile2.reflection;

import android.hardware.usb.UsbManager;

import com.velnenor.libxtadditionals.reflection.ReflectionHelper;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.lang.reflect.Method;

public class UsbManagerHelper extends ReflectionHelper {

    private static final String FIELD_USB_FUNCTION_MTP = "USB_FUNCTION_MTP";
    private static final String SET_CURRENT_FUNCTION = "setCurrentFunction";
    private static final String SET_USB_DATA_UNLOCKED = "setUsbDataUnlocked";

    /**
     * Computed once when the class is initialized; if the field lookup throws, the first use of
     * this class fails with ExceptionInInitializerError and later uses with NoClassDefFoundError.
     */
    public static final String USB_FUNCTION_MTP = getUsbFunctionMtp();

    private UsbManagerHelper() {
        //Should never be instantiated.
    }

    private static String getUsbFunctionMtp() {
        String result = "";
        try {
            // A null target reads the field as a static constant.
            result = (String)getField(UsbManager.class, FIELD_USB_FUNCTION_MTP, null);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error accessing field: " + FIELD_USB_FUNCTION_MTP, e);
            throw e;
        }
        return result;
    }

    public static void setCurrentFunction(UsbManager manager, String function) {
        try {
            Method method = getMethod(UsbManager.class, SET_CURRENT_FUNCTION, new Class[] {
                    String.class
            });
            invokeMethod(method, manager, function);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error accessing method: " + SET_CURRENT_FUNCTION, e);
            throw e;
        }
    }

    public static void setUsbDataUnlocked(UsbManager manager, boolean isUnlocked) {
        try {
            Method method = getMethod(UsbManager.class, SET_USB_DATA_UNLOCKED, new Class[] {
                    boolean.class
            });
            invokeMethod(method, manager, isUnlocked);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error accessing method: " + SET_USB_DATA_UNLOCKED, e);
            throw e;
        }
    }

    /**
     * Resolves the two-parameter setCurrentFunction, String then boolean, which is a separate
     * method from the one-argument overload above.
     */
    public static void setCurrentFunction(UsbManager manager, String function, boolean makeDefault) {
        try {
            Method method = getMethod(UsbManager.class, SET_CURRENT_FUNCTION, new Class[] {
                    String.class,
                    boolean.class
            });
            invokeMethod(method, manager, function, makeDefault);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error accessing method: " + SET_CURRENT_FUNCTION, e);
            throw e;
        }
    }
}
