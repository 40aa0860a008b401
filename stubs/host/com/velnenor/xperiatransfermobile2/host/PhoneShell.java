package com.velnenor.xperiatransfermobile2.host;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony;

import com.velnenor.android.vcard.VCardConfig;
import com.velnenor.android.vcard.VCardEntryCommitter;
import com.velnenor.android.vcard.VCardEntryConstructor;
import com.velnenor.android.vcard.VCardParser_V21;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/host) for the tools a user puts data on a phone with, run by the start's
 * commands as the phone's shell (which may do what the system may):
 * <pre>
 * content insert --uri URI --bind NAME:TYPE:VALUE...   Android's content command: a row into a
 * content query --uri URI [--where W] [--sort S]       provider (TYPE s, i, l, d, f, b or n for
 * content delete --uri URI [--where W]                 null); query prints the rows; write puts
 * content write --uri URI FILE                         a file into a row's file (an MMS part)
 * vcard FILE          the contacts app imports the contacts of a vCard file (local contacts)
 * mms FROM FILE [TEXT]  the messaging app has a received MMS from FROM with the picture FILE
 * sms FROM TEXT       a text message from FROM arrives from the network
 * settings put|get system|secure|global KEY [VALUE]   Android's settings command
 * </pre>
 */
public final class PhoneShell {

    private PhoneShell() {
    }

    /** @return whether the command is one of this shell's */
    public static boolean isCommand(String command) {
        return command.matches("(content|vcard|mms|sms|settings)\\b.*");
    }

    /**
     * Runs one command line.
     *
     * @return what the command prints
     */
    public static String run(Context context, String line) throws Exception {
        SqliteProvider.sShellCaller.set(true);
        try {
            return run(context, split(line));
        } finally {
            SqliteProvider.sShellCaller.set(false);
        }
    }

    private static String run(Context context, List<String> args) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        switch (args.get(0)) {
            case "content":
                return content(resolver, args);
            case "vcard":
                return importVCards(resolver, new File(args.get(1))) + " contacts imported";
            case "mms":
                return "MMS " + addMms(context, args.get(1), new File(args.get(2)),
                        args.size() > 3 ? args.get(3) : null);
            case "sms":
                MobileNetwork.deliverSms(context, args.get(1), args.get(2));
                return "SMS from " + args.get(1) + " delivered to "
                        + Telephony.Sms.getDefaultSmsPackage(context);
            case "settings":
                return settings(resolver, args.get(1), args.get(2), args.get(3),
                        args.size() > 4 ? args.get(4) : null);
            default:
                throw new IllegalArgumentException("unknown command " + args.get(0));
        }
    }

    private static String content(ContentResolver resolver, List<String> args) throws Exception {
        Uri uri = null;
        String where = null;
        String sort = null;
        String file = null;
        ContentValues values = new ContentValues();
        for (int i = 2; i < args.size(); i++) {
            switch (args.get(i)) {
                case "--uri": uri = Uri.parse(args.get(++i)); break;
                case "--where": where = args.get(++i); break;
                case "--sort": sort = args.get(++i); break;
                case "--bind": bind(values, args.get(++i)); break;
                // Other words, such as the content command's --projection or --user and their
                // values, are not options here: each is taken as the file.
                default: file = args.get(i); break;
            }
        }
        switch (args.get(1)) {
            case "insert":
                return "inserted " + resolver.insert(uri, values);
            case "delete":
                return "deleted " + resolver.delete(uri, where, null) + " rows";
            case "write":
                // Android's content write reads the data from standard input; here it comes from
                // the FILE argument.
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    out.write(Files.readAllBytes(new File(file).toPath()));
                }
                return "written " + uri;
            case "query":
                StringBuilder rows = new StringBuilder();
                try (Cursor cursor = resolver.query(uri, null, where, null, sort)) {
                    while (cursor.moveToNext()) {
                        rows.append(rows.length() > 0 ? "\n" : "").append("Row: ")
                                .append(cursor.getPosition());
                        for (int column = 0; column < cursor.getColumnCount(); column++) {
                            // A null column prints as null and a blob as BLOB(length), where
                            // Android's content command prints NULL and BLOB.
                            rows.append(column > 0 ? ", " : " ").append(cursor.getColumnName(column))
                                    .append('=').append(cursor.getType(column) == Cursor.FIELD_TYPE_BLOB
                                    ? "BLOB(" + cursor.getBlob(column).length + ")"
                                    : cursor.getString(column));
                        }
                    }
                }
                return rows.length() > 0 ? rows.toString() : "No result found.";
            default:
                throw new IllegalArgumentException("content insert|query|delete|write");
        }
    }

    /** Puts or gets a setting of a namespace, as Android's settings command does. */
    private static String settings(ContentResolver resolver, String command, String namespace,
            String key, String value) {
        // Android's settings command prints nothing for put and the text null for a missing key;
        // here put prints its boolean result and get returns null.
        boolean put = command.equals("put");
        switch (namespace) {
            case "system":
                return put ? "put " + Settings.System.putString(resolver, key, value)
                        : Settings.System.getString(resolver, key);
            case "secure":
                return put ? "put " + Settings.Secure.putString(resolver, key, value)
                        : Settings.Secure.getString(resolver, key);
            case "global":
                return put ? "put " + Settings.Global.putString(resolver, key, value)
                        : Settings.Global.getString(resolver, key);
            default:
                throw new IllegalArgumentException("settings put|get system|secure|global");
        }
    }

    /** Puts one binding NAME:TYPE:VALUE into the values. */
    private static void bind(ContentValues values, String binding) {
        String[] parts = binding.split(":", 3);
        String value = parts.length > 2 ? parts[2] : "";
        switch (parts[1]) {
            case "s": values.put(parts[0], value); break;
            case "i": values.put(parts[0], Integer.parseInt(value)); break;
            case "l": values.put(parts[0], Long.parseLong(value)); break;
            case "d": values.put(parts[0], Double.parseDouble(value)); break;
            case "f": values.put(parts[0], Float.parseFloat(value)); break;
            case "b": values.put(parts[0], Boolean.parseBoolean(value)); break;
            case "n": values.putNull(parts[0]); break;
            default: throw new IllegalArgumentException("unknown type " + parts[1]);
        }
    }

    /** Imports every vCard of the file as the contacts app does, into the local contacts. */
    private static int importVCards(ContentResolver resolver, File file) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        int count = 0;
        for (String card : text.split("(?<=END:VCARD)")) {
            if (!card.contains("BEGIN:VCARD")) {
                continue;
            }
            VCardEntryConstructor constructor =
                    new VCardEntryConstructor(VCardConfig.VCARD_TYPE_DEFAULT, (Account) null);
            constructor.addEntryHandler(new VCardEntryCommitter(resolver));
            VCardParser_V21 parser = new VCardParser_V21();
            parser.addInterpreter(constructor);
            parser.parseOne(new ByteArrayInputStream(card.trim().getBytes("UTF-8")));
            count++;
        }
        return count;
    }

    /**
     * Adds a received MMS as the messaging app keeps it after downloading: the message in the
     * thread of the sender, the sender's address, a SMIL, a text and a picture part.
     *
     * @return the MMS's URI
     */
    private static Uri addMms(Context context, String from, File picture, String text)
            throws Exception {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(context, from));
        values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000);
        values.put(Telephony.Mms.MESSAGE_TYPE, 132);
        values.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
        values.put(Telephony.Mms.READ, 1);
        Uri mms = resolver.insert(Telephony.Mms.Inbox.CONTENT_URI, values);
        values = new ContentValues();
        values.put(Telephony.Mms.Addr.ADDRESS, from);
        values.put(Telephony.Mms.Addr.TYPE, 0x89);
        resolver.insert(Uri.withAppendedPath(mms, "addr"), values);
        Uri parts = Uri.withAppendedPath(mms, "part");
        String type = picture.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        resolver.insert(parts, part("application/smil", "smil.xml", "<smil><body><par>"
                + "<img src=\"" + picture.getName() + "\"/><text src=\"text.txt\"/></par></body></smil>"));
        if (text != null) {
            resolver.insert(parts, part("text/plain", "text.txt", text));
        }
        Uri image = resolver.insert(parts, part(type, picture.getName(), null));
        try (InputStream in = new FileInputStream(picture);
                OutputStream out = resolver.openOutputStream(image)) {
            in.transferTo(out);
        }
        return mms;
    }

    private static ContentValues part(String type, String name, String text) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.Part.CONTENT_TYPE, type);
        values.put(Telephony.Mms.Part.NAME, name);
        values.put(Telephony.Mms.Part.CONTENT_LOCATION, name);
        values.put(Telephony.Mms.Part.TEXT, text);
        return values;
    }

    /** Splits a command line at spaces, keeping what is in double quotes together. */
    private static List<String> split(String line) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                arg = arg == null ? new StringBuilder() : arg;
            } else if (c == ' ' && !quoted) {
                if (arg != null) {
                    args.add(arg.toString());
                }
                arg = null;
            } else {
                arg = (arg == null ? new StringBuilder() : arg).append(c);
            }
        }
        if (arg != null) {
            args.add(arg.toString());
        }
        return args;
    }
}
