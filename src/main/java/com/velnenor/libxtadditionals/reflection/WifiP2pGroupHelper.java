/*
 * Reads the network id of a WifiP2pGroup by calling its getNetworkId method through reflection.
 */
package com.velnenor.libxtadditionals.reflection;

import android.net.wifi.p2p.WifiP2pGroup;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;

/**
 * Reflection helper class for WifiP2pGroup.
 */
public class WifiP2pGroupHelper extends ReflectionHelper {

    private static final String GET_NETWORK_ID = "getNetworkId";

    // Don't allow instances of WifiP2pGroup wrapper
    private WifiP2pGroupHelper() {
    }

    public static int getNetworkId(WifiP2pGroup wifiP2pGroup) {
        Method m;
        int networkId;
        try {
            m = ReflectionHelper.getMethod(WifiP2pGroup.class, GET_NETWORK_ID);
            // The result is cast to Integer and unboxed to int, so a null result would throw
            // NullPointerException. The catch does not handle that; it only logs and rethrows
            // IllegalArgumentException.
            networkId = (Integer) ReflectionHelper.invokeMethod(m, wifiP2pGroup);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + GET_NETWORK_ID, e);
            throw e;
        }

        return networkId;
    }
}
