package com.velnenor.xperiatransfermobile2.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Stand-in (stubs/host) for the maker's Home app ({@code com.velnenor.home}), which a phone of
 * that maker (Build.MANUFACTURER "sony") ships with the apps its home screen shows. Its remote
 * configuration receiver answers the transfer app's broadcasts as Home does:
 * GET_CONFIGURATION gives Home's own layout (grid dimensions, desktop icons, widgets, folders and
 * the stage) through the caller's PendingIntent, each shortcut image put into the caller's
 * resource provider (its insert gives the image's reference); SET_CONFIGURATION takes a layout as
 * Home's own, reading each image from the content URI it names, and answers success. The layout
 * and the phone's apps are read from {@code stubs/host/home/home.json} ({@code apps}, {@code
 * layout}; a shortcut's image is the Base64 PNG in {@code icon}).
 */
public final class HomeStandIn {

    /** Home's package. */
    public static final String PACKAGE = "com.velnenor.home";

    private static final String RECEIVER = PACKAGE + ".configuration.RemoteConfigurationReceiver";

    private static final String GET = PACKAGE + ".action.GET_CONFIGURATION";

    private static final String SET = PACKAGE + ".action.SET_CONFIGURATION";

    private static final String PERMISSION = PACKAGE + ".permission.REMOTE_CONFIGURATION";

    private static JSONObject sLayout;

    private static BroadcastReceiver sReceiver;

    private static Context sReceiverContext;

    private HomeStandIn() {
    }

    /** Installs Home, with the layout and apps of home.json, on a phone of the maker. */
    public static void install(Context context) {
        File file = new File("stubs/host/home/home.json");
        if (!Build.MANUFACTURER.toLowerCase(Locale.US).contains("sony") || !file.exists()) {
            return;
        }
        try {
            install(context, new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Home stand-in: " + file, e);
        }
    }

    /** Installs Home with the phone's apps and Home's layout ({@code apps}, {@code layout}). */
    public static void install(Context context, JSONObject phone) throws JSONException {
        JSONArray apps = phone.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            installApp(context, apps.getString(i));
        }
        installApp(context, PACKAGE);
        sLayout = phone.getJSONObject("layout");
        ComponentName receiver = new ComponentName(PACKAGE, RECEIVER);
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(GET);
        filter.addAction(SET);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(receiver, filter);
        // The system grants the app the Home permission its manifest asks for.
        shadowOf((android.app.Application) context.getApplicationContext())
                .grantPermissions(PERMISSION);
        if (sReceiverContext == context.getApplicationContext()) {
            sReceiverContext.unregisterReceiver(sReceiver);
        }
        sReceiver = new RemoteConfigurationReceiver();
        sReceiverContext = context.getApplicationContext();
        sReceiverContext.registerReceiver(sReceiver, filter);
    }

    /** Removes Home from the phone, as the user may do with an app. */
    public static void uninstall(Context context) {
        shadowOf(context.getPackageManager()).removePackage(PACKAGE);
        shadowOf(context.getPackageManager()).removeReceiver(new ComponentName(PACKAGE, RECEIVER));
        sReceiverContext.unregisterReceiver(sReceiver);
        sReceiverContext = null;
    }

    /** @return Home's current layout */
    public static JSONObject layout() {
        return sLayout;
    }

    private static void installApp(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Home's receiver of the remote configuration broadcasts. */
    private static class RemoteConfigurationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PendingIntent callback = intent.getParcelableExtra("callback");
            Intent answer = new Intent();
            try {
                if (GET.equals(intent.getAction())) {
                    JSONObject layout = new JSONObject(sLayout.toString());
                    Uri provider = Uri.parse(intent.getStringExtra("resourceProvider"));
                    forEachIcon(layout, icon -> giveImage(context, provider, icon));
                    answer.putExtra("configuration", layout.toString());
                } else {
                    JSONObject layout = new JSONObject(intent.getStringExtra("configuration"));
                    forEachIcon(layout, icon -> takeImage(context, icon));
                    sLayout = layout;
                }
                answer.putExtra("success", true);
            } catch (JSONException | RuntimeException e) {
                answer.putExtra("success", false);
            }
            try {
                callback.send(context, 0, answer);
            } catch (PendingIntent.CanceledException e) {
                // The caller is gone.
            }
        }

        /** Puts an icon's image into the caller's provider; its reference replaces it. */
        private static void giveImage(Context context, Uri provider, JSONObject icon)
                throws JSONException {
            if (icon.has("icon")) {
                ContentValues values = new ContentValues();
                values.put("icon", Base64.decode(icon.getString("icon"), Base64.DEFAULT));
                icon.put("image", context.getContentResolver().insert(provider, values).toString());
                icon.remove("icon");
            }
        }

        /** Reads an icon's image from the content URI the layout names. */
        private static void takeImage(Context context, JSONObject icon) throws JSONException {
            String image = icon.optString("image");
            if (image.startsWith("content:")) {
                try (Cursor cursor = context.getContentResolver().query(Uri.parse(image),
                        new String[] {"icon"}, null, null, null)) {
                    if (cursor == null || !cursor.moveToFirst()) {
                        throw new JSONException("no image at " + image);
                    }
                    icon.put("icon", Base64.encodeToString(cursor.getBlob(0), Base64.NO_WRAP));
                }
                icon.remove("image");
            }
        }
    }

    /** An action on one icon of a layout. */
    private interface IconAction {
        void on(JSONObject icon) throws JSONException;
    }

    /** Runs the action on the icons of the desktop and the stage and of their folders. */
    private static void forEachIcon(JSONObject layout, IconAction action) throws JSONException {
        for (String part : new String[] {"desktop", "stage"}) {
            JSONObject items = layout.getJSONObject(part);
            JSONArray icons = items.optJSONArray("icons");
            for (int i = 0; icons != null && i < icons.length(); i++) {
                action.on(icons.getJSONObject(i));
            }
            JSONArray folders = items.optJSONArray("folders");
            for (int i = 0; folders != null && i < folders.length(); i++) {
                JSONArray folderIcons = folders.getJSONObject(i).getJSONArray("icons");
                for (int j = 0; j < folderIcons.length(); j++) {
                    action.on(folderIcons.getJSONObject(j));
                }
            }
        }
    }
}
