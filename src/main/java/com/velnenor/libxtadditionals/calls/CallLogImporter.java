/*
 * Restores the call log from either an Android XML export or an iPhone backup. The constructor and
 * importContent both try to merge a blocked-numbers importer, and a flag limits that to one merge.
 * getXmlData converts an iPhone backup to legacy XML before parsing; otherwise the base class
 * reads the content. mapToTheLibXTMapping converts rows with CallLogUtil.prepareForImport, and
 * startImport inserts the rows not already present, stopping if cancelled.
 */
package com.velnenor.libxtadditionals.calls;

import android.content.Context;
import android.net.Uri;

import com.velnenor.libxtadditionals.DataRow;
import com.velnenor.libxtadditionals.DatabaseContentImporter;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.libxtadditionals.blockednumbers.BlockedNumbersImporter;
import com.velnenor.libxtadditionals.blockednumbers.BlockedNumbersUtil;
import com.velnenor.xperiatransfer.libxt.v2.ContentSink;
import com.velnenor.xperiatransfer.libxt.v2.ContentSource;
import com.velnenor.xperiatransfer.libxt.v2.ContentType;
import com.velnenor.xperiatransfer.libxt.v2.XT2;
import com.velnenor.xperiatransfer.libxt.v2.XTSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class CallLogImporter extends DatabaseContentImporter {
    private List<DataRow> mCalls;

    /**
     * Kept so that a blocked-numbers importer merged later, in importContent, gets the same
     * Encryption as this importer.
     */
    private final Encryption mBlockedNumbersEncryption;

    /**
     * Set after the first merge, so later checks from the constructor or from any importContent
     * call never merge a second blocked-numbers importer.
     */
    private boolean mBlockedNumbersMerged;

    public CallLogImporter(Context context, Encryption encryption, LibOperationListener importListener) {
        super(encryption, importListener);
        mBlockedNumbersEncryption = encryption;
        mergeBlockedNumbersIfAccessible(context);
    }

    /**
     * Only the default dialer or SMS app reads the blocked numbers, and the app may become one
     * after this importer was made, so the provider is checked again when the import starts.
     */
    @Override
    public void importContent(Context context, OperationContent content, byte[] iv,
            boolean compressed) {
        // Runs before super.importContent, so the merge is in place when the base import begins.
        mergeBlockedNumbersIfAccessible(context);
        super.importContent(context, content, iv, compressed);
    }

    private void mergeBlockedNumbersIfAccessible(Context context) {
        if (!mBlockedNumbersMerged
                && BlockedNumbersUtil.isBlockedNumbersProviderAccessible(context)) {
            // Shares this importer's listener, so blocked-number progress goes to the same
            // listener as call progress.
            mergeWith(new BlockedNumbersImporter(mBlockedNumbersEncryption, mImportListener));
            mBlockedNumbersMerged = true;
        }
    }

    @Override
    protected void getDataTables(Document xmlData) {
        mCalls = getDataRows(xmlData, CallLogDataTable.CALL_LOG);
    }

    @Override
    protected Uri getUriForTable(String tableName) {
        return CallLogUtil.getCallLogUriForTable(tableName);
    }

    @Override
    protected Document getXmlData(OperationContent content) {
        InputStream in = null;
        Document doc = null;
        String callLogPath;
        // For an iPhone transfer the content path is a backup directory. The calls are written as
        // call_log.xml inside that directory and then parsed.
        if (TransferUtils.isIPhoneTransfer()) {
            ContentSource contentSource;
            callLogPath = content.getFilePath();
            contentSource = XT2.LoadiOSBackup(callLogPath);
            LibLog.i("CallLog: " + contentSource.getContentCount(ContentType.CallLog));

            String xtFile = callLogPath + File.separator + CallLogUtil.CALL_LOG_FILE_NAME;
            ContentSink contentSink = XT2.CreateLegacyXMLOutput(xtFile);
            XTSession session = new XTSession();

            session.setInput(contentSource, ContentType.CallLog);
            session.setOutput(contentSink, ContentType.CallLog);
            // run must finish writing the XML file before the file is opened below.
            session.run();

            File file = new File(xtFile);
            try {
                in = new FileInputStream(file);
                DocumentBuilder builder
                        = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                doc = builder.parse(in);
            } catch (SAXException | ParserConfigurationException e) {
                // On a parse or read failure the error is only logged, doc stays null and the
                // method returns null.
                LibLog.e("Failed to parse the xml file.", e);
            } catch (IOException e) {
                LibLog.e("Failed to read the xml file.", e);
            } finally {
                // The stream is closed whether or not parsing succeeded, and a failure to close is
                // only logged.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    LibLog.e("Failed to close input stream.", e);
                }
            }
        } else {
            doc = super.getXmlData(content);
        }
        return doc;
    }

    @Override
    protected DataRow mapToTheLibXTMapping(DataRow row) {
        // For example, duration "1500" milliseconds becomes "1" second, because integer division
        // drops the remainder. An unknown type string becomes incoming.
        return CallLogUtil.prepareForImport(row);
    }

    @Override
    protected void startImport() {
        // A null list ends the import as failed, while an empty one finishes as successful.
        if (mCalls == null) {
            LibLog.e("List of Calls is empty.");
            importFinished(false);
        } else {
            List<DataRow> existingCalls =
                    getExistingRows(CallLogDataTable.CALL_LOG);

            // The cancel timer runs only for an Android transfer, and it is stopped on both the
            // cancelled exit and the completed exit.
            if (TransferUtils.isAndroidTransfer()) {
                startCancelTimer();
            }

            for (DataRow row : mCalls) {
                if (!mIsCancelled) {
                    // Counts every row reached, duplicates included, before the duplicate check.
                    mCurrentCount++;
                    if (!isExistingRow(row, existingCalls,
                            CallLogDataTable.CALL_LOG)) {
                        insert(row, CallLogDataTable.CALL_LOG);
                    }
                    mImportListener.onOperationProgress(1);
                } else {
                    LibLog.d("Import of Call Log is cancelled");
                    stopCancelTimer();
                    importCancelled();
                    return;
                }
            }
            LibLog.i("Import of Call log is completed.");
            stopCancelTimer();
            importFinished(true);
        }
    }
}
