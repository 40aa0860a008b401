/*
 * Calls WifiP2pManager's deletePersistentGroup through reflection, using getMethod and
 * invokeMethod from ReflectionHelper. An IllegalArgumentException raised on the way is logged with
 * the method name and then rethrown to the caller.
 */
package com.velnenor.libxtadditionals.reflection;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;

public class WifiP2pManagerHelper extends ReflectionHelper {

    private final static String DELETE_PERSISTENT_GROUP = "deletePersistentGroup";

    /**
     * The private constructor means the class is used only through its static method.
     */
    private WifiP2pManagerHelper() {
    }

    public static void deletePersistentGroup(final WifiP2pManager manager,
            final Channel c, final int netId, final ActionListener listener) {

        Method method;
        try {
            method = getMethod(WifiP2pManager.class, DELETE_PERSISTENT_GROUP, Channel.class, Integer.TYPE,
                    ActionListener.class);
            invokeMethod(method, manager, c, netId, listener);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + DELETE_PERSISTENT_GROUP, e);
            // The exception is rethrown after logging, so callers still see the failure.
            throw e;
        }

    }

}
