package com.velnenor.xperiatransfermobile2.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Stand-in (stubs/host) for the phone's default-app roles, where Robolectric keeps the role
 * holders but has no one to answer a request: the phone comes with its own messaging and phone
 * apps as default SMS app and dialer; the system's role request (RoleManager's request intent)
 * gives the asking app the SMS or dialer role when the user allows it; the default-apps settings
 * screen, opened with the package to go back to, gives the role back to that package when the
 * user picks it.
 */
public final class DefaultApps {

    /** The phone's own messaging app, default SMS app until another one takes the role. */
    public static final String PHONE_SMS_APP = "com.android.messaging";

    /** The phone's own phone app, default dialer until another one takes the role. */
    public static final String PHONE_DIALER_APP = "com.android.dialer";

    private DefaultApps() {
    }

    /** Makes the SMS and dialer roles available, held by the phone's own apps. */
    public static void install(Context context) {
        RoleManager roles = context.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_DIALER);
        setHolder(context, RoleManager.ROLE_SMS, PHONE_SMS_APP);
        setHolder(context, RoleManager.ROLE_DIALER, PHONE_DIALER_APP);
    }

    /** @return whether the intent asks the system for a default-app change */
    public static boolean isRequest(Intent intent) {
        return RoleManager.ACTION_REQUEST_ROLE.equals(intent.getAction())
                || Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS.equals(intent.getAction());
    }

    /** @return the question the system puts to the user for the intent */
    public static String describe(Context context, Intent intent) {
        if (RoleManager.ACTION_REQUEST_ROLE.equals(intent.getAction())) {
            return "make " + context.getPackageName() + " the default "
                    + (RoleManager.ROLE_SMS.equals(intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
                    ? "SMS app" : "phone app") + "?";
        }
        return "default apps settings: give the roles back to "
                + intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME) + " (SMS) / "
                + intent.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME)
                + " (phone)?";
    }

    /**
     * Answers a default-app request as the user does on the system's screen.
     *
     * @param allow whether the user agrees
     * @return the result the screen gives its caller
     */
    public static int answer(Context context, Intent intent, boolean allow) {
        if (RoleManager.ACTION_REQUEST_ROLE.equals(intent.getAction())) {
            if (!allow) {
                return Activity.RESULT_CANCELED;
            }
            setHolder(context, intent.getStringExtra(Intent.EXTRA_ROLE_NAME),
                    context.getPackageName());
            return Activity.RESULT_OK;
        }
        if (allow) {
            String sms = intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME);
            String dialer =
                    intent.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME);
            if (sms != null) {
                setHolder(context, RoleManager.ROLE_SMS, sms);
            }
            if (dialer != null) {
                setHolder(context, RoleManager.ROLE_DIALER, dialer);
            }
        }
        // The settings screen gives no result; the caller looks at the roles.
        return Activity.RESULT_CANCELED;
    }

    /** Gives a role to one package, taking it from the one that held it. */
    private static void setHolder(Context context, String role, String packageName) {
        TelecomManager telecom = context.getSystemService(TelecomManager.class);
        boolean sms = RoleManager.ROLE_SMS.equals(role);
        String holder = sms ? Telephony.Sms.getDefaultSmsPackage(context)
                : telecom.getDefaultDialerPackage();
        if (holder != null) {
            ShadowRoleManager.removeRoleHolder(role, holder, Process.myUserHandle());
        }
        ShadowRoleManager.addRoleHolder(role, packageName, Process.myUserHandle());
        if (sms) {
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(packageName);
        } else {
            shadowOf(telecom).setDefaultDialerPackage(packageName);
        }
    }
}
