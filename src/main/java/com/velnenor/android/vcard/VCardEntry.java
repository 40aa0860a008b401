/*
 * Builds one contact from a sequence of decoded vCard properties and turns it into
 * contacts-provider insert operations. addProperty dispatches on the property name: name parts
 * fill NameData, phones, e-mails and photos go to their typed lists, and the other kinds become
 * ContentValues rows kept in arrival order. The last ORG row is remembered so a following TITLE
 * fills it instead of adding a row. constructInsertOperations then appends one raw-contact insert
 * followed by one data insert per item, each tied to the raw contact by a back reference, so the
 * entry can run as part of one applyBatch.
 */
package com.velnenor.android.vcard;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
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
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * One contact read from a vCard: name, phones, e-mails, photos and the other data rows
 * (nicknames, postal addresses, organizations, notes, web sites, birthday, IM addresses). It
 * builds the operations that insert it as a raw contact with its data rows.
 */
public class VCardEntry {

    /** IM properties, indexed by the Im.PROTOCOL_* value (AIM 0 to JABBER 7). */
    static final List<String> IM_PROPERTIES = Arrays.asList("X-AIM", "X-MSN", "X-YAHOO",
            "X-SKYPE-USERNAME", "X-QQ", "X-GOOGLE-TALK", "X-ICQ", "X-JABBER");

    /** Type parameter that marks the phonetic name in "SOUND;X-IRMC-N". */
    static final String TYPE_IRMC_NAME = "X-IRMC-N";

    /**
     * The structured name of the entry. Every part is an empty string when absent.
     */
    public static class NameData {
        /**
         * Every part starts as "" and is only replaced by trimmed non-null text, so isEmpty's
         * concatenation and putIfNotEmpty never see null.
         */
        String mFamily = "";
        String mGiven = "";
        String mMiddle = "";
        String mPrefix = "";
        String mSuffix = "";
        /**
         * Set from FN; getDisplayName prefers it over the assembled parts.
         */
        String mFormatted = "";
        /**
         * Phonetic parts are filled by SOUND;X-IRMC-N or by the X-PHONETIC properties; whichever
         * comes later wins for each part.
         */
        String mPhoneticFamily = "";
        String mPhoneticGiven = "";
        String mPhoneticMiddle = "";

        public String getFamily() {
            return mFamily;
        }

        public String getGiven() {
            return mGiven;
        }

        public String getMiddle() {
            return mMiddle;
        }

        public String getPrefix() {
            return mPrefix;
        }

        public String getSuffix() {
            return mSuffix;
        }

        boolean isEmpty() {
            // The concatenation is "" only when each of the nine parts is "", so one non-empty
            // part, even FN alone, is enough for a name row.
            return (mFamily + mGiven + mMiddle + mPrefix + mSuffix + mFormatted + mPhoneticFamily
                    + mPhoneticGiven + mPhoneticMiddle).isEmpty();
        }
    }

    /**
     * A phone number with its Phone.TYPE_* and, for TYPE_CUSTOM, its label.
     */
    public static class PhoneData {
        private final String mNumber;
        private final int mType;
        private final String mLabel;
        /**
         * Taken from the PREF parameter; it becomes IS_PRIMARY 1 or 0 when inserted.
         */
        private final boolean mIsPrimary;

        PhoneData(String number, int type, String label, boolean isPrimary) {
            mNumber = number;
            mType = type;
            // Null unless the type is TYPE_CUSTOM; it is still put into the row, as an explicit
            // null.
            mLabel = label;
            mIsPrimary = isPrimary;
        }

        public String getNumber() {
            return mNumber;
        }

        public int getType() {
            return mType;
        }

        /** @return the custom label, or null for the standard types */
        public String getLabel() {
            return mLabel;
        }

        public boolean isPrimary() {
            return mIsPrimary;
        }
    }

    /**
     * An e-mail address with its Email.TYPE_* and, for TYPE_CUSTOM, its label.
     */
    public static class EmailData {
        private final String mAddress;
        private final int mType;
        private final String mLabel;
        /**
         * Taken from the PREF parameter; it becomes IS_PRIMARY 1 or 0 when inserted.
         */
        private final boolean mIsPrimary;

        EmailData(String address, int type, String label, boolean isPrimary) {
            mAddress = address;
            mType = type;
            mLabel = label;
            mIsPrimary = isPrimary;
        }

        public String getAddress() {
            return mAddress;
        }

        public int getType() {
            return mType;
        }

        /** @return the custom label, or null for the standard types */
        public String getLabel() {
            return mLabel;
        }

        public boolean isPrimary() {
            return mIsPrimary;
        }
    }

    /**
     * The image bytes of a PHOTO property.
     */
    public static class PhotoData {
        private final byte[] mBytes;

        PhotoData(byte[] bytes) {
            mBytes = bytes;
        }

        public byte[] getBytes() {
            return mBytes;
        }
    }

    /**
     * Only the name-order flag is read, by getDisplayName.
     */
    private final int mVCardType;

    /**
     * Null gives a raw contact whose account name and type are both null.
     */
    private final Account mAccount;

    private final NameData mNameData = new NameData();

    private final List<PhoneData> mPhoneList = new ArrayList<>();

    private final List<EmailData> mEmailList = new ArrayList<>();

    /**
     * The first photo added becomes the primary one when inserted.
     */
    private final List<PhotoData> mPhotoList = new ArrayList<>();

    /** Data rows without their own list, each with its Data.MIMETYPE set. */
    private final List<ContentValues> mOtherRows = new ArrayList<>();

    /** The organization a following TITLE belongs to. */
    private ContentValues mLastOrganization;

    /**
     * @param vcardType the VCardConfig flags (name order)
     * @param account the account the raw contact is created in, or null for the default one
     */
    public VCardEntry(int vcardType, Account account) {
        mVCardType = vcardType;
        mAccount = account;
    }

    public NameData getNameData() {
        return mNameData;
    }

    public List<PhoneData> getPhoneList() {
        return mPhoneList;
    }

    public List<EmailData> getEmailList() {
        return mEmailList;
    }

    public List<PhotoData> getPhotoList() {
        return mPhotoList;
    }

    /**
     * @return the FN of the vCard, else the name parts in the order of the vCard type, else ""
     */
    public String getDisplayName() {
        // FN wins outright, e.g. FN "Ann" with N "Lee;Bea" gives "Ann".
        if (!mNameData.mFormatted.isEmpty()) {
            return mNameData.mFormatted;
        }
        NameData n = mNameData;
        // With prefix "Dr", given "Ann" and family "Lee", FLAG_NAME_ORDER_WESTERN gives "Dr Ann
        // Lee" and its absence "Dr Lee Ann"; empty parts are skipped, so no double spaces appear.
        String[] parts = VCardConfig.isWesternNameOrder(mVCardType)
                ? new String[] {n.mPrefix, n.mGiven, n.mMiddle, n.mFamily, n.mSuffix}
                : new String[] {n.mPrefix, n.mFamily, n.mMiddle, n.mGiven, n.mSuffix};
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                builder.append(builder.length() > 0 ? " " : "").append(part);
            }
        }
        return builder.toString();
    }

    /**
     * Adds one decoded property of the vCard to this entry. Unknown properties are ignored.
     *
     * @param name the property name in upper case, without group
     * @param types the TYPE parameters, matched without regard to case
     * @param text the decoded value, still with its vCard escapes
     * @param bytes the decoded BASE64 value, or null
     */
    void addProperty(String name, Set<String> types, String text, byte[] bytes) {
        // Blank text without binary data adds nothing. When bytes is null, text must not be null.
        if (bytes == null && text.trim().isEmpty()) {
            return;
        }
        List<String> values;
        ContentValues row;
        switch (name) {
            case "N":
                // A later N replaces all five parts; missing trailing components become "".
                values = splitStructured(text);
                mNameData.mFamily = part(values, 0);
                mNameData.mGiven = part(values, 1);
                mNameData.mMiddle = part(values, 2);
                mNameData.mPrefix = part(values, 3);
                mNameData.mSuffix = part(values, 4);
                break;
            case "FN":
                // FN is unescaped whole, not split, so an escaped ";" stays in the display name as
                // text.
                mNameData.mFormatted = unescape(text).trim();
                break;
            case "SOUND":
                // SOUND without the X-IRMC-N type is ignored; the part order matches what the
                // composer writes.
                if (types.contains(TYPE_IRMC_NAME)) {
                    values = splitStructured(text);
                    mNameData.mPhoneticFamily = part(values, 0);
                    mNameData.mPhoneticGiven = part(values, 1);
                    mNameData.mPhoneticMiddle = part(values, 2);
                }
                break;
            case "X-PHONETIC-FIRST-NAME":
                mNameData.mPhoneticGiven = unescape(text).trim();
                break;
            case "X-PHONETIC-MIDDLE-NAME":
                mNameData.mPhoneticMiddle = unescape(text).trim();
                break;
            case "X-PHONETIC-LAST-NAME":
                mNameData.mPhoneticFamily = unescape(text).trim();
                break;
            case "NICKNAME":
                // Each NICKNAME adds its own row.
                newRow(Nickname.CONTENT_ITEM_TYPE).put(Nickname.NAME, unescape(text).trim());
                break;
            case "TEL": {
                // Types {"WORK", "CELL"} give TYPE_WORK_MOBILE with no label; {"X-Boat"} gives
                // TYPE_CUSTOM with label "Boat". The label is kept only for TYPE_CUSTOM, so an X-
                // parameter beside HOME is discarded.
                String label = getCustomLabel(types);
                int type = getPhoneType(types, label);
                mPhoneList.add(new PhoneData(unescape(text).trim(), type,
                        type == Phone.TYPE_CUSTOM ? label : null, types.contains("PREF")));
                break;
            }
            case "EMAIL": {
                String label = getCustomLabel(types);
                // HOME beats WORK, which beats CELL, then a custom label, else TYPE_OTHER; e.g.
                // {"INTERNET", "WORK"} gives TYPE_WORK, as INTERNET is not looked at.
                int type = types.contains("HOME") ? Email.TYPE_HOME
                        : types.contains("WORK") ? Email.TYPE_WORK
                        : types.contains("CELL") ? Email.TYPE_MOBILE
                        : label != null ? Email.TYPE_CUSTOM : Email.TYPE_OTHER;
                mEmailList.add(new EmailData(unescape(text).trim(), type,
                        type == Email.TYPE_CUSTOM ? label : null, types.contains("PREF")));
                break;
            }
            case "ADR": {
                // Components follow the ADR order the composer writes; blank ones are left out of
                // the row rather than stored as "".
                values = splitStructured(text);
                String label = getCustomLabel(types);
                int type = types.contains("HOME") ? StructuredPostal.TYPE_HOME
                        : types.contains("WORK") ? StructuredPostal.TYPE_WORK
                        : label != null ? StructuredPostal.TYPE_CUSTOM : StructuredPostal.TYPE_OTHER;
                row = newRow(StructuredPostal.CONTENT_ITEM_TYPE);
                putIfNotEmpty(row, StructuredPostal.POBOX, part(values, 0));
                putIfNotEmpty(row, StructuredPostal.NEIGHBORHOOD, part(values, 1));
                putIfNotEmpty(row, StructuredPostal.STREET, part(values, 2));
                putIfNotEmpty(row, StructuredPostal.CITY, part(values, 3));
                putIfNotEmpty(row, StructuredPostal.REGION, part(values, 4));
                putIfNotEmpty(row, StructuredPostal.POSTCODE, part(values, 5));
                putIfNotEmpty(row, StructuredPostal.COUNTRY, part(values, 6));
                // TYPE is always set; LABEL only for TYPE_CUSTOM.
                row.put(StructuredPostal.TYPE, type);
                if (type == StructuredPostal.TYPE_CUSTOM) {
                    row.put(StructuredPostal.LABEL, label);
                }
                // Without PREF the IS_PRIMARY column is absent from the row.
                if (types.contains("PREF")) {
                    row.put(Data.IS_PRIMARY, 1);
                }
                break;
            }
            case "ORG":
                values = splitStructured(text);
                // Each ORG opens a new TYPE_WORK organization row and becomes the target of the
                // next TITLE.
                mLastOrganization = newRow(Organization.CONTENT_ITEM_TYPE);
                mLastOrganization.put(Organization.TYPE, Organization.TYPE_WORK);
                putIfNotEmpty(mLastOrganization, Organization.COMPANY, part(values, 0));
                putIfNotEmpty(mLastOrganization, Organization.DEPARTMENT, part(values, 1));
                break;
            case "TITLE":
                // A TITLE fills the last organization once; with no ORG before it, or when that
                // row already has a title, it opens a new organization row. ORG:A, TITLE:x,
                // TITLE:y give rows (A, x) and (title y).
                if (mLastOrganization == null || mLastOrganization.containsKey(Organization.TITLE)) {
                    mLastOrganization = newRow(Organization.CONTENT_ITEM_TYPE);
                    mLastOrganization.put(Organization.TYPE, Organization.TYPE_WORK);
                }
                mLastOrganization.put(Organization.TITLE, unescape(text).trim());
                break;
            case "NOTE":
                // The note is unescaped but not trimmed, so surrounding spaces and line breaks are
                // kept.
                newRow(Note.CONTENT_ITEM_TYPE).put(Note.NOTE, unescape(text));
                break;
            case "URL":
                row = newRow(Website.CONTENT_ITEM_TYPE);
                row.put(Website.URL, unescape(text).trim());
                // Every URL is stored as TYPE_OTHER.
                row.put(Website.TYPE, Website.TYPE_OTHER);
                break;
            case "BDAY":
                row = newRow(Event.CONTENT_ITEM_TYPE);
                // The date is stored as the vCard text, without parsing.
                row.put(Event.START_DATE, unescape(text).trim());
                row.put(Event.TYPE, Event.TYPE_BIRTHDAY);
                break;
            case "PHOTO":
                // A PHOTO that arrives with text but no bytes passes the blank check above and is
                // dropped here.
                if (bytes != null && bytes.length > 0) {
                    mPhotoList.add(new PhotoData(bytes));
                }
                break;
            default:
                // The name's position in IM_PROPERTIES is stored as the Im.PROTOCOL value, the
                // inverse of the composer's lookup; "X-SKYPE-USERNAME" gives 3. Names not in the
                // list are ignored.
                int protocol = IM_PROPERTIES.indexOf(name);
                if (protocol >= 0) {
                    row = newRow(Im.CONTENT_ITEM_TYPE);
                    row.put(Im.DATA, unescape(text).trim());
                    row.put(Im.PROTOCOL, protocol);
                    row.put(Im.TYPE, Im.TYPE_OTHER);
                }
                break;
        }
    }

    /**
     * Appends the operations that insert this entry: one raw contact in the entry's account and
     * one data row per item, each referring back to the raw contact.
     *
     * @param operations the list to append to; the raw contact is referred to by its index there
     * @return the same list
     */
    public ArrayList<ContentProviderOperation> constructInsertOperations(
            ArrayList<ContentProviderOperation> operations) {
        // The raw contact's insert sits at this index, and every data insert below takes its
        // RAW_CONTACT_ID from it. The list may already hold other entries' operations: with 5
        // there, the raw contact is operation 5.
        int backReference = operations.size();
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, mAccount != null ? mAccount.name : null)
                .withValue(RawContacts.ACCOUNT_TYPE, mAccount != null ? mAccount.type : null)
                .build());

        // Rows go in this order: name, phones, e-mails, the other rows in property arrival order,
        // then photos.
        List<ContentValues> rows = new ArrayList<>();
        if (!mNameData.isEmpty()) {
            ContentValues name = new ContentValues();
            name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            // DISPLAY_NAME comes from getDisplayName, so it holds FN or the assembled name parts.
            putIfNotEmpty(name, StructuredName.DISPLAY_NAME, getDisplayName());
            putIfNotEmpty(name, StructuredName.FAMILY_NAME, mNameData.mFamily);
            putIfNotEmpty(name, StructuredName.GIVEN_NAME, mNameData.mGiven);
            putIfNotEmpty(name, StructuredName.MIDDLE_NAME, mNameData.mMiddle);
            putIfNotEmpty(name, StructuredName.PREFIX, mNameData.mPrefix);
            putIfNotEmpty(name, StructuredName.SUFFIX, mNameData.mSuffix);
            putIfNotEmpty(name, StructuredName.PHONETIC_FAMILY_NAME, mNameData.mPhoneticFamily);
            putIfNotEmpty(name, StructuredName.PHONETIC_GIVEN_NAME, mNameData.mPhoneticGiven);
            putIfNotEmpty(name, StructuredName.PHONETIC_MIDDLE_NAME, mNameData.mPhoneticMiddle);
            rows.add(name);
        }
        for (PhoneData phone : mPhoneList) {
            ContentValues row = new ContentValues();
            row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            row.put(Phone.NUMBER, phone.mNumber);
            row.put(Phone.TYPE, phone.mType);
            // A null label is put as an explicit null for non-custom types.
            row.put(Phone.LABEL, phone.mLabel);
            row.put(Data.IS_PRIMARY, phone.mIsPrimary ? 1 : 0);
            rows.add(row);
        }
        for (EmailData email : mEmailList) {
            ContentValues row = new ContentValues();
            row.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            row.put(Email.ADDRESS, email.mAddress);
            row.put(Email.TYPE, email.mType);
            row.put(Email.LABEL, email.mLabel);
            row.put(Data.IS_PRIMARY, email.mIsPrimary ? 1 : 0);
            rows.add(row);
        }
        rows.addAll(mOtherRows);
        for (PhotoData photo : mPhotoList) {
            ContentValues row = new ContentValues();
            row.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            row.put(Photo.PHOTO, photo.mBytes);
            // Comparing by identity with the list's first element marks only that photo as primary
            // and super primary; each PhotoData is created separately, so later photos never
            // match.
            if (photo == mPhotoList.get(0)) {
                row.put(Data.IS_PRIMARY, 1);
                row.put(Data.IS_SUPER_PRIMARY, 1);
            }
            rows.add(row);
        }

        for (ContentValues row : rows) {
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, backReference)
                    .withValues(row)
                    .build());
        }
        return operations;
    }

    /**
     * The row joins mOtherRows before it is filled, so callers add columns to the returned object
     * afterwards.
     */
    private ContentValues newRow(String mimeType) {
        ContentValues row = new ContentValues();
        row.put(Data.MIMETYPE, mimeType);
        mOtherRows.add(row);
        return row;
    }

    private static void putIfNotEmpty(ContentValues row, String column, String value) {
        // The value must not be null; "" leaves the column out of the row.
        if (!value.isEmpty()) {
            row.put(column, value);
        }
    }

    private static String part(List<String> values, int index) {
        // Missing components give "", so N:Lee leaves given, middle, prefix and suffix empty.
        return index < values.size() ? values.get(index).trim() : "";
    }

    /**
     * @return the label of the first "X-" type parameter (the composer writes custom labels so),
     *         or null
     */
    private static String getCustomLabel(Set<String> types) {
        // Takes the first type, in the set's iteration order, that starts with "X-" in any case;
        // "x-Boat" gives "Boat", and a bare "X-" fails the length check.
        for (String type : types) {
            if (type.length() > 2 && type.regionMatches(true, 0, "X-", 0, 2)) {
                return type.substring(2);
            }
        }
        return null;
    }

    /**
     * CELL is checked first, then FAX, PAGER, CAR, ISDN, HOME and WORK; WORK also turns CELL, FAX
     * or PAGER into its work variant. With none of them, a custom label gives TYPE_CUSTOM, else
     * TYPE_OTHER.
     */
    private static int getPhoneType(Set<String> types, String customLabel) {
        boolean work = types.contains("WORK");
        if (types.contains("CELL")) {
            return work ? Phone.TYPE_WORK_MOBILE : Phone.TYPE_MOBILE;
        } else if (types.contains("FAX")) {
            return work ? Phone.TYPE_FAX_WORK
                    : types.contains("HOME") ? Phone.TYPE_FAX_HOME : Phone.TYPE_OTHER_FAX;
        } else if (types.contains("PAGER")) {
            return work ? Phone.TYPE_WORK_PAGER : Phone.TYPE_PAGER;
        } else if (types.contains("CAR")) {
            return Phone.TYPE_CAR;
        } else if (types.contains("ISDN")) {
            return Phone.TYPE_ISDN;
        } else if (types.contains("HOME")) {
            return Phone.TYPE_HOME;
        } else if (work) {
            return Phone.TYPE_WORK;
        }
        return customLabel != null ? Phone.TYPE_CUSTOM : Phone.TYPE_OTHER;
    }

    /**
     * Splits a structured value (N, ADR, ORG, SOUND) at the semicolons that are not escaped and
     * unescapes each part.
     */
    static List<String> splitStructured(String text) {
        // "Lee;Ann\;Marie;;" gives "Lee", "Ann;Marie", "" and "": each bare ";" ends a part and
        // the rest after the last one adds one more. A backslash skips the character after it, so
        // an escaped ";" does not split; empty text gives one empty part.
        List<String> values = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == ';') {
                values.add(unescape(text.substring(start, i)));
                start = i + 1;
            }
        }
        values.add(unescape(text.substring(start)));
        return values;
    }

    /**
     * Resolves the backslash escapes of a vCard value: "\;", "\,", "\\" and "\n".
     */
    static String unescape(String text) {
        // Text without a backslash is returned as given.
        if (text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash and the next character become that character, except that n or N become
            // a line feed; a lone backslash at the end is kept. "a\\b\,c" gives "a\b,c".
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                builder.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
