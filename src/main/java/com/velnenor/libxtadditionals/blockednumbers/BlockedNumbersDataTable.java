/*
 * Describes the one blocked-numbers table, "blocked", and its two columns, original_number and
 * e164_number. The blocked-numbers extractor and importer read these through the DataTable
 * interface.
 */
package com.velnenor.libxtadditionals.blockednumbers;

import com.velnenor.libxtadditionals.DataTable;

/**
 * Contains the table and column information for the BlockedNumbersProvider.
 */
public enum BlockedNumbersDataTable implements DataTable {
    BLOCKED(
            "blocked",
            new String[] {
                    "original_number",
                    "e164_number",
            });

    private final String[] mColumns;
    private final String mTableName;

    /**
     * Each constant keeps the given array as it is, so its order is the column order that callers
     * see.
     */
    BlockedNumbersDataTable(String tableName, String[] columns) {
        mTableName = tableName;
        mColumns = columns;
    }

    @Override
    public String[] getColumns() {
        return mColumns;
    }

    @Override
    public String getTableName() {
        return mTableName;
    }
}
