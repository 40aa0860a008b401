package com.velnenor.xperiatransfermobile2.communication.transfer.service;

/**
 * Enum class for ICloudMedia paths.
 *
 */
public enum ICloudMedia {
    /**
     * The order and names of these constants may matter to code that uses ordinal() or name().
     */
    MUSIC,
    PHOTOS,
    VIDEOS,
    DOCUMENTS,
}
