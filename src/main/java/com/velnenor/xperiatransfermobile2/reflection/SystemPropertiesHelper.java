/*
 * Reads Android system properties through the hidden SystemProperties class by reflection. Both
 * get overloads resolve the class and the matching get method on each call, invoke it statically
 * and return its string. The two-argument form passes a fallback value for the framework to return
 * when the key is unset.
 */
package com.velnenor.xperiatransfermobile2.reflection;

import com.velnenor.libxtadditionals.reflection.ReflectionHelper;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.lang.reflect.Method;

public class SystemPropertiesHelper extends ReflectionHelper {

    private static final String GET = "get";

    private SystemPropertiesHelper() {
        //Should never be instantiated.
    }

    public static String get(String key) {
        String result = "";
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = getMethod(systemPropertiesClass, GET, new Class[] {
                    String.class
            });
            result = (String)invokeMethod(method, systemPropertiesClass, key);
        } catch (ClassNotFoundException e) {
            // Turning the missing class into an IllegalArgumentException lets callers catch the
            // same unchecked type as for a reflective failure.
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error accessing method: " + GET, e);
            throw e;
        }
        return result;
    }

    public static String get(String key, String def) {
        String result = "";
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = getMethod(systemPropertiesClass, GET, new Class[] {
                    String.class,
                    String.class
            });
            result = (String)invokeMethod(method, systemPropertiesClass, key, def);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error accessing method: " + GET, e);
            throw e;
        }
        return result;
    }
}
