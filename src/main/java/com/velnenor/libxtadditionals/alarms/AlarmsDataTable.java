/*
 * Describes the one alarm table that is exported and imported. It gives the table name, "alarm",
 * and the column names copied for each alarm row, both exposed through the DataTable interface.
 */
package com.velnenor.libxtadditionals.alarms;

import com.velnenor.libxtadditionals.DataTable;

public enum AlarmsDataTable implements DataTable {

    /**
     * The table name is also the last path segment of the provider URI, because AlarmsUtil appends
     * it to the alarm provider base.
     */
    ALARMS(
            "alarm",
            new String [] {
                "_id",
                "hour",
                "minutes",
                "daysofweek",
                "alarmtime",
                "enabled",
                "vibrate",
                "message",
                "alert",
                "volume",
                "snoozetime",
                "mute",
                "volumesetting",
                "silentmode",
                "keybehaviour",
                "autosilenttime",
                "smartintervalminutes",
                "smartenabled",
                "deleteafteruse",
                "increasingvolume",
                "status",
                "alerttype"
            }
    );

    private final String mTableName;
    private final String[] mColumns;

    private AlarmsDataTable(final String tableName, final String[] columns) {
        mTableName = tableName;
        mColumns = columns;
    }

    @Override
    public String[] getColumns() {
        // Returns the array without copying it, so every caller shares the instance held by the
        // enum constant.
        return mColumns;
    }

    @Override
    public String getTableName() {
        return mTableName;
    }

}
