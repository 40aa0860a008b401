package com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.calendar;

import android.provider.CalendarContract.Calendars;

import com.velnenor.xperiatransfermobile2.util.DeviceManager;

/**
 * This class is a helper class when sending Calendar.
 * When sending Calendar, we're applying the following elements depending on manufacturer.
 */
public class CalendarDatabaseHelper {

    //Sony specific selection and selection args
    private static final String SONY_SELECTION =
            "(" + Calendars.ACCOUNT_NAME + " = ? OR " + Calendars.ACCOUNT_NAME + " = ? OR "
            + Calendars.ACCOUNT_NAME + " = ? OR " + Calendars.ACCOUNT_NAME + " =?"
            + " ) AND "
            + Calendars.ACCOUNT_TYPE + " = ?";
    /**
     * Order matches SONY_SELECTION: four accepted account names, then the one required account
     * type "LOCAL".
     */
    private static final String[] SONY_SELECTION_ARGS = {
        "SYNCML-ORPHANED", "SYNCML_ORPHANED", "PC Sync", "XPERIA-TRANSFER", "LOCAL"};

    //LG specific selection args
    private static final String[] LG_SELECTION_ARGS = {"Phone", "com.lge.sync"};

    //Samsung specific selection and selection args
    private static final String SAMSUNG_SELECTION =
            Calendars.ACCOUNT_TYPE + " =  ?";
    /**
     * Fills the single ACCOUNT_TYPE placeholder of SAMSUNG_SELECTION.
     */
    private static final String[] SAMSUNG_SELECTION_ARGS = {"LOCAL"};

    //Motorola specific selection args
    private static final String[] MOTOROLA_SELECTION_ARGS = {"local@phone", "LOCAL"};

    //Common selection
    private static final String COMMON_SELECTION =
            Calendars.ACCOUNT_NAME + " =  ? AND " + Calendars.ACCOUNT_TYPE + " = ?";

    /**
     * Method to get the content selection for Calendar provider.
     *
     * @return Calendar query selection.
     */
    public static String getSelection() {
        String selection;

        // Must stay in step with getSelectionArgs so the placeholder count equals the args length.
        // LG and MOTOROLA use COMMON_SELECTION with one (name, type) pair.
        switch (DeviceManager.getManufacturer()) {
            case SONY:
                selection = SONY_SELECTION;
                break;
            case SAMSUNG:
                selection = SAMSUNG_SELECTION;
                break;
            default:
                selection = COMMON_SELECTION;
                break;
        }

        return selection;
    }

    /**
     * Method to get the content selection args for Calendar provider.
     *
     * @return Calendar query selection args.
     */
    public static String[] getSelectionArgs() {
        // Stays null for manufacturers without a case.
        String[] selectionArgs = null;

        switch (DeviceManager.getManufacturer()) {
            case SONY:
                selectionArgs = SONY_SELECTION_ARGS;
                break;
            case LG:
                selectionArgs = LG_SELECTION_ARGS;
                break;
            case SAMSUNG:
                selectionArgs = SAMSUNG_SELECTION_ARGS;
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
