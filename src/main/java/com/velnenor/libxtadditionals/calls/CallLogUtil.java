package com.velnenor.libxtadditionals.calls;

import android.net.Uri;
import android.provider.CallLog;

import com.velnenor.libxtadditionals.DataRow;

/**
 * Provides functionalities for Call Log transfer.
 */
public class CallLogUtil {

    /**
     * The provider stores duration in seconds and LibXT in milliseconds, so durations are
     * multiplied or divided by this factor.
     */
    private static final int LIBXT_DURATION_CONVERSION_RATE = 1000;
    private static final int DEFAULT_DURATION_VALUE = 0;

    private static final String LIBXT_COLUMN_NUMBER = "address";
    private static final String LIBXT_COLUMN_DATE = "timestamp";

    /**
     * A missing type on extraction falls through the switch to the default branch, which writes
     * "incoming".
     */
    private static final int DEFAULT_TYPE_VALUE = 0;

    private static final String LIBXT_CALL_TYPE_INCOMING = "incoming";
    private static final String LIBXT_CALL_TYPE_OUTGOING = "outgoing";
    private static final String LIBXT_CALL_TYPE_MISSED = "missed";
    private static final String LIBXT_CALL_TYPE_VOICE_MAIL = "voicemail";
    private static final String LIBXT_CALL_TYPE_REJECTED = "rejected";
    private static final String LIBXT_CALL_TYPE_BLOCKED = "blocked";

    public static final String CALL_LOG_FILE_NAME = "call_log.xml";

    /**
     * Prevents instantiation. Since this is a utility class, all methods should be public static.
     */
    private CallLogUtil() {
    }

    /**
     * Retrieves URI of data table for current Call Log provider.
     *
     * @param tableName Table name of Call Log.
     * @return URI containing table name.
     */
    public static Uri getCallLogUriForTable(String tableName) {
        // The table name is ignored; every call log table maps to CallLog.Calls.CONTENT_URI.
        return CallLog.Calls.CONTENT_URI;
    }

    /**
     * Prepares the data row for extraction.
     *
     * @param row DataRow to be modified.
     * @return Modified DataRow.
     */
    public static DataRow prepareForExtraction(DataRow row) {
        //for number, LibXT uses "address" instead of "number".
        renameColumnName(row, CallLog.Calls.NUMBER, LIBXT_COLUMN_NUMBER);

        //libXT uses "timestamp" instead of "date".
        renameColumnName(row, CallLog.Calls.DATE, LIBXT_COLUMN_DATE);

        //Duration is represented in seconds in the CallLog Provider,
        //while it is measured in milliseconds in LibXT.
        String duration = row.get(CallLog.Calls.DURATION);
        int durationValue;
        // A missing duration is written as 0 milliseconds instead of being left out.
        if (duration == null) {
            durationValue = DEFAULT_DURATION_VALUE;
        } else {
            // A non-numeric duration throws NumberFormatException, and values above about 2147483
            // seconds overflow the int product.
            durationValue = Integer.parseInt(duration);
        }
        // Example: 75 seconds becomes "75000".
        duration = String.valueOf(durationValue * LIBXT_DURATION_CONVERSION_RATE);
        row.put(CallLog.Calls.DURATION, duration);

        //Type values are different for CallLog Provider and LibXT.
        String type = row.get(CallLog.Calls.TYPE);
        int typeInteger;
        if (type == null) {
            typeInteger = DEFAULT_TYPE_VALUE;
        } else {
            // A non-numeric type throws NumberFormatException.
            typeInteger = Integer.parseInt(type);
        }
        switch (typeInteger) {
            case CallLog.Calls.OUTGOING_TYPE:
                type = LIBXT_CALL_TYPE_OUTGOING;
                break;
            case CallLog.Calls.MISSED_TYPE:
                type = LIBXT_CALL_TYPE_MISSED;
                break;
            case CallLog.Calls.VOICEMAIL_TYPE:
                type = LIBXT_CALL_TYPE_VOICE_MAIL;
                break;
            case CallLog.Calls.REJECTED_TYPE:
                type = LIBXT_CALL_TYPE_REJECTED;
                break;
            case CallLog.Calls.BLOCKED_TYPE:
                type = LIBXT_CALL_TYPE_BLOCKED;
                break;
            case CallLog.Calls.INCOMING_TYPE:
            // Incoming calls and every unknown type code are exported as "incoming".
            default:
                type = LIBXT_CALL_TYPE_INCOMING;
                break;
        }
        row.put(CallLog.Calls.TYPE, type);

        return row;
    }

    /**
     * Prepares the data row for import.
     *
     * @param row DataRow to be modified.
     * @return Modified DataRow.
     */
    public static DataRow prepareForImport(DataRow row) {
        //In LibXT, number column is represented by the word "address" instead of "number".
        renameColumnName(row, LIBXT_COLUMN_NUMBER, CallLog.Calls.NUMBER);

        //In LibXT, date column is represented by the word "timestamp" instead of "date".
        renameColumnName(row, LIBXT_COLUMN_DATE, CallLog.Calls.DATE);

        //Duration is represented in seconds in the CallLog Provider,
        //while it is measured in milliseconds in LibXT.
        String duration = row.get(CallLog.Calls.DURATION);
        // A missing duration makes parseInt throw, unlike extraction, which falls back to 0.
        int durationValue = Integer.parseInt(duration);
        // Integer division drops the remainder, for example 75999 milliseconds becomes 75 seconds.
        duration = String.valueOf(durationValue / LIBXT_DURATION_CONVERSION_RATE);
        row.put(CallLog.Calls.DURATION, duration);

        //Type values are different for CallLog Provider and LibXT.
        String type = row.get(CallLog.Calls.TYPE);
        int typeInteger;

        // Switching on a null type throws NullPointerException.
        switch (type) {
            case LIBXT_CALL_TYPE_INCOMING:
                typeInteger = CallLog.Calls.INCOMING_TYPE;
                break;
            case LIBXT_CALL_TYPE_OUTGOING:
                typeInteger = CallLog.Calls.OUTGOING_TYPE;
                break;
            case LIBXT_CALL_TYPE_MISSED:
                typeInteger = CallLog.Calls.MISSED_TYPE;
                break;
            case LIBXT_CALL_TYPE_VOICE_MAIL:
                typeInteger = CallLog.Calls.VOICEMAIL_TYPE;
                break;
            case LIBXT_CALL_TYPE_REJECTED:
                typeInteger = CallLog.Calls.REJECTED_TYPE;
                break;
            case LIBXT_CALL_TYPE_BLOCKED:
                typeInteger = CallLog.Calls.BLOCKED_TYPE;
                break;
            // Any unrecognised type string is imported as an incoming call.
            default:
                typeInteger = CallLog.Calls.INCOMING_TYPE;
                break;
        }
        type = String.valueOf(typeInteger);
        row.put(CallLog.Calls.TYPE, type);

        return row;
    }

    /**
     * Renames the value of a key to another in a specific DataRow.
     *
     * @param row      The DataRow where the renaming must happen.
     * @param oldName  Old name of the key.
     * @param newName  New name of the key.
     */
    public static void renameColumnName(DataRow row,
                                        String oldName, String newName) {
        // If oldName is absent, newName is set to null rather than left untouched; an existing
        // newName is overwritten.
        row.put(newName, row.get(oldName));
        row.remove(oldName);
    }
}
