package com.velnenor.xperiatransfermobile2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.BatteryManager;

import com.velnenor.xperiatransfermobile2.host.BlockedNumberProvider;
import com.velnenor.xperiatransfermobile2.host.CalendarProvider;
import com.velnenor.xperiatransfermobile2.host.CallLogProvider;
import com.velnenor.xperiatransfermobile2.host.ContactsProvider;
import com.velnenor.xperiatransfermobile2.host.DefaultApps;
import com.velnenor.xperiatransfermobile2.host.TelephonyProvider;

import org.robolectric.shadows.ShadowBuild;

/**
 * Stand-in for the phone around the app (stubs/host): Robolectric creates this class instead of
 * {@link TransferApplication} (its "Test" name rule) for the tests and the start. Before the app's
 * own start-up runs it gives the phone what a real one has and Robolectric lacks: the installed
 * package's signing certificate (this build's own key, which is none of the maker's, so the
 * signature check answers "not allowed" as on any phone with a rebuilt app), a battery state, the
 * dialer and SMS roles, the preferences a start gives,
 * and the stand-ins of stubs/host (each named in the README).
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
        if (System.getProperty("phone.make") != null) {
            // The phone's maker as the start gives it (--make).
            ShadowBuild.setManufacturer(System.getProperty("phone.make"));
            ShadowBuild.setBrand(System.getProperty("phone.make"));
        }
        writeStartPreferences(this);
        com.velnenor.xperiatransfermobile2.standin.iphone.IPhone.install();
        MediaStoreStandIn.install(this);
        ContactsProvider.install();
        CalendarProvider.install();
        TelephonyProvider.install();
        CallLogProvider.install();
        BlockedNumberProvider.install();
        DefaultApps.install(this);
        ICloudStandIn.install();
        WebStandIn.install();
        WifiDirectStandIn.install(this);
        BluetoothStandIn.install(this);
        UsbCableStandIn.install(this);
        com.velnenor.xperiatransfermobile2.host.HomeStandIn.install(this);
        super.onCreate();
    }

    /**
     * Writes the preferences the start gives this phone (system property {@code phone.prefs},
     * {@code [FILE/]KEY=VALUE,...}) into the app's preference files before the app starts, as
     * {@code adb shell} could on a debuggable build. FILE is the app's preference file
     * XperiaTransferFile unless named; true and false are written as booleans, whole numbers as
     * ints.
     */
    private static void writeStartPreferences(android.content.Context context) {
        String prefs = System.getProperty("phone.prefs");
        if (prefs == null) {
            return;
        }
        for (String pref : prefs.split(",")) {
            String[] keyValue = pref.split("=", 2);
            String[] fileKey = keyValue[0].split("/", 2);
            String key = fileKey[fileKey.length - 1];
            android.content.SharedPreferences.Editor editor = context.getSharedPreferences(
                    fileKey.length > 1 ? fileKey[0] : "XperiaTransferFile", MODE_PRIVATE).edit();
            if (keyValue[1].equals("true") || keyValue[1].equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(keyValue[1]));
            } else if (keyValue[1].matches("-?\\d+")) {
                editor.putInt(key, Integer.parseInt(keyValue[1]));
            } else {
                editor.putString(key, keyValue[1]);
            }
            editor.commit();
        }
    }

    /**
     * Sends the sticky battery broadcast a phone keeps, with a level in percent and whether a
     * charger is plugged in.
     */
    public static void setBattery(android.content.Context context, int percent, boolean charging) {
        // Only level, scale and plugged are set; a phone's battery broadcast also carries status,
        // health, voltage and more, which readers here get as their defaults.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        context.sendStickyBroadcast(battery);
    }
}
