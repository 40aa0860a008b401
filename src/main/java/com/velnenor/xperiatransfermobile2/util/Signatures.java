package com.velnenor.xperiatransfermobile2.util;

/**
 * This enumeration declares a list of Signatures.
 */
public enum Signatures {
    /**
     * UNKNOWN is the value left when no other listed constant applies.
     */
    SOMC_PLATFORM_LIVE, SOMC_PLATFORM_TEST, ANDROID_PLATFORM_TEST, UNKNOWN
}
