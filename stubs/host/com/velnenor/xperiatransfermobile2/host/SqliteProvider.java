package com.velnenor.xperiatransfermobile2.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in base (stubs/host) for the system content providers of a phone that Robolectric lacks
 * (contacts, calendar, telephony, call log, blocked numbers): an SQLite database of this phone,
 * in its data folder, with the tables and views the provider answers for. Each subclass maps its
 * URIs to tables and keeps the provider's own rules (ids, joins, derived rows); selections,
 * projections and sort orders go to SQLite as they are given.
 */
abstract class SqliteProvider extends ContentProvider {

    /**
     * The database of the last provider of each class. A new phone (test) replaces the provider;
     * the old database is closed then.
     */
    private static final Map<Class<?>, SQLiteDatabase> sOpenDatabases = new HashMap<>();

    SQLiteDatabase mDb;

    /** @return the database file name */
    abstract String getDatabaseName();

    /** @return the statements that create the tables and views */
    abstract String[] getSchema();

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), getDatabaseName(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : getSchema()) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        SQLiteDatabase old = sOpenDatabases.put(getClass(), mDb);
        if (old != null) {
            old.close();
        }
        return true;
    }

    /**
     * Registers a provider for its authorities, as the system does when the phone starts.
     *
     * @param authorities the authorities, separated by ';'
     */
    static <T extends ContentProvider> T install(Class<T> providerClass, String authorities) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authorities;
        info.exported = true;
        return Robolectric.buildContentProvider(providerClass).create(info).get();
    }

    /** Runs a batch in one transaction, so a failed operation leaves nothing behind. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        mDb.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            mDb.setTransactionSuccessful();
            return results;
        } finally {
            mDb.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Queries a table or view and lets observers of the URI see later changes. */
    Cursor query(Uri uri, String table, String[] projection, String selection, String[] args,
            String sortOrder) {
        Cursor cursor = mDb.query(table, projection, selection, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** @return the id of the new row; the provider's change is announced on uri */
    long insert(Uri uri, String table, ContentValues values) {
        long id = mDb.insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id;
    }

    /** @return the value of a single-value query, or null */
    String queryValue(String sql, Object... args) {
        String[] stringArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            stringArgs[i] = String.valueOf(args[i]);
        }
        try (Cursor cursor = mDb.rawQuery(sql, stringArgs)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Joins a selection with the row-id clause of a URI that names one row. */
    static String and(String selection, String clause) {
        return selection == null || selection.isEmpty() ? clause
                : "(" + selection + ") AND " + clause;
    }

    /** Appends arguments to the selection arguments. */
    static String[] with(String[] args, String... more) {
        if (args == null) {
            return more;
        }
        String[] all = Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }
}
