/*
 * Restores contacts by reading vCard text from an XML backup and passing each card to a vCard
 * parser bound to a local device account. restore looks up that account once, then walks each
 * contact element, reads its vcard child and hands it to parseValue. parseValue builds a new
 * parser, entry constructor and handler chain for every card. A card that fails to parse makes the
 * result false but does not stop the import; cancellation and IO or XML errors do end it.
 */
package com.velnenor.libxtadditionals.importers;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.velnenor.android.vcard.VCardEntryConstructor;
import com.velnenor.android.vcard.VCardParser_V21;
import com.velnenor.android.vcard.exception.VCardException;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;
import com.velnenor.xperiatransfer.libxt.v2.ContentSink;
import com.velnenor.xperiatransfer.libxt.v2.ContentType;
import com.velnenor.xperiatransfer.libxt.v2.XT2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactsImporter extends ContentProviderBaseImporter {

    private final String LOG_TAG = ContactsImporter.class.getSimpleName();

    public ContactsImporter(Integer contentId, Context context, Encryption encryption, byte[]
            iv, String currentContentFilePath, boolean compressed) {
        super(contentId, context, encryption, iv, currentContentFilePath, compressed);
    }

    private static final String CONTACTS_FILE_NAME = "contacts.xml";

    /**
     * Uses the account name and type of the first raw contact stored under the fixed local account
     * type, so restored contacts join that same account. If no such contact exists, it falls back
     * to a default name with the same type.
     */
    private Account getLocalAccount() {
        Cursor phoneAccountCursor = mContentResolver.query(RawContacts.CONTENT_URI, new String[] {
                RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME
        }, RawContacts.ACCOUNT_TYPE + " =? ", new String[] {
            "com.sonyericsson.localcontacts"
        }, null);

        int accountTypeIndex;
        int accountNameIndex;

        if (phoneAccountCursor != null && phoneAccountCursor.getCount() > 0) {
            phoneAccountCursor.moveToNext();
            accountNameIndex = phoneAccountCursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
            accountTypeIndex = phoneAccountCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);

            String name = phoneAccountCursor.getString(accountNameIndex);
            String type = phoneAccountCursor.getString(accountTypeIndex);
            phoneAccountCursor.close();

            return new Account(name, type);
        }

        if (phoneAccountCursor != null) {
            phoneAccountCursor.close();
        }

        return new Account("Phone contacts", "com.sonyericsson.localcontacts");
    }

    /**
     * Parses exactly one vCard 2.1 entry. The constructor turns the parsed properties into an
     * entry for the given account and passes it to a VCardEntryHandler built on this importer's
     * content resolver. The text is trimmed and encoded with the platform default charset before
     * parsing.
     */
    private void parseValue(Account account, String vcard) throws VCardException, IOException {

        final int vcardType = -1073741824;
        VCardParser_V21 vCardParser = new VCardParser_V21();
        VCardEntryConstructor constructor = new VCardEntryConstructor(vcardType, account);
        VCardEntryHandler handler = new VCardEntryHandler(mContentResolver);
        constructor.addEntryHandler(handler);
        vCardParser.addInterpreter(constructor);

        vCardParser.parseOne(new ByteArrayInputStream(vcard.trim().getBytes()));
    }

    @Override
    protected ContentSink createIosXmlOutput() {
        return XT2.CreateLegacyXMLOutput(getFilePath());
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.Contacts;
    }

    @Override
    protected String getFilePath() {
        // For example, a content path "dir" gives "dir/contacts.xml" where the separator is "/".
        return mCurrentContentFilePath + File.separator + CONTACTS_FILE_NAME;
    }

    /**
     * Returns true only if every non-empty vcard parsed without VCardException. The outer loop
     * handles top-level elements and the inner loop reads the children of one contact.
     * Cancellation is checked only in the outer loop, so a contact already started is finished
     * first.
     */
    @Override
    public boolean restore(XmlPullParser parser) throws IOException, XmlPullParserException {
        Account localAccount = getLocalAccount();
        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "collection");

        boolean ret = true;
        if (TransferUtils.isAndroidTransfer()) {
            startCancelTimer();
        }

        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (isCancelled()) {
                LibLog.d("Contacts restore has been cancelled");
                stopCancelTimer();
                return false;
            }

            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String type = parser.getName();
            switch (type) {
                // A contact element falls through to the inner loop below. Any other element is
                // skipped whole, and the outer loop moves on.
                case "contact":
                    break;
                default:
                    XmlParserHelper.skip(parser);
                    continue;
            }

            while (parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                // Only the vcard child of a contact is read; other children are skipped.
                if (!"vcard".equals(parser.getName())) {
                    XmlParserHelper.skip(parser);
                    continue;
                }
                String vcard = XmlParserHelper.readNode(parser, "vcard");
                // Empty vcards are neither counted nor parsed.
                if (!vcard.isEmpty()) {
                    try {
                        // The count is raised before parsing, so a card that fails still
                        // increments mCurrentCount. An IOException from parseValue is not caught
                        // and ends the restore.
                        mCurrentCount++;
                        parseValue(localAccount, vcard);
                        // Each parsed card reports progress with the same value 1.0f rather than a
                        // growing fraction.
                        getImportListener().updateProgress(getContentId(), 1.0f);
                    } catch (VCardException e) {
                        // remember the failure and go on with the next vcard
                        LibLog.e("Error parsing VCard!", e);
                        ret = false;
                    }
                }

            }
        }

        stopCancelTimer();
        return ret;
    }
}
