/*
 * Produces the contacts extractor. On first use it builds one from ContactDatabaseHelper's
 * manufacturer-specific selection and arguments. On every call it refreshes that extractor's data
 * with a newly composed vCard string. The vCard pass checks the contacts permission first, then
 * picks a Japanese or default vCard type and walks all contacts through VCardComposer. It
 * terminates the composer whenever one was created. When permission is denied or the composer
 * fails to initialize, null is set as the extracted data.
 */
package com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.contact;

import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContactsEntity;

import com.velnenor.android.vcard.VCardComposer;
import com.velnenor.android.vcard.VCardConfig;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.PimExtractor;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.PermissionUtil;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

/**
 * This class is responsible for Extracting Contacts.
 * Besides the ContentExtractor data, all contacts are composed as vCards with VCardComposer.
 */

public class ContactExtractor extends PimExtractor {

    /**
     * Character set passed to VCardComposer for encoding each entry.
     */
    private static final String UTF_8_ENCODING = "UTF-8";

    private static final String VCARD_TYPE_DEFAULT_STR = "default";

    private static final String VCARD_TYPE_V21_JAPANESE_STR = "v21_japanese_utf8";

    public ContactExtractor(Context context, Encryption encryption) {
        super(context, Content.CONTACTS, encryption);
    }

    @Override
    protected ContentExtractor getContentExtractor() {
        if (mContentExtractor == null) {
            String selection = ContactDatabaseHelper.getSelection();
            String[] selectionArgs = ContactDatabaseHelper.getSelectionArgs();
            mContentExtractor = ContentExtractor.createContactsExtractor(selection, selectionArgs);
        }
        // This runs on every call, not only the first, so each request recomposes all vCards and
        // replaces the earlier data.
        mContentExtractor.setExtractedData(extractFromVCardComposer());
        return mContentExtractor;
    }

    /**
     * Composes all contacts as vCard entries, one per line block.
     *
     * @return vCard data, or null if the permission is denied or the composer could not be initialized.
     */
    private String extractFromVCardComposer() {
        // Returns before any composer exists, so nothing needs terminating on this path.
        if (PermissionUtil.arePermissionsDeniedForContent(mContext, getContent())) {
            TransferLog.i("Content " + getContent().toString() + " doesn't have a permission.");
            TransferLog.d("VCardComposer doesn't work due to no permission.");
            return null;
        }

        StringBuilder dataStringBuilder = new StringBuilder();
        VCardComposer vCardComposer = null;

        try {
            String vCardTypeName;

            if (CustomizationManager.isJapaneseOperatorsModel()) {
                vCardTypeName = VCARD_TYPE_V21_JAPANESE_STR;
            } else {
                vCardTypeName = VCARD_TYPE_DEFAULT_STR;
            }

            // The chosen name is mapped to VCardConfig type flags: Japanese operator models get
            // the v2.1 Japanese UTF-8 variant, and all others get the default.
            int vCardType = VCardConfig.getVCardTypeFromString(vCardTypeName);
            vCardComposer = new VCardComposer(mContext, vCardType, UTF_8_ENCODING);
            //TODO: This should reflect the selection and selectionargs given to ContentExtractor

            if (!vCardComposer.init(ContactsContract.Contacts.CONTENT_URI, new String[] {"_id"},
                    null, null, null, RawContactsEntity.CONTENT_URI)) {
                // The return below still runs the finally block, so the composer is terminated
                // even when init fails.
                TransferLog.e("initialization of vCard composer failed: " +
                                            vCardComposer.getErrorReason());
                return null;
            }
            // Each createOneEntry call yields one contact's vCard and moves on until isAfterLast.
            // Every entry is followed by a newline, so three contacts give three
            // newline-terminated blocks.
            while (!vCardComposer.isAfterLast()) {
                dataStringBuilder.append(vCardComposer.createOneEntry()).append("\n");
            }
        } finally {
            if (vCardComposer != null) {
                vCardComposer.terminate();
            }
        }

        return dataStringBuilder.toString();
    }
}
