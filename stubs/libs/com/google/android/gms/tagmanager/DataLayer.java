/*
 * Replacement for Google Tag Manager v4 (play-services-tagmanager), which no registry here serves
 * whole. Only the members the app and its GA/GTM helper call. Pushed values are kept in memory;
 * no tags are fired and nothing is sent.
 */
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * The data layer: the key/value store that pushed events and values go into.
 */
public class DataLayer {

    private final Map<String, Object> mValues = new HashMap<>();

    DataLayer() {
    }

    /**
     * Builds a map from alternating keys and values.
     *
     * @param objects key1, value1, key2, value2, ...
     * @return the map
     * @throws IllegalArgumentException when the count is odd or a key is not a String
     */
    public static Map<String, Object> mapOf(Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("expected even number of key-value pairs");
        }
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < objects.length; i += 2) {
            if (!(objects[i] instanceof String)) {
                throw new IllegalArgumentException("key is not a string: " + objects[i]);
            }
            map.put((String) objects[i], objects[i + 1]);
        }
        return map;
    }

    /**
     * Merges the given values into the data layer.
     *
     * @param update the values to push
     */
    public synchronized void push(Map<String, Object> update) {
        // Shallow: a pushed map replaces the stored value, which the library merges into key by
        // key.
        mValues.putAll(update);
    }

    /**
     * @param key the value key
     * @return the value last pushed under the key, or null
     */
    public synchronized Object get(String key) {
        return mValues.get(key);
    }
}
