/*
 * Restores a saved home screen layout onto this device and hands it to the Home app.
 * doImportHomeLayout registers a one-shot receiver and asks Home for its current layout; when that
 * arrives, buildAndUpdateHome reads the saved layout file, decrypting it if needed. It strips
 * icons and widgets whose packages aren't installed, merges the result into the current layout
 * when the saved file is in the older format, and broadcasts it back to Home. Home's answer
 * reaches CallbackReceiver, which reports success or failure to the listener through doCleanup;
 * mNumberOfPanels accumulates across the filtering steps.
 */
package com.velnenor.libxtadditionals.home;

import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.PackageUtils;
import com.velnenor.xperiatransfer.libxt.ContentMerger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class designed to import the JSON home layout back to the new device.
 */
public class HomeLayoutImporter {

    /**
     * The content being imported, kept so the listener gets the same object back from doCleanup
     * whether the import succeeded or failed.
     */
    private OperationContent mImportContent;

    /**
     * May be null; in that case, or when its type is NoEncryption, the layout file is read as
     * plain text.
     */
    private Encryption mEncryption;

    private LibOperationListener mImportListener;

    /**
     * Highest panel index seen in the legacy-format icons, folders and widgets; the panel count
     * sent is this plus one, so items on panels 0 and 2 give 2 and a numberOfPanels of 3.
     */
    private int mNumberOfPanels;

    private static final String ITEM_ID = "item_id";

    private static final String COMPONENT = "component=";

    /**
     * Intents containing either of these actions are kept whether or not any package is installed,
     * because they carry no component to check.
     */
    private static final String ACTION_APPTRAY_ICON = "com.velnenor.home.INTERNAL_FUNCTION";

    private static final String ACTION_APPTRAY_ICON_OLD = "com.sonyericsson.home.INTERNAL_FUNCTION";

    private static final String[] WHITELISTED_ACTIONS = new String[] {
            ACTION_APPTRAY_ICON,
            ACTION_APPTRAY_ICON_OLD
    };

    /**
     * Legacy layouts keep these arrays at the top level; each one present replaces the same key in
     * the current layout's desktop object.
     */
    private static final String[] DESKTOP_ITEMS = new String[] {"icons", "widgets", "advanced-widgets", "folders"};

    /**
     * Legacy stage entries that are copied into the current layout's stage object.
     */
    private static final String[] STAGE_ITEMS = new String[] {"icons", "folders"};

    /**
     * Receives Home's reply to the SET_HOME callback and turns it into a single success or failure
     * report.
     */
    private class CallbackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            // Success needs all three: a non-null intent, the SET_HOME action and a true success
            // extra; a missing extra counts as failure.
            final boolean success = data != null
                                    && "com.velnenor.libxtadditionals.home.action.SET_HOME".equals(data.getAction())
                                    && data.getBooleanExtra(HomeRemoteConfigurationContract.EXTRA_SUCCESS, false);

            HomeLayoutImporter.this.doCleanup(success);
            // Unregistering after the first reply means this receiver handles exactly one answer
            // from Home.
            context.unregisterReceiver(this);
        }
    }

    /**
     * Constructor.
     *
     * @param encryption      The encryption to use on the import.
     * @param importListener  A listener for the process.
     */
    public HomeLayoutImporter(Encryption encryption, LibOperationListener importListener) {
        mEncryption = encryption;
        mImportListener = importListener;
    }

    /**
     * Import a home layout from an archive.
     *
     * @param context       The application's context.
     * @param importContent The content object used to import home.
     * @param providerUri   The provider URI.
     * @param wpPath        The path to wallpaper.
     */
    public void doImportHomeLayout(Context context, OperationContent importContent, String providerUri, String wpPath) {
        // Stored here because the asynchronous steps that follow read it from the field rather
        // than from a parameter.
        mImportContent = importContent;
        final File wallpaperFile = new File(wpPath);

        IntentFilter intentFilter = new IntentFilter("com.velnenor.libxtadditionals.home.action.SET_HOME");
        // Registered before the layout request so that Home's reply cannot arrive unheard; only
        // broadcasters holding the app's RECEIVE_DATA permission can deliver to it.
        context.registerReceiver(
                new CallbackReceiver(),
                intentFilter,
                context.getPackageName() + ".home.permission.RECEIVE_DATA",
                null);

        // Home delivers its current layout asynchronously; a null layout or a JSON error ends the
        // import as failed, with no broadcast sent.
        HomeTransferManager.requestCurrentLayout(context, new HomeLayoutListener() {
            @Override
            public void onHomeReceived(JSONObject receivedJO) {
                if (receivedJO == null) {
                    LibLog.e("Received Home layout is null");
                    doCleanup(false);
                    return;
                }
                try {
                    buildAndUpdateHome(context, receivedJO, providerUri, wallpaperFile);
                } catch (JSONException e) {
                    LibLog.e("Error updating Home with a new layout", e);
                    doCleanup(false);
                }
            }
        }, providerUri);
    }

    private void buildAndUpdateHome(Context context, JSONObject homeJO, String providerUri, File wallpaperFile)
            throws JSONException {
        // A null result means the file couldn't be read or decrypted, and the import fails at
        // once.
        String homeLayoutString = readHomeLayoutJSON(mImportContent);
        if (homeLayoutString == null) {
            doCleanup(false);
            return;
        }

        JSONObject receivedJO = new JSONObject(homeLayoutString);

        // File.length() is 0 both for a missing file and an empty one, so either case skips the
        // wallpaper; restoring runs in the background, alongside the layout broadcast.
        if (wallpaperFile != null && wallpaperFile.length() > 0) {
            restoreWallpaper(context.getApplicationContext(), wallpaperFile);
        }

        // A version key marks a layout in Home's own format: it is filtered in place and sent as
        // is, and the current layout from Home is not used.
        if (receivedJO.has("version")) {
            receivedJO = clearUnavailableIcons(context, receivedJO);
            receivedJO = clearUnavailableWidgets(context, receivedJO);
            JSONArray availableWidgets = receivedJO.getJSONObject("desktop").getJSONArray("widgets");
            // Only the desktop widgets lose their item_id here; advanced widgets keep theirs.
            removeWidgetItemIDs(availableWidgets);

            LibLog.d("Received Home is built by Home, send back as is");
            broadcastUpdatedHomeLayout(context, receivedJO, providerUri);
            return;
        }

        // Older format: each top-level array present is filtered and written into the current
        // layout's desktop, overwriting what Home reported for that key.
        for (String item: DESKTOP_ITEMS) {
            if (receivedJO.has(item)) {
                JSONArray filteredArray;

                if (!item.equals("widgets") && !item.equals("advanced-widgets")) { //"icons" or "folders"
                    // Icons and folders also raise mNumberOfPanels through updateNumberOfPanels;
                    // widgets raise it inside updateWidgets.
                    filteredArray = updateIconsForTarget(context, receivedJO, item);
                    updateNumberOfPanels(filteredArray);
                } else { //"widgets" or "advanced-widgets"
                    filteredArray = updateWidgets(context, receivedJO.getJSONArray(item));

                    //Remove the item id for the old data format.
                    if (item.equals("widgets")) {
                        removeWidgetItemIDs(filteredArray);
                    }
                }
                homeJO.getJSONObject("desktop").put(item, filteredArray);
            }
        }

        // Stage arrays are filtered from the saved stage object and replace the matching arrays in
        // the current layout's stage.
        for (String item: STAGE_ITEMS) {
            if (receivedJO.has(item)) {
                JSONArray filteredArray = updateIconsForTarget(context, receivedJO.getJSONObject("stage"), item);
                homeJO.getJSONObject("stage").put(item, filteredArray);
            }
        }

        // Setting the number of panels based on the panels we have already received and added.
        homeJO.getJSONObject("desktop").put("numberOfPanels", (mNumberOfPanels + 1));
        broadcastUpdatedHomeLayout(context, homeJO, providerUri);
    }

    /**
     * Chooses where the array lives: with a version key the target names a sub-object holding
     * icons, otherwise homeJO itself holds the icons or folders array.
     */
    @SuppressWarnings("unchecked")
    private JSONArray updateIconsForTarget(Context context, JSONObject homeJO, String target)
            throws JSONException {
        JSONArray resultJA;
        LibLog.d("Removing unavailable icons from " + target);
        // The installed package list is fetched again on every call and is used for all matching
        // in this pass.
        List<String> installedPackages = PackageUtils.getInstalledPackages(context);

        if (target.equals("folders")) {
            if (homeJO.has("version")) { //home
                resultJA = updateIconsForDesktopFolders(installedPackages, homeJO);
            } else { //desktop
                // Without a version key, such as a stage object passed in on its own, the folders
                // array is read directly from homeJO.
                resultJA = updateIconsForDesktopFoldersOldHome(installedPackages, homeJO.getJSONArray("folders"));
            }
        } else {
            if (homeJO.has("version")) { //home
                resultJA = processIcons(installedPackages, homeJO.getJSONObject(target).getJSONArray("icons"));
            } else { //desktop
                resultJA = processIcons(installedPackages, homeJO.getJSONArray("icons"));
            }
        }

        return resultJA;
    }

    /**
     * Keeps only widgets whose package is installed, and records the highest panel index seen
     * along the way, even for widgets that are dropped.
     */
    @SuppressWarnings("unchecked")
    private JSONArray updateWidgets(Context context, JSONArray outWidgets) throws JSONException {
        LibLog.d("Removing unavailable widgets");
        List<String> installedPackages = PackageUtils.getInstalledPackages(context);
        JSONArray filteredJA = new JSONArray();

        for (int i = 0; i < outWidgets.length(); i++) {
            JSONObject widgetJO = outWidgets.getJSONObject(i);
            int index = widgetJO.getInt("panel");

            if (index > mNumberOfPanels) {
                mNumberOfPanels = index;
            }

            String component = widgetJO.getString("component");
            // The package is the part before the first slash, so com.example.clock/.ClockWidget
            // gives com.example.clock.
            String packageName = component.split("/")[0];
            if (installedPackages.contains(packageName)) {
                filteredJA.put(widgetJO);
            }
        }

        return filteredJA;
    }

    /**
     * A missing desktop, widgets or advanced-widgets key is logged and leaves homeJO unchanged, or
     * only partly filtered if the second put fails.
     */
    private JSONObject clearUnavailableWidgets(Context context, JSONObject homeJO) {
        try {

            JSONObject desktopJO = homeJO.getJSONObject("desktop");
            JSONArray widgetsJA = desktopJO.getJSONArray("widgets");
            JSONArray advWidgetsJA = desktopJO.getJSONArray("advanced-widgets");

            JSONArray filteredWidgetsJA = updateWidgets(context, widgetsJA);
            JSONArray filteredAdvWidgetsJA = updateWidgets(context, advWidgetsJA);

            homeJO.getJSONObject("desktop").put("widgets", filteredWidgetsJA).put("advanced-widgets", filteredAdvWidgetsJA);
        } catch (JSONException e) {
            LibLog.e("Unable to remove unavailable widgets from home layout.", e);
        }

        return homeJO;
    }

    /**
     * Each put replaces the array with its filtered copy; the stage folders call passes the stage
     * object itself, so its folders are read through the path without a version key.
     */
    private JSONObject clearUnavailableIcons(Context context, JSONObject homeJO) {
        try {
            homeJO.getJSONObject("desktop").put("icons", updateIconsForTarget(context, homeJO, "desktop"));
            homeJO.getJSONObject("desktop").put("folders", updateIconsForTarget(context, homeJO, "folders"));
            homeJO.getJSONObject("stage").put("icons", updateIconsForTarget(context, homeJO, "stage"));
            // An exception here stops the remaining steps, but the changes already written stay in
            // homeJO.
            homeJO.getJSONObject("stage").put("folders", updateIconsForTarget(context, homeJO.getJSONObject("stage"), "folders"));
        } catch (JSONException e) {
            LibLog.e("Unable to remove unavailable icons from home layout.", e);
        }
        return homeJO;
    }

    /**
     * Raises mNumberOfPanels to the largest panel value in the array; each element must have an
     * integer panel key, or a JSONException propagates.
     */
    private void updateNumberOfPanels(JSONArray outArray) throws JSONException {
        for (int i = 0; i < outArray.length(); i++) {
            JSONObject jo = new JSONObject(outArray.get(i).toString());
            int receivedPanel = jo.getInt("panel");

            if (receivedPanel > mNumberOfPanels) {
                mNumberOfPanels = receivedPanel;
            }
        }
    }

    /**
     * Filters the icons inside each desktop folder and drops any folder left empty; a desktop
     * without folders gives an empty array.
     */
    @SuppressWarnings("unchecked")
    private JSONArray updateIconsForDesktopFolders(List<String> installedPackages, JSONObject homeJO) throws JSONException {
        JSONArray resultsJA = new JSONArray();
        JSONObject desktopJO = homeJO.getJSONObject("desktop");

        if (desktopJO.has("folders")) {
            JSONArray foldersJA = desktopJO.getJSONArray("folders");

            for (int i = 0; i < foldersJA.length(); i++) {
                JSONObject jsonObject = foldersJA.getJSONObject(i);
                JSONArray filteredIconsJA = processIcons(installedPackages, jsonObject.getJSONArray("icons"));
                if (filteredIconsJA.length() > 0) {
                    jsonObject.put("icons", filteredIconsJA);
                    resultsJA.put(jsonObject);
                }
            }
        }

        return resultsJA;
    }

    /**
     * Same filtering as updateIconsForDesktopFolders, but takes the folders array directly, for
     * layouts without the desktop wrapper.
     */
    @SuppressWarnings("unchecked")
    private JSONArray updateIconsForDesktopFoldersOldHome(List<String> installedPackages, JSONArray foldersJA) throws JSONException {
        JSONArray resultsJA = new JSONArray();

        for (int i = 0; i < foldersJA.length(); i++) {
            JSONObject foldersItemJO = foldersJA.getJSONObject(i);
            JSONArray resultsIconsJA = processIcons(installedPackages, foldersItemJO.getJSONArray("icons"));

            // Folders whose icons were all removed are dropped, not kept empty.
            if (resultsIconsJA.length() > 0) {
                foldersItemJO.put("icons", resultsIconsJA);
                resultsJA.put(foldersItemJO);
            }
        }

        return resultsJA;
    }

    /**
     * Returns a new array and keeps each icon in one of three ways: whitelisted intents are copied
     * unchanged, intents with a component go through HomeIconsMatcher, and any other entry passes
     * through the name check.
     */
    @SuppressWarnings("unchecked")
    private JSONArray processIcons(List<String> installedPackages, JSONArray iconsJA) throws JSONException {

        JSONArray resultJA = new JSONArray();

        for (int i = 0; i < iconsJA.length(); i++) {
            JSONObject itemJO = iconsJA.getJSONObject(i);
            String itemJOString = itemJO.getString("intent");
            String packageName = getPackageNameFromIcon(itemJOString);

            if (isIconWhitelisted(itemJOString)) {
                resultJA.put(itemJO);
            } else if (packageName != null) {
                // The matcher may return a replacement icon object or null; a null result drops
                // the icon.
                JSONObject iconJO = HomeIconsMatcher.findAvailableApplication(itemJO, packageName, itemJOString, installedPackages);
                if (iconJO != null) {
                    resultJA.put(iconJO);
                }
            } else if (itemJO.optString("name") != null) {
                resultJA.put(itemJO);
            }
        }

        return resultJA;
    }

    /**
     * Matches by substring, so the action may appear anywhere in the intent string.
     */
    private boolean isIconWhitelisted(String intent) {
        boolean retval = false;
        for (String item: WHITELISTED_ACTIONS) {
            if (intent.contains(item)) {
                retval = true;
                break;
            }
        }

        return retval;
    }

    /**
     * Takes the text between component= and the next slash, so an intent with
     * component=com.example.app/.Main gives com.example.app; a slash must follow, otherwise
     * substring throws.
     */
    private String getPackageNameFromIcon(String icon) {
        String packageName = null;
        if (icon.contains(COMPONENT)) {
            packageName = icon.substring(icon.indexOf(COMPONENT) + COMPONENT.length());
            packageName = packageName.substring(0, packageName.indexOf("/"));
        }
        return packageName;
    }

    /**
     * Sends the layout to Home's configuration receiver together with a PendingIntent that Home
     * uses to answer; the answer is handled by CallbackReceiver.
     */
    private void broadcastUpdatedHomeLayout(Context context, JSONObject receivedJOFinal, String providerUri) {
        Intent sendIntent = new Intent(HomeRemoteConfigurationContract.ACTION_SET_CONFIGURATION);
        sendIntent.setPackage(HomeTransferManager.getHomeLayoutPackageName(context));
        // Where DeviceUtil reports a version later than N_MR1, the broadcast also names Home's
        // receiver class, making it fully explicit.
        if (DeviceUtil.isLaterAndroidVersion(Build.VERSION_CODES.N_MR1)) {
            sendIntent.setClassName(HomeTransferManager.getHomeLayoutPackageName(context),
                    HomeRemoteConfigurationContract.CLASS_NAME_REMOTE_CONFIGURATION_RECEIVER);
        }

        // Copies desktop into desktop_automatic when that key exists, before the icon images are
        // rewritten.
        receivedJOFinal = prepareHomeScreenJSON(receivedJOFinal);

        String jsonString = null;
        // Below KitKat the icons are not stored and the configuration extra is sent as null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final JSONObject configJo = formatJsonObject(receivedJOFinal, context, providerUri);
            jsonString = configJo.toString();
        }
        LibLog.longDebug("Set following configuration: " + jsonString);

        sendIntent.putExtra(HomeRemoteConfigurationContract.EXTRA_HOME_SCREEN_CONFIGURATION, jsonString);

        Intent localCallback = new Intent("com.velnenor.libxtadditionals.home.action.SET_HOME");
        localCallback.setPackage(context.getPackageName());
        // Home answers through this PendingIntent, filling in its success extra (so it must be
        // mutable). It fires the SET_HOME action that CallbackReceiver listens for.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, localCallback, PendingIntent.FLAG_MUTABLE);

        // Home reads the callback from this extra; the broadcast itself carries no permission
        // requirement.
        sendIntent.putExtra(HomeRemoteConfigurationContract.EXTRA_INTENT_CALLBACK, pendingIntent);
        context.sendBroadcast(sendIntent);
    }

    /**
     * Search for an image in a JSON to convert into a content uri, if one exists.
     *
     * @param homeJO        The JSON object to search within.
     * @param database      The database to insert into.
     * @param providerUri   The provider URI.
     */
    private void searchForIcons(JSONObject homeJO, SQLiteDatabase database, String providerUri) throws JSONException {
        //all icons assigned to homescreen
        JSONArray appsJA = homeJO.getJSONArray("icons");
        for (int i = 0; i < appsJA.length(); i++) {
            JSONObject appJO = appsJA.getJSONObject(i);

            //processing icon - replace {image:value} with {image:uri}

            if (appJO.opt("image") != null) {
                // The first character of the stored string is dropped before Base64 decoding; the
                // rest must be valid Base64.
                String encodedIcon = ((String) appJO.opt("image")).substring(1); //removes the first character
                byte[] icon = Base64.decode(encodedIcon, Base64.DEFAULT);

                ContentValues cv = new ContentValues();
                cv.put("icon", icon);

                // The decoded bytes go into the icons table; insert returns -1 on failure, which
                // leaves the original image string in place.
                long iconId = database.insert("icons", null, cv);

                //if the image insert was successful (iconId != -1) update the domain icon url
                if (iconId != -1) {
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("content").authority(providerUri).path("icons/" + iconId);

                    appJO.put("image", builder.build());
                }
            }
        }

        //providing also folders with icons check
        JSONArray folderJA = homeJO.optJSONArray("folders");

        //when no folders in home return (folders are optional in screen details)
        if (folderJA == null || folderJA.length() == 0) {
            return;
        }

        for (int i = 0; i < folderJA.length(); i++) {
            // Folder objects have their own icons array and may nest folders, so the same method
            // recurses into each one.
            searchForIcons(folderJA.getJSONObject(i), database, providerUri);
        }
    }

    /**
     * The single exit point that reports the outcome to the listener; it is reached from
     * CallbackReceiver and from each early failure.
     */
    private void doCleanup(boolean success) {
        if (success) {
            mImportListener.onOperationDone(mImportContent);
        } else {
            mImportListener.onOperationFailed(mImportContent);
        }
    }

    /**
     * Returns the whole file as one string, or null when reading or decryption fails.
     */
    private String readHomeLayoutJSON(OperationContent importContent) {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            File file = new File(importContent.getFilePath());
            inputStream = new BufferedInputStream(new FileInputStream(file));

            // Decryption wraps the buffered file stream, so the reader below always sees plain
            // bytes.
            if (mEncryption != null && mEncryption.getMergerEncryptionType() != ContentMerger.EncryptionType.NoEncryption) {
                inputStream = mEncryption.cipherInputStream(inputStream);
            }

            StringBuilder stringBuilder = new StringBuilder();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined without separators; JSON needs no line breaks between tokens,
                // and its strings cannot hold raw newlines.
                stringBuilder.append(line);
            }

            return stringBuilder.toString();
        } catch (IOException e) {
            LibLog.e("Failed to read the JSON file", e);
        } catch (GeneralSecurityException e) {
            LibLog.e("Failed to decrypt the JSON file", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LibLog.e("Failed to close input stream", e);
                }
            }

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LibLog.e("Failed to close buffered reader", e);
                }
            }
        }

        return null;
    }

    /**
     * Removes item_id from each widget in place; entries that are not objects are logged and
     * skipped.
     */
    private void removeWidgetItemIDs(JSONArray widgets) {
        for (int i = 0; i < widgets.length(); i++) {
            try {
                JSONObject widget = widgets.getJSONObject(i);

                if (widget.has(ITEM_ID)) {
                    widget.remove(ITEM_ID);
                }
            } catch (JSONException e) {
                LibLog.e("Exception caught when removing item_id from widget data");
            }
        }
    }

    /**
     * Rewrites the inline icon images in desktop and stage as content URIs that point at rows of
     * the shortcut icon database.
     */
    private JSONObject formatJsonObject(JSONObject homeJO, Context context, String providerUri) {
        ShortcutIconDbOpenHelper dbHelper = new ShortcutIconDbOpenHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //Cleaning up the database.
        dbHelper.dropIconsTable(db);
        dbHelper.onCreate(db);

        try {
            // If desktop fails, stage is skipped too; the error is logged and the partly rewritten
            // object is still returned.
            searchForIcons(homeJO.getJSONObject("desktop"), db, providerUri);
            searchForIcons(homeJO.getJSONObject("stage"), db, providerUri);
        } catch (JSONException e) {
            LibLog.e("Failed to formatJsonObject", e);
        }
        return homeJO;
    }

    /**
     * Points desktop_automatic at the same desktop object, so later edits to desktop, such as the
     * image rewrite, also show up there.
     */
    private JSONObject prepareHomeScreenJSON(JSONObject homeJO) {
        if (homeJO.has("desktop_automatic")) {
            try {
                LibLog.d("Preparing Home Screen JSON.");
                homeJO.put("desktop_automatic", homeJO.getJSONObject("desktop"));
            } catch (JSONException e) {
                LibLog.e("Failed to prepareHomeScreenJSON", e);
            }
        }
        return homeJO;
    }

    private void restoreWallpaper(final Context context, final File wallpaperFile) {
        // Runs on the thread pool so that decoding and setting a large bitmap stays off the
        // calling thread; the import does not wait for it to finish.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                    // The current wallpaper is cleared before the saved file is decoded and set.
                    wallpaperManager.clear();
                    final Bitmap bitmap = BitmapFactory.decodeFile(wallpaperFile.getPath());
                    wallpaperManager.setBitmap(bitmap);
                } catch (IOException e) {
                    LibLog.e("Error: " + e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
