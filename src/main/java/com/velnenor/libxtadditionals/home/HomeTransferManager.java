package com.velnenor.libxtadditionals.home;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibPreparationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for handling preparation for transfer of Home layout, comparing screen
 * grid, getting layouts etc.
 */
public class HomeTransferManager {

    /**
     * Preferred Home package; checked first when resolving which Home is installed.
     */
    private static final String SONY_HOME_PACKAGE_NAME = "com.velnenor.home";

    private static final String SONY_ERICSSON_HOME_PACKAGE_NAME = "com.sonyericsson.home";

    /**
     * Cached after the first lookup and never reset, so a Home installed or removed later is not
     * noticed until the process restarts.
     */
    private static String sHomeLayoutPackageName;

    /**
     * Shared result of the latest preparation; stays false unless a grid comparison or the
     * no-dimension preparation sets it.
     */
    private static boolean sIsHomeTransferAllowed;

    /**
     * Broadcast intent on GET_HOME.
     *
     * @param context     The application context
     * @param authority   The authority to XT icon provider.
     */
    private static void broadcastIntent(final Context context, final String authority) {
        Intent transferRequestIntent = new Intent(
                "com.velnenor.home.action.GET_CONFIGURATION");
        transferRequestIntent.setPackage(getHomeLayoutPackageName(context));

        // On newer releases the broadcast names its receiver class in the resolved Home package,
        // so it is delivered explicitly rather than to any matching receiver.
        if (DeviceUtil.isLaterAndroidVersion(Build.VERSION_CODES.N_MR1)) {
            transferRequestIntent.setClassName(getHomeLayoutPackageName(context),
                    "com.velnenor.home.configuration.RemoteConfigurationReceiver");
        }

        transferRequestIntent.putExtra("resourceProvider", "content://" + authority + "/icons");

        Intent clickIntent = new Intent(
                "com.velnenor.libxtadditionals.home.action.GET_HOME");
        clickIntent.setPackage(context.getPackageName());
        // Home replies by firing this PendingIntent with its answer filled in (so it must be
        // mutable), which broadcasts GET_HOME back to the receiver registered in
        // requestCurrentLayout. Request code 1 and the same intent yield one shared PendingIntent
        // for all requests.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                1, clickIntent, PendingIntent.FLAG_MUTABLE);
        transferRequestIntent.putExtra("callback", pendingIntent);

        context.sendBroadcast(transferRequestIntent);
        LibLog.d("Sent intent requesting Home layout");
    }

    /**
     * Compare the grids that layout contains, from the device and
     * from the Home.
     *
     * @param dimensionsFromDevice The dimensions of the device.
     * @param dimensionsFromHome   The dimensions in JSON from Home app.
     * @param listener             The library preparation listener.
     * @param isContent            Whether the source of the Home layout is from a cloud or device source, {@code true} if
     *                             cloud, otherwise {@code false}.
     */
    private static void doCompareGrids(final JSONObject dimensionsFromDevice,
            final String dimensionsFromHome, LibPreparationListener listener,
            final boolean isContent) {
        LibLog.d("Compare grids");
        try {
            JSONObject dimensionsFromHomeJSON = new JSONObject(dimensionsFromHome);
            // Dimension values are read as strings and parsed, so a value that is not a number
            // throws NumberFormatException, which is not caught here.
            int receiverWidth = Integer.parseInt(dimensionsFromDevice.getString("width"));
            int receiverHeight = Integer.parseInt(dimensionsFromDevice.getString("height"));

            int senderWidth = Integer.parseInt(dimensionsFromHomeJSON.getString("width"));
            int senderHeight = Integer.parseInt(dimensionsFromHomeJSON.getString("height"));

            LibLog.d("Receiver X/Y: " + receiverHeight + "/" + receiverWidth);
            LibLog.d("Sender X/Y: " + senderHeight + "/" + senderWidth);

            // A cloud layout must fit inside this device's grid: sender 4x5 onto receiver 5x5 is
            // allowed, 6x5 is not. For a device source the direction is reversed and the receiver
            // grid must not exceed the sender's.
            if (isContent) {
                LibLog.d("Compared grid with layout from cloud.");
                sIsHomeTransferAllowed = !(senderWidth > receiverWidth || senderHeight > receiverHeight);
            } else {
                LibLog.d("Compared grid with layout from Device.");
                sIsHomeTransferAllowed = !(receiverWidth > senderWidth || receiverHeight > senderHeight);
            }

        } catch (JSONException e) {
            LibLog.e("Error parsing grid sizes", e);
        }
        LibLog.d("Compare finished, is transfer allowed? " + sIsHomeTransferAllowed);
        // Called exactly once per comparison, whether or not parsing succeeded.
        listener.onPreparationFinished();
    }

    /**
     * Gets both dimensions from the remotely fetched layout.
     *
     * @param layout the layout received from Home
     * @return the dimensions, or null in case of no dimensions are found.
     */
    private static JSONObject doParseDimensions(final JSONObject layout)
            throws JSONException {
        // Returns the nested "desktop"."dimensions" object; a null layout or a missing key gives
        // null instead of throwing.
        if (layout != null) {
            if (layout.has("desktop") && layout.getJSONObject("desktop").has("dimensions")) {
                return layout.getJSONObject("desktop").getJSONObject("dimensions");
            }
        }
        return null;
    }

    /**
     * Prepares Home transfer without checking dimensions.
     *
     * @param context the application context
     * @return {@code true} if Home transfer is allowed, otherwise {@code false}
     */
    public static boolean doPrepareHomeTransfer(final Context context) {
        LibLog.d("Prepare transfer of Home layout without checking dimensions");
        // Overwrites the shared flag with availability alone, ignoring any earlier grid
        // comparison.
        sIsHomeTransferAllowed = isHomeTransferAvailable(context, true);
        return sIsHomeTransferAllowed;
    }

    /**
     * Gets the dimensions of device screen, from Home resources
     *
     * @param context the application context
     * @return the {@link JSONObject} layout or null in case Home isn't available or correct dimensions cannot be found.
     */
    private static JSONObject getDimensionsFromResources(final Context context) {
        Resources homeResources;
        try {
            homeResources = context.getPackageManager().getResourcesForApplication(
                    getHomeLayoutPackageName(context));
        } catch (PackageManager.NameNotFoundException e)
        {
            LibLog.e("Home application not found", e);
            return null;
        }
        // getIdentifier returns 0 when the resource does not exist, which the check below relies
        // on.
        int gridRowsId = homeResources.getIdentifier("desktop_grid_rows", "integer",
                getHomeLayoutPackageName(context));
        int gridColumnsId = homeResources.getIdentifier("desktop_grid_columns", "integer",
                getHomeLayoutPackageName(context));

        if (gridRowsId != 0 && gridColumnsId != 0) {
            int rows, columns;
            try {
                rows = homeResources.getInteger(gridRowsId);
                columns = homeResources.getInteger(gridColumnsId);
            } catch (Resources.NotFoundException e) {
                LibLog.e("Unable to find integers in Home", e);
                return null;
            }
            JSONObject homeDimensions = new JSONObject();
            try {
                // Columns map to "width" and rows to "height", matching the keys doCompareGrids
                // reads.
                homeDimensions.put("width", columns);
                homeDimensions.put("height", rows);
                return homeDimensions;
            } catch (JSONException e) {
                LibLog.e("Error parsing dimensions", e);
                return null;
            }

        }
        LibLog.e("Grid size resources not found in Home");
        return null;
    }

    /**
     * !Do not call from UI!
     * Fetch grid dimensions from home.
     *
     * @param context        the application context
     * @param homeLayoutListener The listener who gets a callback when the Home layout is received.
     * @param isSender       whether the caller is a sender implementation or not.
     * @param authority      The authority for XT transfer service.
     */
    public static void getHomeDimensions(final Context context,
                                         final HomeLayoutListener homeLayoutListener,
                                         final boolean isSender, final String authority) {
        LibLog.d("Get grid dimensions from Home");
        // The listener always gets exactly one callback: null when transfer is unavailable or the
        // dimensions cannot be parsed.
        if (!isHomeTransferAvailable(context, isSender)) {
            LibLog.d("Home transfer isn't possible");
            homeLayoutListener.onHomeReceived(null);
            return;
        }
        // Homes with the configuration receiver are asked over a broadcast and answer
        // asynchronously; otherwise the grid is read synchronously from Home's resources.
        if (isHomeIntentAvailable(context)) {
            LibLog.d("Get dimensions from intent");
            requestCurrentLayout(context, new HomeLayoutListener() {
                @Override
                public void onHomeReceived(JSONObject layout) {
                    JSONObject dimensions = null;
                    if (layout != null) {
                        try {
                            dimensions = doParseDimensions(layout);
                            homeLayoutListener.onHomeReceived(dimensions);
                            return;
                        } catch (JSONException e) {
                            LibLog.e("Error parsing dimensions", e);
                        }
                    }
                    homeLayoutListener.onHomeReceived(null);
                }
            }, authority);
        } else {
            LibLog.d("Read dimensions from resources");
            JSONObject dimensions = getDimensionsFromResources(context);
            homeLayoutListener.onHomeReceived(dimensions);
        }
    }

    /**
     * Get Home package name based on some devices on different releases.
     * Different devices have different package names and isAppInstalled will tell the correct one.
     *
     * @param context The application context
     * @return The correct Home package name.
     */
    public static String getHomeLayoutPackageName(final Context context) {
        // As a way to speed up system calls, the package name is stored locally in the class.
        if (sHomeLayoutPackageName == null) {
            // Falls back to the older package name whenever the preferred one is not installed,
            // even if neither is present.
            sHomeLayoutPackageName = (!isAppInstalled(context, SONY_HOME_PACKAGE_NAME)) ?
                    SONY_ERICSSON_HOME_PACKAGE_NAME : SONY_HOME_PACKAGE_NAME;
        }
        return sHomeLayoutPackageName;
    }

    /**
     * Returns true if application is installed on device.
     *
     * @param context The application context
     * @return True if application is installed on device.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Throws NameNotFoundException when the package is absent, which is the only signal
            // used here.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Check whether Home transfer of layout is available
     *
     * @param context the application context
     * @param isSender whether the caller is a sender implementation or not.
     * @return {@code true} if Home transfer is available, otherwise {@code false}
     */
    private static boolean isHomeAvailable(final Context context, final boolean isSender) {
        PackageManager packageManager = context.getPackageManager();
        LibLog.d("Check if Home is available");

        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(getHomeLayoutPackageName(context), 0);
            if (ai == null || !ai.enabled) {
                LibLog.d("Home is not available");
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Home is not present on device, return false.
            LibLog.e("Home app not available ", e);
            return false;
        }

        // Senders on Kitkat skip the receiver and permission checks.
        if (isSender && DeviceUtil.isAndroidVersion(Build.VERSION_CODES.KITKAT)) {
            LibLog.d("Home is available, device is sender and has Kitkat");
            return true;
        }

        if (isHomeIntentAvailable(context)) {
            // Home version with remote shortcut support is present.
            // Is my package allowed to access remote shortcuts and dimensions?
            boolean permission = context.checkCallingOrSelfPermission(
                    "com.velnenor.home.permission.REMOTE_CONFIGURATION")
                    == PackageManager.PERMISSION_GRANTED;
            LibLog.d("Correct Home version is installed, do we have permission? " + permission);
            return permission;
        } else {
            LibLog.d("Home isn't available, no receivers");
            return false;
        }
    }

    /**
     * Is there any Home with remote shortcuts and dimension entry point?
     *
     * @param context the application context
     * @return true if there is Home with remote shortcut support, false otherwise
     */
    public static boolean isHomeIntentAvailable(final Context context) {
        Intent intent = new Intent("com.velnenor.home.action.GET_CONFIGURATION");
        // True when at least one installed receiver handles GET_CONFIGURATION, from any package.
        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }

    /**
     * The result of if Home compare etc results in if Home transfer is allowed.
     *
     * @return {@code true} if Home transfer is allowed, otherwise {@code false}
     */
    public static boolean isHomeTransferAllowed() {
        return sIsHomeTransferAllowed;
    }

    /**
     * Check whether it's possible to check grid dimensions or not.
     *
     * @param context the application context
     * @param isSender whether the caller is a sender implementation or not.
     * @return {@code true} if Home transfer is available, otherwise {@code false}
     */
    private static boolean isHomeTransferAvailable(final Context context, final boolean isSender) {
        // Below API 19 transfer is never available.
        return DeviceUtil.isAndroidVersionOrLater(Build.VERSION_CODES.KITKAT) && isHomeAvailable(context, isSender);
    }

    /**
     * Fetches remote layout from Home.
     *
     * @param context             the application context
     * @param homeLayoutListener  the listener to get layout from Home
     * @param authority           The authority for XT transfer service.
     */
    public static void requestCurrentLayout(
            final Context context, final HomeLayoutListener homeLayoutListener,
            final String authority) {
        LibLog.d("Request current Home layout");
        // The receiver only accepts broadcasts from senders holding this package's RECEIVE_DATA
        // permission. It is registered before the request goes out so a fast reply is not missed,
        // and it unregisters itself on the first reply.
        context.registerReceiver(new HomeIntentReceiver(homeLayoutListener),
                new IntentFilter(
                        "com.velnenor.libxtadditionals.home.action.GET_HOME"),
                context.getPackageName() + ".home.permission.RECEIVE_DATA", null);

        broadcastIntent(context, authority);
    }

    /**
     * Do grid comparison between sender and receiver. Run upon completion on
     * the supplied listener.
     *
     * @param context             the application context
     * @param dimensionsFromHome      the dimensions as String from sender
     * @param listener            the preparation listener.
     * @param isSender            whether the caller is a sender implementation or not.
     * @param authority           The authority for XT transfer service.
     * @param isContent           Whether the source of the Home layout is from a cloud or device source, {@code true} if
     *                            cloud, otherwise {@code false}.
     */
    public static void doPrepareHomeTransfer(final Context context, final String dimensionsFromHome,
                                             final LibPreparationListener listener,
                                             boolean isSender, final String authority, final boolean isContent) {
        LibLog.d("Prepare Transfer of Home layout");
        // Reset first so every early exit below reports transfer as not allowed.
        sIsHomeTransferAllowed = false;
        boolean valid = isHomeTransferAvailable(context, isSender);

        // An empty or null sender dimension string ends preparation immediately.
        if (valid && !TextUtils.isEmpty(dimensionsFromHome)) {
            if (isHomeIntentAvailable(context)) {
                HomeLayoutListener homeLayoutListener = new HomeLayoutListener() {
                    @Override
                    public void onHomeReceived(JSONObject layout) {
                        boolean hasLayout = layout != null;
                        LibLog.d("Home layout received for preparation, got layout? " + hasLayout);
                        JSONObject dimensions = null;
                        try {
                            // doParseDimensions returns null for a null layout, so this does not
                            // throw when no layout arrived.
                            dimensions = doParseDimensions(layout);
                        } catch (JSONException e) {
                            LibLog.e("Error parsing dimensions ", e);
                        }
                        // Without this device's dimensions no comparison is made and the flag
                        // stays false.
                        if (!hasLayout || dimensions == null) {
                            listener.onPreparationFinished();
                            return;
                        }
                        doCompareGrids(dimensions, dimensionsFromHome,
                                listener, isContent);
                    }
                };

                requestCurrentLayout(context, homeLayoutListener, authority);
            } else {
                // Get dimensions from resources.
                JSONObject homeDimensions = getDimensionsFromResources(context);
                if (homeDimensions == null) {
                    listener.onPreparationFinished();
                    return;
                }
                doCompareGrids(homeDimensions, dimensionsFromHome, listener, isContent);
            }
        } else {
            LibLog.d("Prepare home transfer failed, Home available? " + valid);
            listener.onPreparationFinished();
        }
    }

    /**
     * Intent receiver for return data when getting grid dimensions.
     * Currently the same intent is used for both layout and dimensions.
     */
    private static class HomeIntentReceiver extends BroadcastReceiver {

        private HomeLayoutListener mListener;

        public HomeIntentReceiver(final HomeLayoutListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            LibLog.d("Received intent");
            JSONObject configuration = null;
            try {
                // The payload is parsed only when Home reports success and the action matches;
                // otherwise the listener gets null.
                if (intent != null
                        && intent.getBooleanExtra("success", false)
                        && "com.velnenor.libxtadditionals.home.action.GET_HOME"
                            .equals(intent.getAction())) {
                    String configurationString = intent.getStringExtra("configuration");
                    // A missing "configuration" extra throws JSONException, which skips the
                    // unregister call below.
                    configuration = new JSONObject(configurationString);
                }
                // Unregistering after the first reply makes the receiver one-shot, so each request
                // registers a new one.
                context.unregisterReceiver(this);
            } catch (JSONException e) {
                LibLog.e("Failed to parse Home", e);
            } catch (IllegalArgumentException e) {
                // The receiver may already be unregistered; log and continue.
                LibLog.e("Failed to unregister Home intent receiver", e);
            }
            // Reached on every path, so the listener is called once per delivered broadcast, with
            // null on failure.
            mListener.onHomeReceived(configuration);
        }
    }
}
