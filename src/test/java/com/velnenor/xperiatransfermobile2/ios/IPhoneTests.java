package com.velnenor.xperiatransfermobile2.ios;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile2.standin.iphone.IPhone;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * What the iPhone tests share: plugging in the stand-in iPhone and waiting for the app, whose
 * work runs on its own threads and reaches the screen through the main looper.
 */
public final class IPhoneTests {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private IPhoneTests() {
    }

    /**
     * The phone is described by the JSON file, a path relative to the working directory.
     * deviceValues are passed on as given, such as "musicApp=removed".
     */
    public static IPhone plug(String... deviceValues) throws Exception {
        return IPhone.attach(RuntimeEnvironment.getApplication(),
                new File("stubs/host/iphone/iphone.json"), deviceValues);
    }

    /**
     * Plugs in the stand-in iPhone while the app watches USB as the pairing screen has it do,
     * and taps "Trust" on the phone when it asks.
     *
     * @return the phone, once the app has paired with it and read its basic information.
     */
    public static IPhone pairedPhone(String... deviceValues) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The command center service is started before the phone is plugged in, so it is already
        // watching when the phone attaches.
        app.startService(new android.content.Intent(app, com.velnenor.xperiatransfermobile2.ios
                .iossync.app.IOSCommandCenterService.class));
        IPhone phone = plug(deviceValues);
        // Both must hold: the phone shows the alert and the host waits for trust. Otherwise the
        // tap could come before anyone listens for it.
        waitFor("the trust alert", () -> phone.screen().equals("trust alert")
                && phone.hostAwaitsTrust());
        phone.tapTrust();
        waitFor("the pairing", () -> com.velnenor.xperiatransfermobile2.ios.iossync.app
                .CommandCenter.getInstance().getState()
                == com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter
                .STATE_SYNC_FINISHED);
        return phone;
    }

    /**
     * Runs the main looper until the condition holds, failing after 90 seconds (a busy machine
     * makes the phone's key generation and transfers slow).
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 90 seconds in nanoseconds: 90 × 1,000,000,000.
        long end = System.nanoTime() + 90_000_000_000L;
        while (true) {
            // Posted main-looper work runs before the condition is read. The deadline is checked
            // only after a false result, so a condition that holds on the last pass still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("Waited in vain for " + what);
            }
            // Gives the app's own threads time between passes.
            Thread.sleep(20);
        }
    }

    /** Lets the app work for a while. */
    public static void run(long millis) throws InterruptedException {
        // Milliseconds to nanoseconds: 20 ms is 20,000,000 ns. The do-while idles at least once,
        // so run(0) still drains the main looper.
        long end = System.nanoTime() + millis * 1_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.nanoTime() < end);
    }

    /** @return the texts the activity shows on a tall screen, one per line. */
    public static String texts(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 1080 by 4000 pixels before the texts are read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
        StringBuilder out = new StringBuilder();
        collect(decor, out);
        return out.toString();
    }

    /** @return the texts of the dialog in front, one per line, or "" when none shows. */
    public static String dialogTexts() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // With no dialog yet, or one already dismissed, this returns "" rather than the texts of a
        // closed dialog.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Taps a button of the dialog in front. */
    public static void tapDialog(int buttonId) {
        // Expects a showing dialog that holds the button; without either, this throws
        // NullPointerException.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewById(buttonId).performClick();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view skips its whole subtree, even children marked visible. Texts come
        // in depth-first view order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
