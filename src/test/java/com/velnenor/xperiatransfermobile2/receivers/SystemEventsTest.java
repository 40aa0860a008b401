/*
 * Each test sends a system broadcast or changes a simulated system value, idles the main looper so
 * receivers and posted work run, and checks what the user would see: a notification channel, a
 * component state, removed files, a dialog, a button's state or a started activity. Where a
 * singleton from an earlier test's app would carry state, it is cleared through ReflectionHelpers
 * before the test builds its screens. isRunning reads the running-service list, so a test can wait
 * until OnTaskRemovedService has stopped.
 */
package com.velnenor.xperiatransfermobile2.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.velnenor.xperiatransfermobile2.Await;
import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TestTransferApplication;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.content.OnTaskRemovedService;
import com.velnenor.xperiatransfermobile2.ui.dialog.LocationDisabledDialog;
import com.velnenor.xperiatransfermobile2.ui.dialog.LowBatteryDialogFragment;
import com.velnenor.xperiatransfermobile2.ui.receiver.ReceiverResultActivity;
import com.velnenor.xperiatransfermobile2.ui.receiver.ReceiverTransferActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.WelcomeActivity;
import com.velnenor.xperiatransfermobile2.ui.setup.WifiPairActivity;
import com.velnenor.xperiatransfermobile2.util.ApplicationUpdatedReceiver;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.FileUtil;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/**
 * What the app does when the phone tells it of a change: locale, update, removed task, charger,
 * battery, location.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    /**
     * The test application is a TransferApplication, which the tests need for
     * getCommunicationController.
     */
    private final TransferApplication mApp =
            (TransferApplication) RuntimeEnvironment.getApplication();

    @Test
    public void aNewLocaleNamesTheNotificationChannelAgain() {
        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        // The channel is deleted first, so finding it afterwards proves the locale broadcast
        // created it again.
        manager.deleteNotificationChannel("xt2_channel");
        mApp.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Broadcasts are delivered on the main looper, so nothing happens until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.xt2_notification_channel_name),
                manager.getNotificationChannel("xt2_channel").getName().toString());
    }

    @Test
    public void anUpdateBringsTheLauncherIconBackOnce() {
        // The icon is switched off first, so its return can only come from the update broadcast.
        DeviceManager.setLauncherIconEnabled(mApp, false);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DeviceManager.isLauncherIconEnabled(mApp));
        // After its work the receiver is left disabled, so a later update broadcast would not
        // reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mApp.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(mApp, ApplicationUpdatedReceiver.class)));
    }

    @Test
    public void aRemovedTaskCleansUpTheTransferFilesAndStops() throws IOException {
        // The transfer is set up as the receiving side before the task is removed.
        XTPreferences.setUserSelectedSender(mApp, false);
        // One file in the temporary transfer folder and one in the internal folder; both must go.
        File received = new File(FileUtil.getTempDir(mApp), "part.bin");
        assertTrue(received.createNewFile());
        File internal = new File(FileUtil.getInternalDirectory(mApp), "state.tmp");
        assertTrue(internal.createNewFile());

        // The app's own action string, not a system action, starts the clean-up.
        mApp.sendBroadcast(new Intent("ON_TASK_REMOVED"));
        // Polls until the temporary folder itself is gone and the service has stopped, which can
        // take more than one looper turn.
        Await.until("the clean-up", () -> !received.getParentFile().exists()
                && !isRunning(OnTaskRemovedService.class));
        // Checked only once the service has stopped, so this deletion is done by then.
        assertFalse(internal.exists());
    }

    @Test
    public void theChargerOnTheWelcomeScreenOpensTheTransferMethods() {
        // Permissions and the accepted disclaimer let the welcome screen open without stopping at
        // those steps.
        shadowOf(mApp).grantPermissions(PermissionUtil.getAllPermissions());
        XTPreferences.setDisclaimerVerified(mApp);
        // Level 20 with the third argument false: the low battery dialog shows and the Wi-Fi
        // button is disabled.
        TestTransferApplication.setBattery(mApp, 20, false);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager()
                .findFragmentByTag(LowBatteryDialogFragment.class.getName()));
        assertFalse(activity.findViewById(R.id.android_wifi_button).isEnabled());

        // The same level with the third argument true enables the button, while the activity stays
        // open.
        TestTransferApplication.setBattery(mApp, 20, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.android_wifi_button).isEnabled());
    }

    @Test
    public void locationSwitchedOffWhileSearchingForThePhoneIsExplained() {
        // Cleared so the pairing screen builds a new WifiConnectionManager.
        ReflectionHelpers.setStaticField(WifiConnectionManager.class, "sInstance", null);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        XTPreferences.setOverrideEnableReceiver(mApp, true);
        LocationManager location = mApp.getSystemService(LocationManager.class);
        // Location starts on, so the screen opens without the dialog.
        shadowOf(location).setLocationEnabled(true);
        mApp.getCommunicationController();
        WifiPairActivity activity = Robolectric.buildActivity(WifiPairActivity.class,
                new Intent(mApp, WifiPairActivity.class).putExtra("isSender", false))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String tag = LocationDisabledDialog.class.getName();
        assertNull(activity.getFragmentManager().findFragmentByTag(tag));

        // Switching location off alone changes nothing the app hears; the MODE_CHANGED broadcast
        // is what brings the dialog.
        shadowOf(location).setLocationEnabled(false);
        mApp.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void aDrainingBatteryWarnsThenEndsTheTransferWithItsResult() {
        // A new process: the Wi-Fi manager and battery monitor of an earlier test's app are gone.
        ReflectionHelpers.setStaticField(WifiConnectionManager.class, "sInstance", null);
        // The battery monitor is cleared as well, so the one built for this activity reacts to the
        // levels below.
        ReflectionHelpers.setStaticField(BatteryLevelMonitor.class, "sInstance", null);
        // The controller is told a transfer is under way before the transfer screen opens.
        mApp.getCommunicationController().updateTransmissionState(true);
        // Level 80 is the starting point, from which the two drops below are measured.
        TestTransferApplication.setBattery(mApp, 80, false);
        ActivityController<ReceiverTransferActivity> controller =
                Robolectric.buildActivity(ReceiverTransferActivity.class).setup();
        ReceiverTransferActivity activity = controller.get();
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);

        // At 20 the app posts a notification with the cancel warning and starts no activity.
        TestTransferApplication.setBattery(mApp, 20, false);
        shadowOf(Looper.getMainLooper()).idle();
        String warning = mApp.getString(R.string.transfer_cancelled_warning);
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> warning.equals(String.valueOf(shadowOf(n).getContentText()))));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // At 5 the transfer ends: the result screen opens with EXTRA_IS_BATTERY_LOW set to true.
        TestTransferApplication.setBattery(mApp, 5, false);
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReceiverResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("EXTRA_IS_BATTERY_LOW", false));
        controller.pause().stop().destroy();
    }

    /**
     * Integer.MAX_VALUE lifts the limit on how many running services are listed, so the search
     * cannot miss one.
     */
    private boolean isRunning(Class<?> service) {
        android.app.ActivityManager manager = mApp.getSystemService(android.app.ActivityManager.class);
        for (android.app.ActivityManager.RunningServiceInfo info
                : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }
}
