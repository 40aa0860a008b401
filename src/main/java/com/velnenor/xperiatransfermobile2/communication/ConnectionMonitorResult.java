/*
 * PRE_ values reflect local network state before the HTTP probe; RESULT_ values follow it.
 */
package com.velnenor.xperiatransfermobile2.communication;

public enum ConnectionMonitorResult {
    RESULT_NONE,
    RESULT_INTERNET_UNAVAILABLE,
    PRE_RESULT_INTERNET_AVAILABLE_VIA_WIFI,
    PRE_RESULT_INTERNET_AVAILABLE_VIA_MOBILE,
    RESULT_INTERNET_AVAILABLE_VIA_WIFI,
    RESULT_INTERNET_AVAILABLE_VIA_MOBILE,
}
