package com.velnenor.xperiatransfer.libxt;

import android.provider.Telephony;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The legacy XML format of the engine, as the importers of libxtadditionals read it.
 * <p>
 * The document is a {@code <collection>} element holding one element per row. A row of the
 * Android providers that the importers know is written in their vocabulary, with the row's
 * {@code _id} as its {@code id} attribute:
 * <ul>
 * <li>messages: {@code thread} (snippet, timestamp, address: the ids of the recipients' address
 * elements), {@code address} (address), {@code sms} (thread, address, text, timestamp in ms,
 * type incoming/outgoing/draft with type2 failed, read), {@code mms} (thread, subject, timestamp
 * in ms, type incoming/outgoing, read) and {@code mmspart} (message, seq, type, name, charset,
 * identifier, text, filepath: the part's entry in the attachments archive);</li>
 * <li>calendar: {@code event} (title, description, location, startTimestamp, endTimestamp,
 * durationString, recurrenceRule, allDay, timezone, hasAlarm, hasAttendeeData, organizer,
 * lastTimestamp, selfAttendeeStatus), {@code reminder} (event, minutes, method) and
 * {@code attendee} (event, name, email, relationship, type, status).</li>
 * </ul>
 * Any other row (a contact's {@code vcard}, raw rows) is written as it is: an element named as
 * the row holding one element per column and its nested rows.
 * <p>
 * Values: a null column is left out; numbers are written in decimal; a binary column is written
 * in Base64 with the attribute {@code encoding="base64"}. Text is escaped ({@code &amp; &lt;
 * &gt;}, and carriage returns as {@code &#13;} so that they survive the parser's line-end
 * normalisation); characters that XML 1.0 cannot hold are left out. Names that are not XML names
 * get '_' for each character that cannot stand in one.
 * <p>
 * The mergers read a document back with {@link #read}, as the rows it holds.
 */
final class LegacyXml {

    /**
     * Rows follow this start one per line, each ended by a newline; DOCUMENT_END closes the
     * collection after the last row.
     */
    static final String DOCUMENT_START =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<collection>\n";

    static final String DOCUMENT_END = "</collection>\n";

    /** The prefix of a message part's file in the attachments archive. */
    private static final String PARTS_IN_ARCHIVE = "apps/com.android.providers.telephony/r/app_parts/";

    /** The folder of the message part files on a phone. */
    private static final String PARTS_ON_PHONE = "/com.android.providers.telephony/app_parts/";

    /** One row put in by the extractor: its columns in order and its nested rows. */
    static final class Row {
        final String name;
        final Map<String, Object> columns = new LinkedHashMap<>();
        final List<Row> children = new ArrayList<>();

        Row(String name) {
            this.name = name;
        }
    }

    private LegacyXml() {
    }

    /** @return the XML of a row and its nested rows */
    static String toXml(Row row) {
        StringBuilder xml = new StringBuilder();
        append(xml, map(row));
        return xml.toString();
    }

    /**
     * Reads the rows of a document: each element of the collection is a row; inside a row, an
     * element holding elements is a nested row and one holding text only a column (bytes for a
     * Base64 column, text otherwise). A row's id attribute is its "@id" column.
     *
     * @throws IOException if the stream cannot be read or is not such a document
     */
    static List<Row> read(InputStream in) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Moves onto the collection start tag. nextTag throws on text that is not whitespace,
            // and that becomes the IOException below.
            parser.nextTag();
            List<Row> rows = new ArrayList<>();
            // Each start tag at this level is a row; the collection's end tag ends the loop.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String id = parser.getAttributeValue(null, "id");
                Object row = readElement(parser);
                // A row element with no child elements comes back as text. It is kept as an empty
                // row with its id, so no row is lost.
                if (row instanceof Row) {
                    rows.add((Row) row);
                } else {
                    rows.add(new Row(name));
                    if (id != null) {
                        rows.get(rows.size() - 1).columns.put("@id", id);
                    }
                }
            }
            return rows;
        } catch (XmlPullParserException e) {
            throw new IOException("Not a legacy XML document", e);
        }
    }

    /**
     * Reads the element the parser stands on, up to its end tag.
     *
     * @return a Row when the element holds elements, else its text (bytes when Base64)
     */
    private static Object readElement(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        String name = parser.getName();
        String id = parser.getAttributeValue(null, "id");
        boolean base64 = "base64".equals(parser.getAttributeValue(null, "encoding"));
        StringBuilder text = new StringBuilder();
        Row row = null;
        // Child elements are read up to their own end tags by the recursive call, so the first end
        // tag seen here is this element's.
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Document ends inside " + name);
            } else if (event == XmlPullParser.TEXT) {
                // Text may arrive in several events. It is used only if no child element turns up.
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                // The first child element makes this element a row, and any text around the
                // children is dropped. A nested row with no columns or children therefore reads
                // back as an empty text column of its parent.
                if (row == null) {
                    row = new Row(name);
                    if (id != null) {
                        row.columns.put("@id", id);
                    }
                }
                String child = parser.getName();
                Object value = readElement(parser);
                if (value instanceof Row) {
                    row.children.add((Row) value);
                } else {
                    // A repeated column name keeps its first position and the last value.
                    row.columns.put(child, value);
                }
            }
        }
        if (row != null) {
            return row;
        }
        // Text that is not Base64 makes Base64.decode throw IllegalArgumentException, not
        // IOException.
        return base64 ? Base64.decode(text.toString(), Base64.DEFAULT) : text.toString();
    }

    /** Puts a provider row known to the importers in their vocabulary. */
    private static Row map(Row row) {
        Map<String, Object> c = row.columns;
        Row legacy;
        switch (row.name) {
            case "AndroidThread":
                legacy = legacy("thread", c);
                copy(legacy, "snippet", c, "snippet");
                copy(legacy, "timestamp", c, "date");
                copy(legacy, "address", c, "recipient_ids");
                return legacy;
            case "AndroidAddress":
                legacy = legacy("address", c);
                copy(legacy, "address", c, "address");
                return legacy;
            case "AndroidSMS": {
                legacy = legacy("sms", c);
                copy(legacy, "thread", c, "thread_id");
                copy(legacy, "address", c, "address");
                copy(legacy, "text", c, "body");
                copy(legacy, "timestamp", c, "date");
                // A missing or unreadable type counts as 0, so it is written as outgoing.
                long type = number(c.get("type"));
                // Inbox is incoming and draft is draft; every other box, failed included, is
                // outgoing.
                legacy.columns.put("type", type == Telephony.Sms.MESSAGE_TYPE_INBOX ? "incoming" : type == Telephony.Sms.MESSAGE_TYPE_DRAFT ? "draft" : "outgoing");
                if (type == Telephony.Sms.MESSAGE_TYPE_FAILED) {
                    legacy.columns.put("type2", "failed");
                }
                copy(legacy, "read", c, "read");
                return legacy;
            }
            case "AndroidMMS":
                legacy = legacy("mms", c);
                copy(legacy, "thread", c, "thread_id");
                copy(legacy, "subject", c, "sub");
                // The MMS date is scaled to ms like the SMS timestamp: 1234 becomes 1234000.
                if (c.get("date") != null) {
                    legacy.columns.put("timestamp", number(c.get("date")) * 1000);
                }
                // A missing msg_box counts as 0, so it is written as outgoing.
                legacy.columns.put("type", number(c.get("msg_box")) == Telephony.Mms.MESSAGE_BOX_INBOX ? "incoming" : "outgoing");
                copy(legacy, "read", c, "read");
                return legacy;
            case "AndroidMMSPart":
                legacy = legacy("mmspart", c);
                copy(legacy, "message", c, "mid");
                copy(legacy, "seq", c, "seq");
                copy(legacy, "type", c, "ct");
                // The name falls back to the cl column when name is null.
                copy(legacy, "name", c, c.get("name") != null ? "name" : "cl");
                copy(legacy, "charset", c, "chset");
                copy(legacy, "identifier", c, "cid");
                copy(legacy, "text", c, "text");
                if (c.get("_data") != null) {
                    legacy.columns.put("filepath", getArchivePath(String.valueOf(c.get("_data"))));
                }
                return legacy;
            case "AndroidCalendarEvent":
                legacy = legacy("event", c);
                copy(legacy, "title", c, "title");
                copy(legacy, "description", c, "description");
                copy(legacy, "location", c, "eventLocation");
                copy(legacy, "startTimestamp", c, "dtstart");
                copy(legacy, "endTimestamp", c, "dtend");
                copy(legacy, "durationString", c, "duration");
                copy(legacy, "recurrenceRule", c, "rrule");
                copy(legacy, "allDay", c, "allDay");
                copy(legacy, "timezone", c, "eventTimezone");
                copy(legacy, "hasAlarm", c, "hasAlarm");
                copy(legacy, "hasAttendeeData", c, "hasAttendeeData");
                copy(legacy, "organizer", c, "organizer");
                copy(legacy, "lastTimestamp", c, "lastDate");
                copy(legacy, "selfAttendeeStatus", c, "selfAttendeeStatus");
                return legacy;
            case "AndroidCalendarReminder":
                legacy = legacy("reminder", c);
                copy(legacy, "event", c, "event_id");
                copy(legacy, "minutes", c, "minutes");
                copy(legacy, "method", c, "method");
                return legacy;
            case "AndroidCalendarAttendee":
                legacy = legacy("attendee", c);
                copy(legacy, "event", c, "event_id");
                copy(legacy, "name", c, "attendeeName");
                copy(legacy, "email", c, "attendeeEmail");
                copy(legacy, "relationship", c, "attendeeRelationship");
                copy(legacy, "type", c, "attendeeType");
                copy(legacy, "status", c, "attendeeStatus");
                return legacy;
            default:
                // Known rows keep only the columns named above and lose their nested rows. Any
                // other row goes out unchanged, children included.
                return row;
        }
    }

    /**
     * @return the entry of a message part's file in the attachments archive: the part folder of
     *         the phone becomes the archive's; another path stays as it is
     */
    private static String getArchivePath(String path) {
        int index = path.indexOf(PARTS_ON_PHONE);
        // At least one character must follow the folder; a path that ends in the folder or lacks
        // it stays as it is. Only the first occurrence counts.
        // "/data/data/com.android.providers.telephony/app_parts/PART_1" becomes
        // "apps/com.android.providers.telephony/r/app_parts/PART_1".
        if (index >= 0 && index + PARTS_ON_PHONE.length() < path.length()) {
            return PARTS_IN_ARCHIVE + path.substring(index + PARTS_ON_PHONE.length());
        }
        return path;
    }

    /** A legacy row whose id is the provider row's _id. */
    private static Row legacy(String name, Map<String, Object> columns) {
        Row row = new Row(name);
        // The _id value is kept as it is; append turns it into the id attribute.
        if (columns.get("_id") != null) {
            row.columns.put("@id", columns.get("_id"));
        }
        return row;
    }

    private static void copy(Row to, String name, Map<String, Object> from, String column) {
        if (from.get(column) != null) {
            to.columns.put(name, from.get(column));
        }
    }

    /**
     * A Number is truncated, so 2.9 gives 2. Text is trimmed and parsed, so " 12" gives 12 and
     * "1.5" gives 0. Null also gives 0.
     */
    private static long number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value != null ? Long.parseLong(value.toString().trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void append(StringBuilder xml, Row row) {
        String name = toName(row.name);
        xml.append('<').append(name);
        // "@id" becomes the id attribute and is skipped among the columns below.
        Object id = row.columns.get("@id");
        if (id != null) {
            xml.append(" id=\"");
            escape(xml, text(id));
            xml.append('"');
        }
        xml.append('>');
        for (Map.Entry<String, Object> column : row.columns.entrySet()) {
            Object value = column.getValue();
            if (value == null || column.getKey().equals("@id")) {
                continue;
            }
            String columnName = toName(column.getKey());
            xml.append('<').append(columnName);
            // NO_WRAP keeps the Base64 on one line; read decodes it with DEFAULT.
            if (value instanceof byte[]) {
                xml.append(" encoding=\"base64\">")
                        .append(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
            } else {
                xml.append('>');
                escape(xml, text(value));
            }
            xml.append("</").append(columnName).append('>');
        }
        // Nested rows always come after all the columns.
        for (Row child : row.children) {
            append(xml, child);
        }
        xml.append("</").append(name).append(">\n");
    }

    private static String text(Object value) {
        // Only a Double is reduced: 2.0 writes "2", not "2.0". Fractions, NaN, infinities and
        // magnitudes of 1e15 or more keep Double.toString, e.g. "1.0E15".
        if (value instanceof Double) {
            double number = (Double) value;
            if (number == Math.rint(number) && !Double.isInfinite(number)
                    && Math.abs(number) < 1e15) {
                return Long.toString((long) number);
            }
        }
        return value.toString();
    }

    /** Appends text escaped for XML, leaving out what XML 1.0 cannot hold. */
    private static void escape(StringBuilder xml, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    xml.append("&amp;");
                    break;
                case '<':
                    xml.append("&lt;");
                    break;
                case '>':
                    xml.append("&gt;");
                    break;
                // The quote is escaped because the same text fills the id attribute, which is
                // written in double quotes.
                case '"':
                    xml.append("&quot;");
                    break;
                case '\r':
                    xml.append("&#13;");
                    break;
                default:
                    // A surrogate pair is kept whole; a lone surrogate is left out.
                    if (Character.isHighSurrogate(c) && i + 1 < text.length()
                            && Character.isLowSurrogate(text.charAt(i + 1))) {
                        xml.append(c).append(text.charAt(++i));
                    } else if (c == '\t' || c == '\n' || c >= 0x20 && c < 0xD800
                            || c > 0xDFFF && c < 0xFFFE) {
                        xml.append(c);
                    }
                    break;
            }
        }
    }

    /** @return the name with '_' for each character that cannot stand in an XML name */
    private static String toName(String name) {
        StringBuilder xmlName = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // The first character must be a letter or '_'; digits, '-' and '.' may only follow.
            // "1st col" becomes "_st_col". Names made equal this way, such as "a b" and "a_b",
            // read back as one column.
            boolean letter = Character.isLetter(c) || c == '_';
            xmlName.append(letter || i > 0 && (Character.isDigit(c) || c == '-' || c == '.')
                    ? c : '_');
        }
        // An empty name becomes "_".
        return xmlName.length() > 0 ? xmlName.toString() : "_";
    }
}
