/*
 * Each construction reads the description, lets every "key=value" argument override or add a
 * device value, and builds the whole storage into a new temporary folder, so unlike a real phone
 * nothing the phone holds lasts from one run to the next.
 */
package com.velnenor.xperiatransfermobile2.standin.iphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in iPhone (stubs/host): what the phone is and holds, built from a description
 * (stubs/host/iphone/iphone.json, explained in the README) into the phone's own storage, a
 * folder of its own, in the formats iOS 12 keeps them in: AddressBook.sqlitedb, sms.db,
 * Calendar.sqlitedb and CallHistory.storedata under Library, photos and videos under Media/DCIM,
 * the music library (MediaLibrary.sqlitedb and the song files under Media/iTunes_Control) and
 * each app's container with its Documents. {@link #backupFiles} lists what a backup holds, by
 * domain and relative path.
 */
final class IPhoneContent {
    /** Seconds from 1970 to 2001-01-01, where Apple's clocks start. */
    static final long APPLE_EPOCH = 978307200L;

    private final JSONObject mRoot;
    private final JSONObject mDevice;
    /** The folder of the description; media files are taken from its media folder. */
    final File dir;
    /** The phone's storage: Library, Media and the app containers. */
    final File root;

    IPhoneContent(Context context, File description, String... deviceValues) throws IOException {
        dir = description.getParentFile();
        try {
            mRoot = new JSONObject(new String(Files.readAllBytes(description.toPath()),
                    StandardCharsets.UTF_8));
            mDevice = mRoot.getJSONObject("device");
            for (String value : deviceValues) {
                int equals = value.indexOf('=');
                mDevice.put(value.substring(0, equals), value.substring(equals + 1));
            }
            root = Files.createTempDirectory("iphone").toFile();
            build();
        } catch (JSONException e) {
            throw new IOException("Bad description " + description, e);
        }
    }

    String value(String key) {
        return mDevice.optString(key, null);
    }

    int majorVersion() {
        String version = value("ProductVersion");
        return Integer.parseInt(version.substring(0, version.indexOf('.')));
    }

    /** The USB serial number is the UDID without its dash. */
    String serial() {
        return value("UniqueDeviceID").replace("-", "");
    }

    /** lockdownd's values by domain; "" is the main domain. */
    NSDictionary lockdownDomains() {
        NSDictionary main = new NSDictionary();
        for (Iterator<String> keys = mDevice.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (Character.isUpperCase(key.charAt(0))) {
                // Every description key that begins with a capital letter becomes a string value
                // here, even where real lockdownd reports a boolean or a number.
                main.put(key, mDevice.optString(key));
            }
        }
        NSDictionary domains = new NSDictionary();
        domains.put("", main);
        NSDictionary itunes = new NSDictionary();
        itunes.put("SupportsAirTraffic", true);
        itunes.put("SyncDataClasses", NSObject.fromJavaObject(new String[] {
                "Contacts", "Calendars", "Bookmarks", "Mail Accounts", "Notes"}));
        domains.put("com.apple.mobile.iTunes", itunes);
        NSDictionary wireless = new NSDictionary();
        wireless.put("SupportsWifiSyncing", true);
        wireless.put("BonjourFullServiceName", "a4:83:e7:00:00:01@fe80::a683:e7ff:fe00:1"
                + "._apple-mobdev2._tcp.local.");
        domains.put("com.apple.mobile.wireless_lockdown", wireless);
        NSDictionary tethered = new NSDictionary();
        for (String dataClass : new String[] {"com.apple.Contacts", "com.apple.Calendars"}) {
            NSDictionary state = new NSDictionary();
            state.put("DisableTethered", false);
            state.put("SyncingOS", "");
            tethered.put(dataClass, state);
        }
        domains.put("com.apple.mobile.tethered_sync", tethered);
        NSDictionary backup = new NSDictionary();
        backup.put("WillEncrypt", !backupPassword().isEmpty());
        domains.put("com.apple.mobile.backup", backup);
        return domains;
    }

    String backupPassword() {
        String password = value("backupPassword");
        return password == null ? "" : password;
    }

    /** A service lockdownd may start, or null if the phone has none by that name. */
    IPhone.Service service(String name, IPhone phone) {
        switch (name) {
            case "com.apple.springboardservices":
                return Services.springboard(apps());
            case "com.apple.afc":
                return Services.afc(new File(root, "Media"));
            case "com.apple.mobile.house_arrest":
                return Services.houseArrest(new File(root, "Containers"));
            case "com.apple.mobilebackup2":
                return new Mobilebackup2(phone);
            default:
                return null;
        }
    }

    /** The apps on the home screen, in the description's order. */
    JSONArray apps() {
        return mRoot.optJSONArray("apps") == null ? new JSONArray() : mRoot.optJSONArray("apps");
    }

    /** A file of a backup: where it is in the backup's namespace and on the phone. */
    static final class BackupFile {
        final String domain;
        final String relativePath;
        final File file;

        BackupFile(String domain, String relativePath, File file) {
            this.domain = domain;
            this.relativePath = relativePath;
            this.file = file;
        }
    }

    /** The files a backup of this phone holds (directories are listed before their files). */
    List<BackupFile> backupFiles() {
        List<BackupFile> files = new ArrayList<BackupFile>();
        addTree(files, "HomeDomain", new File(root, "Library"), "Library");
        addTree(files, "CameraRollDomain", new File(root, "Media/DCIM"), "Media/DCIM");
        File[] containers = new File(root, "Containers").listFiles();
        if (containers != null) {
            for (File container : containers) {
                addTree(files, "AppDomain-" + container.getName(), new File(container, "Documents"),
                        "Documents");
            }
        }
        return files;
    }

    private static void addTree(List<BackupFile> files, String domain, File file, String path) {
        files.add(new BackupFile(domain, path, file));
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                addTree(files, domain, child, path + "/" + child.getName());
            }
        }
    }

    // ------------------------------------------------------------------ building the storage

    private void build() throws JSONException, IOException {
        File library = new File(root, "Library");
        buildAddressBook(new File(library, "AddressBook/AddressBook.sqlitedb"));
        buildMessages(new File(library, "SMS/sms.db"));
        buildCalendar(new File(library, "Calendar/Calendar.sqlitedb"));
        buildCallHistory(new File(library, "CallHistoryDB/CallHistory.storedata"));
        NSDictionary springboard = new NSDictionary();
        springboard.put("SBShowBatteryPercentage", true);
        write(new File(library, "Preferences/com.apple.springboard.plist"),
                springboard.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));

        File dcim = new File(root, "Media/DCIM/100APPLE");
        for (String kind : new String[] {"photos", "videos"}) {
            JSONArray names = mRoot.optJSONArray(kind);
            for (int i = 0; names != null && i < names.length(); i++) {
                copyMedia(names.getString(i), new File(dcim, names.getString(i)));
            }
        }
        if (!"removed".equals(value("musicApp"))) {
            buildMusic(new File(root, "Media/iTunes_Control"));
        }

        JSONArray apps = apps();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            File documents = new File(root, "Containers/" + app.getString("bundleIdentifier")
                    + "/Documents");
            documents.mkdirs();
            JSONArray names = app.optJSONArray("documents");
            for (int j = 0; names != null && j < names.length(); j++) {
                copyMedia(names.getString(j), new File(documents, names.getString(j)));
            }
        }
    }

    private void copyMedia(String name, File target) throws IOException {
        target.getParentFile().mkdirs();
        Files.copy(new File(dir, "media/" + name).toPath(), target.toPath());
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static SQLiteDatabase create(File file, String... schema) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : schema) {
            db.execSQL(statement);
        }
        return db;
    }

    /** Seconds since 2001-01-01 of an ISO-8601 instant. */
    static double appleTime(String iso) {
        // getEpochSecond drops any fraction of a second, so the nanosecond message dates built
        // from this are always whole multiples of 1e9, whereas a real sms.db keeps sub-second
        // digits.
        return Instant.parse(iso).getEpochSecond() - APPLE_EPOCH;
    }

    private void buildAddressBook(File file) throws JSONException {
        SQLiteDatabase db = create(file,
                "CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, First TEXT,"
                        + " Last TEXT, Middle TEXT, Organization TEXT, Department TEXT, Note TEXT,"
                        + " Kind INTEGER, Birthday TEXT, JobTitle TEXT, Nickname TEXT, Prefix TEXT,"
                        + " Suffix TEXT, CreationDate INTEGER, ModificationDate INTEGER)",
                "CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id INTEGER,"
                        + " property INTEGER, identifier INTEGER, label INTEGER, value TEXT,"
                        + " guid TEXT)",
                "CREATE TABLE ABMultiValueLabel (value TEXT, UNIQUE(value))",
                "CREATE TABLE ABGroup (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT)");
        Map<String, Long> labels = new HashMap<String, Long>();
        JSONArray contacts = mRoot.optJSONArray("contacts");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            ContentValues person = new ContentValues();
            person.put("First", contact.optString("first", null));
            person.put("Last", contact.optString("last", null));
            person.put("Organization", contact.optString("organization", null));
            person.put("Kind", 0);
            person.put("CreationDate", 567000000 + i);
            person.put("ModificationDate", 567000000 + i);
            long id = db.insert("ABPerson", null, person);
            addMultiValues(db, labels, id, 3, contact.optJSONArray("phones"));
            addMultiValues(db, labels, id, 4, contact.optJSONArray("emails"));
        }
        db.close();
    }

    /** Phone numbers (property 3) or e-mail addresses (4), with Apple's label names. */
    private static void addMultiValues(SQLiteDatabase db, Map<String, Long> labels, long person,
            int property, JSONArray values) throws JSONException {
        for (int i = 0; values != null && i < values.length(); i++) {
            String label = values.getJSONArray(i).getString(0);
            String stored = label.equals("iPhone") ? label
                    : "_$!<" + Character.toUpperCase(label.charAt(0)) + label.substring(1) + ">!$_";
            Long labelId = labels.get(stored);
            if (labelId == null) {
                ContentValues row = new ContentValues();
                row.put("value", stored);
                labelId = db.insert("ABMultiValueLabel", null, row);
                labels.put(stored, labelId);
            }
            ContentValues row = new ContentValues();
            row.put("record_id", person);
            row.put("property", property);
            row.put("identifier", i);
            row.put("label", labelId);
            row.put("value", values.getJSONArray(i).getString(1));
            db.insert("ABMultiValue", null, row);
        }
    }

    private void buildMessages(File file) throws JSONException {
        SQLiteDatabase db = create(file,
                "CREATE TABLE handle (ROWID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, id TEXT NOT"
                        + " NULL, country TEXT, service TEXT NOT NULL, uncanonicalized_id TEXT,"
                        + " person_centric_id TEXT, UNIQUE (id, service))",
                "CREATE TABLE message (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE"
                        + " NOT NULL, text TEXT, handle_id INTEGER DEFAULT 0, subject TEXT,"
                        + " service TEXT, account TEXT, date INTEGER, date_read INTEGER,"
                        + " date_delivered INTEGER, is_from_me INTEGER DEFAULT 0, is_read INTEGER"
                        + " DEFAULT 0, is_sent INTEGER DEFAULT 0, is_delivered INTEGER DEFAULT 0,"
                        + " cache_has_attachments INTEGER DEFAULT 0, item_type INTEGER DEFAULT 0)",
                "CREATE TABLE chat (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE NOT"
                        + " NULL, style INTEGER, state INTEGER, chat_identifier TEXT,"
                        + " service_name TEXT, display_name TEXT)",
                "CREATE TABLE chat_handle_join (chat_id INTEGER, handle_id INTEGER,"
                        + " UNIQUE(chat_id, handle_id))",
                "CREATE TABLE chat_message_join (chat_id INTEGER, message_id INTEGER,"
                        + " message_date INTEGER DEFAULT 0, PRIMARY KEY (chat_id, message_id))",
                "CREATE TABLE attachment (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT"
                        + " UNIQUE NOT NULL, filename TEXT, mime_type TEXT, transfer_name TEXT,"
                        + " total_bytes INTEGER DEFAULT 0)",
                "CREATE TABLE message_attachment_join (message_id INTEGER, attachment_id"
                        + " INTEGER, UNIQUE(message_id, attachment_id))");
        Map<String, long[]> chats = new HashMap<String, long[]>();
        JSONArray messages = mRoot.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String with = message.getString("with");
            String service = message.optString("service", "SMS");
            long[] ids = chats.get(with + service);
            if (ids == null) {
                ContentValues handle = new ContentValues();
                handle.put("id", with);
                handle.put("country", "se");
                handle.put("service", service);
                handle.put("uncanonicalized_id", with);
                long handleId = db.insert("handle", null, handle);
                ContentValues chat = new ContentValues();
                chat.put("guid", service + ";-;" + with);
                chat.put("style", 45);
                chat.put("state", 3);
                chat.put("chat_identifier", with);
                chat.put("service_name", service);
                long chatId = db.insert("chat", null, chat);
                ContentValues join = new ContentValues();
                join.put("chat_id", chatId);
                join.put("handle_id", handleId);
                db.insert("chat_handle_join", null, join);
                ids = new long[] {handleId, chatId};
                chats.put(with + service, ids);
            }
            // from iOS 11 on, message dates are nanoseconds since 2001
            long date = (long) (appleTime(message.getString("date")) * 1e9);
            boolean fromMe = message.optBoolean("fromMe");
            ContentValues row = new ContentValues();
            row.put("guid", java.util.UUID.nameUUIDFromBytes((with + i).getBytes()).toString()
                    .toUpperCase());
            row.put("text", message.getString("text"));
            row.put("handle_id", ids[0]);
            row.put("service", service);
            row.put("account", fromMe ? "p:+46701234567" : null);
            row.put("date", date);
            row.put("date_read", fromMe ? 0 : date);
            row.put("is_from_me", fromMe ? 1 : 0);
            row.put("is_read", 1);
            row.put("is_sent", fromMe ? 1 : 0);
            row.put("is_delivered", 1);
            long messageId = db.insert("message", null, row);
            ContentValues join = new ContentValues();
            join.put("chat_id", ids[1]);
            join.put("message_id", messageId);
            join.put("message_date", date);
            db.insert("chat_message_join", null, join);
        }
        db.close();
    }

    private void buildCalendar(File file) throws JSONException {
        SQLiteDatabase db = create(file,
                "CREATE TABLE Calendar (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, store_id INTEGER,"
                        + " title TEXT, flags INTEGER, color TEXT, type TEXT, UUID TEXT)",
                "CREATE TABLE Location (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " address TEXT, item_owner_id INTEGER)",
                "CREATE TABLE CalendarItem (ROWID INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " summary TEXT, location_id INTEGER, description TEXT, start_date REAL,"
                        + " start_tz TEXT, end_date REAL, all_day INTEGER, calendar_id INTEGER,"
                        + " orig_item_id INTEGER, status INTEGER, has_recurrences INTEGER,"
                        + " has_attendees INTEGER, entity_type INTEGER, UUID TEXT)",
                "CREATE TABLE Alarm (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, trigger_date REAL,"
                        + " trigger_interval INTEGER, type INTEGER, calendaritem_owner_id INTEGER,"
                        + " UUID TEXT)",
                "CREATE TABLE Recurrence (ROWID INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " frequency INTEGER, interval INTEGER, count INTEGER, end_date REAL,"
                        + " owner_id INTEGER)");
        ContentValues calendar = new ContentValues();
        calendar.put("title", "Home");
        calendar.put("type", "Local");
        calendar.put("color", "#1BADF8");
        long calendarId = db.insert("Calendar", null, calendar);
        JSONArray events = mRoot.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            ContentValues item = new ContentValues();
            item.put("summary", event.getString("title"));
            item.put("description", event.optString("notes", null));
            item.put("start_date", appleTime(event.getString("start")));
            item.put("start_tz", event.optString("timeZone", "_float"));
            item.put("end_date", appleTime(event.getString("end")));
            item.put("all_day", event.optBoolean("allDay") ? 1 : 0);
            item.put("calendar_id", calendarId);
            item.put("orig_item_id", 0);
            item.put("has_recurrences", 0);
            item.put("has_attendees", 0);
            item.put("entity_type", 2);
            long itemId = db.insert("CalendarItem", null, item);
            if (event.has("location")) {
                ContentValues location = new ContentValues();
                location.put("title", event.getString("location"));
                location.put("item_owner_id", itemId);
                ContentValues link = new ContentValues();
                link.put("location_id", db.insert("Location", null, location));
                db.update("CalendarItem", link, "ROWID = ?", new String[] {String.valueOf(itemId)});
            }
            if (event.has("alarmMinutes")) {
                ContentValues alarm = new ContentValues();
                alarm.put("trigger_interval", -60 * event.getInt("alarmMinutes"));
                alarm.put("type", 0);
                alarm.put("calendaritem_owner_id", itemId);
                db.insert("Alarm", null, alarm);
            }
        }
        db.close();
    }

    private void buildCallHistory(File file) throws JSONException {
        SQLiteDatabase db = create(file,
                "CREATE TABLE ZCALLRECORD (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER,"
                        + " ZANSWERED INTEGER, ZCALLTYPE INTEGER, ZDISCONNECTED_CAUSE INTEGER,"
                        + " ZFACE_TIME_DATA INTEGER, ZNUMBER_AVAILABILITY INTEGER,"
                        + " ZORIGINATED INTEGER, ZREAD INTEGER, ZDATE TIMESTAMP, ZDURATION FLOAT,"
                        + " ZADDRESS VARCHAR, ZISO_COUNTRY_CODE VARCHAR, ZNAME VARCHAR,"
                        + " ZUNIQUE_ID VARCHAR)",
                "CREATE TABLE Z_PRIMARYKEY (Z_ENT INTEGER PRIMARY KEY, Z_NAME VARCHAR,"
                        + " Z_SUPER INTEGER, Z_MAX INTEGER)");
        JSONArray calls = mRoot.optJSONArray("calls");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String type = call.getString("type");
            ContentValues row = new ContentValues();
            row.put("Z_ENT", 2);
            row.put("Z_OPT", 1);
            row.put("ZANSWERED", type.equals("missed") ? 0 : 1);
            row.put("ZCALLTYPE", 1);
            row.put("ZORIGINATED", type.equals("outgoing") ? 1 : 0);
            row.put("ZREAD", 1);
            row.put("ZDATE", appleTime(call.getString("date")));
            row.put("ZDURATION", call.getDouble("seconds"));
            row.put("ZADDRESS", call.getString("number"));
            row.put("ZISO_COUNTRY_CODE", "se");
            row.put("ZUNIQUE_ID", java.util.UUID.nameUUIDFromBytes(("call" + i).getBytes())
                    .toString().toUpperCase());
            db.insert("ZCALLRECORD", null, row);
        }
        db.execSQL("INSERT INTO Z_PRIMARYKEY VALUES (2, 'CallRecord', 0, ?)",
                new Object[] {calls == null ? 0 : calls.length()});
        db.close();
    }

    /** The music library of the Music app: the database and the files it points to. */
    private void buildMusic(File itunesControl) throws JSONException, IOException {
        SQLiteDatabase db = create(new File(itunesControl, "iTunes/MediaLibrary.sqlitedb"),
                "CREATE TABLE item (item_pid INTEGER PRIMARY KEY, media_type INTEGER,"
                        + " album_pid INTEGER, item_artist_pid INTEGER, base_location_id INTEGER)",
                "CREATE TABLE item_extra (item_pid INTEGER PRIMARY KEY, title TEXT,"
                        + " location TEXT, file_size INTEGER, media_kind INTEGER,"
                        + " total_time_ms REAL)",
                "CREATE TABLE item_artist (item_artist_pid INTEGER PRIMARY KEY,"
                        + " item_artist TEXT)",
                "CREATE TABLE base_location (base_location_id INTEGER PRIMARY KEY, path TEXT)",
                "CREATE TABLE album (album_pid INTEGER PRIMARY KEY, album TEXT)");
        // Every song goes into the one F00 folder, whereas a real phone spreads its music over
        // several F folders.
        db.execSQL("INSERT INTO base_location VALUES (3840, 'iTunes_Control/Music/F00')");
        JSONArray songs = mRoot.optJSONArray("songs");
        for (int i = 0; songs != null && i < songs.length(); i++) {
            JSONObject song = songs.getJSONObject(i);
            String name = song.getString("file");
            String location = String.format("%04X", 0xBA00 + i)
                    + name.substring(name.lastIndexOf('.'));
            File file = new File(itunesControl, "Music/F00/" + location);
            copyMedia(name, file);
            long pid = 1000000L + i;
            long artist = 2000000L + i;
            db.execSQL("INSERT INTO item VALUES (?, 8, 0, ?, 3840)", new Object[] {pid, artist});
            db.execSQL("INSERT INTO item_extra VALUES (?, ?, ?, ?, 1, 1000)", new Object[] {
                    pid, song.getString("title"), location, file.length()});
            db.execSQL("INSERT INTO item_artist VALUES (?, ?)",
                    new Object[] {artist, song.optString("artist", "")});
        }
        db.close();
    }
}
