package com.velnenor.libxtadditionals.home;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
* SQLiteOpenHelper implementation for the shortcut icon database.
*/
public class ShortcutIconDbOpenHelper extends SQLiteOpenHelper {
    /**
     * Icon blob table.
     */
    public static final String ICON_TABLE = "icons";

    /**
     * Content URI path pattern for a single icon row, where "#" matches a numeric id.
     */
    public static final String ICON_TABLE_ID = ICON_TABLE + "/#";

    /**
     * Icon column.
     */
    public static final String ICON_COLUMN = "icon";

    /**
     * SQL for creating the main icon table.
     */
    private static final String SQL_CREATE_MAIN = "CREATE TABLE " + ICON_TABLE + " ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ICON_COLUMN + " BLOB DEFAULT NULL);";

    /**
     * SQL for dropping the main icon table.
     */
    private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + ICON_TABLE;

    /**
     * Database version.
     */
    private static final int DB_VERSION = 1;

    /**
     * The name of the database we create in this code.
     */
    private static final String DB_NAME = "xperia_transfer_shortcut_icons.db";

    /**
     * Constructor
     *
     * @param context Application context
     */
    public ShortcutIconDbOpenHelper(Context context) {
        // Raising DB_VERSION triggers onUpgrade, which currently changes nothing, so a schema
        // change also needs migration steps.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Drops the icons table.
     *
     * @param db The database to work with
     */
    public void dropIconsTable(final SQLiteDatabase db) {
        // IF EXISTS lets this run on a database where the table is already gone; rows are lost and
        // the table is not recreated.
        db.execSQL(SQL_DROP_TABLE);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_MAIN);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

}
