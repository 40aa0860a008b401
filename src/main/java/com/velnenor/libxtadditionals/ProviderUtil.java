/*
 * Opens a full-table cursor on a content provider, logging SQLite or argument errors and returning
 * null instead, and probes access by opening then closing one; a SecurityException from the query
 * counts as inaccessible.
 */
package com.velnenor.libxtadditionals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

/**
 * Utility provider class for generic tasks.
 */
public class ProviderUtil {

    public static final int NON_EXISTING_COLUMN = -1;

    public static Cursor getTableCursor(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Null projection and selection fetch every row and column; the caller owns the
            // returned cursor, which may be null, and must close it.
            cursor = cr.query(uri, null, null, null, null);
        } catch (SQLiteException | IllegalArgumentException exception) {
            LibLog.e("Error querying db", exception);
        }
        return cursor;
    }

    public static boolean isProviderAccessible(Context context, Uri uri) {
        try {
            Cursor cursor = ProviderUtil.getTableCursor(context, uri);
            if (cursor != null) {
                cursor.close();
                return true;
            }
        } catch (SecurityException e) {
            // getTableCursor does not catch SecurityException, so a denied permission ends up
            // here.
            return false;
        }
        return false;
    }

}
