/*
 * Static helpers for app state. They force-stop apps through a reflection helper and decide
 * whether this app counts as preloaded or the disclaimer as accepted. They also restart the
 * messaging and email apps after content of those kinds has been transferred.
 * setContentTransferDone sets process-wide flags that restartProperApplications later consumes, so
 * the restart must be called after the transfers it should react to.
 */
package com.velnenor.xperiatransfermobile2.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velnenor.libxtadditionals.reflection.ActivityManagerHelper;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;

public class AppUtils {
    /**
     * Set by setContentTransferDone and reset by restartProperApplications; being static, they
     * last only as long as the process.
     */
    private static boolean sIsEmailTransferred = false;
    private static boolean sIsConversationsTransferred = false;

    public static void forceKillApp(Context context, final String packageToKill) {
        TransferLog.i("Force restart application: " + packageToKill);
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManagerHelper.forceStopPackage(am, packageToKill);
    }

    public static void forceRestartConversations(Context context) {
        forceKillApp(context, "com.sonyericsson.conversations");
    }

    /**
     * Both package names are stopped, which covers whichever of the two email apps is installed.
     */
    public static void forceRestartEmail(Context context) {
        forceKillApp(context, "com.android.email");
        forceKillApp(context, "com.velnenor.email");
    }

    public static boolean isApplicationPreloaded(Context context) {
        // All three checks must hold; the device check comes first and short-circuits the other
        // two.
        return DeviceManager.isSonyDevice() &&
                isSystemApp(context) && isGetToKnowItInstalled(context);
    }

    public static boolean isDisclaimerVerified(Context context) {
        // A preloaded app counts as verified even if the stored preference was never set.
        return XTPreferences.isDisclaimerVerified(context.getApplicationContext())
                || AppUtils.isApplicationPreloaded(context);
    }

    private static boolean isGetToKnowItInstalled(Context context) {
        try {
            PackageManager pkgManager = context.getPackageManager();
            ApplicationInfo appInfo =
                    pkgManager.getApplicationInfo("com.velnenor.gettoknowit", 0);
            // A companion app that is installed but disabled counts as not installed.
            return (appInfo != null && appInfo.enabled);
        } catch (PackageManager.NameNotFoundException e) {
            TransferLog.e("GetToKnowIt not found", e);
            return false;
        }
    }

    private static boolean isSystemApp(Context context) {
        // Either flag qualifies, so a system app that has since been updated still counts as a
        // system app.
        int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        return (context.getApplicationInfo().flags & mask) != 0;
    }

    public static void restartProperApplications(Context context) {
        // Each flag is cleared before its restart, so a second call does nothing until another
        // transfer of that type is reported.
        if (sIsConversationsTransferred) {
            sIsConversationsTransferred = false;
            forceRestartConversations(context);
        }
        if (sIsEmailTransferred) {
            sIsEmailTransferred = false;
            forceRestartEmail(context);
        }
    }

    public static void setContentTransferDone(ContentInformation contentInformation) {
        setContentTransferDone(contentInformation.getContentType());
    }

    public static void setContentTransferDone(Content content) {
        // Only conversations and email account transfers call for a later restart; every other
        // content type is ignored.
        switch (content) {
            case CONVERSATIONS:
                sIsConversationsTransferred = true;
                break;
            case EMAIL_ACCOUNTS:
                sIsEmailTransferred = true;
                break;
            default:
                break;
        }
    }

}
