package com.velnenor.libxtadditionals.importers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.velnenor.android.vcard.VCardEntry;
import com.velnenor.android.vcard.VCardEntryCommitter;
import com.velnenor.libxtadditionals.TransferredContent;

import java.util.List;

/**
 * This class handles the actual writing to the database for contacts.
 */
public class VCardEntryHandler extends VCardEntryCommitter {

    /**
     * SHOULD_MERGE_CONTACTS is not read by any code here.
     */
    private static final boolean SHOULD_MERGE_CONTACTS = true;

    /**
     * A row matches only when both the phone number and the display name match exactly.
     */
    private static final String CONTACT_SELECTION =
        "((" + ContactsContract.CommonDataKinds.Phone.NUMBER + " =? ) AND ("
            + ContactsContract.Contacts.DISPLAY_NAME + " =? ))";

    private ContentResolver mContentResolver;

    public VCardEntryHandler(ContentResolver resolver) {
        super(resolver);
        mContentResolver = resolver;
    }

    /**
     * Check if vCard is already present in contacts database. Determined by checking if any phone
     * number of the entry exists in the database together with the same display name.
     *
     * @return true if any phone number is a duplicate and the display name is the same
     */
    private boolean isVCardInDatabase(VCardEntry vCardEntry) {
        // Returns true as soon as one number matches, so a single existing number with the same
        // name marks the whole entry as present. An entry with no phones returns false.
        String displayName = vCardEntry.getDisplayName();
        List<VCardEntry.PhoneData> phoneData = vCardEntry.getPhoneList();
        for (VCardEntry.PhoneData phone : phoneData) {
            if (isContactPresentInDatabase(phone.getNumber(), displayName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method will check if a Contact with the specified phone number and display name exists.
     *
     * @param phoneNumber The phone number to check at
     * @param displayName The display name which could have a match with display_name field in query
     * @return true if a Contact with the specified fields exists, otherwise false
     */
    public boolean isContactPresentInDatabase(String phoneNumber, String displayName) {

        boolean isPresent = false;
        Cursor cursor = null;
        try {
            // Only the number column is projected, because only the row count is used.
            cursor = mContentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                },
                CONTACT_SELECTION,
                new String[]{
                    phoneNumber,
                    displayName
                },
                null);

            if (cursor == null) {
                // A null cursor means the query could not run, and the contact is then treated as
                // absent.
                return false;
            }
            if (cursor.getCount() > 0) {
                isPresent = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isPresent;
    }

    @Override
    public void onEntryCreated(VCardEntry vCardEntry) {
        // The entry is recorded as imported before the superclass commits it. A contact this
        // phone already has is not committed again.
        TransferredContent.addImportedContact(vCardEntry);
        if (!isVCardInDatabase(vCardEntry)) {
            super.onEntryCreated(vCardEntry);
        }
    }
}
