/*
 * Imports blocked numbers from parsed XML in two steps. getDataTables keeps the rows of the
 * "blocked" table, then startImport compares each row with the rows already in the provider,
 * inserts only new ones and reports one progress unit per row. startImport relies on getDataTables
 * having run first.
 */
package com.velnenor.libxtadditionals.blockednumbers;

import android.net.Uri;

import com.velnenor.libxtadditionals.DataRow;
import com.velnenor.libxtadditionals.DatabaseContentImporter;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;

import java.util.List;

import org.w3c.dom.Document;

public class BlockedNumbersImporter extends DatabaseContentImporter {
    private List<DataRow> mBlockedNumbers;

    public BlockedNumbersImporter(Encryption encryption, LibOperationListener importListener) {
        super(encryption, importListener);
    }

    @Override
    protected void getDataTables(Document xmlData) {
        mBlockedNumbers = getDataRows(xmlData, BlockedNumbersDataTable.BLOCKED);
    }

    @Override
    protected Uri getUriForTable(String tableName) {
        return BlockedNumbersUtil.getBlockedNumbersUriForTable(tableName);
    }

    @Override
    protected void startImport() {
        // A null list ends the import as failed, while an empty list skips the loop and finishes
        // as successful.
        if (mBlockedNumbers == null) {
            LibLog.e("List of blocked numbers is empty.");
            importFinished(false);
        } else  {
            // Existing rows are read once, before the loop, so rows inserted below are not read
            // back for the comparison.
            List<DataRow> existingRows =
                    getExistingRows(BlockedNumbersDataTable.BLOCKED);
            for (DataRow row : mBlockedNumbers) {
                if (!mIsCancelled) {
                    if (!isExistingRow(row, existingRows, BlockedNumbersDataTable.BLOCKED)) {
                        insert(row, BlockedNumbersDataTable.BLOCKED);
                    }
                    // Progress counts skipped duplicates too: 5 rows with 2 already present give 5
                    // units.
                    mImportListener.onOperationProgress(1);
                } else {
                    LibLog.d("Import of blocked numbers is cancelled");
                    importCancelled();
                    return;
                }
            }
            LibLog.i("Import of blocked numbers is completed.");
            importFinished(true);
        }
    }
}
