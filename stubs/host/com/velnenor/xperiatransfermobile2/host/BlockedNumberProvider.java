package com.velnenor.xperiatransfermobile2.host;

import android.app.role.RoleManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BlockedNumberContract;
import android.provider.BlockedNumberContract.BlockedNumbers;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in (stubs/host) for Android's blocked numbers provider
 * ({@code content://com.android.blockednumber/blocked}). As on a phone, only the default SMS app
 * or the default dialer may read or change the list; every other caller gets a
 * SecurityException. A number is kept once, with its E.164 form when it has one.
 */
public class BlockedNumberProvider extends SqliteProvider {

    /** Installs the blocked numbers provider of this phone. */
    public static void install() {
        install(BlockedNumberProvider.class, BlockedNumberContract.AUTHORITY);
    }

    @Override
    String getDatabaseName() {
        return "blockednumbers.db";
    }

    @Override
    String[] getSchema() {
        return new String[] {
            "CREATE TABLE blocked (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " original_number TEXT NOT NULL UNIQUE, e164_number TEXT)"
        };
    }

    /** Lets only the holder of the SMS or dialer role through, as the platform does. */
    private void enforceCaller() {
        RoleManager roles = getContext().getSystemService(RoleManager.class);
        if (!roles.isRoleHeld(RoleManager.ROLE_SMS) && !roles.isRoleHeld(RoleManager.ROLE_DIALER)) {
            throw new SecurityException("Caller must be system, default dialer or default SMS app");
        }
    }

    private static String select(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1
                ? and(selection, "_id = " + ContentUris.parseId(uri)) : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        enforceCaller();
        return query(uri, "blocked", projection, select(uri, selection), args, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforceCaller();
        String number = values.getAsString(BlockedNumbers.COLUMN_ORIGINAL_NUMBER);
        if (number == null || number.isEmpty()) {
            throw new IllegalArgumentException("Missing a required column original_number");
        }
        ContentValues row = new ContentValues(values);
        if (row.getAsString(BlockedNumbers.COLUMN_E164_NUMBER) == null) {
            row.put(BlockedNumbers.COLUMN_E164_NUMBER, PhoneNumberUtils.formatNumberToE164(number,
                    getContext().getResources().getConfiguration().getLocales().get(0).getCountry()));
        }
        long id = mDb.insertWithOnConflict("blocked", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(BlockedNumbers.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Blocked numbers are not updated");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        enforceCaller();
        return mDb.delete("blocked", select(uri, selection), args);
    }
}
