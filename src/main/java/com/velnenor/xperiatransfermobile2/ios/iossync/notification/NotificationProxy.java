/*
 * Talks to the device's notification proxy service over the plist channel inherited from
 * IOSService. postNotification and observeNotification each send one dictionary holding a Command
 * and a Name. getNotification reads one reply with a bounded wait and pulls out the name of a
 * relayed notification. startNotificationListener starts a thread that polls getNotification every
 * 100 ms and passes each non-null name to the listener until mNotifierActive is cleared, either by
 * stopNotificationListener or by a ProxyDeath reply; the thread then closes the service.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.notification;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.IOSService;
import com.velnenor.xperiatransfermobile2.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;

public class NotificationProxy extends IOSService {
    /**
     * Called on the listener thread once for each relayed notification name, and never with null.
     */
    public interface NotificationProxyListener {
        public void onNotification(String action);
    }

    private static final boolean DEBUG = false;

    /**
     * Neither service name is read inside this class; they are exposed for callers that open the
     * service.
     */
    public static final String NOTIFICATION_PROXY_SERVICE = "com.apple.mobile.notification_proxy";
    public static final String INSECURE_NOTIFICATION_PROXY_SERVICE = "com.apple.mobile.insecure_notification_proxy";

    /**
     * Keys and command values of the request and reply dictionaries: Command selects the action
     * and Name carries the notification name.
     */
    private static final String NP_COMMAND = "Command";
    private static final String NP_NAME = "Name";
    private static final String NP_POST_NOTIFICATION = "PostNotification";
    private static final String NP_OBSERVE_NOTIFICATION = "ObserveNotification";
    private static final String NP_RELAY_NOTIFICATION = "RelayNotification";
    private static final String NP_SHUTDOWN = "Shutdown";
    private static final String NP_PROXY_DEATH = "ProxyDeath";


    /**
     * Notification names that callers can post, observe, or compare against names delivered to the
     * listener.
     */
    public static final String NP_POST_EVENT_SYNC_WILL_START = "com.apple.itunes-mobdev.syncWillStart";
    public static final String NP_POST_EVENT_SYNC_DID_START = "com.apple.itunes-mobdev.syncDidStart";
    public static final String NP_POST_EVENT_SYNC_DID_FINISH = "com.apple.itunes-mobdev.syncDidFinish";
    public static final String NP_EVENT_BACKUP_DOMAIN_CHANGED = "com.apple.mobile.backup.domain_changed";
    public static final String NP_EVENT_LOCKDOWN_REQUEST_HOST_BUID = "com.apple.mobile.lockdown.request_host_buid";
    public static final String NP_EVENT_LOCKDOWN_REQUEST_PAIR = "com.apple.mobile.lockdown.request_pair";
    public static final String NP_EVENT_SYNC_SUSPEND_REQUEST = "com.apple.itunes-client.syncSuspendRequest";
    public static final String NP_POST_EVENT_SYNC_LOCK_REQUEST = "com.apple.itunes-mobdev.syncLockRequest";
    public static final String NP_EVENT_SYNC_RESUME_REQUEST = "com.apple.itunes-client.syncResumeRequest";
    public static final String NP_EVENT_SYNC_CANCEL_REQUEST = "com.apple.itunes-client.syncCancelRequest";

    private NotificationProxyListener mListener;
    private Thread mNotifierThread;
    /**
     * Shared between the caller and the listener thread: the loop re-reads this flag on every
     * pass.
     */
    private boolean mNotifierActive;

    public NotificationProxy(IOSSocketManager manager, IOSDevice device, ServiceDescriptor descriptor) throws IOException {
        super(manager, device, descriptor);
    }

    /**
     * Asks the device to post the named notification; no reply is read.
     */
    public synchronized void postNotification(String notification) throws IOException {
        NSDictionary dict = new NSDictionary();

        dict.put(NP_COMMAND, NP_POST_NOTIFICATION);
        dict.put(NP_NAME, notification);

        getPlist().sendPlist(dict);
    }

    /**
     * Registers interest in a name; matching events come back later as RelayNotification replies,
     * which getNotification picks up, and nothing is read here.
     */
    public synchronized void observeNotification(String notification) throws IOException {
        NSDictionary dict = new NSDictionary();

        dict.put(NP_COMMAND, NP_OBSERVE_NOTIFICATION);
        dict.put(NP_NAME, notification);

        getPlist().sendPlist(dict);
    }

    /**
     * Synchronized like the two send methods, so a post or observe request does not run while this
     * method is waiting for a reply.
     */
    public synchronized String getNotification() {

        // The 500 argument bounds the wait; a null or non-dictionary result makes the method
        // return null.
        NSObject obj = getPlist().receivePlist(500L);

        if (obj != null && obj instanceof NSDictionary) {
            NSDictionary dict = (NSDictionary) obj;

            NSObject cmd = dict.objectForKey(NP_COMMAND);

            String command = null;

            if (cmd != null && cmd instanceof NSString) {
                command = cmd.toString();
            }

            String notificationName = null;

            // Only a RelayNotification carrying a string Name gives a non-null result; for example
            // {Command: RelayNotification, Name: com.apple.mobile.backup.domain_changed} returns
            // that name.
            if (NP_RELAY_NOTIFICATION.equals(command)) {
                NSObject name = dict.objectForKey(NP_NAME);
                if (name != null && name instanceof NSString) {
                    notificationName = name.toString();
                }
            } else if (NP_PROXY_DEATH.equals(command)) {
                // Clearing the flag here ends the listener loop after this pass, and null is
                // returned.
                mNotifierActive = false;
            } else {
                // Any other or missing Command is logged and yields null.
                TransferLog.e("Unknown command: " + command);
            }


            return notificationName;
        }
        return null;
    }

    /**
     * Replaces the listener and starts a new polling thread on each call; the flag is set before
     * the thread starts, so the loop does not exit at once.
     */
    public void startNotificationListener(NotificationProxyListener listener) {

        mListener = listener;
        mNotifierActive = true;

        mNotifierThread = new Thread(new Runnable() {
            public void run() {
                while (mNotifierActive) {
                    String notification = getNotification();
                    if (notification != null) {
                        mListener.onNotification(notification);
                    }

                    try {
                        // Pause between polls; an interrupt only cuts this pause short and does
                        // not stop the loop.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                // Reached only after the flag is cleared, so stopping the listener also closes the
                // service connection.
                close();
            }
        });
        mNotifierThread.start();
    }

    /**
     * Only clears the flag and returns at once; the thread notices on its next check and then
     * closes the service itself.
     */
    public void stopNotificationListener() {
        mNotifierActive = false;
    }
}
