/*
 * Extracts the call log into call_log.xml, converting each row to LibXT names and units with
 * CallLogUtil.prepareForExtraction. If the blocked-numbers provider is accessible when this
 * extractor is constructed, a blocked-numbers extractor is merged in.
 */
package com.velnenor.libxtadditionals.calls;

import android.content.Context;
import android.net.Uri;

import com.velnenor.libxtadditionals.DataRow;
import com.velnenor.libxtadditionals.DatabaseContentExtractor;
import com.velnenor.libxtadditionals.blockednumbers.BlockedNumbersContentExtractor;
import com.velnenor.libxtadditionals.blockednumbers.BlockedNumbersUtil;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

public class CallLogContentExtractor extends DatabaseContentExtractor {
    public CallLogContentExtractor(Context context) {
        super(ContentExtractor.ContentType.CallLog, CallLogUtil.CALL_LOG_FILE_NAME);
        if (BlockedNumbersUtil.isBlockedNumbersProviderAccessible(context)) {
            mergeWith(new BlockedNumbersContentExtractor());
        }
    }

    @Override
    protected boolean extractTables(Context context) {
         return extractTable(context, CallLogDataTable.CALL_LOG);
    }

    @Override
    protected Uri getUriForTable(Context context, String dataTableName) {
        // The table name is ignored, and CallLogUtil always returns the system call log URI.
        return CallLogUtil.getCallLogUriForTable(dataTableName);
    }

    @Override
    protected DataRow mapToTheLibXTMapping(DataRow row) {
        // For example, duration "30" seconds becomes "30000" and type 2 becomes "outgoing". The
        // number and date columns are renamed to address and timestamp.
        return CallLogUtil.prepareForExtraction(row);
    }

    @Override
    protected String getPrimaryRowTag() {
        return CallLogDataTable.CALL_LOG.getTableName();
    }
}
