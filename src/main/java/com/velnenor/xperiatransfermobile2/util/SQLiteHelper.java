package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Locale;

/**
 * A helper class to manage database creation and version management.
 * <p>
 * You create a subclass implementing {@link #onCreate}, {@link #onUpgrade} and
 * optionally {@link #onOpen}, and this class takes care of opening the database
 * if it exists, creating it if it does not, and upgrading it as necessary.
 * Transactions are used to make sure the database is always in a sensible state.
 * </p>
 */
public abstract class SQLiteHelper {

    /**
     * Not read by any of the code here.
     */
    private static final boolean DEBUG = false;

    /** The context. */
    private final Context mContext;

    /** The mName. */
    private final String mName;

    /** The factory. */
    private final SQLiteDatabase.CursorFactory mFactory;

    /** The new version. */
    private final int mNewVersion;

    /** The error handler. */
    private final DatabaseErrorHandler mErrorHandler;

    /** The database. */
    private SQLiteDatabase mDatabase;

    /** The is initializing. */
    private boolean mIsInitializing;

    /**
     * Create a helper object to create, open, and/or manage a database.
     *
     * @param context Context to use to open or create the database.
     * @param name The name of the database file.
     * @param factory An optional factory class that is called to instantiate a cursor
     * when query is called, or null for default.
     * @param version The database version number. Must be 1 or higher.
     */
    public SQLiteHelper(final Context context, final String name,
            final SQLiteDatabase.CursorFactory factory, final int version) {
        this(context, name, factory, version, null);
    }

    /**
     * Create a helper object to create, open, and/or manage a database.
     *
     * @param context Context to use to open or create the database.
     * @param name The name of the database file.
     * @param factory An optional factory class that is called to instantiate a cursor
     * when query is called, or null for default.
     * @param version The database version number. Must be 1 or higher.
     * @param errorHandler The handler used when database corruption is detected, or null.
     */
    public SQLiteHelper(final Context context, final String name,
            final SQLiteDatabase.CursorFactory factory, final int version,
            final DatabaseErrorHandler errorHandler) {

        // Zero is reserved as the version of a newly created database, so a helper version below 1
        // could never trigger onCreate.
        if (version < 1)
            throw new IllegalArgumentException("Version must be >= 1, was " + version);

        this.mContext = context;
        this.mName = name;
        this.mFactory = factory;
        this.mNewVersion = version;
        this.mErrorHandler = errorHandler;
    }

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     *
     * @param db The database.
     */
    public abstract void onCreate(SQLiteDatabase db);

    /**
     * Called when the database needs to be upgraded. The implementation
     * should use this method to drop tables, add tables, or do anything else it
     * needs to upgrade to the new schema version.
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Called when the database needs to be downgraded. This is strictly similar to
     * {@link #onUpgrade} method, but is called whenever current version is newer than requested one.
     * However, this method is not abstract, so it is not mandatory for a customer to
     * implement it. If not overridden, default implementation will reject downgrade and
     * throws SQLiteException
     * <p>
     * This method executes within a transaction.  If an exception is thrown, all changes
     * will automatically be rolled back.
     * </p>
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        throw new SQLiteException("Can't downgrade database from version "
                + oldVersion + " to " + newVersion);
    }

    /**
     * Called when the database has been opened.  The implementation
     * should check {@link SQLiteDatabase#isReadOnly} before updating the
     * database.
     * <p>
     * This method will only be called after the database has been successfully
     * opened and configured.
     * </p><p>
     * This method is called before it is returned to the caller.
     * </p>
     *
     * @param db The database.
     */
    public void onOpen(final SQLiteDatabase db) {
    }

    /**
     * Called before the database is returned to the caller.
     * This is called before {@link #onCreate}, {@link #onUpgrade}, {@link #onDowngrade},
     * or {@link #onOpen}.
     * <p>
     * This method should only call methods that configure the parameters of the database
     * connection, such as {@link SQLiteDatabase#enableWriteAheadLogging}
     * {@link SQLiteDatabase#setForeignKeyConstraintsEnabled},
     * {@link SQLiteDatabase#setLocale},
     * {@link SQLiteDatabase#setMaximumSize},
     * or executing PRAGMA statements.
     * </p>
     *
     * @param db The database.
     */
    public void onConfigure(final SQLiteDatabase db) {
        //Empty method, because it's ok not to implement  this callback.
    }

    /**
     * Called after the database has been closed by {@link #close}.
     */
    public void onClose() {
    }

    /**
     * Close any open database object.
     */
    public synchronized void close() {
        // Closing while getDatabase is still running would leave the callbacks holding a closed
        // database.
        if (mIsInitializing) {
            throw new IllegalStateException("Closed during initialization");
        }

        // onClose runs even when nothing was open, so it must tolerate being called with no
        // database.
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
        }
        onClose();
    }

    /**
     * Create and/or open a database. The database is created, upgraded or
     * downgraded as needed before it is returned.
     *
     * @return a database object valid until {@link #close} is called.
     * @throws SQLiteException if the database cannot be opened or its version changed
     */
    public SQLiteDatabase getDatabase() {
        // The whole open, create and upgrade sequence is serialized on this helper, which also
        // guards close.
        synchronized (this) {
            if (mDatabase != null) {
                if (mDatabase.isOpen()) {
                    // Database is already opened.  Return it.
                    return mDatabase;
                }
                // The database is not open.  Maybe it got closed behind everyones' back.
                // Anyway, reset the slot.
                mDatabase = null;
            }

            // Always null at this point; it stays null if opening throws, so the finally block has
            // nothing to close.
            SQLiteDatabase db = mDatabase;

            // A callback such as onCreate calling getDatabase would re-enter here on the same
            // thread, since the monitor is reentrant, so the flag is what stops it.
            if (mIsInitializing) {
                throw new IllegalStateException("getDatabase called recursively");
            }
            try {
                mIsInitializing = true;
                String path = mContext.getDatabasePath(mName).getPath();
                db = mContext.openOrCreateDatabase(path, Context.MODE_PRIVATE, mFactory, mErrorHandler);

                // Pinning the locale to US keeps collation and case rules independent of the
                // device language.
                db.setLocale(Locale.US);

                // Configuration happens before the version is read, so settings like write-ahead
                // logging apply to the create or upgrade work too.
                onConfigure(db);

                final int version = db.getVersion();
                if (version != mNewVersion) {
                    // A read-only handle can be returned unchanged when versions already match,
                    // but a schema change needs writes.
                    if (db.isReadOnly()) {
                        throw new SQLiteException("Can't upgrade read-only database from version " +
                                db.getVersion() + " to " + mNewVersion + ": " + mName);
                    }

                    // Creation or migration and the version bump commit together; if a callback
                    // throws, the stored version stays old and the next open retries.
                    db.beginTransaction();
                    try {
                        // A stored version of 0 means the file was just created.
                        if (version == 0) {
                            onCreate(db);
                        } else {
                            if (version > mNewVersion) {
                                onDowngrade(db, version, mNewVersion);
                            } else {
                                onUpgrade(db, version, mNewVersion);
                            }
                        }
                        // Setting the version inside the transaction keeps it from ever claiming a
                        // schema that was rolled back.
                        db.setVersion(mNewVersion);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                onOpen(db);
                // Assigned only after every callback succeeds; that assignment is what the finally
                // block checks.
                mDatabase = db;

            } finally {
                mIsInitializing = false;
                // Any database opened but not stored, because a later step threw, is closed here
                // rather than leaked.
                if (db != null && db != mDatabase) {
                    db.close();
                }
            }
            return db;
        }
    }
}
