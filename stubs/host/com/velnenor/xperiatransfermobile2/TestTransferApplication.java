package com.velnenor.xperiatransfermobile2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.BatteryManager;

/**
 * Stand-in for the phone around the app (stubs/host): Robolectric creates this class instead of
 * {@link TransferApplication} (its "Test" name rule) for the tests and the start. Before the app's
 * own start-up runs it gives the phone what a real one has and Robolectric lacks: the installed
 * package's signing certificate (this build's own key, which is none of the maker's, so the
 * signature check answers "not allowed" as on any phone with a rebuilt app) and a battery state.
 */
public class TestTransferApplication extends TransferApplication {

    /** The signing certificate of this build: a key of this machine, not the maker's. */
    static final Signature BUILD_KEY = new Signature("3082010a0282010100c0ffee");

    @Override
    public void onCreate() {
        PackageInfo info = shadowOf(getPackageManager())
                .getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[] {BUILD_KEY};
        setBattery(this, 80, false);
        applyStartPreferences();
        com.velnenor.xperiatransfermobile2.standin.iphone.IPhone.install();
        super.onCreate();
    }

    /**
     * Writes the app preferences given to the start (system property start.prefs, "NAME=VALUE"
     * pairs separated by commas; true/false are stored as booleans) before the app reads them.
     */
    private void applyStartPreferences() {
        String prefs = System.getProperty("start.prefs", "");
        android.content.SharedPreferences.Editor editor =
                getSharedPreferences("XperiaTransferFile", MODE_PRIVATE).edit();
        for (String pref : prefs.split(",")) {
            int equals = pref.indexOf('=');
            if (equals > 0) {
                String value = pref.substring(equals + 1);
                if (value.equals("true") || value.equals("false")) {
                    editor.putBoolean(pref.substring(0, equals), Boolean.parseBoolean(value));
                } else {
                    editor.putString(pref.substring(0, equals), value);
                }
            }
        }
        editor.commit();
    }

    /**
     * Sends the sticky battery broadcast a phone keeps, with a level in percent and whether a
     * charger is plugged in.
     */
    public static void setBattery(android.content.Context context, int percent, boolean charging) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        context.sendStickyBroadcast(battery);
    }
}
