/*
 * Replacement for Crashlytics (the Fabric SDK's com.crashlytics.android), whose repository is gone
 * and which no registry here serves. Only the members the app calls. Nothing is uploaded: custom
 * keys and log lines are kept in memory and written to the system log with a crash.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The crash-reporting kit. Once {@code Fabric.with} has installed it, uncaught exceptions are
 * recorded with the custom keys and recent log lines, then passed on to the handler that was set
 * before.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static final int MAX_LOG_LINES = 64;

    private static final Map<String, String> sKeys = new ConcurrentHashMap<>();
    private static final ArrayDeque<String> sLog = new ArrayDeque<>();
    private static volatile boolean sInstalled;

    @Override
    protected void onInstall(Context context) {
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                synchronized (sLog) {
                    Log.e(TAG, "Crash in " + thread.getName() + ", keys " + sKeys + ", log "
                            + sLog, throwable);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
        sInstalled = true;
    }

    /**
     * Sets a custom key that goes with a crash report.
     *
     * @throws IllegalStateException when the kit has not been installed through Fabric
     */
    public static void setString(String key, String value) {
        checkInstalled();
        sKeys.put(key, value);
    }

    /**
     * Adds a line to the log that goes with a crash report; the oldest lines are dropped.
     *
     * @throws IllegalStateException when the kit has not been installed through Fabric
     */
    public static void log(String msg) {
        checkInstalled();
        synchronized (sLog) {
            if (sLog.size() == MAX_LOG_LINES) {
                sLog.removeFirst();
            }
            sLog.addLast(msg);
        }
    }

    private static void checkInstalled() {
        if (!sInstalled) {
            throw new IllegalStateException("Crashlytics must be initialized through Fabric.with");
        }
    }
}
