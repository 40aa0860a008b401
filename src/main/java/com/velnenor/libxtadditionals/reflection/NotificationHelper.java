/*
 * Creates and assigns notification channels through reflection, without naming the
 * NotificationChannel type at compile time. addNotificationChannel builds a channel with low
 * importance and registers it with the system NotificationManager. setNotificationChannel then
 * tags a Notification.Builder with a channel id, which should be an id already registered. Checked
 * reflection exceptions from both methods are rethrown as IllegalArgumentException, with the
 * original as cause.
 */
package com.velnenor.libxtadditionals.reflection;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This is helper class for notification.
 *
 */
public class NotificationHelper extends ReflectionHelper {

    // Classes and methods accessed via reflection
    private static final String NOTIFICATION_CHANNEL_CLASS_NAME = "android.app.NotificationChannel";
    private static final String NOTIFICATION_MANAGER_CREATE_CHANNEL = "createNotificationChannel";
    /**
     * This name is looked up on Notification.Builder, not on NotificationManager.
     */
    private static final String NOTIFICATION_MANAGER_SET_CHANNEL = "setChannelId";

    /**
     * Creates a notification channel using reflection.
     */
    public static void addNotificationChannel(final Context
            context, final String id, final CharSequence name) {

        // Creates a NotificationChannel(id, name, importance) and registers it
        final Class<?> notificationChannelClass;
        try {
            // On systems without the channel class this throws ClassNotFoundException, which the
            // catch turns into IllegalArgumentException.
            notificationChannelClass = Class.forName(NOTIFICATION_CHANNEL_CLASS_NAME);
            // The constructor is matched by exact parameter types, so importance has to be given
            // as int.class, not Integer.
            final Object notificationChannel = notificationChannelClass.getConstructor(
                            String.class, //(String id,
                            CharSequence.class, //CharSequence name,
                            int.class) //int importance)
                    .newInstance(
                            id,
                            name,
                            NotificationManager.IMPORTANCE_LOW); //importance: 2 IMPORTANCE_LOW see NotificationManager.IMPORTANCE_LOW

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The parameter type is loaded again by name, since the channel type exists here only
            // as a loaded Class.
            final Method m = getMethod(NotificationManager.class,
                            NOTIFICATION_MANAGER_CREATE_CHANNEL,
                            new Class[] {
                                    Class.forName(NOTIFICATION_CHANNEL_CLASS_NAME)
                            });

            // The call goes to Method.invoke directly rather than through invokeMethod, so its
            // checked exceptions are caught in this method.
            m.invoke(notificationManager, // NotificationManager instance
                    notificationChannel); // Created NotificationChannel instance
        } catch (final ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InstantiationException
                | InvocationTargetException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Sets the notification channel on the builder using reflection.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void setNotificationChannel(final Notification.Builder builder, final String id) {
        // @TargetApi only silences lint and nothing here checks the SDK level at runtime, so the
        // caller has to make sure setChannelId exists on the running level.
        try {
            final Method m = getMethod(Notification.Builder.class, NOTIFICATION_MANAGER_SET_CHANNEL,
                    new Class[] {String.class});
            m.invoke(builder, id);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
