package com.velnenor.libxtadditionals;

/**
 * General interface describing common methods between tables.
 */
public interface DataTable {

    /**
     * This method will return the name of the corresponding table.
     *
     * @return The table name
     */
    String getTableName();

    /**
     * This method will return an array containing all the columns of the table.
     *
     * @return A array of strings representing the table columns
     */
    String[] getColumns();

}
