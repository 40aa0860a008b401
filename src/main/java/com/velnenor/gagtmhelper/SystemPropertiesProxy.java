package com.velnenor.gagtmhelper;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class created to get access to the hidden object;
 * SystemProperties
 *
 * The SystemProperties methods can only be used in a
 * static way.
 */
final class SystemPropertiesProxy {

    /**
     * Hide the default constructor.
     */
    private SystemPropertiesProxy() {
    }

    /**
     * Reads a system property through reflection.
     *
     * @param context context whose class loader is used
     * @param key the property key
     * @return the property value, or an empty string if it could not be read
     */
    public static String get(Context context, String key) {
        // Stays empty when the class, method or call cannot be reached, so callers get an empty
        // string rather than an exception or null.
        String ret = "";
        try {
            // Loading by name through the context's class loader avoids a compile-time link to a
            // class the public SDK hides.
            ClassLoader classLoader = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class systemProperties = classLoader.loadClass("android.os.SystemProperties");

            // Parameters, Types and values.
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            Object[] params = new Object[1];
            params[0] = key;

            // Get the get method.
            @SuppressWarnings("unchecked")
            Method get = systemProperties.getMethod("get", paramTypes);

            // Invoke the method and get return value.
            ret = (String) get.invoke(systemProperties, params);

        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (ClassNotFoundException e) {
        }

        return ret;
    }
}
