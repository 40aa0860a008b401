package com.velnenor.xperiatransfermobile2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for work the app does on its own threads (sign-in, downloads, imports) against the
 * stand-ins' servers, running the main looper meanwhile. Robolectric's clocks stand still, so the
 * wait counts rounds of real sleep: at most about 20 seconds.
 */
public final class Await {

    private Await() {
    }

    public static void until(String what, BooleanSupplier done) {
        // 2000 rounds of a 10 ms sleep give about 20 seconds, plus the time spent idling and
        // checking.
        for (int round = 0; round < 2000; round++) {
            // The main looper runs before each check, so results the worker threads posted to it
            // are already applied.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the wait ends, which fails the test.
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }
}
