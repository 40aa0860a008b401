package com.velnenor.xperiatransfermobile2;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stand-in for the system's service manager (stubs/host): Robolectric only records the services
 * an app starts and binds. This shadow runs the app's own services as the system does: the first
 * start or bind creates the service, each start calls onStartCommand, a bind hands the binder of
 * onBind to the connection on the main thread, the service counts as running for
 * ActivityManager.getRunningServices, and it is destroyed once it has stopped itself (or was
 * never started) and no connection is left. Services of other packages keep Robolectric's
 * recording. Registered with {@link Stoppable} in robolectric.properties for the tests and the
 * start.
 */
@Implements(Instrumentation.class)
public class ShadowServiceHost extends ShadowInstrumentation {

    private static final Map<ComponentName, Running> sRunning = new LinkedHashMap<>();

    /** The application the running services belong to; a new one (a new test) starts afresh. */
    private static Context sApp;

    /** A running service with its connections. */
    private static final class Running {
        ComponentName name;
        ServiceController<? extends Service> controller;
        boolean started;
        int lastStartId;
        IBinder binder;
        final List<ServiceConnection> connections = new ArrayList<>();
    }

    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        Running running = run(intent);
        if (running != null) {
            running.started = true;
            running.controller.withIntent(intent).startCommand(0, ++running.lastStartId);
        }
        return name;
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return bindService(intent, flags, null, connection);
    }

    /**
     * The flags are not read, so every bind creates the service; Android creates a service on bind
     * only with BIND_AUTO_CREATE.
     */
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor,
            ServiceConnection connection) {
        Running running = run(intent);
        if (running == null) {
            return super.bindService(intent, flags, executor, connection);
        }
        // onBind runs once per service, and later binds get that binder whatever their intent;
        // Android calls onBind once for each distinct intent by Intent.filterEquals.
        if (running.binder == null) {
            running.binder = running.controller.get().onBind(intent);
        }
        running.connections.add(connection);
        IBinder binder = running.binder;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (running.connections.contains(connection)) {
                connection.onServiceConnected(running.name, binder);
            }
        });
        return true;
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        for (Running running : sRunning.values()) {
            if (running.connections.remove(connection)) {
                release(running);
                return;
            }
        }
        super.unbindService(connection);
    }

    /** The running app service the intent names, created if need be; null for other services. */
    private static Running run(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        if (app != sApp) {
            sApp = app;
            sRunning.clear();
        }
        ComponentName name = intent.getComponent();
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            name = info == null ? null : new ComponentName(info.serviceInfo.packageName,
                    info.serviceInfo.name);
        }
        if (name == null || !name.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        Running running = sRunning.get(name);
        if (running == null) {
            running = new Running();
            running.name = name;
            try {
                running.controller = Robolectric.buildService(
                        Class.forName(name.getClassName()).asSubclass(Service.class),
                        new Intent(intent)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sRunning.put(name, running);
            publish();
        }
        return running;
    }

    /** Destroys the service when it is neither started nor bound any more. */
    private static void release(Running running) {
        Service service = running.controller.get();
        if (!running.connections.isEmpty()
                || (running.started && !shadowOf(service).isStoppedBySelf())) {
            return;
        }
        // No onUnbind here: the last unbind goes straight to onDestroy, whereas Android calls
        // onUnbind first.
        sRunning.values().remove(running);
        publish();
        running.controller.destroy();
    }

    /** Tells ActivityManager which services run. */
    private static void publish() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Map.Entry<ComponentName, Running> entry : sRunning.entrySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = entry.getKey();
            info.started = entry.getValue().started;
            infos.add(info);
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(infos);
    }

    /** A service's stopSelf, which the host then carries out on the main thread. */
    @Implements(Service.class)
    public static class Stoppable extends ShadowService {

        @RealObject
        private Service mService;

        @Override
        @Implementation
        protected void stopSelf() {
            super.stopSelf();
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Running running : new ArrayList<>(sRunning.values())) {
                    if (running.controller.get() == mService) {
                        release(running);
                    }
                }
            });
        }
    }
}
