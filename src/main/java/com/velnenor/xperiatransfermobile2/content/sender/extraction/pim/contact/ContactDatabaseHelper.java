package com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.contact;

import android.provider.ContactsContract.RawContacts;

import com.velnenor.xperiatransfermobile2.util.DeviceManager;

/**
 * This class is a helper class when sending Contacts.
 * When sending contacts, we're applying various filter depending on manufacturer.
 */
public class ContactDatabaseHelper {
    private static final String NOT_DELETED = RawContacts.DELETED + " = 0 ";

    private static final String ACCOUNT_NAME = RawContacts.ACCOUNT_NAME + " = ?";
    private static final String ACCOUNT_TYPE = RawContacts.ACCOUNT_TYPE + " =  ?";
    /**
     * This is a SQL fragment, not an args array; each use adds two placeholders,
     * account name first, then account type.
     */
    private static final String ACCOUNT_SELECTION = "(" + ACCOUNT_NAME + " AND " + ACCOUNT_TYPE + ")";

    /**
     * Keeps non-deleted raw contacts that match either of two name/type pairs or have no account
     * at all, so it takes four args in order: name1, type1, name2, type2.
     */
    private static final String SELECTION = NOT_DELETED
            + " AND ("
            + ACCOUNT_SELECTION + " OR "
            + ACCOUNT_SELECTION + " OR "
            + "(" + RawContacts.ACCOUNT_NAME + " IS NULL AND "
            + RawContacts.ACCOUNT_TYPE + " IS NULL ))";

    // Huawei
    private static final String HUAWEI_SELECTION = NOT_DELETED
            + " AND "
            + ACCOUNT_SELECTION;

    /**
     * One (name, type) pair, filling the two placeholders of HUAWEI_SELECTION.
     */
    private static final String[] HUAWEI_SELECTION_ARGS = {
        "Phone", "com.android.huawei.phone"
    };

    // Samsung
    private static final String SAMSUNG_SELECTION = NOT_DELETED
            + " AND (("
            + ACCOUNT_SELECTION + " OR "
            + ACCOUNT_SELECTION + ") OR "
            + "(" + RawContacts.ACCOUNT_NAME + " IS NULL AND "
            + RawContacts.ACCOUNT_TYPE + " IS NULL ))";

    /**
     * Consumed in pairs as (name, type) for the two ACCOUNT_SELECTION fragments, so order matters:
     * ("vnd.sec.contact.phone", "vnd.sec.contact.phone") then ("PHONE", "com.android.localphone").
     */
    private static final String[] SAMSUNG_SELECTION_ARGS = {
        "vnd.sec.contact.phone", "vnd.sec.contact.phone", "PHONE", "com.android.localphone"
    };

    // Sony
    private static final String[] SONY_SELECTION_ARGS = {
        "Phone contacts", "com.sonyericsson.localcontacts", "Phone", "Local Phone Account"
    };

    // HTC
    private static final String[] HTC_SELECTION_ARGS = {
        "pcsc", "com.htc.android.pcsc"
    };

    //LG
    private static final String LG_SELECTION =
            NOT_DELETED
            + " AND ("
            + "(" + ACCOUNT_SELECTION + " OR " + ACCOUNT_SELECTION + ")"
            + " OR (" + RawContacts.ACCOUNT_NAME + " IS NULL "
            + "AND " + RawContacts.ACCOUNT_TYPE + " IS NULL )"
            + ")";

    /**
     * Pairs in order: ("Phone", "com.lge.sync") and ("LG PC Suite", "com.mobileleader.sync"),
     * matching the two fragments in LG_SELECTION.
     */
    private static final String[] LG_SELECTION_ARGS = {
        "Phone", "com.lge.sync", "LG PC Suite", "com.mobileleader.sync"
    };

    // Motorola
    private static final String[] MOTOROLA_SELECTION_ARGS = {
        "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE"
    };
    /**
     * The single placeholder is matched against ACCOUNT_TYPE only. Contacts with both account name
     * and type null are also kept.
     */
    private static final String MOTOROLA_SELECTION = NOT_DELETED
            + " AND ("
            + "(" + RawContacts.ACCOUNT_NAME + " IS NULL AND "
            + RawContacts.ACCOUNT_TYPE + " IS NULL ) OR "
            + RawContacts.ACCOUNT_TYPE + " =  ?)";


    /**
     * Method to get the content selection for Contact provider.
     *
     * @return Contacts query selection.
     */
    public static String getSelection() {
        String selection;
        // Must pick a selection whose placeholder count equals the length of the array
        // getSelectionArgs returns for the same manufacturer. SONY and HTC fall through to the
        // default SELECTION.
        switch (DeviceManager.getManufacturer()) {
            case HUAWEI:
                selection = HUAWEI_SELECTION;
                break;
            case SAMSUNG:
                selection = SAMSUNG_SELECTION;
                break;
            case LG:
                selection = LG_SELECTION;
                break;
            case MOTOROLA:
                selection = MOTOROLA_SELECTION;
                break;
            default:
                selection = SELECTION;
                break;
        }
        return selection;
    }

    /**
     * Method to get the content selection args for Contact provider.
     *
     * @return Contacts query selection args.
     */
    public static String[] getSelectionArgs() {
        // Stays null for manufacturers without a case.
        String[] selectionArgs = null;
        switch (DeviceManager.getManufacturer()) {
            case HUAWEI:
                selectionArgs = HUAWEI_SELECTION_ARGS;
                break;
            case SAMSUNG:
                selectionArgs = SAMSUNG_SELECTION_ARGS;
                break;
            case SONY:
                selectionArgs = SONY_SELECTION_ARGS;
                break;
            case HTC:
                selectionArgs = HTC_SELECTION_ARGS;
                break;
            case LG:
                selectionArgs = LG_SELECTION_ARGS;
                break;
            case MOTOROLA:
                selectionArgs = MOTOROLA_SELECTION_ARGS;
                break;
            default:
                break;
        }
        return selectionArgs;
    }
}
