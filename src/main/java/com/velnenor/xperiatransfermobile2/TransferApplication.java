/*
 * Sets up process-wide state when the app starts, then hands out the shared transfer objects.
 * onCreate picks the log level from the APK signature, copies override flags from XTPreferences
 * into static fields, points IOSBackupFileManager at directories under getFilesDir(), clears old
 * backup contents on a background thread, and registers a notification channel and two broadcast
 * receivers. The controllers and content database are created on first request and then reused.
 * getSenderController and getReceiverController each destroy the other controller first, and
 * clearData destroys all of them so the next getter builds fresh ones. The remaining methods
 * toggle manifest components, a reference-counted Wi-Fi lock and a static Wi-Fi Direct flag.
 */
package com.velnenor.xperiatransfermobile2;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.AnalyticsReceiver;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.reflection.NotificationHelper;
import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.OnTaskRemovedReceiver;
import com.velnenor.xperiatransfermobile2.content.file.IOSBackupFileManager;
import com.velnenor.xperiatransfermobile2.content.receiver.ReceiverController;
import com.velnenor.xperiatransfermobile2.content.sender.SenderController;
import com.velnenor.xperiatransfermobile2.receivers.MmsReceiver;
import com.velnenor.xperiatransfermobile2.receivers.SmsReceiver;
import com.velnenor.xperiatransfermobile2.ui.setup.DefaultPhoneActivity;
import com.velnenor.xperiatransfermobile2.util.Analytics;
import com.velnenor.xperiatransfermobile2.util.ApkSignatureUtil;
import com.velnenor.xperiatransfermobile2.util.ConversationUtil;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.StorageUtils;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.util.List;

/**
 * Handles state of whole application.
 */
public class TransferApplication extends Application {

    /**
     * Static, so it is shared by every caller and keeps its value across clearData; it changes
     * only through setWifiDirectOn and starts as false.
     */
    private static boolean mIsWifiDirectOn = false;

    /**
     * Created on first call to getCommunicationController and shared by whichever sender or
     * receiver controller is built afterwards.
     */
    private CommunicationController mCommunicationController;

    /**
     * Once either controller getter has returned, at most one of mSenderController and
     * mReceiverController is non-null.
     */
    private SenderController mSenderController;

    private ReceiverController mReceiverController;

    private ContentDatabase mContentDatabase;

    /**
     * Created on the first acquireWifiLock call and set back to null once releaseWifiLock leaves
     * it unheld.
     */
    private WifiManager.WifiLock mWifiLock;

    /**
     * Set in onCreate to a path under getFilesDir() ending in a slash; null until then.
     */
    public static String IOSBackupDirectory;

    public static String IOSMediaLibraryDirectory;

    /**
     * True only when all three conditions in onCreate hold; see the computation there.
     */
    public static boolean overrideLogToFile;

    public static boolean overrideSaveAndroidBackup;

    public static boolean overrideSaveIosBackup;

    public static boolean overrideDefaultContentCheck;

    public static boolean overrideForceXtCloudProduction;

    /**
     * Starts as true, but onCreate always overwrites it with the stored preference.
     */
    public static boolean overrideEnableICloudTransfer = true;

    public static boolean overrideEnableReceiver;

    public static boolean mlcOnlyEnableReceiver;

    /**
     * Read by watch; while it is null, watch does nothing for a TransferApplication context.
     */
    private RefWatcher mRefWatcher;

    /**
     * Checks if the application process is running.
     * @param pContext the context
     * @return true if the app process is running
     */
    public static boolean isRunning(final Context pContext) {
        final ActivityManager activityManager =
                (ActivityManager) pContext.getSystemService(ACTIVITY_SERVICE);
        // The list can be null, in which case the method falls through and reports that the app is
        // not running.
        final List<ActivityManager.RunningAppProcessInfo> procInfos =
                activityManager.getRunningAppProcesses();
        final String packageName = pContext.getPackageName();
        if (procInfos != null) {
            for (final ActivityManager.RunningAppProcessInfo runningProcess : procInfos) {
                // Needs an exact match with the package name, so a process named with a suffix
                // such as ":remote" does not count.
                if (runningProcess.processName.equals(packageName)) {
                    TransferLog.d("Application " + packageName + " is running.");
                    return true;
                }
            }
        }
        TransferLog.d("Application " + packageName + " is not running.");
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Development-signed APKs log everything from VERBOSE up; every other signature logs only
        // WARN and above.
        if (ApkSignatureUtil.isDevelopmentSigned(getApplicationContext())) {
            TransferLog.setLogLevel(Log.VERBOSE);
        } else {
            TransferLog.setLogLevel(Log.WARN);
        }
        TransferLog.setLogFile(getApplicationContext());

        // The checks short-circuit in order. On a non-Xperia platform the result is false and no
        // preference is read. On SDK O_MR1 or lower the permission check is skipped. On a newer
        // SDK without external storage permission the result is false even if the preference is
        // on.
        overrideLogToFile =
                DeviceManager.isSonyXperiaPlatform(this)
                // only check external storage permission for background logging if it's required
                && (!DeviceManager.isBuildSdkHigher(Build.VERSION_CODES.O_MR1)
                    || PermissionUtil.isExternalStoragePermissionGranted(getApplicationContext()))
                && XTPreferences.getOverrideLogToFile(this);
        overrideSaveAndroidBackup = XTPreferences.getOverrideSaveAndroidBackup(this);
        overrideSaveIosBackup = XTPreferences.getOverrideSaveIosBackup(this);
        overrideDefaultContentCheck = XTPreferences.getOverrideDefaultContentCheck(this);
        overrideEnableICloudTransfer = XTPreferences.getOverrideEnableICloudTransfer(this);
        overrideEnableReceiver = XTPreferences.getOverrideEnableReceiver(this);
        mlcOnlyEnableReceiver = XTPreferences.getOnlyMlcEnableReceiver(this);

        // Built by string concatenation, so the media library directory lies inside the backup
        // directory: for example, files/iosbackup/ and files/iosbackup/iosmediadb/.
        TransferApplication.IOSBackupDirectory = getFilesDir() + "/iosbackup/";
        TransferApplication.IOSMediaLibraryDirectory = getFilesDir() + "/iosbackup/iosmediadb/";
        // Both directories are set before the clearing thread starts below, so clearBackupContents
        // works on the configured locations.
        IOSBackupFileManager.getInstance().setPrimaryBackupDir(
                new File(TransferApplication.IOSBackupDirectory));
        IOSBackupFileManager.getInstance().setSecondaryCacheDir(
                StorageUtils.getSecondaryCacheDir(this));

        Analytics.getInstance().initialize(getApplicationContext());
        TransferLog.i("BuildConfig.REPORT_ANALYTICS = " + BuildConfig.REPORT_ANALYTICS);
        TransferLog.i("BuildConfig.REPORT_CRASHES = " + BuildConfig.REPORT_CRASHES);

        LibLog.setLoggingEnabled(false);
        // Routes library log output into TransferLog. Plain messages go through logWithAnalytics
        // with their priority, while messages with a Throwable are always logged as errors and
        // pPriority is not used.
        LibLog.setLibLoggerListener(new LibLog.LibLoggerListener() {

            @Override
            public void log(int pPriority, String pTag, String pMsg) {
                TransferLog.logWithAnalytics(pPriority, pTag, pMsg);
            }

            @Override
            public void log(int pPriority, String pTag, String pMsg, Throwable pThr) {
                TransferLog.e(pTag, pMsg, pThr);
            }
        });

        // Clearing runs on its own thread so onCreate does not wait for file deletion; it runs
        // concurrently with the rest of startup.
        final Runnable clearBackupRunnable = new Runnable() {
            @Override
            public void run() {
                IOSBackupFileManager.getInstance().clearBackupContents();
            }
        };
        Thread clearThread = new Thread(clearBackupRunnable);
        clearThread.start();

        // The channel with id "xt2_channel" is created only where DeviceManager reports
        // notification channels as available.
        if (DeviceManager.isNotificationChannelAvailable()) {
            NotificationHelper.addNotificationChannel(getApplicationContext(),
                    "xt2_channel", getString(R.string.xt2_notification_channel_name));
        }

        // Registered on the Application context, so these receivers live for the whole process
        // rather than for any one activity.
        registerReceiver(new OnTaskRemovedReceiver(), new IntentFilter("ON_TASK_REMOVED"));

        registerReceiver(new AnalyticsReceiver(),
                new IntentFilter("com.google.android.gms.analytics.ANALYTICS_DISPATCH"));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes from secondary dex files can be
        // loaded by the time onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Gets the {@link CommunicationController} that is used in the transfer process.
     *
     * @return The {@link CommunicationController}.
     */
    public CommunicationController getCommunicationController() {
        // Reused until clearData destroys it and sets it to null; the next call then builds a new
        // one.
        if (mCommunicationController == null) {
            mCommunicationController = new CommunicationController(getApplicationContext());
        }
        return mCommunicationController;
    }

    /**
     * Get the {@link SenderController} that is used in the transfer process.
     *
     * @return The {@link SenderController}.
     */
    public SenderController getSenderController() {
        // Switching roles tears down the other side: calling this after getReceiverController
        // destroys that receiver controller before the sender is built.
        if (mReceiverController != null) {
            mReceiverController.destroy();
            mReceiverController = null;
        }
        if (mSenderController == null) {
            // Both controllers are built on the same ContentDatabase and CommunicationController
            // returned by the getters, so they see shared state.
            mSenderController = new SenderController(getApplicationContext(),
                    getContentDatabase(), getCommunicationController());
        }
        return mSenderController;
    }

    /**
     * Get the {@link ReceiverController} that is used in the transfer process.
     *
     * @return The {@link ReceiverController}.
     */
    public ReceiverController getReceiverController() {
        // Mirrors getSenderController: any existing sender controller is destroyed and dropped
        // before a receiver controller is returned.
        if (mSenderController != null) {
            mSenderController.destroy();
            mSenderController = null;
        }
        if (mReceiverController == null) {
            mReceiverController = new ReceiverController(getApplicationContext(),
                    getContentDatabase(), getCommunicationController());
        }
        return mReceiverController;
    }

    /**
     * Get the {@link ContentDatabase}.
     *
     * @return The {@link ContentDatabase}.
     */
    public ContentDatabase getContentDatabase() {
        if (mContentDatabase == null) {
            mContentDatabase = new ContentDatabase();
        }
        return mContentDatabase;
    }

    /**
     * Clear all the stored data in the application.
     */
    public void clearData() {
        // The communication controller is destroyed first, then whichever sender or receiver
        // controller exists; each null check makes repeated calls harmless.
        if (mCommunicationController != null) {
            mCommunicationController.destroy();
            mCommunicationController = null;
        }
        if (mSenderController != null) {
            mSenderController.destroy();
            mSenderController = null;
        }
        if (mReceiverController != null) {
            mReceiverController.destroy();
            mReceiverController = null;
        }
        // The database has no destroy call here; it is only dropped, and getContentDatabase
        // creates an empty one on next use.
        mContentDatabase = null;
    }

    /**
     * Enable wifi.
     */
    public void enableWifi() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Does nothing when Wi-Fi is already on; the toast appears only if setWifiEnabled reports
        // success.
        if (!wifiManager.isWifiEnabled()) {
            if (wifiManager.setWifiEnabled(true)) {
                Toast.makeText(getApplicationContext(), R.string.wifi_turned_on_toast_text,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Enables the phone activity in manifest.
     */
    public void enablePhoneActivity() {
        ComponentName componentName = new ComponentName(getApplicationContext(),
                DefaultPhoneActivity.class);
        PackageManager pm = getApplicationContext().getPackageManager();
        // DONT_KILL_APP changes the component state without stopping the running process.
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables the phone activity in manifest.
     */
    public void disablePhoneActivity() {
        ComponentName componentName = new ComponentName(getApplicationContext(),
                DefaultPhoneActivity.class);
        PackageManager pm = getApplicationContext().getPackageManager();
        // While this app is the default phone app, the activity stays enabled and the call does
        // nothing.
        if (!ConversationUtil.isDefaultPhoneApp(getApplicationContext())) {
            pm.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Enables the SmsReceiver and MmsReceiver in manifest.
     */
    public void enableMessageReceivers() {
        ComponentName smsComp = new ComponentName(getApplicationContext(),
                SmsReceiver.class);
        ComponentName mmsComp = new ComponentName(getApplicationContext(),
                MmsReceiver.class);
        PackageManager pm = getApplicationContext().getPackageManager();
        pm.setComponentEnabledSetting(smsComp,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(mmsComp,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables the SmsReceiver and MmsReceiver in manifest.
     */
    public void disableMessageReceivers() {
        // The critical-time flag is cleared in every case, even when the receivers below stay
        // enabled.
        IddManager.setCriticalTimeActive(IddConstants.CriticalTimeActivities.DEFAULT_SMS_APP, false);

        ComponentName smsComp = new ComponentName(getApplicationContext(),
                SmsReceiver.class);
        ComponentName mmsComp = new ComponentName(getApplicationContext(),
                MmsReceiver.class);
        PackageManager pm = getApplicationContext().getPackageManager();
        // Disables both receivers when the target SDK is P or lower, or when this app is not the
        // default SMS app. A newer target while holding the default SMS role leaves them enabled.
        if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.P)
                || !ConversationUtil.isDefaultSmsApp(getApplicationContext())) {
            pm.setComponentEnabledSetting(smsComp,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(mmsComp,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Acquire a WifiLock to enable a Wi-Fi connection.
     */
    public void acquireWifiLock() {
        if (mWifiLock == null) {
            WifiManager wifiManager =
                    (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Uses a high-performance full Wi-Fi mode and the tag "XT2"; the lock is built only
            // once and reused across calls.
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "XT2");
            // With reference counting, each acquire needs its own release before the lock is
            // actually let go.
            mWifiLock.setReferenceCounted(true);
        }
        // Called on every invocation, so two calls raise the count to two.
        mWifiLock.acquire();
    }

    /**
     * Release the WifiLock.
     */
    public void releaseWifiLock() {
        // Releases one reference per call. For example, after two acquires the first release
        // leaves the lock held and kept, and the second release leaves it unheld, so the field is
        // cleared and the next acquire creates a new lock.
        if (mWifiLock != null) {
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
            }
            if (!mWifiLock.isHeld()) {
                mWifiLock = null;
            }
        }
    }

    /**
     * Checks if the wifi direct has an active connection.
     *
     * @return True if the connection is on.
     */
    public static boolean isWifiDirectOn() {
        return mIsWifiDirectOn;
    }

    public static void setWifiDirectOn(boolean isWifiDirectOn) {
        mIsWifiDirectOn = isWifiDirectOn;
    }

    public static void watch(Context context) {
        // Watches the context object itself, named by its simple class name.
        watch(context, context);
    }

    public static void watch(Context context, Object object) {
        // Works only when the application context is a TransferApplication; any other context just
        // writes a debug log.
        if (context.getApplicationContext() instanceof TransferApplication) {
            TransferApplication app = (TransferApplication) context.getApplicationContext();
            RefWatcher refWatcher = app.mRefWatcher;
            if (refWatcher != null) {
                // The watched reference is labeled with the object's simple class name.
                refWatcher.watch(object, object.getClass().getSimpleName());
            }
        } else {
            TransferLog.d("Error: Context not an instance of TransferApplication");
        }
    }
}
