package com.velnenor.xperiatransfermobile2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;


import com.velnenor.xperiatransfermobile2.host.DefaultApps;
import com.velnenor.xperiatransfermobile2.host.PhoneShell;
import com.velnenor.xperiatransfermobile2.standin.iphone.IPhone;
import com.velnenor.xperiatransfermobile2.ui.LaunchActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The start: launches the app in Robolectric as the launcher would and lets a person use it from
 * standard input. Robolectric starts no activity by itself, so this class plays the part of the
 * system's activity stack: it creates each activity the app starts, resumes the one below when the
 * top one finishes and hands results back to callers. After each change it prints the screen's
 * texts (with the id names of the views) and saves the screen as a PNG under target/screens/.
 *
 * <pre>
 * tap ID                 click the view with that id name (dialogs first; android:ID for framework ids)
 * tap TEXT               click the text shown on the screen, where no id has that name
 * type ID TEXT           put TEXT into the text field with that id name
 * back                   press back
 * home                   press home: the app goes on in the background
 * menu TITLE             open the screen's options menu (the overflow button) and choose that item
 * notification TEXT      tap the app's notification that shows that text, in the notification shade
 * start CLASS [--es K V | --ei K N | --ez K B | -a ACTION]...
 *                        start an activity of the app by class name, as `am start -n` does
 * allow | deny           answer the system's permission or default-app request (one that is about
 *                        to come is waited for)
 * grant PERMISSION...    grant permissions to the app, as `adb shell pm grant` does
 * content ... | vcard FILE | mms FROM FILE [TEXT] | sms FROM TEXT
 *                        put data on the phone or let a message arrive (host.PhoneShell)
 * iphone plug [FILE] [KEY=VALUE]...
 *                        plug the stand-in iPhone (stubs/host/iphone/iphone.json) into the USB port
 * iphone unplug | trust | dont-trust | lock | unlock
 *                        pull the cable, or act as the iPhone's owner
 * cable plug PHONE | cable unplug
 *                        plug this phone, as USB host, into the phone of that name; pull the cable
 * show                   print the screen again
 * wait SECONDS           let the app run for a while
 * quit
 * </pre>
 * Not a test (surefire does not pick it up): run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h840dp-xhdpi", shadows = Start.TaskShadow.class)
public class Start {

    /**
     * The last entry is the top activity, the one shown.
     */
    private final List<Entry> mStack = new ArrayList<>();

    private Application mApp;

    /**
     * "" stands for no screen and "home" for the home screen. Otherwise this is the last printed
     * text, so an unchanged screen is not printed again.
     */
    private String mLastScreen = "";

    private String mLastNotifications = "";

    /** The launcher's home screen covers the app, which runs on in the background. */
    private boolean mHome;

    /**
     * Numbers the saved PNGs; it is raised before use, so the first file is 001.
     */
    private int mShot;

    /** Real time of the last settle, in milliseconds. */
    private long mClock;

    /** A permission request that waits for the user's answer: caller, request code, names. */
    private Activity mPermissionCaller;

    private int mPermissionRequestCode;

    private String[] mPermissions;

    /** A default-app request of the system that waits for the user's answer. */
    private Intent mRoleRequest;

    /** One activity of the stack, with the one that started it for a result. */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Activity caller;
        /**
         * -1 means the activity was not started for a result.
         */
        int requestCode = -1;
        /**
         * The controller does not report the lifecycle state, so these flags record what this
         * class drove. They keep pause, stop and resume from being called twice.
         */
        boolean resumed;
        boolean stopped;
    }

    @Test
    public void run() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mApp, LaunchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started as the launcher starts it: no caller and no request code.
        launch(launcher, null, -1);
        settle();
        print(true);

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Standard input is read on its own thread, so the loop can keep settling while nobody
        // types. It is a daemon, so it does not keep the JVM alive. End of input queues "quit".
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            // While input is idle, the app is settled and printed about every 100 ms.
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (line == null) {
                // The app goes on working (services, timers) while nobody types.
                settle();
                print(false);
                continue;
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
            } catch (RuntimeException e) {
                // A failed command is printed and the session goes on.
                System.out.println("! " + e);
            }
            settle();
            print(line.equals("show"));
        }
        // Activities close from the top down.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            close(mStack.get(i));
        }
    }

    private void command(String line) throws Exception {
        // The limit of 3 keeps spaces in TEXT: "type note hello there" puts "hello there" into the
        // field.
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "tap":
                // 4 is the length of "tap", so a text with spaces can be tapped.
                Finger.tap(find(line.substring(4).trim()));
                break;
            case "type": {
                View view = find(words[1]);
                ((EditText) view).setText(words.length > 2 ? words[2] : "");
                break;
            }
            case "back": {
                // An open dialog takes back before the activity does.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else if (!mStack.isEmpty()) {
                    top().onBackPressed();
                }
                break;
            }
            case "home": {
                // Home pauses, then stops, the top activity as the launcher covering it would.
                // mHome holds until the next launch clears it.
                Entry entry = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
                if (entry != null && entry.resumed) {
                    entry.controller.pause();
                    entry.resumed = false;
                }
                if (entry != null && !entry.stopped) {
                    entry.controller.stop();
                    entry.stopped = true;
                }
                mHome = true;
                break;
            }
            case "menu":
                // The prefix lengths: "menu" 4, "notification" 12, "start" 5, "grant" 5.
                chooseMenuItem(line.substring(4).trim());
                break;
            case "notification":
                tapNotification(line.substring(12).trim());
                break;
            case "start":
                startByName(line.substring(5).trim().split("\\s+"));
                break;
            case "wait":
                // Fractions are allowed: "wait 1.5" runs the app for 1500 ms. The condition never
                // holds, so the whole time passes.
                runUntil((long) (Double.parseDouble(words[1]) * 1000), () -> false);
                break;
            case "allow":
            case "deny":
                // A request that the app makes a moment after the last answer is waited for.
                runUntil(5000, () -> mRoleRequest != null || mPermissions != null);
                answerPermissions(words[0].equals("allow"));
                break;
            case "grant":
                shadowOf(mApp).grantPermissions(line.substring(5).trim().split("\\s+"));
                break;
            case "iphone":
                iphone(line.split("\\s+"));
                break;
            case "cable":
                cable(words);
                break;
            case "battery":
                TestTransferApplication.setBattery(mApp, Integer.parseInt(words[1]),
                        words.length > 2 && words[2].equals("charging"));
                break;
            case "show":
                break;
            default:
                // Any other line goes to PhoneShell if it knows the command; otherwise the usage
                // is printed.
                if (PhoneShell.isCommand(line)) {
                    System.out.println("> " + PhoneShell.run(mApp, line));
                    break;
                }
                System.out.println("! commands: tap ID | type ID TEXT | back | home | menu TITLE"
                        + " | notification TEXT | start CLASS [extras]"
                        + " | allow | deny | grant PERMISSION... | iphone ACTION"
                        + " | cable plug PHONE | cable unplug | battery PERCENT [charging]"
                        + " | show | wait SECONDS | quit");
        }
    }

    /** Lets the app run for that many milliseconds, or until the condition holds. */
    private void runUntil(long millis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
            Thread.sleep(50);
        }
    }

    /** Opens the shown screen's options menu and chooses the visible item with that title. */
    private void chooseMenuItem(String title) {
        Activity activity = top();
        // The menu is built fresh, as the overflow button would build it. Both create and prepare
        // must return true, or the menu counts as empty.
        Menu menu = new RoboMenu(activity);
        List<String> titles = new ArrayList<>();
        if (activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
                && activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && item.isEnabled()) {
                    // Only visible, enabled items can be chosen. The titles gathered name them
                    // when none matches.
                    if (title.contentEquals(item.getTitle())) {
                        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                        return;
                    }
                    titles.add(item.getTitle().toString());
                }
            }
        }
        throw new IllegalArgumentException("no menu item " + title + "; the menu holds: " + titles);
    }

    /** Sends the content intent of the notification showing that text, as a tap in the shade. */
    private void tapNotification(String text) throws Exception {
        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // The first active notification whose "title: text" contains the given text, anywhere
            // in it.
            if (describe(notification).contains(text)) {
                // An auto-cancel notification is removed before its intent is sent, as a tap in
                // the shade does.
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(posted.getTag(), posted.getId());
                }
                if (notification.contentIntent != null) {
                    notification.contentIntent.send();
                }
                return;
            }
        }
        throw new IllegalArgumentException("no notification shows " + text);
    }

    /**
     * A missing title or text reads as "", so a notification with neither shows ": ".
     */
    private static String describe(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE, "") + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT, "");
    }

    /** Plugs this phone, as USB host, into the phone of that name, or pulls the cable out. */
    private void cable(String[] words) throws Exception {
        // words comes from the split with a limit of 3, so a phone name with spaces stays whole in
        // words[2].
        if (words.length == 3 && words[1].equals("plug")) {
            UsbCableStandIn.plug(mApp, words[2]);
        } else if (words.length == 2 && words[1].equals("unplug")) {
            // A plugged cable is pulled when there is one; otherwise the port itself is unplugged.
            UsbCableStandIn.Cable cable = UsbCableStandIn.pluggedCable();
            if (cable != null) {
                cable.unplug();
            } else {
                UsbCableStandIn.port().unplug();
            }
        } else {
            throw new IllegalArgumentException("cable plug PHONE | cable unplug");
        }
    }

    /** Starts an activity by class name with am-style extras. */
    private void startByName(String[] args) throws Exception {
        // A leading dot is relative to the app's package: ".ui.LaunchActivity" becomes
        // <package>.ui.LaunchActivity.
        String name = args[0].startsWith(".") ? mApp.getPackageName() + args[0] : args[0];
        Intent intent = new Intent().setClassName(mApp, name);
        for (int i = 1; i < args.length; i++) {
            // Each option takes the next one or two words through ++i. A missing value throws
            // ArrayIndexOutOfBoundsException, which run prints.
            switch (args[i]) {
                case "-a": intent.setAction(args[++i]); break;
                case "--es": intent.putExtra(args[++i], args[++i]); break;
                case "--ei": intent.putExtra(args[++i], Integer.parseInt(args[++i])); break;
                case "--ez": intent.putExtra(args[++i], Boolean.parseBoolean(args[++i])); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ActivityInfo info = mApp.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // An activity that is not exported is still started; the message only notes it.
        if (!info.exported) {
            System.out.println("> " + name + " is not exported: started as `am start` from a root"
                    + " shell would");
        }
        launch(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
    }

    /** Plugs in or unplugs the stand-in iPhone, or acts as its owner. */
    private void iphone(String[] words) throws Exception {
        String action = words.length > 1 ? words[1] : "";
        IPhone phone = IPhone.attached();
        if (action.equals("plug")) {
            // The third word is a file unless it holds "=": "iphone plug os=17" uses the default
            // JSON and passes os=17.
            boolean file = words.length > 2 && !words[2].contains("=");
            phone = IPhone.attach(mApp, new File(file ? words[2] : "stubs/host/iphone/iphone.json"),
                    java.util.Arrays.copyOfRange(words, file ? 3 : 2, words.length));
        } else if (phone == null) {
            throw new IllegalStateException("no iPhone is plugged in");
        } else if (action.equals("unplug")) {
            // After unplug there is no iPhone screen to print.
            phone.detach();
            return;
        } else if (action.equals("trust")) {
            phone.tapTrust();
        } else if (action.equals("dont-trust")) {
            phone.tapDontTrust();
        } else if (action.equals("lock")) {
            phone.lock();
        } else if (action.equals("unlock")) {
            phone.unlock();
        } else {
            throw new IllegalArgumentException("iphone plug [FILE] [KEY=VALUE]... | unplug | trust | dont-trust"
                    + " | lock | unlock");
        }
        System.out.println("> the iPhone shows: " + phone.screen());
    }

    private void answerPermissions(boolean allow) {
        if (mRoleRequest != null) {
            // The request is cleared before the answer is delivered, so nothing answers it twice.
            Intent request = mRoleRequest;
            mRoleRequest = null;
            shadowOf(mPermissionCaller).callOnActivityResult(mPermissionRequestCode,
                    DefaultApps.answer(mApp, request, allow), null);
            return;
        }
        if (mPermissions == null) {
            throw new IllegalStateException("no permission request is waiting");
        }
        int[] results = new int[mPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Permissions are granted before the callback, so checks made inside
        // onRequestPermissionsResult already see them.
        if (allow) {
            shadowOf(mApp).grantPermissions(mPermissions);
        }
        String[] permissions = mPermissions;
        mPermissions = null;
        // A caller destroyed while the dialog was shown gets no callback.
        if (!mPermissionCaller.isDestroyed()) {
            mPermissionCaller.onRequestPermissionsResult(mPermissionRequestCode, permissions, results);
        }
        Entry top = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        // The top activity was paused at 870 for the dialog. It resumes unless it was stopped or
        // another request is waiting.
        if (top != null && !top.resumed && !top.stopped && mPermissions == null) {
            top.controller.resume();
            top.resumed = true;
        }
    }

    /**
     * Throws on an empty stack; callers check mStack first.
     */
    private Activity top() {
        return mStack.get(mStack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, Activity caller, int requestCode) throws Exception {
        ComponentName component = intent.getComponent();
        // An implicit intent is resolved to the activity that would handle it. If none resolves,
        // component stays null and the intent counts as another app's.
        if (component == null) {
            ResolveInfo info = mApp.getPackageManager().resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // A default-app request is held for allow or deny, before the package check would send it
        // to another app.
        if (DefaultApps.isRequest(intent)) {
            mPermissionCaller = caller;
            mPermissionRequestCode = requestCode;
            mRoleRequest = intent;
            System.out.println("> the system asks: " + DefaultApps.describe(mApp, intent)
                    + " (answer: allow | deny)");
            return;
        }
        // The action Activity.requestPermissions starts. It is held for allow or deny, not run as
        // an activity.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            mPermissionCaller = caller;
            mPermissionRequestCode = requestCode;
            mPermissions = intent.getStringArrayExtra(
                    "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            System.out.println("> the system asks to allow: " + String.join(", ", mPermissions)
                    + " (answer: allow | deny)");
            // The system's permission dialog covers the screen: the activity below pauses.
            Entry below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
            if (below != null && below.resumed) {
                below.controller.pause();
                below.resumed = false;
            }
            return;
        }
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            System.out.println("> [another app would open: " + intent + "]");
            // A caller waiting for a result gets RESULT_CANCELED at once.
            if (caller != null && requestCode >= 0) {
                shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(component.getClassName());
        // Any launch of one of the app's activities brings the app to the front.
        mHome = false;
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                close(mStack.remove(mStack.size() - 1));
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).controller.get().getClass() == type) {
                    while (mStack.size() > i + 1) {
                        close(mStack.remove(mStack.size() - 1));
                    }
                    break;
                }
            }
        }
        ActivityInfo info = mApp.getPackageManager().getActivityInfo(component, 0);
        // The top is reused, through onNewIntent, only when it is of the same class, not
        // finishing, and single top by flag or by manifest.
        if (!mStack.isEmpty() && top().getClass() == type && !top().isFinishing()
                && ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
            Entry same = mStack.get(mStack.size() - 1);
            if (same.stopped) {
                same.controller.restart();
                same.stopped = false;
            }
            if (!same.resumed) {
                same.controller.resume();
                same.resumed = true;
            }
            same.controller.newIntent(intent);
            return;
        }
        // The order is that of the platform: the old top pauses, the new one is created, started
        // and resumed, and only then is the old one stopped.
        Entry below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Entry entry = new Entry();
        entry.caller = caller;
        entry.requestCode = requestCode;
        // Built with the intent, so getIntent() in the new activity returns it.
        entry.controller = Robolectric.buildActivity(type, intent);
        mStack.add(entry);
        entry.controller.setup();
        entry.resumed = true;
        if (below != null && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    /** Takes an activity through the rest of its life. */
    private static void close(Entry entry) {
        Activity activity = entry.controller.get();
        // Already destroyed: nothing is left to drive.
        if (activity.isDestroyed()) {
            return;
        }
        if (entry.resumed) {
            entry.controller.pause();
        }
        if (!entry.stopped) {
            entry.controller.stop();
        }
        entry.controller.destroy();
    }

    /**
     * Runs the main looper until the app is still: starts the activities it asked for and takes
     * finished ones off the stack.
     */
    private void settle() throws Exception {
        // Robolectric fakes System's clocks, so real time is read from java.time.
        long now = java.time.Instant.now().toEpochMilli();
        // The first settle only records the time.
        if (mClock != 0) {
            // The phone's clock runs on while the app waits: timers and timeouts fire as on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - mClock));
        }
        mClock = now;
        // At most 200 rounds, so an app that keeps starting or finishing activities cannot hold
        // the loop forever.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (TaskShadow.sTaskRemoved) {
                TaskShadow.sTaskRemoved = false;
                // Every activity of the task finishes; the loop below removes them in the same
                // round.
                for (Entry entry : mStack) {
                    entry.controller.get().finish();
                }
            }
            boolean changed = false;
            for (Intent next; (next = shadowOf(mApp).getNextStartedActivity()) != null; ) {
                // Each intent is taken as started by the current top. After a launch, the next
                // intent's caller is the activity just pushed.
                Activity caller = mStack.isEmpty() ? null : top();
                int requestCode = -1;
                if (caller != null) {
                    org.robolectric.shadows.ShadowActivity.IntentForResult forResult =
                            shadowOf(caller).peekNextStartedActivityForResult();
                    // The intent counts as started for a result only when it equals the caller's
                    // next for-result intent; that one is then consumed.
                    if (forResult != null && forResult.intent.filterEquals(next)) {
                        requestCode = forResult.requestCode;
                        shadowOf(caller).getNextStartedActivityForResult();
                    }
                }
                launch(next, caller, requestCode);
                changed = true;
            }
            // From the top down, so removing by index leaves the unvisited entries in place.
            for (int i = mStack.size() - 1; i >= 0; i--) {
                Entry entry = mStack.get(i);
                Activity activity = entry.controller.get();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    mStack.remove(i);
                    close(entry);
                    // The result goes back after the finished activity is closed, and only to a
                    // caller that still lives.
                    if (entry.caller != null && entry.requestCode >= 0
                            && !entry.caller.isDestroyed()) {
                        shadowOf(entry.caller).callOnActivityResult(entry.requestCode,
                                shadowOf(activity).getResultCode(),
                                shadowOf(activity).getResultIntent());
                    }
                    // i equals the new size only when the removed entry was the top: with 3
                    // entries, removing index 2 leaves size 2. Only then is the one below shown
                    // again.
                    if (i == mStack.size() && !mStack.isEmpty()) {
                        Entry back = mStack.get(mStack.size() - 1);
                        if (back.stopped) {
                            back.controller.restart();
                            back.stopped = false;
                        }
                        back.controller.resume();
                        back.resumed = true;
                    }
                    changed = true;
                }
            }
            // Settled once a round neither starts nor removes an activity.
            if (!changed) {
                return;
            }
        }
    }

    private Dialog topDialog() {
        // The last shown dialog that is still showing is taken as the top one.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private View find(String idName) {
        String pkg = mApp.getPackageName();
        String name = idName;
        if (idName.startsWith("android:")) {
            pkg = "android";
            // 8 is the length of "android:".
            name = idName.substring(8);
        }
        int id = mApp.getResources().getIdentifier(name, "id", pkg);
        Dialog dialog = topDialog();
        // A name that is not an id is looked up as shown text, in the dialog first, then in the
        // activity.
        if (id == 0) {
            View view = dialog == null ? null
                    : Finger.findText(dialog.getWindow().getDecorView(), idName);
            if (view == null && !mStack.isEmpty()) {
                view = Finger.findText(top().getWindow().getDecorView(), idName);
            }
            if (view == null) {
                throw new IllegalArgumentException("no id or text " + idName + " on this screen");
            }
            return view;
        }
        View view = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
        if (view == null && !mStack.isEmpty()) {
            view = top().getWindow().getDecorView().findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on this screen");
        }
        return view;
    }

    /** Prints the screen when it changed (or always), and saves it as a PNG. */
    private void print(boolean always) throws Exception {
        // Notifications are printed even while home or when no screen is left.
        printNotifications(always);
        if (mHome) {
            if (always || !mLastScreen.equals("home")) {
                System.out.println("== the home screen: the app runs in the background ==");
            }
            mLastScreen = "home";
            return;
        }
        if (mStack.isEmpty()) {
            if (always || !mLastScreen.isEmpty()) {
                System.out.println("== no screen: the app has closed ==");
            }
            mLastScreen = "";
            return;
        }
        Activity activity = top();
        StringBuilder text = new StringBuilder();
        text.append("== ").append(activity.getClass().getSimpleName());
        if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
            text.append(" | ").append(activity.getActionBar().getTitle());
            if (activity.getActionBar().getSubtitle() != null) {
                text.append(" | ").append(activity.getActionBar().getSubtitle());
            }
        }
        text.append(" ==\n");
        describe(activity.getWindow().getDecorView(), text);
        Dialog dialog = topDialog();
        if (dialog != null) {
            text.append("-- dialog --\n");
            describe(dialog.getWindow().getDecorView(), text);
        }
        String screen = text.toString();
        // An unchanged screen is neither printed nor saved.
        if (!always && screen.equals(mLastScreen)) {
            return;
        }
        mLastScreen = screen;
        System.out.print(screen);
        File file = save(activity, dialog);
        System.out.println("(saved " + file + ")");
        System.out.flush();
    }

    /** Lists the app's notifications, in the shade, when they changed (or always). */
    private void printNotifications(boolean always) {
        StringBuilder text = new StringBuilder();
        for (StatusBarNotification posted
                : mApp.getSystemService(NotificationManager.class).getActiveNotifications()) {
            text.append("  (notification) ").append(describe(posted.getNotification())
                    .replace('\n', ' ')).append('\n');
        }
        String notifications = text.toString();
        // Printed when the list changed, or when asked for and not empty. A change to empty prints
        // "(none)".
        if ((always && !notifications.isEmpty()) || !notifications.equals(mLastNotifications)) {
            System.out.print("-- notifications --\n" + (notifications.isEmpty() ? "  (none)\n"
                    : notifications));
        }
        mLastNotifications = notifications;
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            // Empty text is skipped, except in edit fields and checkable views, so blank fields
            // and unchecked boxes are still listed.
            if (value.length() > 0 || view instanceof EditText || view instanceof Checkable) {
                out.append("  ");
                // NO_ID is -1, so only views with an id get a name. A generated id has no entry
                // name and throws NotFoundException.
                if (view.getId() > 0) {
                    try {
                        out.append('[').append(view.getResources().getResourceEntryName(view.getId()))
                                .append("] ");
                    } catch (android.content.res.Resources.NotFoundException ignored) {
                        // a view with a generated id
                    }
                }
                if (view instanceof Checkable) {
                    out.append(((Checkable) view).isChecked() ? "(x) " : "( ) ");
                }
                out.append(value.toString().replace('\n', ' '));
                if (!view.isEnabled()) {
                    out.append(" (disabled)");
                }
                out.append('\n');
            }
        } else if (view.isClickable() && view.getId() > 0 && !(view instanceof ViewGroup
                && ((ViewGroup) view).getChildCount() == 0 && view.getId() == android.R.id.content)) {
            try {
                out.append("  [").append(view.getResources().getResourceEntryName(view.getId()))
                        .append("] (tappable").append(view.isEnabled() ? ")" : ", disabled)")
                        .append('\n');
            } catch (android.content.res.Resources.NotFoundException ignored) {
                // a view with a generated id
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    private File save(Activity activity, Dialog dialog) throws Exception {
        View root = activity.getWindow().getDecorView();
        // 411dp by 840dp at xhdpi (2 pixels per dp), from the qualifiers in @Config. Change both
        // together.
        int width = 822;
        int height = 1680;
        // The decor view is measured and laid out at the exact screen size before each drawing.
        layout(root, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null) {
            // A black scrim at alpha 0x99 (153 of 255) over the activity, below the dialog.
            canvas.drawColor(0x99000000);
            View decor = dialog.getWindow().getDecorView();
            // The dialog takes 90% of the width: 822 * 9 / 10 = 739 pixels, centred 41.5 pixels
            // from the left, and no more than the screen's height.
            int dialogWidth = width * 9 / 10;
            decor.measure(View.MeasureSpec.makeMeasureSpec(dialogWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, dialogWidth, decor.getMeasuredHeight());
            canvas.save();
            canvas.translate((width - dialogWidth) / 2f, (height - decor.getMeasuredHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        // The system property start.screens can move the folder from target/screens.
        File dir = new File(System.getProperty("start.screens", "target/screens"));
        dir.mkdirs();
        // Names such as 001-LaunchActivity.png; the number keeps the files in the order taken.
        File file = new File(dir, String.format("%03d-%s.png", ++mShot,
                activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The system's side of finishAndRemoveTask: the whole task closes, not only the activity. */
    @Implements(Activity.class)
    public static class TaskShadow extends ShadowActivity {

        /**
         * Static, since Robolectric creates the shadow; settle reads it and sets it back to false.
         */
        static boolean sTaskRemoved;

        @Implementation
        @Override
        protected void finishAndRemoveTask() {
            sTaskRemoved = true;
            // The activity itself still finishes through the superclass; settle finishes the rest
            // of the stack.
            super.finishAndRemoveTask();
        }
    }
}
