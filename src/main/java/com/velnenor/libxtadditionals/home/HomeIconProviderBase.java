/*
 * Serves single rows of an "icons" table through query and turns inserted icon bytes into a Uri.
 * delete and update change nothing and return 0, and getType returns null. query returns rows only
 * after a pattern mapping to ICONS_ID has been added to sUriMatcher, which is created with no
 * patterns.
 */
package com.velnenor.libxtadditionals.home;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

public class HomeIconProviderBase extends ContentProvider {
    protected static final int ICONS = 1;
    protected static final int ICONS_ID = 2;
    protected static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private ShortcutIconDbOpenHelper mOpenHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Get the icon as byte array:
        byte[] iconBytes = (byte[]) values.get("icon");

        // Encode image data to base64 string
        String base64Image = Base64.encodeToString(iconBytes, Base64.DEFAULT);
        // Nothing is written to the database: the Base64 text of the "icon" bytes becomes the path
        // of the returned Uri, and Base64.DEFAULT output contains line breaks.
        return new Uri.Builder().appendEncodedPath(base64Image).build();
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database itself is opened by the first matching query.
        mOpenHelper = new ShortcutIconDbOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (sUriMatcher.match(uri) == ICONS_ID) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();

            String where = "_id = ?";
            String tableName = "icons";
            // Path segment 1 is taken as the row id. For example, path "icons/7" gives the
            // segments "icons" and "7", so "7" is bound to the "_id = ?" placeholder.
            String[] whereArgs = {uri.getPathSegments().get(1)};

            // The caller's selection and selectionArgs are ignored; only projection and sortOrder
            // pass through.
            return db.query(tableName, projection, where, whereArgs, null, null, sortOrder);
        } else {
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
