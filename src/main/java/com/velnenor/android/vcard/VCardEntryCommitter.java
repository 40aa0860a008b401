package com.velnenor.android.vcard;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * Inserts each {@link VCardEntry} it is given into the contacts provider, one batch per entry.
 */
public class VCardEntryCommitter {

    private static final String LOG_TAG = "VCardEntryCommitter";

    private final ContentResolver mContentResolver;

    public VCardEntryCommitter(ContentResolver resolver) {
        mContentResolver = resolver;
    }

    /**
     * Inserts the entry as a raw contact with its data rows. A failure is logged and the entry
     * is left out.
     *
     * @param vcardEntry the finished entry
     */
    public void onEntryCreated(VCardEntry vcardEntry) {
        // Each entry gets its own new list and its own batch, so an entry that fails cannot take
        // rows of other entries with it.
        ArrayList<ContentProviderOperation> operations =
                vcardEntry.constructInsertOperations(new ArrayList<ContentProviderOperation>());
        try {
            mContentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException | SecurityException
                | IllegalArgumentException e) {
            // The exception is not rethrown, so later entries are still inserted and the caller
            // gets no sign that this one was left out.
            Log.e(LOG_TAG, "Failed to insert a contact", e);
        }
    }
}
