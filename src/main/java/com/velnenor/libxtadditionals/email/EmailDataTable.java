/*
 * Defines five Email provider tables as DataTable constants. Each constant pairs a table name from
 * Constants with the ordered column names transferred for it, and callers read both through
 * getColumns and getTableName.
 */
package com.velnenor.libxtadditionals.email;

import com.velnenor.libxtadditionals.Constants;
import com.velnenor.libxtadditionals.DataTable;

/**
 * The tables of the Email provider that are transferred, with their columns. The table name is
 * both the provider path segment and the XML row tag.
 */
public enum EmailDataTable implements DataTable {

    /**
     * Every table's column list starts with _ID, followed by that table's own columns.
     */
    ACCOUNT(Constants.TABLE_ACCOUNT, new String[] {
            Constants._ID,
            Constants.DISPLAY_NAME,
            Constants.EMAIL_ADDRESS,
            Constants.SYNC_LOOKBACK,
            Constants.SYNC_INTERVAL,
            Constants.CALENDAR_SYNC_LOOKBACK,
            Constants.HOST_AUTH_KEY_RECEIVE,
            Constants.HOST_AUTH_KEY_SEND,
            Constants.FLAGS,
            Constants.SENDER_NAME,
            Constants.RINGTONE_URI,
            Constants.SIGNATURE
    }),

    HOST_AUTH(Constants.TABLE_HOST_AUTH, new String[] {
            Constants._ID,
            Constants.PROTOCOL,
            Constants.ADDRESS,
            Constants.PORT,
            Constants.FLAGS,
            Constants.LOGIN,
            Constants.PASSWORD,
            Constants.DOMAIN,
            Constants.CERT_ALIAS
    }),

    QUICK_RESPONSE(Constants.TABLE_QUICK_RESPONSE, new String[] {
            Constants._ID,
            Constants.QUICK_RESPONSE,
            Constants.ACCOUNT_KEY
    }),

    /**
     * SYNCINTERVAL is a separate constant from the SYNC_INTERVAL listed for ACCOUNT, so the two
     * tables may name that column differently.
     */
    SYNC_SCHEDULE(Constants.TABLE_SYNC_SCHEDULE, new String[] {
            Constants._ID,
            Constants.ACCOUNT_KEY,
            Constants.DAY_OF_WEEK,
            Constants.IS_PEAK_TIME,
            Constants.PEAK_TIME_START,
            Constants.PEAK_TIME_END,
            Constants.SYNCINTERVAL,
            Constants.OFF_SYNC_INTERVAL
    }),

    AUTO_SYNC(Constants.TABLE_AUTO_SYNC, new String[] {
            Constants._ID,
            Constants.ACCOUNT_KEY,
            Constants.FLAGS
    });

    private final String mTableName;
    /**
     * The order of this array is the column order callers see from getColumns.
     */
    private final String[] mColumns;

    EmailDataTable(final String tableName, final String[] columns) {
        mTableName = tableName;
        mColumns = columns;
    }

    @Override
    public String[] getColumns() {
        // Returns the array given to the constructor itself, so any change to its elements is seen
        // by every later caller of this constant.
        return mColumns;
    }

    @Override
    public String getTableName() {
        return mTableName;
    }
}
