/*
 * Turns contacts from the contacts provider into vCard 2.1 text, one contact per call. init
 * queries the contact list and keeps a cursor on it. createOneEntry reads the current contact's
 * id, advances the cursor, then queries the data rows of that contact's non-deleted raw contacts
 * and renders each row kind as properties. terminate closes the cursor, so callers go init, then
 * createOneEntry while isAfterLast is false, then terminate. The vCard type flags decide how
 * phonetic names are written and whether non-ASCII values are quoted-printable, and the charset is
 * named on every non-ASCII value.
 */
package com.velnenor.android.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;
import android.util.Log;

import com.velnenor.xperiatransfer.libxt.QuotedPrintableCodec;

/**
 * Composes vCard 2.1 text from the contacts provider, one contact at a time. The data rows of all
 * raw contacts of a contact (name, phones, e-mails, postal addresses, organizations, notes, web
 * sites, nicknames, birthday, IM addresses and the first photo) make up one vCard. Lines end in
 * CRLF; a photo is BASE64 in folded lines followed by an empty line.
 */
public class VCardComposer {

    private static final String LOG_TAG = "VCardComposer";

    private static final String CRLF = "\r\n";

    /**
     * Number of BASE64 characters per photo line. Each line after the first is written after CRLF
     * and one space, so a folded line spans 76 characters.
     */
    private static final int BASE64_LINE_LENGTH = 75;

    /**
     * Takes the contact id as its only argument and leaves out raw contacts flagged as deleted, so
     * each vCard merges only the live raw contacts of one contact.
     */
    private static final String RAW_CONTACTS_SELECTION =
            RawContacts.CONTACT_ID + " = ? AND " + RawContacts.DELETED + " = 0";

    private final ContentResolver mContentResolver;

    private final int mVCardType;

    private final String mCharset;

    /**
     * Null before init succeeds and after terminate; isAfterLast treats null as nothing left to
     * compose.
     */
    private Cursor mCursor;

    private int mIdColumn;

    private Uri mRawContactsEntityUri;

    /**
     * Stays empty until init fails; then it holds the exception text or a fixed message.
     */
    private String mErrorReason = "";

    /**
     * @param context the context whose content resolver is read
     * @param vcardType the VCardConfig flags
     * @param charset the charset named in the CHARSET parameter of non-ASCII values
     */
    public VCardComposer(Context context, int vcardType, String charset) {
        mContentResolver = context.getContentResolver();
        mVCardType = vcardType;
        mCharset = charset;
    }

    /**
     * Queries the contacts to compose.
     *
     * @param contentUri the contacts to compose, queried with the next four arguments
     * @param projection must hold the "_id" column of the contacts
     * @param selection selection of the contacts
     * @param selectionArgs arguments of the selection
     * @param sortOrder order of the contacts
     * @param contentUriForRawContactsEntity where the data rows of each contact are read
     * @return false if the contacts cannot be read; {@link #getErrorReason()} tells why
     */
    public boolean init(Uri contentUri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, Uri contentUriForRawContactsEntity) {
        // Stored before the query, so it is set whenever createOneEntry can run.
        mRawContactsEntityUri = contentUriForRawContactsEntity;
        try {
            mCursor = mContentResolver.query(contentUri, projection, selection, selectionArgs,
                    sortOrder);
        } catch (SQLiteException | SecurityException | IllegalArgumentException e) {
            // Provider failures arrive as these exceptions; they become a false result with a
            // reason instead of propagating to the caller.
            mErrorReason = e.toString();
            return false;
        }
        if (mCursor == null) {
            mErrorReason = "Failed to get database information";
            return false;
        }
        // The index is looked up once and reused for every contact row that createOneEntry reads.
        mIdColumn = mCursor.getColumnIndex(Contacts._ID);
        if (mIdColumn < 0) {
            // terminate closes the cursor and sets it to null, so isAfterLast reports true and
            // nothing is composed.
            terminate();
            mErrorReason = "The contacts have no _id column";
            return false;
        }
        // On an empty result this leaves the cursor after the last row, so isAfterLast is true at
        // once and no vCard is composed.
        mCursor.moveToFirst();
        return true;
    }

    public String getErrorReason() {
        return mErrorReason;
    }

    /**
     * @return true when every contact has been composed
     */
    public boolean isAfterLast() {
        return mCursor == null || mCursor.isAfterLast();
    }

    /**
     * Composes the vCard of the current contact and moves on to the next one.
     *
     * @return the vCard, from "BEGIN:VCARD" to "END:VCARD" and its CRLF
     */
    public String createOneEntry() {
        // Precondition: isAfterLast is false, since the id is read from the current row. The
        // cursor advances before the data rows are read, so a failing data query still moves on to
        // the next contact.
        long contactId = mCursor.getLong(mIdColumn);
        mCursor.moveToNext();

        StringBuilder name = new StringBuilder();
        StringBuilder body = new StringBuilder();
        boolean hasPhoto = false;
        Cursor rows = null;
        try {
            // A null projection reads every column; the helpers below look columns up by name, so
            // a missing column yields null or a default.
            rows = mContentResolver.query(mRawContactsEntityUri, null, RAW_CONTACTS_SELECTION,
                    new String[] {String.valueOf(contactId)}, null);
            while (rows != null && rows.moveToNext()) {
                String mimeType = getString(rows, Data.MIMETYPE);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Only the first structured name row is used, even when several raw contacts
                    // each carry one, so N and FN are written once.
                    if (name.length() == 0) {
                        appendName(name, rows);
                    }
                } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // hasPhoto stays false when a photo row has no bytes, so a later photo row of
                    // the same contact can still be written; once one is written the rest are
                    // skipped.
                    if (!hasPhoto) {
                        hasPhoto = appendPhoto(body, rows);
                    }
                } else if (mimeType != null) {
                    // Rows with a null mimetype never get here; unknown mimetypes reach
                    // appendDataRow and fall through its default case.
                    appendDataRow(body, mimeType, rows);
                }
            }
        } catch (SQLiteException | SecurityException | IllegalArgumentException e) {
            // A failure while reading rows is logged, not rethrown; the vCard is still returned
            // with the properties gathered before it.
            Log.e(LOG_TAG, "Failed to read the data rows of a contact", e);
        } finally {
            if (rows != null) {
                rows.close();
            }
        }
        // The name is built apart from the body, so N always follows VERSION whatever order the
        // data rows arrive in.
        if (name.length() == 0) {
            // N is required in vCard 2.1.
            name.append("N:").append(CRLF);
        }
        return "BEGIN:VCARD" + CRLF + "VERSION:2.1" + CRLF + name + body + "END:VCARD" + CRLF;
    }

    /**
     * Closes the contacts cursor. Call it when composing ends.
     */
    public void terminate() {
        // Setting the cursor to null makes a second call do nothing and makes isAfterLast report
        // true.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    private void appendName(StringBuilder builder, Cursor row) {
        // Components are written as family;given;middle;prefix;suffix. Null parts become empty
        // components, so a name row with no parts still writes "N:;;;;", which counts as a written
        // name.
        appendProperty(builder, "N", getString(row, StructuredName.FAMILY_NAME),
                getString(row, StructuredName.GIVEN_NAME), getString(row, StructuredName.MIDDLE_NAME),
                getString(row, StructuredName.PREFIX), getString(row, StructuredName.SUFFIX));
        String displayName = getString(row, StructuredName.DISPLAY_NAME);
        if (!isEmpty(displayName)) {
            appendProperty(builder, "FN", displayName);
        }
        String phoneticFamily = getString(row, StructuredName.PHONETIC_FAMILY_NAME);
        String phoneticGiven = getString(row, StructuredName.PHONETIC_GIVEN_NAME);
        String phoneticMiddle = getString(row, StructuredName.PHONETIC_MIDDLE_NAME);
        // With FLAG_JAPANESE_MOBILE the phonetic parts share one property whose last two
        // components are empty, e.g. family "Fa", given "Gi" and no middle give
        // "SOUND;X-IRMC-N:Fa;Gi;;;". Otherwise each non-blank part gets its own X-PHONETIC
        // property.
        if (VCardConfig.isJapaneseMobile(mVCardType)) {
            if (!isEmpty(phoneticFamily, phoneticGiven, phoneticMiddle)) {
                appendProperty(builder, "SOUND;" + VCardEntry.TYPE_IRMC_NAME, phoneticFamily,
                        phoneticGiven, phoneticMiddle, "", "");
            }
        } else {
            appendIfNotEmpty(builder, "X-PHONETIC-FIRST-NAME", phoneticGiven);
            appendIfNotEmpty(builder, "X-PHONETIC-MIDDLE-NAME", phoneticMiddle);
            appendIfNotEmpty(builder, "X-PHONETIC-LAST-NAME", phoneticFamily);
        }
    }

    private void appendDataRow(StringBuilder builder, String mimeType, Cursor row) {
        String label;
        // Read through Phone.TYPE for every mimetype: in the contacts contract the TYPE of phones,
        // e-mails, postal addresses and events is the same data2 column, so this one value serves
        // each case below. Absent or unparsable gives 0.
        int type = getInt(row, Phone.TYPE, 0);
        // Added to the parameters of phones, e-mails and addresses when the row is primary.
        String pref = getInt(row, Data.IS_PRIMARY, 0) != 0 ? ";PREF" : "";
        switch (mimeType) {
            case Phone.CONTENT_ITEM_TYPE:
                // A primary work mobile gives "TEL;WORK;CELL;PREF:" followed by the number; a row
                // without a number writes nothing.
                appendIfNotEmpty(builder, "TEL;" + getPhoneTypeParams(type,
                        getString(row, Phone.LABEL)) + pref, getString(row, Phone.NUMBER));
                break;
            case Email.CONTENT_ITEM_TYPE:
                // Types not listed, such as TYPE_OTHER, add no parameter; TYPE_CUSTOM adds ";X-"
                // and the label, or nothing when getLabelParam refuses the label.
                label = type == Email.TYPE_HOME ? ";HOME" : type == Email.TYPE_WORK ? ";WORK"
                        : type == Email.TYPE_MOBILE ? ";CELL"
                        : type == Email.TYPE_CUSTOM ? getLabelParam(getString(row, Email.LABEL)) : "";
                appendIfNotEmpty(builder, "EMAIL;INTERNET" + label + pref,
                        getString(row, Email.ADDRESS));
                break;
            case StructuredPostal.CONTENT_ITEM_TYPE: {
                label = type == StructuredPostal.TYPE_HOME ? ";HOME"
                        : type == StructuredPostal.TYPE_WORK ? ";WORK"
                        : type == StructuredPostal.TYPE_CUSTOM
                                ? getLabelParam(getString(row, StructuredPostal.LABEL)) : "";
                // Components follow the vCard ADR order; the neighborhood fills the
                // extended-address slot.
                String[] parts = {getString(row, StructuredPostal.POBOX),
                        getString(row, StructuredPostal.NEIGHBORHOOD),
                        getString(row, StructuredPostal.STREET), getString(row, StructuredPostal.CITY),
                        getString(row, StructuredPostal.REGION),
                        getString(row, StructuredPostal.POSTCODE),
                        getString(row, StructuredPostal.COUNTRY)};
                // A row holding only the formatted address "1 Main St" gives "ADR:;;1 Main
                // St;;;;".
                if (isEmpty(parts)) {
                    // Only a formatted address: it goes in the street field.
                    parts[2] = getString(row, StructuredPostal.FORMATTED_ADDRESS);
                }
                // When even the formatted address is blank, no ADR is written.
                if (!isEmpty(parts)) {
                    appendProperty(builder, "ADR" + label + pref, parts);
                }
                break;
            }
            case Organization.CONTENT_ITEM_TYPE: {
                String company = getString(row, Organization.COMPANY);
                String department = getString(row, Organization.DEPARTMENT);
                // ORG is written when either company or department has text. TITLE is written on
                // its own, so a row with only a title still yields TITLE.
                if (!isEmpty(company, department)) {
                    appendProperty(builder, "ORG", company, department);
                }
                appendIfNotEmpty(builder, "TITLE", getString(row, Organization.TITLE));
                break;
            }
            case Note.CONTENT_ITEM_TYPE:
                appendIfNotEmpty(builder, "NOTE", getString(row, Note.NOTE));
                break;
            case Website.CONTENT_ITEM_TYPE:
                appendIfNotEmpty(builder, "URL", getString(row, Website.URL));
                break;
            case Nickname.CONTENT_ITEM_TYPE:
                appendIfNotEmpty(builder, "NICKNAME", getString(row, Nickname.NAME));
                break;
            case Event.CONTENT_ITEM_TYPE:
                // Only birthday events are written; other event types are dropped.
                if (type == Event.TYPE_BIRTHDAY) {
                    appendIfNotEmpty(builder, "BDAY", getString(row, Event.START_DATE));
                }
                break;
            case Im.CONTENT_ITEM_TYPE:
                // A missing protocol becomes PROTOCOL_CUSTOM (-1), which fails the range check, so
                // such rows are skipped. Protocols 0 to 7 pick the property by index, e.g. 1 gives
                // "X-MSN".
                int protocol = getInt(row, Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
                if (protocol >= 0 && protocol < VCardEntry.IM_PROPERTIES.size()) {
                    appendIfNotEmpty(builder, VCardEntry.IM_PROPERTIES.get(protocol),
                            getString(row, Im.DATA));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends the photo of the row as BASE64, folded, and ends it with an empty line.
     *
     * @return true if the row held a photo
     */
    private static boolean appendPhoto(StringBuilder builder, Cursor row) {
        // A missing column, a null blob or an empty blob all mean no photo, and false lets the
        // caller try a later photo row.
        int column = row.getColumnIndex(Photo.PHOTO);
        byte[] photo = column >= 0 ? row.getBlob(column) : null;
        if (photo == null || photo.length == 0) {
            return false;
        }
        // NO_WRAP yields one unbroken string, so the loop below decides every line break.
        String data = Base64.encodeToString(photo, Base64.NO_WRAP);
        builder.append("PHOTO;ENCODING=BASE64");
        // The first two bytes pick the type parameter: FF D8 starts a JPEG, 0x89 followed by 'P' a
        // PNG, "GI" a GIF. Any other data gets no type parameter.
        if (photo.length > 1 && (photo[0] & 0xFF) == 0xFF && (photo[1] & 0xFF) == 0xD8) {
            builder.append(";JPEG");
        } else if (photo.length > 1 && (photo[0] & 0xFF) == 0x89 && photo[1] == 'P') {
            builder.append(";PNG");
        } else if (photo.length > 1 && photo[0] == 'G' && photo[1] == 'I') {
            builder.append(";GIF");
        }
        builder.append(':');
        // 200 encoded characters give lines of 75, 75 and 50 characters; the second and third each
        // start after CRLF and a space.
        for (int i = 0; i < data.length(); i += BASE64_LINE_LENGTH) {
            if (i > 0) {
                builder.append(CRLF).append(' ');
            }
            builder.append(data, i, Math.min(data.length(), i + BASE64_LINE_LENGTH));
        }
        // The second CRLF leaves the empty line that ends a BASE64 value in vCard 2.1.
        builder.append(CRLF).append(CRLF);
        return true;
    }

    /**
     * Gives the TEL parameters without a leading ";", because the caller has already written
     * "TEL;".
     */
    private static String getPhoneTypeParams(int type, String label) {
        switch (type) {
            case Phone.TYPE_HOME:
                return "HOME";
            case Phone.TYPE_MOBILE:
                return "CELL";
            case Phone.TYPE_WORK:
                return "WORK";
            case Phone.TYPE_FAX_WORK:
                return "WORK;FAX";
            case Phone.TYPE_FAX_HOME:
                return "HOME;FAX";
            case Phone.TYPE_PAGER:
                return "PAGER";
            case Phone.TYPE_CAR:
                return "CAR";
            case Phone.TYPE_ISDN:
                return "ISDN";
            case Phone.TYPE_OTHER_FAX:
                return "FAX";
            case Phone.TYPE_WORK_MOBILE:
                return "WORK;CELL";
            case Phone.TYPE_WORK_PAGER:
                return "WORK;PAGER";
            case Phone.TYPE_CUSTOM:
                String param = getLabelParam(label);
                // getLabelParam's result starts with ";", which is dropped here because the caller
                // wrote one, e.g. label "Boat" gives "TEL;X-Boat". A refused label falls back to
                // VOICE.
                return param.isEmpty() ? "VOICE" : param.substring(1);
            default:
                return "VOICE";
        }
    }

    /**
     * @return ";X-" and the label, or "" when the label cannot stand in a parameter
     */
    private static String getLabelParam(String label) {
        // Blank labels are refused, and so are labels the pattern finds ";", ":" or "," in, since
        // such text would end the parameter. "Boat" gives ";X-Boat" and "a;b" gives "".
        if (isEmpty(label) || label.matches(".*[;:,\\r\\n].*")) {
            return "";
        }
        return ";X-" + label;
    }

    private void appendIfNotEmpty(StringBuilder builder, String nameAndParams, String value) {
        // Null or whitespace-only values write nothing, so empty columns add no property.
        if (!isEmpty(value)) {
            appendProperty(builder, nameAndParams, value);
        }
    }

    /**
     * Appends one property. The components are escaped and joined with ";". A value that is not
     * plain ASCII gets the CHARSET parameter, and it is written QUOTED-PRINTABLE when it spans
     * lines or when the vCard type asks for it.
     */
    private void appendProperty(StringBuilder builder, String nameAndParams, String... components) {
        // Each component gets "\" doubled first and ";" escaped second, so the backslash added
        // before ";" isn't doubled; components are joined with bare ";". ("Lee", null, "A;B")
        // gives "Lee;;A\;B".
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            if (i > 0) {
                value.append(';');
            }
            if (components[i] != null) {
                value.append(components[i].replace("\\", "\\\\").replace(";", "\\;"));
            }
        }
        String text = value.toString();
        // Checked on the escaped text; escaping adds neither CR nor LF.
        boolean multiLine = text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0;
        boolean nonAscii = false;
        // Any character above 0x7E counts as non-ASCII, and the loop stops at the first one found.
        for (int i = 0; i < text.length() && !nonAscii; i++) {
            nonAscii = text.charAt(i) > 0x7E;
        }

        builder.append(nameAndParams);
        if (nonAscii) {
            // The charset is named for every non-ASCII value, whether or not it is written
            // quoted-printable.
            builder.append(";CHARSET=").append(mCharset);
        }
        // Line breaks always force QUOTED-PRINTABLE, since a raw CR or LF would end the property
        // line. Non-ASCII alone uses it only when the vCard type has
        // FLAG_USE_QP_TO_PRIMARY_PROPERTIES.
        if (multiLine || (nonAscii && VCardConfig.usesQuotedPrintable(mVCardType))) {
            // CRLF, a lone CR and a lone LF all become CRLF before encoding, e.g. "a\rb\nc"
            // becomes "a\r\nb\r\nc".
            String lines = text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", CRLF);
            builder.append(";ENCODING=QUOTED-PRINTABLE:")
                    .append(QuotedPrintableCodec.encode(lines, mCharset));
        } else {
            builder.append(':').append(text);
        }
        builder.append(CRLF);
    }

    /**
     * True when every value is null or whitespace only, and also when no value is passed. A
     * String[] argument is checked element by element.
     */
    private static boolean isEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null when the cursor has no such column, which callers treat like an empty value.
     */
    private static String getString(Cursor row, String column) {
        int index = row.getColumnIndex(column);
        return index >= 0 ? row.getString(index) : null;
    }

    private static int getInt(Cursor row, String column, int defaultValue) {
        int index = row.getColumnIndex(column);
        // Null, missing or non-integer values yield defaultValue instead of an exception; present
        // values are read as strings and parsed.
        if (index < 0 || row.isNull(index)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(row.getString(index));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
