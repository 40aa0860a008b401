/*
 * Tests the transfer of the Home screen layout through HomeTransferManager, HomeExtractor and
 * ImportController. setUp installs HomeStandIn from home.json and clears the Home package that
 * HomeTransferManager keeps in a static field. Most tests extract under mSenderEncryption,
 * reinstall HomeStandIn as a receiver phone, and import with an Encryption built from the sender's
 * key. The result is checked by comparing HomeStandIn.layout() with the sent layout in the text
 * forms made by icons and widget. Other tests cover the grid check in prepare, the wallpaper, the
 * icon provider, a wrong key, and the import timer when no Home exists.
 */
package com.velnenor.xperiatransfermobile2.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.ImportController;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.home.HomeExtractor;
import com.velnenor.xperiatransfermobile2.host.HomeStandIn;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The home screen layout: the sender's Home gives its layout to the extractor, and the
 * receiver's import gives the layout, filtered to the apps of the new phone, to its Home, which
 * reads the shortcut icons from the app's icon provider.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLayoutTest {

    /**
     * Authority of the app's icon provider; it is both queried directly and passed to
     * HomeTransferManager.
     */
    private static final String AUTHORITY = "com.velnenor.xperiatransfermobile2.ShortcutIconProvider";

    private Application mApp;

    private JSONObject mPhone;

    /**
     * The sender's key. Imports get a new Encryption made from its getEncryptionKey, as the
     * receiver would.
     */
    private final Encryption mSenderEncryption = new Encryption();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        XTPreferences.setTransferType(mApp, 3);
        // Relative path, so the tests must run from the directory that holds stubs.
        mPhone = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/host/home/home.json").toPath()), StandardCharsets.UTF_8));
        HomeStandIn.install(mApp, mPhone);
        // Each test is a new start of the app, which looks up Home's package anew.
        java.lang.reflect.Field homePackage =
                HomeTransferManager.class.getDeclaredField("sHomeLayoutPackageName");
        homePackage.setAccessible(true);
        homePackage.set(null, null);
    }

    @Test
    public void layoutIsPreparedSentAndImportedWithItsIcons() throws Exception {
        // Deep copy through toString, kept as the expected value before the receiver's install
        // replaces the layout and before icons changes folder objects.
        JSONObject sent = new JSONObject(mPhone.getJSONObject("layout").toString());
        // A receiver grid of exactly 4 by 5 is accepted.
        assertTrue(prepare("{\"width\":\"4\",\"height\":\"5\"}"));

        ContentInformation extracted = extract();
        // Receiver with the sender's apps and an empty 5 by 5 layout.
        HomeStandIn.install(mApp, receiverPhone(mPhone.getJSONArray("apps")));
        assertEquals("done", importContent(extracted, mSenderEncryption));

        JSONObject desktop = HomeStandIn.layout().getJSONObject("desktop");
        assertEquals(icons(sent.getJSONObject("desktop")), icons(desktop));
        // The third desktop icon's image string arrives unchanged.
        assertEquals(sent.getJSONObject("desktop").getJSONArray("icons").getJSONObject(2)
                .getString("icon"), desktop.getJSONArray("icons").getJSONObject(2).getString("icon"));
        // In widget's format: component, panel 0, x 0, y 2, width 4, height 2, and no item_id.
        assertEquals("com.example.weather/com.example.weather.WeatherWidget 0 0 2 4 2 false",
                widget(desktop.getJSONArray("widgets").getJSONObject(0)));
        assertEquals(icons(sent.getJSONObject("stage")),
                icons(HomeStandIn.layout().getJSONObject("stage")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stillWallpaperGoesWithTheLayout() throws Exception {
        // Runs in NATIVE graphics mode so that bitmap pixels are real and can be read back.
        Bitmap wallpaper = Bitmap.createBitmap(12, 20, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.rgb(200, 40, 90));
        WallpaperManager wallpapers = WallpaperManager.getInstance(mApp);
        wallpapers.setBitmap(wallpaper);
        ContentInformation extracted = extract();
        assertTrue(extracted.hasAttachment());

        // Cleared so that any wallpaper found after the import came from the import.
        wallpapers.clear();
        assertEquals("done", importContent(extracted, mSenderEncryption));
        // The wallpaper appears some time after the done result, so polling waits for it.
        idleUntil(() -> wallpapers.getDrawable() != null);
        Bitmap received = ((BitmapDrawable) wallpapers.getDrawable()).getBitmap();
        assertEquals(12, received.getWidth());
        assertEquals(20, received.getHeight());
        assertEquals(Color.rgb(200, 40, 90), received.getPixel(5, 5));
    }

    @Test
    public void iconProviderServesTheShortcutIconsOfTheImportedLayout() throws Exception {
        ContentInformation extracted = extract();
        HomeStandIn.install(mApp, receiverPhone(mPhone.getJSONArray("apps")));
        assertEquals("done", importContent(extracted, mSenderEncryption));

        // The third desktop icon's PNG, decoded from its Base64 string; the provider's row 1 must
        // serve exactly these bytes.
        byte[] png = Base64.decode(mPhone.getJSONObject("layout").getJSONObject("desktop")
                .getJSONArray("icons").getJSONObject(2).getString("icon"), Base64.DEFAULT);
        try (Cursor icon = mApp.getContentResolver().query(
                Uri.parse("content://" + AUTHORITY + "/icons/1"), new String[] {"icon"},
                null, null, null)) {
            assertTrue(icon.moveToFirst());
            assertArrayEquals(png, icon.getBlob(0));
        }
        try (Cursor none = mApp.getContentResolver().query(
                Uri.parse("content://" + AUTHORITY + "/icons/2"), null, null, null, null)) {
            // An id with no icon gives an empty cursor, and the bare path gives no cursor at all.
            assertEquals(0, none.getCount());
        }
        assertNull(mApp.getContentResolver().query(
                Uri.parse("content://" + AUTHORITY + "/icons"), null, null, null, null));
    }

    @Test
    public void layoutGoesOnlyOntoAGridAsLargeAsTheSendersOne() throws Exception {
        // With 4 by 5 accepted in the first test, 5 by 6 passes, while 3 by 5 (width 3 < 4) and 4
        // by 4 (height 4 < 5) are refused.
        assertTrue(prepare("{\"width\":\"5\",\"height\":\"6\"}"));
        assertFalse(prepare("{\"width\":\"3\",\"height\":\"5\"}"));
        assertFalse(prepare("{\"width\":\"4\",\"height\":\"4\"}"));
        // A receiver without Home sends no dimensions.
        assertFalse(prepare(""));
    }

    @Test
    public void iconsOfMissingAppsGoToAnAppOfTheSameKindOrAreLeftOut() throws Exception {
        ContentInformation extracted = extract();
        for (String app : new String[] {"com.google.android.calendar", "com.android.camera2",
                "com.velnenor.android.dialer", "com.example.weather"}) {
            // Removes these apps so the import must replace or drop their icons and widget.
            shadowOf(mApp.getPackageManager()).removePackage(app);
        }
        HomeStandIn.install(mApp, receiverPhone(new JSONArray().put("com.android.chrome")
                .put("com.sonyericsson.android.socialphonebook")
                .put("com.google.android.apps.messaging")));
        assertEquals("done", importContent(extracted, mSenderEncryption));

        JSONObject desktop = HomeStandIn.layout().getJSONObject("desktop");
        String launcher = "#Intent;action=android.intent.action.MAIN;"
                + "category=android.intent.category.LAUNCHER;launchFlags=0x10200000;";
        // Chrome's launcher icon keeps panel 0, x 0, y 0. A call shortcut named Ann needs no
        // missing app and stays at x 1.
        assertEquals(launcher + "package=com.android.chrome;component=com.android.chrome/"
                + "com.google.android.apps.chrome.Main;end 0 0 0 0 \n"
                + "#Intent;action=android.intent.action.CALL;data=tel:+46701112233;end 1 0 0 0 Ann\n",
                icons(desktop));
        // The weather widget is dropped along with its app.
        assertEquals(0, desktop.getJSONArray("widgets").length());
        // The stage holds the contacts app's dialer entry and the messaging app, at positions 0
        // and 1.
        assertEquals(launcher + "package=com.sonyericsson.android.socialphonebook;"
                + "component=com.sonyericsson.android.socialphonebook/.DialerEntryActivity;end"
                + " 0 0 0 0 \n" + launcher + "package=com.google.android.apps.messaging;"
                + "component=com.google.android.apps.messaging/.ui.ConversationListActivity;end"
                + " 0 0 0 1 \n", icons(HomeStandIn.layout().getJSONObject("stage")));
    }

    @Test
    public void layoutIsNotImportedWithAnotherKey() throws Exception {
        ContentInformation extracted = extract();
        JSONObject before = HomeStandIn.layout();
        // A new Encryption has its own key, so the import fails and the receiver's layout stays as
        // it was.
        assertEquals("failed", importContent(extracted, new Encryption()));
        assertEquals(before, HomeStandIn.layout());
    }

    @Test
    public void phoneWithoutHomeGivesNoGridAndEndsTheImportByItsTimer() throws Exception {
        ContentInformation extracted = extract();
        HomeStandIn.uninstall(mApp);
        // Starts non-null, so the null check proves the callback ran and delivered null.
        JSONObject[] dimensions = {new JSONObject()};
        HomeTransferManager.getHomeDimensions(mApp, layout -> dimensions[0] = layout, false,
                AUTHORITY);
        assertNull(dimensions[0]);

        // Driven directly, not through ContentJobs, so the test controls the main looper's clock.
        ImportController importController = new ImportController(mApp,
                new Encryption(mSenderEncryption.getEncryptionKey()));
        ContentJobs.ImportDone done = new ContentJobs.ImportDone();
        importController.addImportListener(done);
        importController.importContent(extracted);
        // No result after 119 seconds, but failed after 121, so the import's timer ends between
        // those two points.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(119));
        assertNull(done.result);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("failed", done.result);
    }

    /** Starts the receiver's phone: the given apps, and a Home with an empty 5x5 layout. */
    private static JSONObject receiverPhone(JSONArray apps) throws Exception {
        // Home layout with a 5 by 5 grid, one panel and no icons, widgets or folders.
        return new JSONObject().put("apps", apps).put("layout", new JSONObject(
                "{\"version\":1,\"desktop\":{\"dimensions\":{\"width\":5,\"height\":5},"
                + "\"numberOfPanels\":1,\"icons\":[],\"widgets\":[],\"advanced-widgets\":[],"
                + "\"folders\":[]},\"stage\":{\"icons\":[],\"folders\":[]}}"));
    }

    /** @return whether the sender's Home allows its layout onto a grid of these dimensions */
    private boolean prepare(String receiverDimensions) throws Exception {
        // An array so the lambda can set the flag.
        boolean[] finished = new boolean[1];
        HomeTransferManager.doPrepareHomeTransfer(mApp, receiverDimensions,
                () -> finished[0] = true, true, AUTHORITY, false);
        idleUntil(() -> finished[0]);
        // Reads the flag that the preparation leaves in HomeTransferManager.
        return HomeTransferManager.isHomeTransferAllowed();
    }

    private ContentInformation extract() {
        return ContentJobs.extract(new HomeExtractor(mApp, mSenderEncryption));
    }

    /** @return how the receiver's import of the layout ended */
    private String importContent(ContentInformation sent, Encryption senderEncryption) {
        return ContentJobs.importContent(mApp, sent,
                new Encryption(senderEncryption.getEncryptionKey()));
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 seconds in all. If
        // the condition never holds it returns quietly and leaves the next assertion to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** @return the icons of a desktop or stage, and of its folders: intent, place, name */
    private static String icons(JSONObject part) throws Exception {
        StringBuilder text = new StringBuilder();
        JSONArray icons = part.getJSONArray("icons");
        for (int i = 0; i < icons.length(); i++) {
            JSONObject icon = icons.getJSONObject(i);
            // One line per icon: intent, panel, x, y, position, name. Missing fields print as 0 or
            // an empty name, for example "... 0 0 0 0 " with a trailing space.
            text.append(icon.getString("intent")).append(' ').append(icon.optInt("panel"))
                    .append(' ').append(icon.optInt("x")).append(' ').append(icon.optInt("y"))
                    .append(' ').append(icon.optInt("position")).append(' ')
                    .append(icon.optString("name")).append('\n');
        }
        JSONArray folders = part.getJSONArray("folders");
        for (int i = 0; i < folders.length(); i++) {
            // Each folder's name is followed by its icons. An empty folders array is put into the
            // folder first, because icons reads that key; this changes the folder object itself.
            text.append(folders.getJSONObject(i).getString("name")).append(": ")
                    .append(icons(folders.getJSONObject(i).put("folders", new JSONArray())));
        }
        return text.toString();
    }

    private static String widget(JSONObject widget) throws Exception {
        // Ends with whether the widget has an item_id, not its value.
        return widget.getString("component") + " " + widget.getInt("panel") + " "
                + widget.getInt("x") + " " + widget.getInt("y") + " " + widget.getInt("width")
                + " " + widget.getInt("height") + " " + widget.has("item_id");
    }
}
