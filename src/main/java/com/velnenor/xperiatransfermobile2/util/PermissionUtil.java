/*
 * Maps Android runtime permissions to the app's transfer features and content types, and checks
 * whether they are granted. Each SDK-dependent getter picks one of several fixed arrays through
 * DeviceManager target-SDK checks against R, S or TIRAMISU, and each check funnels into
 * isPermissionGranted, which wraps ContextCompat.checkSelfPermission. Per-content lookups come
 * from getPermissionForContent and feed both the grant checks and the flags written onto content
 * items. A static analytics list is shared state: createPermissionsForAnalytics fills it,
 * updatePermissionsAnalyticsEventLabel relabels it after the result, and sendPermissionAnalytics
 * sends and empties it, in that order.
 */
package com.velnenor.xperiatransfermobile2.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.IContentInformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionUtil {

    /**
     * Request codes run from 1000 through 1009 and are all distinct, so a result callback can tell
     * which request it answers; a new code must not reuse one of these values.
     */
    public static final int CONTENT_PERMISSION_REQUEST_CODE = 1000;
    public static final int READ_PHONE_STATE_PERMISSION_REQUEST_CODE = 1001;
    public static final int ACCESS_LOCATION_PERMISSION_REQUEST_CODE = 1002;
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1003;
    public static final int USB_CONNECTION_PERMISSION_REQUEST_CODE = 1004;
    public static final int DOWNLOAD_CONTENT_PERMISSION_REQUEST_CODE = 1005;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1006;
    public static final int ALL_PERMISSION_REQUEST_CODE = 1007;
    public static final int WIFI_CONNECTION_PERMISSION_REQUEST_CODE = 1008;
    public static final int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 1009;

    /**
     * Base set returned by getAllPermissions when the R check holds; it has no Bluetooth,
     * nearby-Wi-Fi, media or notification entries.
     */
    private static final String[] ALL_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE
    };

    @TargetApi(Build.VERSION_CODES.S)
    private static final String[] ALL_PERMISSIONS_SDK_S = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Adds NEARBY_WIFI_DEVICES, the three READ_MEDIA_* permissions and POST_NOTIFICATIONS to the S
     * set, for targets above S.
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    private static final String[] ALL_PERMISSIONS_SDK_T_HIGHER = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Set for content access returned by getContentPermissions under the R check;
     * isContentPermissionGranted needs every entry granted.
     */
    private static final String[] CONTENT_PERMISSIONS = {
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
    };

    /**
     * CONTENT_PERMISSIONS plus ACCESS_MEDIA_LOCATION.
     */
    @TargetApi(Build.VERSION_CODES.S)
    private static final String[] CONTENT_PERMISSIONS_S = {
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.ACCESS_MEDIA_LOCATION
    };

    /**
     * CONTENT_PERMISSIONS_S plus the three READ_MEDIA_* permissions.
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    private static final String[] CONTENT_PERMISSIONS_T_HIGHER = {
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
    };

    /**
     * Chosen by getUsbConnectionPermissions for the R case; isUsbConnectionPermissionGranted
     * checks this array directly only in that case and builds its own checks for the later ones.
     */
    public static final String[] USB_CONNECTION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Used on the S branch of getUsbConnectionPermissions; the grant check for that branch accepts
     * either location permission instead of requiring both.
     */
    @TargetApi(Build.VERSION_CODES.S)
    public static final String[] USB_CONNECTION_PERMISSIONS_SDK_S = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
    };

    /**
     * On the last branch the grant check tests media, Bluetooth and location, but not
     * WRITE_EXTERNAL_STORAGE from this array.
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public static final String[] USB_CONNECTION_PERMISSIONS_SDK_T_HIGHER = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
    };

    /**
     * Returned by getWifiConnectionPermissions whenever the TIRAMISU check is false, so both the R
     * and S cases get this array.
     */
    public static final String[] WIFI_CONNECTION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Request set for targets at or above TIRAMISU; the matching grant check tests media and
     * location only.
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public static final String[] WIFI_CONNECTION_PERMISSIONS_SDK_T_HIGHER = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
    };

    /**
     * Single-entry set behind getPhonePermission and READ_PHONE_STATE_PERMISSION_REQUEST_CODE.
     */
    public static final String[] READ_PHONE_PERMISSION = {
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Location request used by getAccessLocationPermission when the S check holds.
     */
    public static final String[] ACCESS_LOCATION_PERMISSION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Adds NEARBY_WIFI_DEVICES for targets past S.
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public static final String[] ACCESS_LOCATION_PERMISSION_SDK_T_HIGHER = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES
    };

    /**
     * Single-entry set behind getWriteExternalStoragePermission.
     */
    public static final String[] WRITE_EXTERNAL_STORAGE_PERMISSION = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returned by getExternalStoragePermissions and checked by isExternalStoragePermissionGranted
     * with no SDK switch.
     */
    public static final String[] EXTERNAL_STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Single-entry set behind getPostNotificationsPermission.
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public static final String[] POST_NOTIFICATIONS_PERMISSION = {
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Static, so only one batch of analytics entries exists at a time; a new
     * createPermissionsForAnalytics call drops any batch not yet sent.
     */
    private static List<PermissionGAHelper> googleAnalyticsPermissions = new ArrayList();


    /**
     * Walks each item, checks every permission its content type needs, writes selection and denial
     * flags onto the item, and returns true if any permission was granted or any item needs none;
     * an empty list returns false.
     */
    public static boolean arePermissionsAllowedAndUpdateContent(List<?
            extends IContentInformation> contentList, Context context) {
        boolean atLeastOnePermissionGranted = false;
        for (IContentInformation contentInformation : contentList) {
            String[] contentPermissions = getPermissionForContent(
                    contentInformation.getContentType());
            // Items whose type needs no permission keep their flags and count as allowed.
            if (contentPermissions.length != 0) {
                for (String permission : contentPermissions) {
                    boolean permissionIsGranted = false;
                    if (PermissionUtil.isPermissionGranted(context, permission)) {
                        permissionIsGranted = true;
                        atLeastOnePermissionGranted = true;
                    }
                    // These flags are rewritten on every pass of the inner loop, so the last
                    // permission in the array sets them. For CONTACTS with READ_CONTACTS granted
                    // and WRITE_CONTACTS denied, the item ends unselected and denied, yet the
                    // method still returns true from the READ grant.
                    contentInformation.setSelectedForTransfer(permissionIsGranted);
                    contentInformation.setPermissionDenied(!permissionIsGranted);
                }
            } else {
                atLeastOnePermissionGranted = true;
            }
        }
        return atLeastOnePermissionGranted;
    }


    /**
     * A content type with no required permissions is never reported as denied; otherwise one
     * missing permission is enough to return true.
     */
    public static boolean arePermissionsDeniedForContent(Context context, Content content) {
        String[] permissions = getPermissionForContent(content);
        if (permissions.length == 0) {
            return false;
        }

        // The length guard above matters because verifyPermissions returns false for an empty
        // array, which would turn into "denied" here.
        return !verifyPermissions(context, permissions);
    }

    /**
     * Records, for each permission about to be requested, whether a rationale would be shown and
     * whether it is already granted; calling it before the request captures the state the user
     * saw.
     */
    public static void createPermissionsForAnalytics(final Activity activity,
            final String[] permissionRequested) {
        googleAnalyticsPermissions = new ArrayList();
        for (String permission : permissionRequested) {

            // shouldShowRequestPermissionRationale returns true when the user has denied this
            // permission before without blocking further prompts, which the helper turns into the
            // "Second" category.
            boolean hasShownDialog = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission);
            googleAnalyticsPermissions
                    .add(new PermissionGAHelper(permission, hasShownDialog, isPermissionGranted(
                            activity.getBaseContext(), permission)));
        }
    }

    /**
     * The S check picks the plain location pair; for later targets NEARBY_WIFI_DEVICES is
     * requested with it.
     */
    public static String[] getAccessLocationPermission() {
        String[] permissions;
        if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.S)) {
            permissions = ACCESS_LOCATION_PERMISSION;
        } else {
            permissions = ACCESS_LOCATION_PERMISSION_SDK_T_HIGHER;
        }
        return permissions;
    }

    /**
     * Three tiers, tried in order: the R check, then the S check, then the newest set. The order
     * matters, because a target that passes the R check presumably also passes the S check.
     */
    public static String[] getAllPermissions() {
        String[] permissions;
        if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.R)) {
            permissions = ALL_PERMISSIONS;
        } else if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.S)) {
            permissions = ALL_PERMISSIONS_SDK_S;
        } else {
            permissions = ALL_PERMISSIONS_SDK_T_HIGHER;
        }
        return permissions;
    }

    /**
     * Uses the same three-tier order as getAllPermissions.
     */
    public static String[] getContentPermissions() {
        String[] permissions;
        if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.R)) {
            permissions = CONTENT_PERMISSIONS;
        } else if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.S)) {
            permissions = CONTENT_PERMISSIONS_S;
        } else {
            permissions = CONTENT_PERMISSIONS_T_HIGHER;
        }
        return permissions;
    }

    public static String[] getExternalStoragePermissions() {
        return EXTERNAL_STORAGE_PERMISSIONS;
    }

    /**
     * Passes pPermission to getPermissionGroupInfo, so it is looked up as a permission group name;
     * if it is not found, the error is logged and -1 is returned instead of a resource id.
     */
    public static int getIconIdForPermission(Context pContext, String pPermission) {
        try {
            PackageManager packageManager = pContext.getPackageManager();
            return packageManager.getPermissionGroupInfo(pPermission,
                    PackageManager.GET_META_DATA).icon;
        } catch (PackageManager.NameNotFoundException e) {
            TransferLog.e("Error getting meta data from permission.");
        }
        return -1;
    }

    /**
     * Keeps input order, so ["A","B","C"] with B granted gives ["A","C"]; an all-granted input
     * gives an empty array.
     */
    public static String[] getNotGrantedPermissions(Context context, String[] permissions) {
        List<String> notGrantedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                notGrantedPermissions.add(permission);
            }
        }
        return notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);
    }

    /**
     * permissions and grantResults are parallel arrays, as delivered to a permission result
     * callback; grantResults shorter than permissions throws ArrayIndexOutOfBoundsException.
     */
    public static String[] getNotGrantedPermissionsFromResult(String[] permissions, int[] grantResults) {
        List<String> notGrantedPermissions = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            // Only PERMISSION_DENIED is collected; any other result value is treated as granted.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                notGrantedPermissions.add(permissions[i]);
            }
        }

        return notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);
    }

    /**
     * Builds a fresh array on each call, so callers may modify the result. A null content throws
     * NullPointerException at the switch, and types not listed get an empty array, meaning nothing
     * is needed.
     */
    public static String[] getPermissionForContent(Content pContent) {
        switch (pContent) {
            case CONTACTS:
            case EMAIL_ACCOUNTS:
                return new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                };
            case CALENDAR:
                return new String[]{
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR
                };
            case PHOTOS:
            case MUSIC:
            case VIDEO:
            case DOCUMENTS:
                // Media types need legacy storage access when the S check holds, and the three
                // granular READ_MEDIA_* permissions otherwise, whatever the specific media type.
                if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.S)) {
                    return new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                }
                return new String[]{
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                };
            case CALL_LOG:
                return new String[]{
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.WRITE_CALL_LOG
                };
            case CONVERSATIONS:
                return new String[]{
                        Manifest.permission.READ_SMS
                };
            // This combined type asks only for the read side of contacts and call log.
            case CONTACTS_AND_CALL_LOG:
                return new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_CALL_LOG
                };
            default:
                return new String[0];
        }
    }

    public static String[] getPhonePermission() {
        return READ_PHONE_PERMISSION;
    }

    public static String[] getPostNotificationsPermission() {
        return POST_NOTIFICATIONS_PERMISSION;
    }

    /**
     * A HashSet removes duplicates: CONTACTS plus EMAIL_ACCOUNTS yields READ_CONTACTS and
     * WRITE_CONTACTS once each. The output order is not defined, and an empty list yields an empty
     * array.
     */
    public static String[] getRequiredPermissionForContentList(List<? extends IContentInformation> contentList) {

        Set<String> contentPermissions = new HashSet<>();

        for (IContentInformation contentInformation : contentList) {
            String[] permissions = getPermissionForContent(
                    contentInformation.getContentType());

            for (String permission : permissions) {
                contentPermissions.add(permission);
            }
        }
        return contentPermissions.toArray(new String[contentPermissions.size()]);
    }

    /**
     * Same three-tier R, S, newer choice as getAllPermissions.
     */
    public static String[] getUsbConnectionPermissions() {
        if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.R)) {
            return USB_CONNECTION_PERMISSIONS;
        } else if (DeviceManager.isTargetSdkOrLower(Build.VERSION_CODES.S)) {
            return USB_CONNECTION_PERMISSIONS_SDK_S;
        } else {
            return USB_CONNECTION_PERMISSIONS_SDK_T_HIGHER;
        }
    }

    /**
     * Switches on isTargetSdkOrHigher(TIRAMISU) rather than the R/S checks used elsewhere.
     */
    public static String[] getWifiConnectionPermissions() {
        return DeviceManager.isTargetSdkOrHigher(
                        Build.VERSION_CODES.TIRAMISU) ? WIFI_CONNECTION_PERMISSIONS_SDK_T_HIGHER
                : WIFI_CONNECTION_PERMISSIONS;
    }

    public static String[] getWriteExternalStoragePermission() {
        return WRITE_EXTERNAL_STORAGE_PERMISSION;
    }

    public static boolean isAccessFineLocationPermissionGranted(Context pContext) {
        return isPermissionGranted(pContext, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Needs every entry of the SDK-specific content set, including ACCESS_MEDIA_LOCATION from S
     * onward.
     */
    public static boolean isContentPermissionGranted(Context context) {
        return verifyPermissions(context, getContentPermissions());
    }

    public static boolean isExternalStoragePermissionGranted(Context context) {
        return verifyPermissions(context, EXTERNAL_STORAGE_PERMISSIONS);
    }

    /**
     * Either coarse or fine location is enough here.
     */
    public static boolean isLocationPermissionGranted(Context context) {
        return isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Reports true on SDK levels at or below ICE_CREAM_SANDWICH_MR1 without asking the system;
     * otherwise asks ContextCompat for this app's grant state.
     */
    public static boolean isPermissionGranted(Context pContext, String pPermission) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return true;
        }
        int selfPermission = ContextCompat.checkSelfPermission(pContext, pPermission);
        return selfPermission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPhonePermissionGranted(Context pContext) {
        return isPermissionGranted(pContext, android.Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The first branch needs all of the R array. The S branch needs storage, both Bluetooth
     * permissions and either location permission. The last branch needs the three READ_MEDIA_*
     * permissions, both Bluetooth permissions and either location permission.
     */
    public static boolean isUsbConnectionPermissionGranted(Context context) {
        if (DeviceManager.isTargetSdkOrLower(android.os.Build.VERSION_CODES.R)) {
            return verifyPermissions(context, getUsbConnectionPermissions());
        } else if (DeviceManager.isTargetSdkOrLower(android.os.Build.VERSION_CODES.S)) {
            return isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && isPermissionGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
                    && isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN)
                    && isLocationPermissionGranted(context);
        } else {
            return isPermissionGranted(context, Manifest.permission.READ_MEDIA_AUDIO)
                    && isPermissionGranted(context, Manifest.permission.READ_MEDIA_IMAGES)
                    && isPermissionGranted(context, Manifest.permission.READ_MEDIA_VIDEO)
                    && isPermissionGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
                    && isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN)
                    && isLocationPermissionGranted(context);
        }
    }

    /**
     * The first branch needs every entry of getWifiConnectionPermissions. The S branch needs
     * storage and either location permission. The last branch needs the three READ_MEDIA_*
     * permissions and either location permission, and does not test NEARBY_WIFI_DEVICES.
     */
    public static boolean isWifiConnectionPermissionGranted(Context context) {
        if (DeviceManager.isTargetSdkOrLower(android.os.Build.VERSION_CODES.R)) {
            return verifyPermissions(context, getWifiConnectionPermissions());
        } else if (DeviceManager.isTargetSdkOrLower(android.os.Build.VERSION_CODES.S)) {
            return isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && isLocationPermissionGranted(context);
        } else {
            return isPermissionGranted(context, Manifest.permission.READ_MEDIA_AUDIO)
                    && isPermissionGranted(context, Manifest.permission.READ_MEDIA_IMAGES)
                    && isPermissionGranted(context, Manifest.permission.READ_MEDIA_VIDEO)
                    && isLocationPermissionGranted(context);
        }
    }

    public static boolean isWriteExternalStoragePermissionGranted(Context pContext) {
        return isPermissionGranted(pContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Sends one event per recorded permission, using category, permission name and granted/denied
     * label, only when analytics is enabled. The list is cleared in every case, so a batch is
     * discarded when analytics is off.
     */
    public static void sendPermissionAnalytics() {
        if (Analytics.isEnabled()) {
            for (PermissionGAHelper pg : googleAnalyticsPermissions) {
                Analytics.getInstance()
                        .sendEvent(pg.getCategoryLabel(), pg.getPermission(), pg.getEventLabel());
            }
        }
        googleAnalyticsPermissions.clear();
    }

    /**
     * Sets only the denied flag and leaves selection alone, unlike
     * arePermissionsAllowedAndUpdateContent.
     */
    public static void setContentPermissions(final Context context, final List<ContentInformation> contentList) {
        for (ContentInformation info : contentList) {
            info.setPermissionDenied(arePermissionsDeniedForContent(context, info.getContentType()));
        }
    }

    /**
     * Meant to run after the request result arrives, so labels reflect the user's answer while
     * each category keeps the pre-request rationale state.
     */
    public static void updatePermissionsAnalyticsEventLabel(Context context) {
        for (PermissionGAHelper permission : googleAnalyticsPermissions) {
            permission.setEventLabel(isPermissionGranted(context, permission.getPermission()));
        }
    }

    /**
     * All entries must be granted. An empty array returns false, except on the old SDK levels,
     * where the early return gives true before the length check.
     */
    public static boolean verifyPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return true;
        }
        if (permissions.length < 1) {
            return false;
        }
        for (String permission : permissions) {
            if (isPermissionGranted(context, permission) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks results from a request callback; an empty array, which Android delivers when a
     * request is interrupted, counts as not granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return true;
        }
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accessors for the request-code constants above, each returning its fixed value.
     */
    public static int getAccessLocationPermissionRequestCode() {
        return PermissionUtil.ACCESS_LOCATION_PERMISSION_REQUEST_CODE;
    }

    public static int getAllPermissionRequestCode() {
        return PermissionUtil.ALL_PERMISSION_REQUEST_CODE;
    }

    public static int getContentPermissionRequestCode() {
        return PermissionUtil.CONTENT_PERMISSION_REQUEST_CODE;
    }

    public static int getExternalStorageRequestCode() {
        return PermissionUtil.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE;
    }

    public static int getPhonePermissionRequestCode() {
        return PermissionUtil.READ_PHONE_STATE_PERMISSION_REQUEST_CODE;
    }

    public static int getPostNotificationsRequestCode() {
        return PermissionUtil.POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE;
    }

    public static int getUsbConnectionPermissionRequestCode() {
        return PermissionUtil.USB_CONNECTION_PERMISSION_REQUEST_CODE;
    }

    public static int getWifiConnectionPermissionRequestCode() {
        return PermissionUtil.WIFI_CONNECTION_PERMISSION_REQUEST_CODE;
    }

    public static int getWriteExternalStorageRequestCode() {
        return PermissionUtil.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE;
    }

    /**
     * Holds one requested permission's analytics data: a category fixed at creation from the
     * rationale state, and a granted/denied label that can be refreshed later.
     */
    private static class PermissionGAHelper {
        private final String permission;
        private final String categoryLabel;
        private String eventLabel;


        /**
         * isSecondRequest comes from the rationale flag, so true maps to "PermissionRequest:
         * Second" and false to "PermissionRequest: First".
         */
        public PermissionGAHelper(final String permission,
                final boolean isSecondRequest, final boolean granted) {
            this.permission = permission;
            this.categoryLabel =
                    isSecondRequest ? "PermissionRequest: Second" : "PermissionRequest: First";
            this.eventLabel = granted ? "granted" : "denied";
        }

        public String getCategoryLabel() {
            return categoryLabel;
        }

        public String getEventLabel() {
            return eventLabel;
        }

        public String getPermission() {
            return permission;
        }

        /**
         * Uses the same two label strings as the constructor, so relabeling after a result stays
         * consistent with the initial label.
         */
        public void setEventLabel(boolean granted) {
            this.eventLabel = granted ? "granted" : "denied";
        }
    }
}
