/*
 * Replacement for Google Tag Manager v4 (play-services-tagmanager), which no registry here serves
 * whole. Only the member the app calls.
 */
package com.google.android.gms.tagmanager;

import java.util.Map;

/**
 * The values of one loaded Tag Manager container.
 */
public class Container {

    private final String mContainerId;
    private final Map<String, Object> mValues;

    Container(String containerId, Map<String, Object> values) {
        mContainerId = containerId;
        mValues = values;
    }

    /**
     * Returns a value of the container as a long.
     *
     * @param key the value key
     * @return the value, or 0 when the key is absent or its value is not a number
     */
    public long getLong(String key) {
        Object value = mValues.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
