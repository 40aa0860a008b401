package com.velnenor.xperiatransfermobile2.communication.connection;

import java.net.InetAddress;

/**
 * Holds the host address in a static field shared by every caller. It is null until set, and the
 * last setter wins.
 */
public class ConnectionUtil {
    /**
     * The pin range is: 0000-9999.
     * The upper bound is therefore 10000 (exclusive).
     */
    private static final int PIN_UPPER_BOUND = 10000;

    private static InetAddress mHostInetAddress;

    public static InetAddress getHostAddress() {
        return mHostInetAddress;
    }

    public static void setHostAddress(InetAddress hostAddress) {
        mHostInetAddress = hostAddress;
    }
}
