/*
 * Installs a process-wide uncaught-exception handler that sends each crash either to the handler
 * present after Crashlytics starts or to the handler that was default before. It chooses per crash
 * from the analytics setting. enableWrappedCrashlytics fills the static Context and both handler
 * fields, so it must run before any crash reaches the wrapper.
 */
package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.velnenor.gagtmhelper.GaGtmSystemSetting;

public class SomcFabric {
    private static Context mContext;

    private static volatile Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    public static void enableWrappedCrashlytics(Context context) {
        mContext = context;
        // Read before Fabric.with and again after it, so the two captured handlers can be told
        // apart.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Fabric.with(mContext, new Crashlytics());
        mCrashlyticsExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        TransferLog.d("mDefaultExceptionHandler = " + mDefaultExceptionHandler.toString());
        TransferLog
                .d("mCrashlyticsExceptionHandler = " + mCrashlyticsExceptionHandler.toString());

        // Route crashes to Crashlytics only when the analytics setting allows it
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The setting is checked at crash time, so a later change applies without calling
                // enableWrappedCrashlytics again.
                if (GaGtmSystemSetting.isSomcGaEnabled(mContext)) {
                    TransferLog.d("Calling mCrashlyticsExceptionHandler");
                    mCrashlyticsExceptionHandler.uncaughtException(thread, throwable);
                } else {
                    TransferLog.d("Calling mDefaultExceptionHandler");
                    mDefaultExceptionHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    private static volatile Thread.UncaughtExceptionHandler mCrashlyticsExceptionHandler;
}
