package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import java.util.HashMap;

/**
 * Singleton class holding document items by their id.
 *
 */
class ICloudDocumentsItemManager {

    // private instance so that it can't be created from the outside, forcing use of
    // getInstance method
    private static ICloudDocumentsItemManager myInstance = new ICloudDocumentsItemManager();
    /**
     * The map is keyed by item id. It is neither synchronized nor ever cleared, so items
     * accumulate for the life of the process.
     */
    private HashMap<String, ICloudDocumentsItem> items;

    /**
     * Locked constructor as part of singleton.
     */
    private ICloudDocumentsItemManager() {
        items = new HashMap<>();
    }

    /**
     * Get the singleton instance for ICloudDocumentsItemManager.
     *
     * @return the instance of ICloudDocumentsItemManager
     */
    public static ICloudDocumentsItemManager getInstance() {
        return myInstance;
    }

    /**
     * Adds an item to the manager.
     *
     * @param item the item to add
     */
    void add(ICloudDocumentsItem item) {
        // An item with an id already present replaces the earlier one. A null id is allowed by
        // HashMap and stored under the null key.
        items.put(item.id, item);
    }

    /**
     * Returns the item that corresponds with the (id == key), null if not exists.
     *
     * @param key the id of item to get
     * @return the ICloudDocumentsItem that matched the key, null if no item in map
     */
    ICloudDocumentsItem get(String key) {
        return items.get(key);
    }
}
