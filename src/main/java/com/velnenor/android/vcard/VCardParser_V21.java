package com.velnenor.android.vcard;

import android.util.Base64;
import android.util.Log;

import com.velnenor.android.vcard.exception.VCardException;
import com.velnenor.android.vcard.exception.VCardNestedException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads vCard 2.1 text: folded lines, QUOTED-PRINTABLE values with soft line breaks, BASE64
 * values over several lines, CHARSET parameters (UTF-8 when absent), bare and "TYPE=" type
 * parameters and property groups. Every property is handed to the added interpreters.
 */
public class VCardParser_V21 {

    private static final String LOG_TAG = "VCardParser_V21";

    private static final String VCARD = "VCARD";

    private static final String ENCODING_QP = "QUOTED-PRINTABLE";

    private final List<VCardEntryConstructor> mInterpreters = new ArrayList<>();

    private BufferedReader mReader;

    /** A line read ahead to see whether it continues the current property. */
    private String mPeekedLine;

    public void addInterpreter(VCardEntryConstructor interpreter) {
        mInterpreters.add(interpreter);
    }

    /**
     * Parses the first vCard of the stream; anything after its END:VCARD is not read.
     *
     * @param inputStream the vCard bytes; each value is decoded with its own CHARSET
     * @throws IOException if the stream cannot be read
     * @throws VCardNestedException if a vCard begins inside the vCard
     * @throws VCardException if the text does not hold a whole vCard
     */
    public void parseOne(InputStream inputStream) throws IOException, VCardException {
        // ISO-8859-1 keeps every byte as one char, so the charset of each value can be applied
        // after its transfer encoding is undone.
        mReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
        // A line peeked from an earlier stream is dropped here, or it would be read as the first
        // line of this one.
        mPeekedLine = null;

        String line;
        do {
            line = readLine();
        } while (line != null && line.trim().isEmpty());
        // Trimmed and compared ignoring case, so a line such as "begin:vcard " is accepted. Blank
        // lines before it were skipped above.
        if (line == null || !line.trim().equalsIgnoreCase("BEGIN:" + VCARD)) {
            throw new VCardException("The vCard does not start with BEGIN:VCARD");
        }
        for (VCardEntryConstructor interpreter : mInterpreters) {
            interpreter.onEntryStarted();
        }
        // Blank lines between properties are skipped. parseProperty returns false only on
        // END:VCARD, which ends the entry.
        while ((line = readLine()) != null) {
            if (!line.trim().isEmpty() && !parseProperty(line)) {
                for (VCardEntryConstructor interpreter : mInterpreters) {
                    interpreter.onEntryEnded();
                }
                return;
            }
        }
        // The stream ended inside the vCard. onEntryEnded is never called, so the handlers get no
        // entry for it.
        throw new VCardException("The vCard has no END:VCARD");
    }

    /**
     * Reads one property that starts with the given line, together with its continuation lines.
     *
     * @return false when the line is END:VCARD
     */
    private boolean parseProperty(String line) throws IOException, VCardException {
        // Split at the first colon only, so colons inside the value are kept.
        int colon = line.indexOf(':');
        if (colon < 0) {
            // A stray line without a colon is dropped. Folded lines never reach this point,
            // because readFoldedLines consumes them.
            Log.w(LOG_TAG, "Skipping a line without a property value");
            return true;
        }
        String[] nameAndParams = line.substring(0, colon).split(";");
        String name = nameAndParams[0].trim().toUpperCase(Locale.US);
        // Drops the group prefix: "item1.TEL" becomes "TEL". With no dot, lastIndexOf is -1 and
        // the whole name stays.
        name = name.substring(name.lastIndexOf('.') + 1);
        String value = line.substring(colon + 1);

        if (name.equals("END") && value.trim().equalsIgnoreCase(VCARD)) {
            return false;
        }
        if (name.equals("BEGIN") && value.trim().equalsIgnoreCase(VCARD)) {
            throw new VCardNestedException("A vCard inside a vCard is not supported");
        }

        // Ordered ignoring case, so "home" and "HOME" count as one type.
        Set<String> types = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        String encoding = "";
        String charset = "UTF-8";
        for (int i = 1; i < nameAndParams.length; i++) {
            String param = nameAndParams[i].trim();
            int equals = param.indexOf('=');
            // A parameter without "=" gets an empty key. With equals at -1, substring(0) below
            // makes the whole parameter the value.
            String key = equals < 0 ? "" : param.substring(0, equals).trim().toUpperCase(Locale.US);
            String paramValue = param.substring(equals + 1).trim();
            // A bare "BASE64" or "QUOTED-PRINTABLE" sets the encoding, and any other bare word
            // becomes a type. If ENCODING appears twice, the last one wins.
            if (key.equals("ENCODING") || (key.isEmpty() && isEncoding(paramValue))) {
                encoding = paramValue.toUpperCase(Locale.US);
            } else if (key.equals("CHARSET")) {
                // Kept as written. An unknown or empty name falls back to UTF-8 in toCharset.
                charset = paramValue;
            } else if (key.isEmpty() || key.equals("TYPE")) {
                // "TYPE=HOME,WORK" gives two types, and the empty pieces of ",," are skipped.
                // Other keys, such as LANGUAGE, are ignored.
                for (String type : paramValue.split(",")) {
                    if (!type.isEmpty()) {
                        // Custom labels may hold UTF-8 bytes.
                        types.add(new String(type.getBytes(StandardCharsets.ISO_8859_1),
                                StandardCharsets.UTF_8));
                    }
                }
            }
        }

        String text = "";
        // bytes stays null for text values, and text stays empty for BASE64 values.
        byte[] bytes = null;
        if (encoding.equals("BASE64") || encoding.equals("B")) {
            // The rest of the first line plus the data lines after it. An undecodable value gives
            // null bytes, and the property is still passed on.
            bytes = decodeBase64(value + readBase64Lines());
        } else {
            boolean quotedPrintable = encoding.equals(ENCODING_QP);
            if (quotedPrintable) {
                // A trailing "=" is a soft line break: the value goes on in the next line.
                String next;
                // At end of stream the trailing "=" is kept, and decodeQuotedPrintable then drops
                // it.
                while (value.endsWith("=") && (next = readLine()) != null) {
                    // The next line is appended untrimmed and without a line break.
                    value = value.substring(0, value.length() - 1) + next;
                }
            }
            // Folding is undone even after quoted-printable soft breaks.
            value += readFoldedLines();
            byte[] raw = quotedPrintable ? decodeQuotedPrintable(value)
                    : value.getBytes(StandardCharsets.ISO_8859_1);
            text = new String(raw, toCharset(charset));
        }

        for (VCardEntryConstructor interpreter : mInterpreters) {
            interpreter.onPropertyCreated(name, types, text, bytes);
        }
        return true;
    }

    private static boolean isEncoding(String value) {
        String upper = value.toUpperCase(Locale.US);
        // 8BIT and 7BIT are recognised only so that a bare one is not taken as a type. Their
        // values are left undecoded.
        return upper.equals(ENCODING_QP) || upper.equals("BASE64") || upper.equals("B")
                || upper.equals("8BIT") || upper.equals("7BIT");
    }

    private static Charset toCharset(String name) {
        try {
            // Both IllegalCharsetNameException and UnsupportedCharsetException are
            // IllegalArgumentExceptions, so both are caught below.
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Unknown charset " + name + ", reading UTF-8");
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * Reads the lines that continue a folded value: each starts with a space or tab, which is
     * dropped.
     */
    private String readFoldedLines() throws IOException {
        StringBuilder builder = new StringBuilder();
        String next;
        // An empty line ends the value. Only the first space or tab is removed: "  ab" gives "
        // ab".
        while ((next = peekLine()) != null && !next.isEmpty()
                && (next.charAt(0) == ' ' || next.charAt(0) == '\t')) {
            // Returns the line just peeked.
            builder.append(readLine().substring(1));
        }
        return builder.toString();
    }

    /**
     * Reads the lines that continue a BASE64 value, up to an empty line or the next property (a
     * line with a colon, which BASE64 data never holds).
     */
    private String readBase64Lines() throws IOException {
        StringBuilder builder = new StringBuilder();
        String next;
        // The line that ends the value stays peeked for the caller. END:VCARD holds a colon, so it
        // is never swallowed.
        while ((next = peekLine()) != null && !next.trim().isEmpty() && next.indexOf(':') < 0) {
            builder.append(readLine().trim());
        }
        return builder.toString();
    }

    private static byte[] decodeBase64(String value) {
        try {
            // All whitespace is removed before decoding. Bad padding or bad characters throw
            // IllegalArgumentException.
            return Base64.decode(value.replaceAll("\\s", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Skipping a BASE64 value that cannot be decoded");
            return null;
        }
    }

    /**
     * Turns "=XX" sequences back into their bytes; every other char stands for its own byte.
     */
    private static byte[] decodeQuotedPrintable(String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '=') {
                // Two chars must follow the "=". An "=4" at the very end counts as incomplete.
                boolean complete = i + 2 < value.length();
                int high = complete ? Character.digit(value.charAt(i + 1), 16) : -1;
                int low = complete ? Character.digit(value.charAt(i + 2), 16) : -1;
                // "=41" gives (4 << 4) | 1 = 65. An "=" without two hex digits is dropped, and the
                // chars after it are read as plain: "=ZZ" gives "ZZ".
                if (high >= 0 && low >= 0) {
                    out.write((high << 4) | low);
                    i += 2;
                }
            } else {
                // Every char is below 256 because the stream was read as ISO-8859-1, so write
                // keeps it whole.
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    private String peekLine() throws IOException {
        if (mPeekedLine == null) {
            mPeekedLine = mReader.readLine();
        }
        return mPeekedLine;
    }

    private String readLine() throws IOException {
        // A peeked line is returned first, so mixing peekLine and readLine keeps the lines in
        // order.
        if (mPeekedLine != null) {
            String line = mPeekedLine;
            mPeekedLine = null;
            return line;
        }
        return mReader.readLine();
    }
}
