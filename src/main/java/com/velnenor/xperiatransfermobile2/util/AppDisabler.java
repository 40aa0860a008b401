/*
 * Locks the app down for any user other than the device owner. When the current user is not the
 * owner, every activity, service, receiver and provider of this package is disabled and one chosen
 * activity is enabled again. isOwner decides which case applies, and disableComponents walks each
 * component array taken from the package info. showOwnerOnlyDialog and OwnerOnlyDialogFragment let
 * that remaining activity tell the user and then close itself. Every setting change uses
 * DONT_KILL_APP, so the running process stays alive.
 */
package com.velnenor.xperiatransfermobile2.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.ui.dialog.SonyDialogBase;

/**
 * AppDisabler disables all components if the installed device owner is not the current user.
 */
public class AppDisabler {

    /**
     * Disables all components if device owner is not the current user, then enables
     * an only available to owner activity for the current user.
     *
     * @param context The context.
     * @param onlyOwnerActivityClass Class name of activity to be shown when component are disabled.
     * @return True if components were disabled, otherwise false.
     */
    public static boolean disableAppIfNotOwner(Context context,
            Class<? extends Activity> onlyOwnerActivityClass) {
        // For the owner this falls straight through to return false and nothing is changed.
        if (!isOwner(context)) {
            try {
                PackageManager packageManager = context.getPackageManager();
                // The four GET_ flags are OR'd together so one lookup fills the activities,
                // services, receivers and providers arrays; an array whose flag is left out stays
                // null.
                PackageInfo packageInfo =
                        packageManager.getPackageInfo(context.getPackageName(),
                                PackageManager.GET_ACTIVITIES |
                                        PackageManager.GET_SERVICES |
                                        PackageManager.GET_RECEIVERS |
                                        PackageManager.GET_PROVIDERS);

                disableComponents(packageManager, packageInfo.activities);
                disableComponents(packageManager, packageInfo.services);
                disableComponents(packageManager, packageInfo.receivers);
                disableComponents(packageManager, packageInfo.providers);

                // This runs after the disabling loop because that loop also disables this activity
                // when the package declares it. Enabling it last leaves it as the one activity
                // still enabled.
                packageManager.setComponentEnabledSetting(
                        new ComponentName(context, onlyOwnerActivityClass),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);

                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
                //DO nothing, do not disable or enable anything
            }
        }
        return false;
    }

    /**
     * An array is null when the package declares no component of that kind, so null is skipped
     * rather than iterated. Each entry is disabled by its own package and class name.
     */
    private static void disableComponents(PackageManager packageManager, ComponentInfo[] components) {
        if (components != null) {
            for (ComponentInfo component : components) {
                packageManager.setComponentEnabledSetting(
                        new ComponentName(component.packageName, component.name),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isOwner(Context context) {
        // Below API 17 there is no multi-user support, so every caller counts as the owner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return true;
        } else {
            UserHandle userHandle = Process.myUserHandle();
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                // The owner user has serial number 0
                return userManager.getSerialNumberForUser(userHandle) == 0L;
            } else {
                // Without a UserManager, the handle's hash code is compared with zero instead of
                // the user's serial number.
                return Process.myUserHandle().hashCode() == 0;
            }
        }
    }

    /**
     * Shows the dialog under the tag "ownerOnly" through the activity's framework fragment
     * manager. The fragment finishes the activity when the dialog is dismissed.
     */
    public static void showOwnerOnlyDialog(Activity activity) {
        OwnerOnlyDialogFragment dialogFragment = new OwnerOnlyDialogFragment();
        FragmentManager manager = activity.getFragmentManager();

        dialogFragment.show(manager, "ownerOnly");
    }

    /**
     * Dialog shown by the one activity left enabled for non-owners; pressing OK or dismissing it
     * in any other way closes the hosting activity.
     */
    public static class OwnerOnlyDialogFragment extends SonyDialogBase {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The OK button has no listener, so it only dismisses the dialog, which then reaches
            // onDismiss.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.xt_only_available_owner_dialog_title)
                    .setMessage(R.string.xt_only_available_owner_dialog_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The fragment may already be detached when it is dismissed; getActivity() then
            // returns null and there is nothing to finish.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
