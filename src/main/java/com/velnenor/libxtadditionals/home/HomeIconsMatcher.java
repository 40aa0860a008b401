/*
 * Rewrites a home-screen icon's JSON so that it points at an installed app. If the icon's package
 * is in the installed list, the JSON is returned unchanged. Otherwise a group of interchangeable
 * packages is chosen, and the first installed member replaces the old package in the "intent"
 * string. For dialer and contacts packages the group is chosen from the activity named after
 * "component=" in the intent, and that activity is swapped as well through the two activity maps;
 * for the other groups the package name alone decides. The JSON object is changed in place, and
 * null is returned when no member of the group is installed.
 */
package com.velnenor.libxtadditionals.home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeIconsMatcher {

    /**
     * "/." marks an activity written relative to its package, and plain "/" a fully qualified
     * class name; getLaunchingActivityFromIcon cuts the component at one of them.
     */
    private static final String LAUNCHING_ACTIVITY_POSSIBLE_PREFIX_1 = "/.";
    private static final String LAUNCHING_ACTIVITY_POSSIBLE_PREFIX_2 = "/";

    private static final String CALENDAR_APP_PACKAGE_NAME_1 = "com.google.android.calendar";
    private static final String CALENDAR_APP_PACKAGE_NAME_2 = "com.velnenor.calendar";
    private static final String CALENDAR_APP_PACKAGE_NAME_3 = "com.android.calendar";

    private static final String EMAIL_APP_PACKAGE_NAME_1 = "com.android.email";
    private static final String EMAIL_APP_PACKAGE_NAME_2 = "com.velnenor.email";

    private static final String VIDEO_APP_PACKAGE_NAME_1 = "com.sony.tvsideview.videoph";
    private static final String VIDEO_APP_PACKAGE_NAME_2 = "com.sonyericsson.video";

    private static final String MESSAGING_APP_PACKAGE_NAME = "com.google.android.apps.messaging";
    private static final String CONVERSATIONS_APP_PACKAGE_NAME = "com.sonyericsson.conversations";

    private static final String DIALER_APP_PACKAGE_NAME = "com.velnenor.android.dialer";
    private static final String CONTACTS_APP_PACKAGE_NAME = "com.velnenor.android.contacts";
    private static final String SOCIALPHONEBOOK_APP_PACKAGE_NAME = "com.sonyericsson.android.socialphonebook";
    /**
     * Each activity value runs to ";end" because the extracted component text runs to the end of
     * the intent string, so a switch case matches only when the component is the last part before
     * ";end".
     */
    private static final String DIALER_APP_LAUNCH_ACTIVITY = "/com.android.dialer.app.DialtactsActivity;end";
    private static final String CONTACTS_APP_LAUNCH_ACTIVITY = "/com.android.contacts.activities.PeopleActivity;end";
    private static final String SOCIALPHONEBOOK_APP_LAUNCH_DIALER_ACTIVITY = "/.DialerEntryActivity;end";
    private static final String SOCIALPHONEBOOK_APP_LAUNCH_CONTACTS_ACTIVITY = "/.LaunchActivity;end";

    private static final String CALCULATOR_APP_PACKAGE_NAME_1 = "com.android.calculator2";
    private static final String CALCULATOR_APP_PACKAGE_NAME_2 = "com.velnenor.exactcalculator";
    private static final String CALCULATOR_APP_PACKAGE_NAME_3 = "com.google.android.calculator";

    private static final String COMPONENT = "component=";

    /**
     * The SOCIALPHONEBOOK package appears in both maps with different activities, which is why
     * findMatchingApplication picks the map by the list it matched rather than by the package.
     */
    private static final HashMap<String, String> contactsApplicationMap = new HashMap<String, String>() {{
        put(SOCIALPHONEBOOK_APP_PACKAGE_NAME, SOCIALPHONEBOOK_APP_LAUNCH_CONTACTS_ACTIVITY);
        put(CONTACTS_APP_PACKAGE_NAME, CONTACTS_APP_LAUNCH_ACTIVITY);
    }};

    private static final HashMap<String, String> dialerApplicationMap = new HashMap<String, String>() {{
        put(SOCIALPHONEBOOK_APP_PACKAGE_NAME, SOCIALPHONEBOOK_APP_LAUNCH_DIALER_ACTIVITY);
        put(DIALER_APP_PACKAGE_NAME, DIALER_APP_LAUNCH_ACTIVITY);
    }};

    /**
     * SOCIALPHONEBOOK_APP_PACKAGE_NAME is in both the dialer and the contacts list. List order
     * sets preference because the first installed candidate wins.
     */
    private static final List<String> DIALER_APPS_PACKAGES_LIST = Arrays.asList(SOCIALPHONEBOOK_APP_PACKAGE_NAME, DIALER_APP_PACKAGE_NAME);
    private static final List<String> CONTACTS_APPS_PACKAGES_LIST = Arrays.asList(SOCIALPHONEBOOK_APP_PACKAGE_NAME, CONTACTS_APP_PACKAGE_NAME);
    private static final List<String> MESSAGES_APPS_PACKAGES_LIST = Arrays.asList(CONVERSATIONS_APP_PACKAGE_NAME, MESSAGING_APP_PACKAGE_NAME);
    private static final List<String> EMAIL_APPS_PACKAGES_LIST = Arrays.asList(EMAIL_APP_PACKAGE_NAME_1, EMAIL_APP_PACKAGE_NAME_2);
    private static final List<String> CALENDAR_APPS_PACKAGES_LIST = Arrays.asList(CALENDAR_APP_PACKAGE_NAME_1, CALENDAR_APP_PACKAGE_NAME_2, CALENDAR_APP_PACKAGE_NAME_3);
    private static final List<String> VIDEO_APPS_PACKAGES_LIST = Arrays.asList(VIDEO_APP_PACKAGE_NAME_1, VIDEO_APP_PACKAGE_NAME_2);
    private static final List<String> CALCULATOR_APPS_PACKAGES_LIST = Arrays.asList(CALCULATOR_APP_PACKAGE_NAME_1, CALCULATOR_APP_PACKAGE_NAME_2, CALCULATOR_APP_PACKAGE_NAME_3);

    /**
     * Returns iconJson itself, unmodified, when propertyPackageName is already installed;
     * otherwise returns the result of findMatchingApplication, which may be null.
     */
    public static JSONObject findAvailableApplication(JSONObject iconJson, String propertyPackageName, String intent, List<String> availablePackagesList) throws JSONException {
        if (availablePackagesList.contains(propertyPackageName)) {
            return iconJson;
        } else {
            return findMatchingApplication(iconJson, intent, propertyPackageName, availablePackagesList);
        }
    }

    private static JSONObject findMatchingApplication(JSONObject iconJson, String intent, String propertyPackageName, List<String> availablePackagesList) throws JSONException {
        String newPackageName = null;
        String oldActivityName = null;
        String newActivityName = null;
        List<String> replacingApplicationsList;

        // True exactly for the three dialer and contacts packages, which take the component-based
        // lookup.
        boolean shouldUseIntentWithComponent = DIALER_APPS_PACKAGES_LIST.contains(propertyPackageName) ||
                CONTACTS_APPS_PACKAGES_LIST.contains(propertyPackageName);

        // An unknown package, or a dialer or contacts intent whose component matches none of the
        // four activities, gives an empty list, so the loop finds nothing and null is returned.
        replacingApplicationsList = getApplicationsListByType(propertyPackageName, intent, shouldUseIntentWithComponent);

        for (String newAppCandidate : replacingApplicationsList) {
            if (availablePackagesList.contains(newAppCandidate)) {
                newPackageName = newAppCandidate;
                if (shouldUseIntentWithComponent) {
                    // The == compares identity, which works because getApplicationsListByType
                    // returns the static list objects themselves. With the flag set, a non-empty
                    // list here is either CONTACTS_APPS_PACKAGES_LIST or
                    // DIALER_APPS_PACKAGES_LIST.
                    HashMap<String, String> applicationMap = replacingApplicationsList == CONTACTS_APPS_PACKAGES_LIST ? contactsApplicationMap : dialerApplicationMap;
                    // Example: an icon for CONTACTS_APP_PACKAGE_NAME whose component ends
                    // "/com.android.contacts.activities.PeopleActivity;end", with only
                    // SOCIALPHONEBOOK installed, selects the contacts list. The old activity is
                    // then CONTACTS_APP_LAUNCH_ACTIVITY and the new one is "/.LaunchActivity;end".
                    oldActivityName = applicationMap.get(propertyPackageName);
                    newActivityName = applicationMap.get(newPackageName);
                }
                break;
            }
        }

        if (newPackageName != null) {
            return replaceIntentParameters(iconJson, intent, propertyPackageName, newPackageName, oldActivityName, newActivityName);
        } else {
            return null;
        }
    }

    private static List<String> getApplicationsListByType(String propertyPackageName, String intent, boolean lookingForPhoneApp) {
        List<String> replacingApplicationsList = new ArrayList<>();
        if ((lookingForPhoneApp)) {
            String componentName = getLaunchingActivityFromIcon(intent);
            // intents without a component give no launching activity
            if (componentName != null) {
                // A switch on a null String throws NullPointerException, hence the guard above; an
                // activity that matches no case leaves the list empty.
                switch (componentName) {
                    case CONTACTS_APP_LAUNCH_ACTIVITY:
                    case SOCIALPHONEBOOK_APP_LAUNCH_CONTACTS_ACTIVITY:
                        replacingApplicationsList = CONTACTS_APPS_PACKAGES_LIST;
                        break;
                    case DIALER_APP_LAUNCH_ACTIVITY:
                    case SOCIALPHONEBOOK_APP_LAUNCH_DIALER_ACTIVITY:
                        replacingApplicationsList = DIALER_APPS_PACKAGES_LIST;
                }
            }
        } else {
            // Packages in these five lists do not overlap, so the order of the checks does not
            // change which list is returned.
            if (MESSAGES_APPS_PACKAGES_LIST.contains(propertyPackageName)) {
                replacingApplicationsList = MESSAGES_APPS_PACKAGES_LIST;
            } else {
                if (EMAIL_APPS_PACKAGES_LIST.contains(propertyPackageName)) {
                    replacingApplicationsList = EMAIL_APPS_PACKAGES_LIST;
                } else {
                    if (CALENDAR_APPS_PACKAGES_LIST.contains(propertyPackageName)) {
                        replacingApplicationsList = CALENDAR_APPS_PACKAGES_LIST;
                    } else {
                        if (VIDEO_APPS_PACKAGES_LIST.contains(propertyPackageName)) {
                            replacingApplicationsList = VIDEO_APPS_PACKAGES_LIST;
                        } else {
                            if (CALCULATOR_APPS_PACKAGES_LIST.contains(propertyPackageName)) {
                                replacingApplicationsList = CALCULATOR_APPS_PACKAGES_LIST;
                            }
                        }
                    }
                }
            }
        }
        // Either one of the shared fixed-size lists from Arrays.asList or a fresh empty list;
        // findMatchingApplication only iterates it.
        return replacingApplicationsList;
    }

    /**
     * Takes everything after "component=" starting at "/." if present, else at the first "/".
     * Example:
     * "component=com.velnenor.android.contacts/com.android.contacts.activities.PeopleActivity;end"
     * yields "/com.android.contacts.activities.PeopleActivity;end".
     */
    private static String getLaunchingActivityFromIcon(String icon) {
        String componentName = null;
        if (icon.contains(COMPONENT)) {
            String componentAppIcon = icon.substring(icon.indexOf(COMPONENT) + COMPONENT.length());
            // Example of the "/." case: "component=pkg/.DialerEntryActivity;end" keeps
            // "/.DialerEntryActivity;end". Without "/." the cut falls at the first "/".
            boolean contactsIntentType = !componentAppIcon.contains(LAUNCHING_ACTIVITY_POSSIBLE_PREFIX_1);
            componentName = componentAppIcon.substring(componentAppIcon
                            .indexOf(contactsIntentType ? LAUNCHING_ACTIVITY_POSSIBLE_PREFIX_2 : LAUNCHING_ACTIVITY_POSSIBLE_PREFIX_1)
                    , componentAppIcon.length());
        }
        return componentName;
    }

    private static JSONObject replaceIntentParameters(JSONObject iconJson, String intent, String propertyPackageName, String newPackageName, String oldActivityName, String newActivityName) throws JSONException {
        // String.replace swaps every occurrence of the old package name in the intent, not only
        // the one in the component. In the contacts example the component becomes
        // SOCIALPHONEBOOK_APP_PACKAGE_NAME followed by
        // "/com.android.contacts.activities.PeopleActivity;end", and the next step turns the tail
        // into "/.LaunchActivity;end".
        String processedIntent = intent.replace(propertyPackageName, newPackageName);
        // oldActivityName is null for the non-phone groups, so only the package is swapped there.
        processedIntent = oldActivityName != null ? processedIntent.replace(oldActivityName, newActivityName) : processedIntent;

        // The caller's iconJson is changed in place, and the same object is returned.
        iconJson.remove("intent");
        iconJson.put("intent", processedIntent);
        return iconJson;
    }

}
