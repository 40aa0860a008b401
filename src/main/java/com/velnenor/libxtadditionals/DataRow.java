package com.velnenor.libxtadditionals;

import java.util.HashMap;

/**
 * Class containing a custom implementation of a row.
 */
public class DataRow extends HashMap<String, String> {

    /**
     * This method will return the value mapped to the given key.
     *
     * @param key - key
     * @return the mapped value, or null if there is none
     */
    @Override
    public String get(Object key) {
        // Only delegates to the map lookup. A key that was never put returns null, and the
        // extractor never stores null values, so null always means the column was absent.
        return super.get(key);
    }
}
