/*
 * Stores the host settings and the devices in two SQLite tables, settings and devices, and maps
 * their rows to Settings and Device objects by column name. The query and write methods get the
 * database from getDatabase, run one statement and close the database in a finally block or catch.
 * Device escrow bags are written as Base64 text and read back as NSData, and reading a device also
 * hands its bag to CommandCenter through the Device constructor. getSettings returns the first
 * settings row, creating an empty one when the table has none.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import com.dd.plist.NSData;
import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile2.util.SQLiteHelper;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class SettingsDB extends SQLiteHelper {

    private static final String DB_NAME = "settings.db";
    /**
     * Passed to the helper as the schema version; onUpgrade handles a version change by discarding
     * all stored data.
     */
    private static final int DB_VERSION = 17;
    private static final boolean DEBUG = false;

    /**
     * Overwritten by every getInstance call and not read anywhere in this class.
     */
    private static SettingsDB mSettingsDB;

    @SuppressWarnings("unused")
    private Context mContext;

    public static final String DB_TABLE_NAME = "settings";
    public static final String DB_TABLE_DEVICES_NAME = "devices";

    public interface Columns extends BaseColumns {

        // BaseColumn has _id
        public static final String KEY_UUID = "uuid";
        public static final String KEY_ROOT_CERT = "root_cert";
        public static final String KEY_ROOT_PRIVATE_KEY = "root_private_key";
        public static final String KEY_HOST_CERT = "host_cert";
        public static final String KEY_HOST_PRIVATE_KEY = "host_private_key";
        public static final String KEY_SYSTEM_BUID = "system_buid";

        /**
         * Leaves out _ID; the queries here pass a null projection and so get every column, _ID
         * included.
         */
        public static final String[] ALL_COLUMNS = {
                KEY_UUID,
                KEY_ROOT_CERT,
                KEY_ROOT_PRIVATE_KEY,
                KEY_HOST_CERT,
                KEY_HOST_PRIVATE_KEY,
                KEY_SYSTEM_BUID

        };
    }

    public interface ColumnsDevices extends BaseColumns {

        // BaseColumn has _id
        public static final String KEY_UUID = "uuid";
        public static final String KEY_DEVICE_PUBLIC_KEY = "device_public_key";
        public static final String KEY_BONJOUR_FULL_SERVICE_NAME = "bonjour_full_service_name";
        public static final String KEY_ESCROW_BAG = "escrow_bag";


        public static final String[] ALL_COLUMNS = {
                KEY_UUID,
                KEY_DEVICE_PUBLIC_KEY,
                KEY_BONJOUR_FULL_SERVICE_NAME,
                KEY_ESCROW_BAG,

        };
    }

    /**
     * AUTOINCREMENT ids start at 1, so a stored row never has the id NO_ID (-1).
     */
    public static final String SQL_CREATE =
            "CREATE TABLE "
                    + DB_TABLE_NAME
                    + " ("
                    + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Columns.KEY_UUID + " TEXT, "
                    + Columns.KEY_ROOT_CERT + " BLOB, "
                    + Columns.KEY_ROOT_PRIVATE_KEY + " BLOB, "
                    + Columns.KEY_HOST_CERT + " BLOB, "
                    + Columns.KEY_HOST_PRIVATE_KEY + " BLOB, "
                    + Columns.KEY_SYSTEM_BUID + " TEXT "
                    + ");";

    /**
     * The escrow bag column is TEXT because deviceToValues stores the bag as Base64 text; the
     * bonjour name column is the one findByBonjourNameDevice matches.
     */
    public static final String SQL_CREATE_DEVICES =
            "CREATE TABLE "
                    + DB_TABLE_DEVICES_NAME
                    + " ("
                    + ColumnsDevices._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ColumnsDevices.KEY_UUID + " TEXT, "
                    + ColumnsDevices.KEY_DEVICE_PUBLIC_KEY + " BLOB, "
                    + ColumnsDevices.KEY_BONJOUR_FULL_SERVICE_NAME + " TEXT,"
                    + ColumnsDevices.KEY_ESCROW_BAG + " TEXT "
                    + ");";

    public SettingsDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * Reads the first device row from the cursor; closes both the cursor and the database.
     */
    private Device createDevice(Cursor cursor, SQLiteDatabase db) {
        // Returns null when the cursor is null or has no rows; if several rows match, only the
        // first becomes a Device, and the finally block closes cursor and database on every path,
        // a thrown exception included.
        try {
            if (cursor != null) {
                int columnIndex_id = cursor.getColumnIndex(ColumnsDevices._ID);
                int columnIndexUuid = cursor.getColumnIndex(ColumnsDevices.KEY_UUID);
                int columnIndexDevPublicKey = cursor
                        .getColumnIndex(ColumnsDevices.KEY_DEVICE_PUBLIC_KEY);
                int columnIndexEscrowBag = cursor
                        .getColumnIndex(ColumnsDevices.KEY_ESCROW_BAG);

                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(columnIndex_id);
                    String uuid = cursor.getString(columnIndexUuid);

                    byte[] devicePublicKey = cursor.getBlob(columnIndexDevPublicKey);
                    NSObject escrowBag = null;
                    try {
                        // A NULL column leaves the bag null. NSData(String) decodes the text as
                        // Base64, the reverse of getBase64EncodedData in deviceToValues; a
                        // decoding IOException is logged and the device is still returned without
                        // a bag.
                        if (cursor.getString(columnIndexEscrowBag) != null) {
                            escrowBag = new NSData(cursor.getString(columnIndexEscrowBag));
                        }
                    } catch (IOException e) {
                        TransferLog.e("Failed to read escrow bag from db");
                    }

                    // The Device constructor calls setEscrowBag, so this also replaces whatever
                    // bag CommandCenter held for this uuid, with null when none was read.
                    return new Device(id, uuid, devicePublicKey, escrowBag);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    private void deviceToValues(Device device, ContentValues contentValues) {
        // Clearing first keeps stale keys out of a reused ContentValues; _ID is never put, so
        // insert lets SQLite assign it and update leaves the row's id alone.
        contentValues.clear();
        contentValues.put(ColumnsDevices.KEY_UUID, device.getUuid());
        contentValues.put(ColumnsDevices.KEY_DEVICE_PUBLIC_KEY, device.getDevicePublicKey());
        // getEscrowBag is a CommandCenter lookup; a non-null bag must be an NSData, or the cast
        // throws ClassCastException.
        if (device.getEscrowBag() == null) {
            contentValues.putNull(ColumnsDevices.KEY_ESCROW_BAG);
        } else {
            contentValues.put(ColumnsDevices.KEY_ESCROW_BAG,
                    ((NSData) device.getEscrowBag()).getBase64EncodedData());
        }
    }

    /**
     * Each call builds a fresh SettingsDB for the given context and stores it in mSettingsDB; an
     * earlier instance is not returned.
     */
    public static synchronized SettingsDB getInstance(Context context) {
        mSettingsDB = new SettingsDB(context);
        return mSettingsDB;
    }

    private void settingsToValues(Settings settings, ContentValues contentValues) {
        // Same clearing rule as deviceToValues; every Settings field is written, null ones as SQL
        // NULL, and _ID is left out.
        contentValues.clear();
        contentValues.put(Columns.KEY_UUID, settings.getUuid());
        contentValues.put(Columns.KEY_ROOT_CERT, settings.getRootCert());
        contentValues.put(Columns.KEY_ROOT_PRIVATE_KEY, settings.getRootPrivateKey());
        contentValues.put(Columns.KEY_HOST_CERT, settings.getHostCert());
        contentValues.put(Columns.KEY_HOST_PRIVATE_KEY, settings.getHostPrivateKey());
        contentValues.put(Columns.KEY_SYSTEM_BUID, settings.getSystemBuid());
    }

    public Device findByBonjourNameDevice(String name) {
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            TransferLog.i("Searching for: " + name);
            // String.valueOf turns a null name into the text "null", so a null name searches for
            // that literal. createDevice closes both the cursor and the database.
            Cursor cursor = db.query(
                    DB_TABLE_DEVICES_NAME,
                    null,
                    ColumnsDevices.KEY_BONJOUR_FULL_SERVICE_NAME + "=?",
                    new String[] {
                        String.valueOf(name)
                    },
                    null,
                    null,
                    null);
            return createDevice(cursor, db);
        } catch (SQLiteException sqle) {
            // On a SQLiteException, such as a missing table, the database is closed here and null
            // returned, so to callers an error looks the same as no match.
            if (db != null) {
                db.close();
            }
            return null;
        }
    }

    public Settings findByUuid(String uuid) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            // valueOf maps a null uuid to the text "null" rather than matching NULL columns.
            // Unlike the device lookups, a SQLiteException is not caught and reaches the caller.
            cursor = db.query(
                    DB_TABLE_NAME,
                    null,
                    Columns.KEY_UUID + "=?",
                    new String[] {
                        String.valueOf(uuid)
                    },
                    null,
                    null,
                    null);
            if (cursor == null) {
                return null;
            }

            int columnIndex_id = cursor.getColumnIndex(Columns._ID);
            int columnIndexUuid = cursor.getColumnIndex(Columns.KEY_UUID);
            int columnIndexRootCert = cursor.getColumnIndex(Columns.KEY_ROOT_CERT);
            int columnIndexRootPrivKey = cursor.getColumnIndex(Columns.KEY_ROOT_PRIVATE_KEY);
            int columnIndexHostCert = cursor.getColumnIndex(Columns.KEY_HOST_CERT);
            int columnIndexHostPrivKey = cursor.getColumnIndex(Columns.KEY_HOST_PRIVATE_KEY);
            int columnIndexSystemBuid = cursor.getColumnIndex(Columns.KEY_SYSTEM_BUID);

            // No matching row gives null; the finally block still closes cursor and database after
            // this and the other early return.
            if (!cursor.moveToFirst()) {
                return null;
            }

            int id = cursor.getInt(columnIndex_id);
            String foundUuid = cursor.getString(columnIndexUuid);
            byte[] rootCert = cursor.getBlob(columnIndexRootCert);
            byte[] rootPrivKey = cursor.getBlob(columnIndexRootPrivKey);
            byte[] hostCert = cursor.getBlob(columnIndexHostCert);
            byte[] hostPrivKey = cursor.getBlob(columnIndexHostPrivKey);
            String sysBuid = cursor.getString(columnIndexSystemBuid);
            return new Settings(id, foundUuid, rootCert, rootPrivKey, hostCert,
                    hostPrivKey, sysBuid);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    public Device findByUuidDevice(String uuid) {
        if (uuid == null) {
            return null;
        }
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            Cursor cursor = db.query(
                    DB_TABLE_DEVICES_NAME,
                    null,
                    ColumnsDevices.KEY_UUID + "=?",
                    new String[] {
                        uuid
                    },
                    null,
                    null,
                    null);
            return createDevice(cursor, db);

        } finally {
            // This close also covers an exception from query, when createDevice never runs to
            // close the database.
            if (db != null) {
                db.close();
            }
        }
    }

    public List<Settings> getAllItems() {
        List<Settings> list = new LinkedList<Settings>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            // Reads every row in the order SQLite returns, as there is no ORDER BY; an empty table
            // or null cursor yields an empty list, not null.
            cursor = db.query(DB_TABLE_NAME, null, null, null, null, null, null);
            if (cursor != null) {
                int columnIndex_id = cursor.getColumnIndex(Columns._ID);
                int columnIndexUuid = cursor.getColumnIndex(Columns.KEY_UUID);
                int columnIndexRootCert = cursor.getColumnIndex(Columns.KEY_ROOT_CERT);
                int columnIndexRootPrivKey = cursor.getColumnIndex(Columns.KEY_ROOT_PRIVATE_KEY);
                int columnIndexHostCert = cursor.getColumnIndex(Columns.KEY_HOST_CERT);
                int columnIndexHostPrivKey = cursor.getColumnIndex(Columns.KEY_HOST_PRIVATE_KEY);
                int columnIndexSystemBuid = cursor.getColumnIndex(Columns.KEY_SYSTEM_BUID);

                // A new cursor starts before the first row, so the first moveToNext lands on the
                // first row.
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(columnIndex_id);
                    String uuid = cursor.getString(columnIndexUuid);
                    byte[] rootCert = cursor.getBlob(columnIndexRootCert);
                    byte[] rootPrivKey = cursor.getBlob(columnIndexRootPrivKey);
                    byte[] hostCert = cursor.getBlob(columnIndexHostCert);
                    byte[] hostPrivKey = cursor.getBlob(columnIndexHostPrivKey);
                    String sysBuid = cursor.getString(columnIndexSystemBuid);

                    Settings settings = new Settings(id, uuid, rootCert, rootPrivKey, hostCert,
                            hostPrivKey, sysBuid);
                    list.add(settings);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return list;
    }

    public List<Device> getAllItemsDevices() {
        List<Device> list = new LinkedList<Device>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            // Same pattern as getAllItems; an empty table gives an empty list.
            cursor = db.query(DB_TABLE_DEVICES_NAME, null, null, null, null, null, null);
            if (cursor != null) {
                int columnIndex_id = cursor.getColumnIndex(ColumnsDevices._ID);
                int columnIndexUuid = cursor.getColumnIndex(ColumnsDevices.KEY_UUID);
                int columnIndexDevicePublicKey = cursor
                        .getColumnIndex(ColumnsDevices.KEY_DEVICE_PUBLIC_KEY);
                int columnIndexEscrowBag = cursor
                        .getColumnIndex(ColumnsDevices.KEY_ESCROW_BAG);


                while (cursor.moveToNext()) {
                    int id = cursor.getInt(columnIndex_id);
                    String uuid = cursor.getString(columnIndexUuid);
                    byte[] devicePublicKey = cursor.getBlob(columnIndexDevicePublicKey);
                    NSObject escrowBag = null;
                    try {
                        if (cursor.getString(columnIndexEscrowBag) != null) {
                            escrowBag = new NSData(cursor.getString(columnIndexEscrowBag));
                        }
                    } catch (IOException e) {
                        TransferLog.e("Failed to read escrow bag from db");
                    }
                    // Each constructed Device pushes its bag into CommandCenter, so listing the
                    // devices refreshes the bag held there for each of them.
                    Device device = new Device(id, uuid, devicePublicKey, escrowBag);
                    list.add(device);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return list;
    }

    public List<Device> getDevices() {
        return getAllItemsDevices();
    }

    public Settings getSettings() {
        // Example: with an empty table, a new Settings with NO_ID and all fields null is inserted
        // and given its row id, say 1, and returned still without uuid or keys; the caller fills
        // those and calls update. Once a row exists, the first listed row is returned and any
        // others are ignored.
        List<Settings> lists = getAllItems();
        Settings settings;
        if (lists.size() == 0) {
            settings = new Settings();
            insert(settings);
        } else {
            settings = lists.get(0);
        }

        return settings;
    }

    public void insert(Settings settings) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = null;

        try {
            db = getDatabase();
            settingsToValues(settings, values);
            // SQLiteDatabase.insert returns the new row id as a long, or -1 on failure; the int
            // cast keeps small ids, and a failed insert gives -1, which equals NO_ID.
            int rowId = (int) db.insert(DB_TABLE_NAME, null, values);
            // Only an object still marked NO_ID takes the new id; one that already had an id keeps
            // it even though a new row was added.
            if (settings.get_id() == Settings.NO_ID) {
                settings.set_id(rowId);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void insertDevice(Device device) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = null;

        try {
            db = getDatabase();
            deviceToValues(device, values);
            // Same id rules as insert: -1 on failure equals NO_ID, and an object that already has
            // an id keeps it.
            int rowId = (int) db.insert(DB_TABLE_DEVICES_NAME, null, values);
            if (device.get_id() == Device.NO_ID) {
                device.set_id(rowId);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Builds both tables for a new database; onUpgrade also calls this after dropping them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
        db.execSQL(SQL_CREATE_DEVICES);
    }

    /**
     * Ignores both version numbers: every upgrade drops both tables and recreates them empty,
     * losing all settings and devices.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_DEVICES_NAME);
        onCreate(db);
    }

    public void remove(Settings settings) {
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            // Deletes by _id, so a Settings still marked NO_ID matches no row; a null settings
            // throws NullPointerException, as there is no null check here, unlike removeDevice.
            db.delete(DB_TABLE_NAME, Columns._ID + " = ?",
                    new String[] {
                        String.valueOf(settings.get_id())
                    });
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void removeDevice(Device device) {
        // A null device is ignored. Deleting by _id leaves in place any escrow bag CommandCenter
        // holds for the device's uuid.
        if (device == null) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            db.delete(DB_TABLE_DEVICES_NAME, ColumnsDevices._ID + " = ?",
                    new String[] {
                        String.valueOf(device.get_id())
                    });
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void update(Settings settings) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = null;

        try {
            db = getDatabase();
            settingsToValues(settings, values);

            // Rewrites every column of the row with the object's _id; with NO_ID or a deleted row
            // nothing changes, and the count returned by update is not checked.
            db.update(DB_TABLE_NAME, values, Columns._ID + " = ?", new String[] {
                String.valueOf(settings.get_id())
            });
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void updateDevice(Device device) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = null;

        try {
            db = getDatabase();
            deviceToValues(device, values);

            // Same as update, and the escrow bag written is the one CommandCenter currently holds
            // for the device's uuid.
            db.update(DB_TABLE_DEVICES_NAME, values, ColumnsDevices._ID + " = ?", new String[] {
                String.valueOf(device.get_id())
            });
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void dump() {

    }

}
