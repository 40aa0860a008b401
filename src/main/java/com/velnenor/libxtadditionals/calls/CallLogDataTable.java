/*
 * Describes the "call" table and the four call log columns that the call log extractor and
 * importer use. CallLogUtil renames number and date to LibXT's address and timestamp.
 */
package com.velnenor.libxtadditionals.calls;

import com.velnenor.libxtadditionals.DataTable;

/**
 * Contains the table and column information for the CallLogProvider.
 */
public enum CallLogDataTable implements DataTable {
    CALL_LOG(
            "call",
            new String[] {
                    "number",
                    "duration",
                    "date",
                    "type",
            });

    private final String[] mColumns;
    private final String mTableName;

    CallLogDataTable(String tableName, String[] columns) {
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
