/*
 * Keeps calls in one SQLite table with fewer columns than the platform's, so projecting other
 * CallLog.Calls columns fails here.
 */
package com.velnenor.xperiatransfermobile2.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Stand-in (stubs/host) for Android's call log provider ({@code content://call_log/calls}):
 * the calls of this phone, newest first, in SQLite.
 */
public class CallLogProvider extends SqliteProvider {

    /** Installs the call log provider of this phone. */
    public static void install() {
        install(CallLogProvider.class, CallLog.AUTHORITY);
    }

    @Override
    String getDatabaseName() {
        return "calllog.db";
    }

    @Override
    String[] getSchema() {
        return new String[] {
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                    + " duration INTEGER, type INTEGER, new INTEGER DEFAULT 1, name TEXT,"
                    + " numbertype INTEGER, numberlabel TEXT, countryiso TEXT,"
                    + " is_read INTEGER DEFAULT 0, presentation INTEGER DEFAULT 1)"
        };
    }

    /** @return the row-id clause of calls/#, or null for the whole table */
    private static String rowClause(Uri uri) {
        // A path like calls/filter/... is read as a row id here, not a number filter.
        return uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        String row = rowClause(uri);
        return query(uri, "calls", projection, row == null ? selection : and(selection, row), args,
                sortOrder != null ? sortOrder : CallLog.Calls.DEFAULT_SORT_ORDER);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, insert(uri, "calls", values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String row = rowClause(uri);
        return mDb.update("calls", values, row == null ? selection : and(selection, row), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String row = rowClause(uri);
        return mDb.delete("calls", row == null ? selection : and(selection, row), args);
    }
}
