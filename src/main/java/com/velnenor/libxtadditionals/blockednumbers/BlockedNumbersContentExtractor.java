/*
 * Extracts the blocked-numbers table into a file named blocked.xml, typed as ContentType.Other.
 * The overrides below name the one table to read, its provider URI and the XML tag for each row.
 */
package com.velnenor.libxtadditionals.blockednumbers;

import android.content.Context;
import android.net.Uri;

import com.velnenor.libxtadditionals.DatabaseContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

public class BlockedNumbersContentExtractor extends DatabaseContentExtractor {
    private static final String BLOCKED_NUMBERS_FILE_NAME = "blocked.xml";

    public BlockedNumbersContentExtractor() {
        super(ContentExtractor.ContentType.Other, BLOCKED_NUMBERS_FILE_NAME);
    }

    @Override
    protected boolean extractTables(Context context) {
        return extractTable(context, BlockedNumbersDataTable.BLOCKED);
    }

    @Override
    protected Uri getUriForTable(Context context, String dataTableName) {
        return BlockedNumbersUtil.getBlockedNumbersUriForTable(dataTableName);
    }

    @Override
    protected String getPrimaryRowTag() {
        // The row tag equals the table name, "blocked".
        return BlockedNumbersDataTable.BLOCKED.getTableName();
    }
}
