package com.velnenor.xperiatransfermobile2.content;

/**
 * Interface of content information meta data
 */
public interface ContentMetaData {

    /**
     * Get the empty status of this meta data
     *
     * @return true if meta data has no items
     */
    boolean isEmpty();
}
