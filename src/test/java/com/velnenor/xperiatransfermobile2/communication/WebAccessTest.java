/*
 * Runs PairingActivity and ConnectionMonitor against ICloudStandIn and WebStandIn, then checks
 * what they store or report. The work happens off the test thread, so each test polls with
 * Await.until and only then asserts. The pairing tests read the stored versions back through
 * XTPreferences on the shared application, and the monitor test follows its results as the two
 * answer, stop and answer again.
 */
package com.velnenor.xperiatransfermobile2.communication;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velnenor.xperiatransfermobile2.Await;
import com.velnenor.xperiatransfermobile2.ICloudStandIn;
import com.velnenor.xperiatransfermobile2.WebStandIn;
import com.velnenor.xperiatransfermobile2.ui.setup.ios.PairingActivity;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's own web addresses, reached through the web stand-in: the config that the iPhone
 * pairing reads, and the check for a working internet connection.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAccessTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * The preference is written before the activity is built, so it is already set when setup
     * runs.
     */
    @Test
    public void pairingStoresTheIphoneVersionsTheConfigExcludesFromTheCable() {
        XTPreferences.setOverrideEnableReceiver(mApp, true);
        Robolectric.buildActivity(PairingActivity.class).setup();
        // Waits until the asynchronous read has stored something, then requires exactly the set
        // {"17", "18"}.
        Await.until("the config", () -> !XTPreferences.getIOSUnsupportedCableVersions(mApp).isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("17", "18")),
                XTPreferences.getIOSUnsupportedCableVersions(mApp));
    }

    @Test
    public void pairingWithoutInternetForgetsTheVersionsOfAnEarlierConfig() {
        XTPreferences.setOverrideEnableReceiver(mApp, true);
        // An earlier value is seeded so the test can show that a failed read clears it instead of
        // keeping it.
        XTPreferences.setIOSUnsupportedCableVersions(mApp, new HashSet<>(Arrays.asList("16")));
        ICloudStandIn.stop();
        Robolectric.buildActivity(PairingActivity.class).setup();
        // Passes only when the seeded "16" has been removed and the stored set is empty.
        Await.until("the failed read", () -> XTPreferences.getIOSUnsupportedCableVersions(mApp).isEmpty());
    }

    @Test
    public void connectionCheckConfirmsTheInternetNoticesItsLossAndRechecks() {
        List<ConnectionMonitorResult> results = new ArrayList<>();
        ConnectionMonitorListener listener = results::add;
        ConnectionMonitor.getInstance(mApp).addListener(listener);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Each check reports twice, a PRE_RESULT and then a final result, so one broadcast yields
        // two entries.
        Await.until("the check", () -> results.size() == 2);
        assertEquals(Arrays.asList(ConnectionMonitorResult.PRE_RESULT_INTERNET_AVAILABLE_VIA_MOBILE,
                ConnectionMonitorResult.RESULT_INTERNET_AVAILABLE_VIA_MOBILE), results);

        // The phone stays on its network, but the sites no longer answer.
        ICloudStandIn.stop();
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The second check adds two more; only the final one, at index 3, is asserted.
        Await.until("the second check", () -> results.size() == 4);
        assertEquals(ConnectionMonitorResult.RESULT_INTERNET_UNAVAILABLE, results.get(3));

        // They answer again by the recheck five seconds later.
        ICloudStandIn.install();
        WebStandIn.install();
        // Advancing the main looper five seconds fires the scheduled recheck, which adds exactly
        // one result with no PRE_RESULT before it.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Await.until("the recheck", () -> results.size() == 5);
        assertEquals(ConnectionMonitorResult.RESULT_INTERNET_AVAILABLE_VIA_MOBILE, results.get(4));
        // The monitor comes from getInstance, so the listener is removed to stop it from
        // collecting results after this test.
        ConnectionMonitor.getInstance(mApp).removeListeners(listener);
    }
}
