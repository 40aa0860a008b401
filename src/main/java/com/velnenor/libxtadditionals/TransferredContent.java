package com.velnenor.libxtadditionals;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velnenor.android.vcard.VCardEntry;
import com.velnenor.libxtadditionals.apps.Application;
import com.velnenor.libxtadditionals.apps.AppsUtil;
import com.velnenor.xperiatransfer.libxt.MergedContact;
import com.velnenor.xperiatransfer.libxt.MergedMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track on what apps and content that have been prepared, installed or
 * imported.
 */
public class TransferredContent {

    /**
     * States of apps installation.
     */
    public enum AppInstallState {
        /**
         * NOT_PROCESSED and FAILED are both reported as failed packages.
         */
        NOT_PROCESSED, INSTALLED, SKIPPED, FAILED
    }

    /** Local cache of applications to import */
    private static Map<String, AppInstallState> sAppInstallStates = new HashMap<>();

    /** Last processed contacts */
    private static List<MergedContact> sImportedContacts = new ArrayList<>();

    /** Set once a limited number of contacts has been cached */
    private static boolean sEnoughContactsStored = false;

    /** Last processed message */
    private static MergedMessage sLastImportedMessage;

    /**
     * Add applications for processing, replacing any earlier states
     *
     * @param appsToProcess the application files to process
     */
    public static void addAllApplications(List<File> appsToProcess) {
        // Previous states are dropped, so only the apps in this list are tracked afterwards.
        sAppInstallStates.clear();
        // Add the candidate apps to be imported
        for (File candidateApp : appsToProcess) {
            // Files resolving to the same package name collapse into one entry.
            String packageName = AppsUtil.extractPackageName(candidateApp.getName());
            sAppInstallStates.put(packageName, AppInstallState.NOT_PROCESSED);
        }
    }

    /**
     * Add an imported contact to local cache
     *
     * @param entryContact the imported vCard entry
     */
    public static void addImportedContact(VCardEntry entryContact) {
        // Once five contacts are cached, later entries are ignored until the cache is cleared.
        if (sEnoughContactsStored) {
            return;
        }
        MergedContact importedContact = new MergedContact();

        MergedContact.Name name = new MergedContact.Name();
        // Assumes the name data is non-null; no check is made on it.
        name.first = entryContact.getNameData().getGiven();
        name.last = entryContact.getNameData().getFamily();
        name.middle = entryContact.getNameData().getMiddle();
        name.prefix = entryContact.getNameData().getPrefix();
        name.suffix = entryContact.getNameData().getSuffix();
        importedContact.name = name;

        // Only storing one email address
        if (entryContact.getEmailList() != null && entryContact.getEmailList().size() > 0) {
            MergedContact.Email email = new MergedContact.Email();
            email.address = entryContact.getEmailList().get(0).getAddress();
            email.label = entryContact.getEmailList().get(0).getLabel();
            importedContact.emails.add(email);
        }

        // Only storing one phone number
        if (entryContact.getPhoneList() != null && entryContact.getPhoneList().size() > 0) {
            MergedContact.PhoneNumber number = new MergedContact.PhoneNumber();
            number.phoneNumber = entryContact.getPhoneList().get(0).getNumber();
            number.label = entryContact.getPhoneList().get(0).getLabel();
            importedContact.phoneNumbers.add(number);
        }

        // Only storing one photo
        if (entryContact.getPhotoList() != null && entryContact.getPhotoList().size() > 0) {
            importedContact.photoData = entryContact.getPhotoList().get(0).getBytes();
        }

        // Flag is recomputed after each add, so the cache never holds more than five entries.
        sImportedContacts.add(importedContact);
        // Stop caching once five contacts are stored
        sEnoughContactsStored = sImportedContacts.size() >= 5 ? true : false;
    }

    /**
     * Add an imported message to local cache
     *
     * @param messageText
     * @param address
     */
    public static void addImportedMessage(String messageText, String address) {
        MergedMessage importedMessage = new MergedMessage();
        // Only the latest message is kept; each call replaces the previous one.
        sLastImportedMessage = importedMessage;

        importedMessage.messageText = messageText;
        importedMessage.recipients.add(address);
    }

    /**
     * Clears all transferred contents kept, apps, contacts, messages.
     */
    public static void clearTransferredContents() {
        sAppInstallStates.clear();
        if (sImportedContacts != null) {
            sImportedContacts.clear();
        }
        sEnoughContactsStored = false;
        sLastImportedMessage = null;
    }

    /**
     * @param installState the states to count
     * @return the number of apps in any of the given states.
     */
    public static int getAppsNumberByState(AppInstallState... installState) {

        int processedApps = 0;
        // An app counts once even if its state appears more than once among the given states.
        for (Map.Entry<String, AppInstallState> entry : sAppInstallStates.entrySet()) {
            for (AppInstallState state : installState) {
                if (entry.getValue() == state) {
                    processedApps++;
                    break;
                }
            }
        }
        return processedApps;
    }

    /**
     * @return the set of package names of failed or not processed apps.
     */
    public static Set<String> getFailedApplicationPackages() {
        Set<String> failedPackages = new HashSet<>();

        for (Map.Entry<String, AppInstallState> entry : sAppInstallStates.entrySet()) {
            final String packageName = entry.getKey();
            // Same as the entry value; the lookup returns the state just read from the iteration.
            final AppInstallState state = sAppInstallStates.get(packageName);
            if (state == AppInstallState.NOT_PROCESSED || state == AppInstallState.FAILED) {
                failedPackages.add(packageName);
            }
        }
        return failedPackages;
    }

    /**
     * Returns the installed applications, sorted, and clears the app states.
     *
     * @return the list of imported applications.
     * @param context
     */
    public static List<Application> getImportedApplications(Context context) {
        List<Application> installedApps = new ArrayList<>();

        for (Map.Entry<String, AppInstallState> entry : sAppInstallStates.entrySet()) {
            if (entry.getValue() == AppInstallState.INSTALLED) {
                // Only installed apps are turned into Application objects; a package that cannot
                // be found is logged and skipped.
                try {
                    installedApps.add(new Application(context, entry.getKey()));
                } catch (PackageManager.NameNotFoundException e) {
                    LibLog.e("Error when creating Application class with package name "
                            + entry.getKey());
                }
            }
        }
        // Reading consumes the states: a second call returns an empty list until apps are added
        // again.
        sAppInstallStates.clear();

        // Order follows Application's natural ordering, not the map order, which is unspecified.
        Collections.sort(installedApps);

        return installedApps;
    }

    /**
     * Returns a limited number of imported contacts
     * @return the cached imported contacts
     */
    public static List<MergedContact> getImportedContacts() {
        // Returns the live cached list, not a copy; changes by the caller affect the cache.
        return sImportedContacts;
    }

    /**
     * Return last imported message
     * @return the last imported message, or null
     */
    public static MergedMessage getImportedMessage() {
        return sLastImportedMessage;
    }

    /**
     * Set state of a specific application
     *
     * @param packageName
     * @param installState
     */
    public static void setApplicationPackageState(String packageName, AppInstallState installState) {
        // Adds the package if absent, so states can be set for apps not added by
        // addAllApplications.
        sAppInstallStates.put(packageName, installState);
    }

}
