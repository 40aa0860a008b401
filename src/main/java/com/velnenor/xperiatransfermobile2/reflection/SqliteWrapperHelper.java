/*
 * Calls the hidden SqliteWrapper's delete, insert, query and update by reflection, passing the
 * arguments straight through. Each method looks up the class by name, resolves the method by its
 * exact parameter types, invokes it with the class as target, as for a static call, and casts the
 * result. A missing class becomes an IllegalArgumentException, and reflective errors, which arrive
 * as IllegalArgumentException, are logged with the method name and rethrown. No state is kept
 * between calls, so the methods can be called in any order.
 */
package com.velnenor.xperiatransfermobile2.reflection;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.libxtadditionals.reflection.ReflectionHelper;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.lang.reflect.Method;

public class SqliteWrapperHelper extends ReflectionHelper {

    private static final String DELETE = "delete";
    private static final String INSERT = "insert";
    private static final String QUERY = "query";
    private static final String UPDATE = "update";

    private SqliteWrapperHelper() {
        //Should never be instantiated.
    }

    public static int delete(Context context, ContentResolver resolver, Uri uri, String where,
            String[] selectionArgs) {
        int result = -1;
        try {
            // The class and method are looked up again on every call rather than cached.
            Class sqliteWrapperClass = Class.forName("android.database.sqlite.SqliteWrapper");
            Method method = getMethod(sqliteWrapperClass, DELETE, new Class[] {
                    Context.class,
                    ContentResolver.class,
                    Uri.class,
                    String.class,
                    String[].class
            });
            // The boxed Integer from the wrapped delete is unboxed into the int result.
            result = (Integer)invokeMethod(method, sqliteWrapperClass, context, resolver, uri,
                    where, selectionArgs);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error accessing method: " + DELETE, e);
            throw e;
        }
        return result;
    }

    public static Uri insert(Context context, ContentResolver resolver, Uri uri,
            ContentValues values) {
        Uri result = null;
        try {
            Class sqliteWrapperClass = Class.forName("android.database.sqlite.SqliteWrapper");
            // insert takes no selection, only the target Uri and the values to add.
            Method method = getMethod(sqliteWrapperClass, INSERT, new Class[] {
                    Context.class,
                    ContentResolver.class,
                    Uri.class,
                    ContentValues.class
            });
            result = (Uri)invokeMethod(method, sqliteWrapperClass, context, resolver, uri, values);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error accessing method: " + INSERT, e);
            throw e;
        }
        return result;
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        try {
            Class sqliteWrapperClass = Class.forName("android.database.sqlite.SqliteWrapper");
            // The parameter classes must match the target's signature in order and type; String[]
            // and String alternate here for projection, selection, selection arguments and sort
            // order.
            Method method = getMethod(sqliteWrapperClass, QUERY, new Class[] {
                    Context.class,
                    ContentResolver.class,
                    Uri.class,
                    String[].class,
                    String.class,
                    String[].class,
                    String.class
            });
            // The returned Cursor is handed to the caller, who then owns it and must close it.
            result = (Cursor)invokeMethod(method, sqliteWrapperClass, context, resolver, uri,
                    projection, selection, selectionArgs, sortOrder);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error accessing method: " + QUERY, e);
            throw e;
        }
        return result;
    }

    public static int update(Context context, ContentResolver resolver, Uri uri,
            ContentValues values, String where, String[] selectionArgs) {
        int result = -1;
        try {
            Class sqliteWrapperClass = Class.forName("android.database.sqlite.SqliteWrapper");
            // Parameter order differs from delete: the ContentValues come before the where clause
            // and its arguments.
            Method method = getMethod(sqliteWrapperClass, UPDATE, new Class[] {
                    Context.class,
                    ContentResolver.class,
                    Uri.class,
                    ContentValues.class,
                    String.class,
                    String[].class
            });
            result = (Integer)invokeMethod(method, sqliteWrapperClass, context, resolver, uri,
                    values, where, selectionArgs);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error accessing method: " + UPDATE, e);
            throw e;
        }
        return result;
    }
}
