/*
 * Names two tables and their columns: APPLICATION pairs "application_table" with 12 columns
 * starting with BaseColumns._ID, and FOLDER pairs "folders_table" with 6 columns starting with
 * "folder_id".
 */
package com.velnenor.libxtadditionals.home;

import android.provider.BaseColumns;

public enum HomeDatabase {

    APPLICATION("application_table", new String[] {
            BaseColumns._ID, "page_index", "page_position", "name", "package_name", "intent",
            "page_view", "cellx", "celly", "spanx", "spany", "item_type"
    }),

    FOLDER("folders_table", new String[] {
            "folder_id", "page_index", "page_position", "name", "package_name", "intent"
    });

    private String[] mColumns;
    private String mTableName;

    private HomeDatabase(String tableName, String[] columns) {
        mTableName = tableName;
        mColumns = columns;
    }

    /**
     * Returns the enum's own array, so a caller that writes into it changes the columns seen by
     * every later caller.
     */
    public String[] getColumns() {
        return mColumns;
    }

    public String getTableName() {
        return mTableName;
    }
}
