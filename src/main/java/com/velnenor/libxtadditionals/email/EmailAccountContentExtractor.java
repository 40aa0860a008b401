package com.velnenor.libxtadditionals.email;

import android.content.Context;
import android.net.Uri;

import com.velnenor.libxtadditionals.DatabaseContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

/**
 * Extracts the e-mail accounts of the Email provider (accounts, their host settings, quick
 * responses, sync schedules and auto-sync flags) into email_accounts.xml; rows are tagged with
 * their table name.
 */
public class EmailAccountContentExtractor extends DatabaseContentExtractor {

    private static final String EMAIL_ACCOUNTS_FILE_NAME = "email_accounts.xml";

    public EmailAccountContentExtractor() {
        super(ContentExtractor.ContentType.Other, EMAIL_ACCOUNTS_FILE_NAME);
    }

    /**
     * Extracts every table. The auto-sync table is optional, since only some Email apps have it.
     */
    @Override
    protected boolean extractTables(final Context context) {
        boolean success = true;
        for (EmailDataTable table : EmailDataTable.values()) {
            // extractTable comes first in the condition, so every table is still extracted after a
            // failure; a failed AUTO_SYNC table alone never makes the result false.
            if (!extractTable(context, table) && table != EmailDataTable.AUTO_SYNC) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected Uri getUriForTable(final Context context, final String table) {
        return EmailUtil.getEmailProviderUriForTable(context, table);
    }

    @Override
    protected String getPrimaryRowTag() {
        // Account rows are the primary rows of the file.
        return EmailDataTable.ACCOUNT.getTableName();
    }
}
