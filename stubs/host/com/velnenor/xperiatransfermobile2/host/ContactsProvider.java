package com.velnenor.xperiatransfermobile2.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import com.velnenor.android.vcard.VCardComposer;
import com.velnenor.android.vcard.VCardConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in (stubs/host) for Android's contacts provider ({@code content://com.android.contacts}):
 * raw contacts and their data rows in SQLite, each raw contact joined into a contact of its own
 * (its display name, lookup key, photo and whether it has a phone number follow its data), the
 * data and raw-contact-entity views, the contact photo, and a contact's vCard composed from its
 * rows as the platform serves it under contacts/as_vcard.
 */
public class ContactsProvider extends SqliteProvider {

    /** Installs the contacts provider of this phone. */
    public static void install() {
        install(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    private static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final int CONTACT_VCARD = 4;
    private static final int RAW_CONTACTS = 5;
    private static final int RAW_CONTACT = 6;
    private static final int DATA = 7;
    private static final int DATA_ROW = 8;
    private static final int PHONES = 9;
    private static final int EMAILS = 10;
    private static final int POSTALS = 11;
    private static final int RAW_CONTACT_ENTITIES = 12;
    private static final int RAW_CONTACT_DISPLAY_PHOTO = 13;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(AUTHORITY, "contacts", CONTACTS);
        sMatcher.addURI(AUTHORITY, "contacts/#", CONTACT);
        sMatcher.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        sMatcher.addURI(AUTHORITY, "contacts/as_vcard/*", CONTACT_VCARD);
        sMatcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        sMatcher.addURI(AUTHORITY, "raw_contacts/#/display_photo", RAW_CONTACT_DISPLAY_PHOTO);
        sMatcher.addURI(AUTHORITY, "data", DATA);
        sMatcher.addURI(AUTHORITY, "data/#", DATA_ROW);
        sMatcher.addURI(AUTHORITY, "data/phones", PHONES);
        sMatcher.addURI(AUTHORITY, "data/emails", EMAILS);
        sMatcher.addURI(AUTHORITY, "data/postals", POSTALS);
        sMatcher.addURI(AUTHORITY, "raw_contact_entities", RAW_CONTACT_ENTITIES);
    }

    private static final String DATA_COLUMNS = "data1, data2, data3, data4, data5, data6, data7,"
            + " data8, data9, data10, data11, data12, data13, data14, data15";

    @Override
    String getDatabaseName() {
        return "contacts2.db";
    }

    @Override
    String[] getSchema() {
        // view_data joins only contact_id, account, display name and lookup; the platform's data
        // view also gives columns such as starred, photo_id and has_phone_number, and naming those
        // fails here.
        return new String[] {
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                    + " display_name TEXT, starred INTEGER NOT NULL DEFAULT 0, photo_id INTEGER,"
                    + " has_phone_number INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " account_name TEXT, account_type TEXT, sourceid TEXT,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
                    + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                    + " is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0,"
                    + " data_version INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
                    + " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT,"
                    + " data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15,"
                    + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)",
            "CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                    + " raw_contacts.account_name AS account_name,"
                    + " raw_contacts.account_type AS account_type,"
                    + " contacts.display_name AS display_name, contacts.lookup AS lookup"
                    + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                    + " JOIN contacts ON raw_contacts.contact_id = contacts._id",
            "CREATE VIEW view_raw_contact_entities AS SELECT raw_contacts._id AS _id,"
                    + " raw_contacts.contact_id AS contact_id, raw_contacts.deleted AS deleted,"
                    + " raw_contacts.account_name AS account_name,"
                    + " raw_contacts.account_type AS account_type, raw_contacts.starred AS starred,"
                    + " data._id AS data_id, data.mimetype AS mimetype, data.is_primary AS is_primary,"
                    + " data.is_super_primary AS is_super_primary, " + DATA_COLUMNS
                    + " FROM raw_contacts LEFT JOIN data ON data.raw_contact_id = raw_contacts._id"
        };
    }

    private static int match(Uri uri) {
        int code = sMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        switch (match(uri)) {
            case CONTACTS:
                return query(uri, "contacts", projection, selection, args, sortOrder);
            case CONTACT:
                return query(uri, "contacts", projection, and(selection, idClause(uri)), args,
                        sortOrder);
            case CONTACT_PHOTO:
                return mDb.query("view_data", projection, "mimetype = ? AND contact_id = ?",
                        new String[] {Photo.CONTENT_ITEM_TYPE, uri.getPathSegments().get(1)},
                        null, null, "is_super_primary DESC", "1");
            case RAW_CONTACTS:
                return query(uri, "raw_contacts", projection, selection, args, sortOrder);
            case RAW_CONTACT:
                return query(uri, "raw_contacts", projection, and(selection, idClause(uri)), args,
                        sortOrder);
            case DATA:
                return query(uri, "view_data", projection, selection, args, sortOrder);
            case DATA_ROW:
                return query(uri, "view_data", projection, and(selection, idClause(uri)), args,
                        sortOrder);
            case PHONES:
                return queryKind(uri, Phone.CONTENT_ITEM_TYPE, projection, selection, args, sortOrder);
            case EMAILS:
                return queryKind(uri, Email.CONTENT_ITEM_TYPE, projection, selection, args, sortOrder);
            case POSTALS:
                return queryKind(uri, StructuredPostal.CONTENT_ITEM_TYPE, projection, selection,
                        args, sortOrder);
            case RAW_CONTACT_ENTITIES:
                return query(uri, "view_raw_contact_entities", projection, selection, args,
                        sortOrder);
            default:
                throw new IllegalArgumentException("Cannot query " + uri);
        }
    }

    private Cursor queryKind(Uri uri, String mimeType, String[] projection, String selection,
            String[] args, String sortOrder) {
        return query(uri, "view_data", projection, and(selection, "mimetype = ?"),
                with(args, mimeType), sortOrder);
    }

    private static String idClause(Uri uri) {
        return "_id = " + ContentUris.parseId(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (match(uri)) {
            case RAW_CONTACTS: {
                long rawContactId = insert(uri, "raw_contacts", values);
                ContentValues contact = new ContentValues();
                // The lookup key is "r" plus the raw contact id, a form of this stub's own, unlike
                // the keys the platform builds.
                contact.put(Contacts.LOOKUP_KEY, "r" + rawContactId);
                if (values.getAsInteger(RawContacts.STARRED) != null) {
                    contact.put(Contacts.STARRED, values.getAsInteger(RawContacts.STARRED));
                }
                long contactId = mDb.insertOrThrow("contacts", null, contact);
                mDb.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?",
                        new Object[] {contactId, rawContactId});
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
            }
            case DATA: {
                Long rawContactId = values.getAsLong(Data.RAW_CONTACT_ID);
                if (rawContactId == null || values.getAsString(Data.MIMETYPE) == null) {
                    throw new IllegalArgumentException("Data rows need raw_contact_id and mimetype");
                }
                long id = insert(uri, "data", values);
                updateContactOf(rawContactId);
                return ContentUris.withAppendedId(Data.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int code = match(uri);
        String table = code == RAW_CONTACTS || code == RAW_CONTACT ? "raw_contacts" : "data";
        String where = code == RAW_CONTACT || code == DATA_ROW ? and(selection, idClause(uri))
                : selection;
        // Contacts URIs throw here, while the platform lets a caller update some contact columns,
        // such as starred.
        if (code != RAW_CONTACTS && code != RAW_CONTACT && code != DATA && code != DATA_ROW) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        // Rows change only as given: version is not raised and dirty is not set, which the
        // platform does for an update that does not come from a sync adapter.
        int count = mDb.update(table, values, where, args);
        updateAllContacts();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int code = match(uri);
        String where = code == RAW_CONTACT || code == DATA_ROW ? and(selection, idClause(uri))
                : selection;
        Object[] bindArgs = args != null ? args : new Object[0];
        int count;
        // Raw contacts and their data are removed at once here; for a caller that is not a sync
        // adapter, the platform only sets deleted to 1 and keeps the rows. Deleting through
        // contacts URIs throws here but works on the platform.
        if (code == RAW_CONTACTS || code == RAW_CONTACT) {
            String rawContacts = "SELECT _id FROM raw_contacts" + (where != null ? " WHERE " + where : "");
            mDb.execSQL("DELETE FROM data WHERE raw_contact_id IN (" + rawContacts + ")", bindArgs);
            count = mDb.delete("raw_contacts", where, args);
            mDb.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
        } else if (code == DATA || code == DATA_ROW) {
            count = mDb.delete("data", "_id IN (SELECT _id FROM view_data"
                    + (where != null ? " WHERE " + where : "") + ")", args);
        } else {
            throw new IllegalArgumentException("Cannot delete " + uri);
        }
        updateAllContacts();
        return count;
    }

    private void updateAllContacts() {
        try (Cursor rawContacts = mDb.rawQuery("SELECT _id FROM raw_contacts", null)) {
            while (rawContacts.moveToNext()) {
                updateContactOf(rawContacts.getLong(0));
            }
        }
    }

    /**
     * Derives the contact of a raw contact from its data: the display name (the name's display
     * name, else its given and family name, else the first e-mail or phone number), the photo and
     * whether it has a phone number.
     */
    private void updateContactOf(long rawContactId) {
        String name = queryValue("SELECT COALESCE(data1, TRIM(COALESCE(data2, '') || ' '"
                + " || COALESCE(data3, ''))) FROM data WHERE raw_contact_id = ? AND mimetype = ?",
                rawContactId, StructuredName.CONTENT_ITEM_TYPE);
        if (name == null || name.isEmpty()) {
            // Ordering by mimetype puts e-mail ahead of phone number, and nicknames and
            // organizations are not used; the platform prefers organization, nickname, then phone
            // number over e-mail.
            name = queryValue("SELECT data1 FROM data WHERE raw_contact_id = ? AND mimetype IN"
                    + " (?, ?) ORDER BY mimetype", rawContactId, Email.CONTENT_ITEM_TYPE,
                    Phone.CONTENT_ITEM_TYPE);
        }
        String photoId = queryValue("SELECT _id FROM data WHERE raw_contact_id = ? AND mimetype = ?"
                + " ORDER BY is_super_primary DESC", rawContactId, Photo.CONTENT_ITEM_TYPE);
        String hasPhone = queryValue("SELECT COUNT(*) > 0 FROM data WHERE raw_contact_id = ?"
                + " AND mimetype = ?", rawContactId, Phone.CONTENT_ITEM_TYPE);
        mDb.execSQL("UPDATE contacts SET display_name = ?, photo_id = ?, has_phone_number = ?"
                + " WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                new Object[] {name, photoId, hasPhone, rawContactId});
    }

    /**
     * Serves a contact's vCard (contacts/as_vcard/LOOKUP), composed from its data rows, and takes
     * a raw contact's display photo (raw_contacts/#/display_photo, written).
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        int code = sMatcher.match(uri);
        if (code == RAW_CONTACT_DISPLAY_PHOTO && mode.contains("w")) {
            return writePhoto(Long.parseLong(uri.getPathSegments().get(1)));
        }
        // Reading raw_contacts/#/display_photo throws here, though the platform serves it for
        // reading.
        if (code != CONTACT_VCARD) {
            throw new FileNotFoundException("No file at " + uri);
        }
        String contactId = queryValue("SELECT _id FROM contacts WHERE lookup = ?",
                uri.getLastPathSegment());
        if (contactId == null) {
            throw new FileNotFoundException("No contact " + uri.getLastPathSegment());
        }
        VCardComposer composer = new VCardComposer(getContext(), VCardConfig.VCARD_TYPE_DEFAULT,
                "UTF-8");
        StringBuilder vCard = new StringBuilder();
        if (composer.init(Contacts.CONTENT_URI, new String[] {Contacts._ID}, "_id = ?",
                new String[] {contactId}, null, RawContactsEntity.CONTENT_URI)) {
            while (!composer.isAfterLast()) {
                vCard.append(composer.createOneEntry());
            }
        }
        composer.terminate();
        File file = new File(getContext().getCacheDir(), "contact-" + contactId + ".vcf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(vCard.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    /**
     * A file for the raw contact's display photo: once the writer closes it, its bytes become the
     * raw contact's photo row (replacing the one it had), as the contacts provider does.
     */
    private AssetFileDescriptor writePhoto(long rawContactId) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), "photo-" + rawContactId);
        ParcelFileDescriptor.OnCloseListener onClose = error -> {
            try {
                mDb.delete("data", "raw_contact_id = ? AND mimetype = ?",
                        new String[] {String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE});
                ContentValues photo = new ContentValues();
                photo.put(Data.RAW_CONTACT_ID, rawContactId);
                photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                // The bytes go into the row as written; the platform scales the picture, keeps a
                // thumbnail in data15 and stores the full one apart, giving the row a photo file
                // id.
                photo.put(Photo.PHOTO, Files.readAllBytes(file.toPath()));
                mDb.insertOrThrow("data", null, photo);
                updateContactOf(rawContactId);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        };
        try {
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE,
                    new Handler(Looper.getMainLooper()), onClose), 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }
}
