package com.velnenor.xperiatransfermobile2.reflection;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.velnenor.libxtadditionals.reflection.ReflectionHelper;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.lang.reflect.Method;

public class BluetoothAdapterHelper extends ReflectionHelper {

    private static final String SET_SCAN_MODE = "setScanMode";
    private static final int SUCCESS = 0;

    private BluetoothAdapterHelper() {
        //Should never be instantiated.
    }

    /**
     * Returns false when the platform call reports failure; reflection errors surface as
     * IllegalArgumentException.
     */
    public static boolean setScanMode(BluetoothAdapter adapter, int scanMode) {
        boolean result = false;
        try {
            Method method = getMethod(BluetoothAdapter.class, SET_SCAN_MODE, new Class[] {
                     int.class
            });
            // Above API level S_V2, setScanMode returns an int status code, where 0 means success;
            // earlier levels return a boolean, and each branch casts to match.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                result =  (int) ((invokeMethod(method, adapter, scanMode)))
                        == SUCCESS ? true : false;
            } else {
                result = (Boolean)invokeMethod(method, adapter, scanMode);
            }
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error accessing method: " + SET_SCAN_MODE, e);
            throw e;
        }
        return result;
    }
}
