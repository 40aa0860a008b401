/*
 * Opens DebugMenuActivity, finds the rows of its list by their text, clicks them and runs
 * TransferApplication.onCreate again to check which switches survive a new start through the
 * preferences. The override fields are public statics shared by every test, so tearDown resets the
 * two that these tests switch on.
 */
package com.velnenor.xperiatransfermobile2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckedTextView;
import android.widget.ListView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The debug menu: each row switches one of the overrides that the application reads from the
 * preferences when it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuActivityTest {

    private final TransferApplication mApp =
            (TransferApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Both fields are reset, so a later test does not start with receiver mode or file logging
        // on.
        TransferApplication.overrideEnableReceiver = false;
        TransferApplication.overrideLogToFile = false;
    }

    /** The menu as the welcome screen's debug entry opens it, its rows laid out. */
    private static ListView openMenu() {
        // populateItems lays out the list's rows, without which getChildCount would be 0 and row
        // would find nothing.
        DebugMenuActivity menu = Robolectric.buildActivity(DebugMenuActivity.class).setup().get();
        ListView list = menu.findViewById(R.id.debug_list);
        shadowOf(list).populateItems();
        return list;
    }

    private static CheckedTextView row(ListView list, String title) {
        // Searches only the laid-out rows and fails with an AssertionError when no row's text
        // equals the title.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) list.getChildAt(i);
            if (row.getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void receiverModeSwitchedOnHoldsOverTheNextStartAndOff() {
        // With no override the app is sender only; the menu has 7 rows.
        assertTrue(DeviceManager.isSenderOnly());
        ListView list = openMenu();
        assertEquals(7, list.getChildCount());
        assertFalse(row(list, "Enable receiver mode").isChecked());

        row(list, "Enable receiver mode").performClick();
        assertTrue(row(list, "Enable receiver mode").isChecked());
        assertFalse(DeviceManager.isSenderOnly());

        // The next start of the app reads the override from the preferences.
        TransferApplication.overrideEnableReceiver = false;
        // onCreate reads the override back from the preferences, so the cleared field is set again
        // and the row stays checked.
        mApp.onCreate();
        assertFalse(DeviceManager.isSenderOnly());
        ListView again = openMenu();
        assertTrue(row(again, "Enable receiver mode").isChecked());

        // The second click switches receiver mode off, and the next start keeps it off.
        row(again, "Enable receiver mode").performClick();
        mApp.onCreate();
        assertTrue(DeviceManager.isSenderOnly());
        assertFalse(row(openMenu(), "Enable receiver mode").isChecked());
    }

    @Test
    public void logToFileWhereNoFileCanBeWrittenLeavesTheAppLogging() {
        // A folder stands where the log file goes, so the file can be neither made nor written.
        assertTrue(new File(TransferLog.getLogFilePath()).mkdirs());
        // The switch is turned on while a folder stands where the log file goes.
        row(openMenu(), "Write log to file").performClick();

        // Writing a log line must not throw, even though no file can be made.
        TransferLog.w("The battery is low.");

        // The override stays on after the failed write.
        assertTrue(TransferApplication.overrideLogToFile);
    }

    @Test
    public void iCloudTransferIsOnUntilSwitchedOffAndTheHeaderRowSetsNothing() {
        ListView list = openMenu();
        assertTrue(row(list, "Enable iCloud transfer").isChecked());
        // Clicking the header row must change none of the overrides checked below.
        row(list, "Debug settings").performClick();
        row(list, "Enable iCloud transfer").performClick();

        mApp.onCreate();
        // After a new start the cloud transfer override is off and the two others stay off.
        assertFalse(TransferApplication.overrideEnableICloudTransfer);
        assertFalse(TransferApplication.overrideEnableReceiver);
        assertFalse(TransferApplication.overrideDefaultContentCheck);
        assertFalse(row(openMenu(), "Enable iCloud transfer").isChecked());
    }
}
