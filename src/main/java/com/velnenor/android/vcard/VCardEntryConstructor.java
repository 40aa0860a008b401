package com.velnenor.android.vcard;

import android.accounts.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Receives the properties found by {@link VCardParser_V21}, builds a {@link VCardEntry} for each
 * vCard and hands every finished entry to the added handlers.
 */
public class VCardEntryConstructor {

    private final int mVCardType;

    private final Account mAccount;

    private final List<VCardEntryCommitter> mEntryHandlers = new ArrayList<>();

    private VCardEntry mCurrentEntry;

    /**
     * @param vcardType the VCardConfig flags the entries are built with
     * @param account the account the entries are inserted in, or null for the default one
     */
    public VCardEntryConstructor(int vcardType, Account account) {
        mVCardType = vcardType;
        mAccount = account;
    }

    /**
     * Adds a handler that gets every entry once its vCard has ended.
     */
    public void addEntryHandler(VCardEntryCommitter entryHandler) {
        mEntryHandlers.add(entryHandler);
    }

    void onEntryStarted() {
        // Each BEGIN:VCARD gets a new entry. onPropertyCreated relies on this call coming first,
        // since it uses mCurrentEntry directly.
        mCurrentEntry = new VCardEntry(mVCardType, mAccount);
    }

    void onPropertyCreated(String name, Set<String> types, String text, byte[] bytes) {
        mCurrentEntry.addProperty(name, types, text, bytes);
    }

    void onEntryEnded() {
        VCardEntry entry = mCurrentEntry;
        // Cleared before the handlers run. A property arriving after END:VCARD then throws
        // NullPointerException instead of landing in an entry already handed on.
        mCurrentEntry = null;
        // Handlers run in the order they were added, and all get the same entry object.
        for (VCardEntryCommitter handler : mEntryHandlers) {
            handler.onEntryCreated(entry);
        }
    }
}
