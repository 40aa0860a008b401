package com.velnenor.libxtadditionals.reflection;

import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base class of the reflection helpers, which reach hidden or version dependent framework
 * members by name.
 * <p>
 * Every lookup or invocation failure (missing class, method or field, access denied, an exception
 * thrown by the invoked method) reaches the caller as an unchecked
 * {@link IllegalArgumentException} carrying the original cause, so a helper only has to catch
 * that one type. Looked up members are made accessible, as hidden members may not be public.
 */
public class ReflectionHelper {

    private static final String SERVICE_MANAGER_CLASS = "android.os.ServiceManager";
    private static final String GET_SERVICE = "getService";
    private static final String AS_INTERFACE = "asInterface";

    /**
     * Only the static helpers of the subclasses are used; instances are never made.
     */
    protected ReflectionHelper() {
    }

    /**
     * Looks up a method of a class, public or not, declared by the class or one of its
     * superclasses.
     *
     * @param cls the class to search
     * @param name the method name
     * @param params the exact parameter types
     * @return the method, made accessible
     * @throws IllegalArgumentException if there is no such method
     */
    public static Method getMethod(Class<?> cls, String name, Class<?>... params) {
        // getDeclaredMethod sees only the class's own methods, public or not, so the superclasses
        // are searched one by one. The nearest declaration wins, which finds an override before
        // the method it overrides.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // Try the superclass
            } catch (SecurityException e) {
                // A denied lookup ends the search instead of trying the superclass.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        // getSuperclass is null for an interface, so methods an interface inherits from its
        // superinterfaces are only found here, and only if public.
        try {
            // Public methods of implemented interfaces (e.g. AIDL interfaces)
            return cls.getMethod(name, params);
        } catch (NoSuchMethodException | SecurityException e) {
            throw new IllegalArgumentException("No method " + cls.getName() + "." + name, e);
        }
    }

    /**
     * Like {@link #getMethod(Class, String, Class[])} for a class given by name.
     *
     * @throws IllegalArgumentException if the class or the method does not exist
     */
    public static Method getMethod(String className, String name, Class<?>... params) {
        return getMethod(getClass(className), name, params);
    }

    /**
     * Invokes a method. For a static method the target is ignored (callers may pass the class).
     *
     * @return the result of the method, boxed for primitive results, null for void
     * @throws IllegalArgumentException if the call is not allowed, the arguments do not fit, or
     *             the method throws (the thrown exception is the cause)
     */
    public static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            // An IllegalArgumentException from arguments that do not fit passes through unchanged,
            // as it already has the type callers catch.
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            // Unwrapped so callers see the exception thrown by the method itself as the cause.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalArgumentException(cause.getMessage(), cause);
        }
    }

    /**
     * Reads a field, public or not, declared by the class or one of its superclasses.
     *
     * @param target the instance to read from, or null for a static field
     * @throws IllegalArgumentException if there is no such field or it cannot be read
     */
    public static Object getField(Class<?> cls, String name, Object target) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                // For an instance field a null target throws NullPointerException, which is
                // rewrapped below.
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // Try the superclass
            } catch (IllegalAccessException | SecurityException | NullPointerException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        throw new IllegalArgumentException("No field " + cls.getName() + "." + name);
    }

    /**
     * @return true if the class exists and has the method with exactly these parameter types
     */
    public static boolean hasClassAndMethod(String className, String name, Class<?>[] params) {
        try {
            // Any failure, a denied lookup included, counts as absent.
            getMethod(className, name, params);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Gets the binder interface of a system service, the way the framework does for its own
     * managers: {@code Stub.asInterface(ServiceManager.getService(serviceName))}.
     *
     * @param stubClassName the AIDL stub class, e.g. {@code android.app.backup.IBackupManager$Stub}
     * @param serviceName the service name registered with the service manager
     * @return the service interface
     * @throws IllegalArgumentException if the service is not running or cannot be reached
     */
    public static Object getSystemServiceInstance(String stubClassName, String serviceName) {
        Object binder = invokeMethod(getMethod(SERVICE_MANAGER_CLASS, GET_SERVICE, String.class),
                null, serviceName);
        // getService answers null when no service has that name. This becomes the documented
        // exception instead of reaching asInterface.
        if (binder == null) {
            throw new IllegalArgumentException("No system service " + serviceName);
        }
        Method asInterface = getMethod(stubClassName, AS_INTERFACE, IBinder.class);
        // asInterface is static, so no target is passed.
        return invokeMethod(asInterface, null, binder);
    }

    private static Class<?> getClass(String className) {
        try {
            // Class.forName also initializes the class, running its static initializers.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
