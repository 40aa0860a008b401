package com.velnenor.libxtadditionals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is the base class for database content importers. Classes that implements this class/interface
 * are responsible for automating a backup-restore process. Please use any of the following methods
 * FIRST:
 *     importContent - normal usage
 *     importContent, with parameters - when the xml is encrypted and/or compressed
 * All other methods in this file is only intended to be used after one of the methods above
 * has been called (use them to make your implementation of this class complete).
 *
 */
public abstract class DatabaseContentImporter {

    /**
     * Watchdog period. Subclasses must advance mCurrentCount within each period, or the import is
     * reported as failed.
     */
    private static final long CANCEL_TIMER_INTERVAL_MS = 60 * 1000;

    private final Encryption mEncryption;
    private byte[] mIv;
    private boolean mCompressed;

    protected Context mContext;
    protected LibOperationListener mImportListener;
    protected boolean mIsCancelled;
    protected OperationContent mImportContent;
    /**
     * Progress counter compared by CancelTask; it only needs to change between two checks.
     */
    protected int mCurrentCount = 0;

    private Document mDoc;
    private Map<String, String[]> mExistingColumnsMap;
    private List<DatabaseContentImporter> mMergedImporters;
    /**
     * Starts true, so with no merged importers only this importer's own result counts. Any merged
     * failure or cancel clears it.
     */
    private boolean mMergedImportersSucceeded = true;
    private CountDownLatch mMergedImporterLatch;
    protected Timer mCancelTimer;

    /** Set when the watchdog found no progress and reported the import as failed. */
    private volatile boolean mIsStalled;

    /**
     * Constructor
     *
     * @param encryption       Encryption info for the client (iv and key).
     * @param importListener   LibOperationListener which in practice is implemented by LibXT to notify the application about the current progress of the restore.
     */
    public DatabaseContentImporter(final Encryption encryption, LibOperationListener importListener) {
        mEncryption = encryption;
        mImportListener = importListener;
        mExistingColumnsMap = new HashMap<String, String[]>();
        mMergedImporters = new ArrayList<DatabaseContentImporter>();
    }

    /**
     * This method can be implemented by subclasses, if data from the current version doesn't
     * correspond exactly to LibXT's mapping.
     *
     * @param row holding the data from the current version.
     * @return DataRow holding data adjusted according to LibXT's database mapping.
     */
    protected DataRow mapToTheLibXTMapping(final DataRow row) {
        // By default rows are used exactly as read from the backup.
        return row;
    }

    /**
     * Implement this method to get every table that is wanted in the backup/restore.
     *
     * @param doc parsed backup document.
     */
    protected abstract void getDataTables(Document doc);

    /**
     * Implement this method to return the provider URI.
     *
     * @param tableName refers to the internal database name of the table.
     * @return the provider URI.
     */
    protected abstract Uri getUriForTable(String tableName);

    /**
     * Implement this method to start the import.
     */
    protected abstract void startImport();

    /**
     * Utility method used to loop through data rows from a cursor.
     *
     * @param cursor refers to the database cursor where the current row resides.
     * @param dataTable the data table which describes the structure of this type of data.
     * @return DataRow a hashmap holding information for this specific row.
     */
    private DataRow getDataRow(final Cursor cursor, DataTable dataTable) {
        DataRow dataRow = new DataRow();

        // The cursor is queried with this same projection in getExistingRows(), so column i of the
        // cursor matches columns[i].
        String[] columns = getColumns(dataTable);

        for (int i = 0; i < columns.length; i++) {
            dataRow.put(columns[i], cursor.getString(i));
        }

        return dataRow;
    }

    /**
     * Tries to get the columns specified in the copy and restore xmls. Only the columns that
     * exist in the table are returned. If no cursor for the table can be obtained, the array
     * specified in the copy and restore xmls is returned unchanged.
     *
     * @param dataTable the data table which describes the structure of the specified data.
     * @return String[] containing the actual existing columns in the data base on the specific GB/CM version.
     */
    private String[] getExistingColumns(final DataTable dataTable) {
        Uri uriToSDB = getUriForTable(dataTable.getTableName());
        Cursor cursor = ProviderUtil.getTableCursor(mContext, uriToSDB);

        String[] specifiedColumns = dataTable.getColumns();

        // Without a cursor the columns from the xml are used as they are, and getColumns() caches
        // that result for this importer.
        if (cursor == null) {
            return specifiedColumns;
        }

        List<String> existingColumns = new ArrayList<String>();
        for (String column : specifiedColumns) {
            // getColumnIndex() returns -1 for columns this table lacks on the device, so they are
            // dropped from queries and inserts.
            if (cursor.getColumnIndex(column) != -1) {
                existingColumns.add(column);
            }
        }

        cursor.close();

        return existingColumns.toArray(new String[existingColumns.size()]);
    }

    /**
     * Checks whether the list contains a row holding the same values as the given row
     * in every column of the table except the id column.
     *
     * @param dataRow   the row to look for.
     * @param dataRows  the rows to search through.
     * @param dataTable the data table which describes the structure of the specified data.
     * @return true if a matching row is found, else false.
     */
    protected static boolean isExistingRow(DataRow dataRow, List<DataRow> dataRows, DataTable dataTable) {
        String[] columns = dataTable.getColumns();

        for (DataRow existingRow : dataRows) {
            boolean matches = true;
            for (String column : columns) {
                // The _ID column is skipped, so rows are compared by content only. Two nulls
                // match; null against a value does not.
                if (BaseColumns._ID.equals(column)) {
                    continue;
                }
                if (existingRow.get(column) == null
                        ? dataRow.get(column) != null
                        : !existingRow.get(column).equals(dataRow.get(column))) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a AsyncTask that gets xml data and starts the importers that has been
     * added via mergeWith(). The current importer is responsible for initiating
     * the import of merged importers.
     */
    private void parseXmlDataAndStart() {
        AsyncTask<Void, Void, Void> parseXMLTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mDoc = getXmlData(mImportContent);

                if (mDoc == null) {
                    // A null document means reading, decrypting or parsing failed; merged
                    // importers are never started in that case.
                    importFinished(false);
                } else {
                    // The latch must exist before any merged importer starts, since their
                    // listeners from mergeWith() count it down once each on done, cancel or fail.
                    // With no merged importers the count is 0 and await() returns at once.
                    mMergedImporterLatch = new CountDownLatch(mMergedImporters.size());
                    prepareAndRunMergedImporters();

                    try {
                        //wait for all merged importers to finish
                        mMergedImporterLatch.await();
                    } catch (InterruptedException e) {
                        // An interrupted wait marks the merged importers as failed, but this
                        // importer's own import still runs.
                        mMergedImportersSucceeded = false;
                        LibLog.e(e.getMessage());
                    }

                    // This importer's own tables are read and imported only after every merged
                    // importer has reported, so merged data is in place first.
                    getDataTables(mDoc);
                    startImport();
                }
                return null;
            }
        };
        // The thread pool is needed because this task blocks on the latch until the merged
        // importer tasks finish; on the default serial executor those tasks would queue behind it
        // and never run.
        parseXMLTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void prepareAndRunMergedImporters() {
        for (DatabaseContentImporter importer : mMergedImporters) {
            AsyncTask<DatabaseContentImporter, Void, Void> mergedImporterTask =
                    new AsyncTask<DatabaseContentImporter, Void, Void>() {
                @Override
                protected Void doInBackground(DatabaseContentImporter... importers) {
                    // Merged importers share this importer's parsed document instead of reading
                    // the file again.
                    importers[0].getDataTables(mDoc);
                    importers[0].startImport();
                    return null;
                }
            };
            mergedImporterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, importer);
        }
    }

    /**
     *
     * @param importListener LibOperationListener implemented by LibXT to notify the application about the current progress of the restore.
     */
    private void setImportListener(LibOperationListener importListener) {
        mImportListener = importListener;
    }

    /**
     * Cancels and interrupts the current import. The importFinished()
     * should be called in the implementation of cancelImport().
     */
    public void cancelImport() {
        mIsCancelled = true;

         // Cancellation only sets flags; each importer's loop must check mIsCancelled and stop
         // itself.
         for (DatabaseContentImporter importer : mMergedImporters) {
             importer.cancelImport();
         }
    }

    /**
     * Loops through a list of DataRow objects to find a row with the specified key and value.
     *
     * @param dataRows the specified list of data rows.
     * @param key      the key to search for.
     * @param value    the specified value.
     * @return a data row or null if the key-value pair isn't found
     */
    protected DataRow findRow(final List<DataRow> dataRows, String key, String value) {
        DataRow row = null;
        for (DataRow dataRow : dataRows) {
            // A null value matches a row where the key is absent or null. The first match wins.
            if (dataRow.get(key) == null) {
                if (value == null) {
                    row = dataRow;
                    break;
                }
            } else if (dataRow.get(key).equals(value)) {
                row = dataRow;
                break;
            }
        }

        return row;
    }

    /**
     * Gets the columns found in a specified table.
     *
     * @param dataTable the data table which describes the structure of the specified data.
     * @return String[] containing all the columns in the specified table.
     */
    protected String[] getColumns(DataTable dataTable) {
        // Columns are looked up once per table name and cached for the life of this importer.
        String[] columns = mExistingColumnsMap.get(dataTable.getTableName());

        if (columns == null) {
            columns = getExistingColumns(dataTable);
            mExistingColumnsMap.put(dataTable.getTableName(), columns);
        }

        return columns;
    }

    /**
     * Method for getting data from the backup xml and returning a list of data rows.
     *
     * @param doc       backup xml.
     * @param dataTable the data table which describes the structure of the specified data.
     * @return List<DataRow> list holding rows of data.
     */
    protected List<DataRow> getDataRows(Document doc, DataTable dataTable) {
        List<DataRow> dataRows = new ArrayList<DataRow>();

        // Every element named after the table, at any depth, becomes one row.
        NodeList nList = doc.getElementsByTagName(dataTable.getTableName());

        for (int nodeIndex = 0; nodeIndex < nList.getLength(); nodeIndex++) {

            Node nNode = nList.item(nodeIndex);

            NodeList childList = nNode.getChildNodes();

            DataRow dataRow = new DataRow();

            for (int i = 0; i < childList.getLength(); i++) {
                Node childNode = childList.item(i);
                // Every child node becomes an entry, including text nodes under the name "#text".
                // insert() copies only known columns, so such keys are not written.
                dataRow.put(childNode.getNodeName(), childNode.getTextContent());
            }

            dataRows.add(mapToTheLibXTMapping(dataRow));
        }
        return dataRows;
    }

    /**
     * Method for getting data from the data base and returning a list of data rows.
     *
     * @param dataTable the data table which describes the structure of the specified data.
     * @return List<DataRow> list holding rows of data.
     */
    protected List<DataRow> getExistingRows(DataTable dataTable) {
        Cursor cursor = null;
        List<DataRow> dataRows = new ArrayList<DataRow>();

        try {
            cursor = mContext.getContentResolver().query(getUriForTable(dataTable.getTableName()),
                    getColumns(dataTable), null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    DataRow dataRow = getDataRow(cursor, dataTable);

                    dataRows.add(dataRow);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dataRows;
    }

    /** Helper method for retrieving data from the database ContentProvider.
     *
     * @param backupTableName as specified in the field table name in the technical design.
     * @param backupColumn the column containing the possible values that can be selected in query.
     * @param queryValue the value ragarded as Strings rather than int/boolean etc.
     * @param columnToBeReturned which value is expected to be returned.
     * @return a String containing the result of the query (if any).
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    protected String getProviderValue(final String backupTableName, final String backupColumn,
                                      final String queryValue, final String columnToBeReturned) {

        Cursor cursor = null;
        String value = null;

        try {
            Uri uriToSDB = getUriForTable(backupTableName);
            cursor = mContext.getContentResolver().query(uriToSDB,
                    new String[]{columnToBeReturned},
                    backupColumn + " = ?", new String[]{String.valueOf(queryValue)}, null);
            if (cursor != null) {
                // Only the first matching row is read; null is returned when nothing matches or no
                // cursor is returned.
                while (cursor.moveToNext()) {
                    value = cursor.getString(0);
                    break;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /** Extracts the xml file from a backup and converts it to a Document.
     *
     * @param importContent the import content holding the file path.
     * @return a Document.
     */
    protected Document getXmlData(final OperationContent importContent) {
        InputStream is = null;
        Document document = null;

        try {
            is = LibEncryptionHelper.getInputStream(mContext, mEncryption, importContent.getFilePath(),
                    mIv, mCompressed);

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            document = builder.parse(is);
        } catch (SAXException | ParserConfigurationException e) {
            LibLog.e("Failed to parse the xml file.", e);
        } catch (IOException e) {
            LibLog.e("Failed to read the xml file.", e);
        } catch (GeneralSecurityException e) {
            LibLog.e("Failed to decrypt the xml file.", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LibLog.e("Failed to close input stream.", e);
                }
            }
        }
        return document;
    }

    /**
     * Notifies the application that canceling of the operation has finished.
     *
     */
    protected void importCancelled() {
        // A stalled import has already been reported as failed, so no cancel is reported as well.
        if (mIsStalled) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mImportListener.onOperationCancelled();
            }
        });
    }

    /**
     * This method starts an import of a backup that might be encrypted and/or zipped.
     * NOTE: Only use this method if one intends to pass
     * initialization vector (IV) and a compress flag as parameters.
     * Realize that the method importContent(context, importContent is used
     * if the backup is unencrypted and not compressed.
     *
     * @param context the Android application context
     * @param importContent the import content holding the file path.
     * @param iv    initialization vector used when decrypting the backup. (only necessary if backup is encrypted)
     * @param compressed a boolean whether or not the backup is compressed. (only necessary if backup is compressed)
     */
    public void importContent(final Context context, final OperationContent importContent,
                              byte[] iv, boolean compressed) {
        mIv = iv;
        mCompressed = compressed;
        importContent(context, importContent);
    }

    /**
     * Call this method to notify the application about this import operation has finished.
     *
     * @param success boolean indicating whether or not the import succeeded.
     */
    protected void importFinished(final boolean success) {
        // Posted to the main looper so the listener runs on the main thread, whether this is
        // called from a pool thread or the timer thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Success is only reported when this importer and every merged importer succeeded.
                if (success && mMergedImportersSucceeded) {
                    mImportListener.onOperationDone(mImportContent);
                } else {
                    mImportListener.onOperationFailed(mImportContent);
                }
            }
        });
    }

    /** Inserts a data row into the database.
     *
     * @param dataRow holding the data specific for one row in the database.
     * @param dataTable the data table which describes the structure of the specified data.
     */
    protected void insert(DataRow dataRow, DataTable dataTable) {
        ContentValues values = new ContentValues();

        for (String column : getColumns(dataTable)) {
            // _ID is left out so the provider assigns a new id instead of reusing the backup's.
            if (!BaseColumns._ID.equals(column)) {
                values.put(column, dataRow.get(column));
            }
        }

        mContext.getContentResolver().insert(getUriForTable(dataTable.getTableName()), values);
    }

    /** Merges this import content with the passed import content.
     * Only use this method if LibXT should not overwrite all the data in an existing table
     * but if it is enough to update/add data, in that case use this method to add the importer
     * responsible for merging data with this importer.
     * @param importer the importer for the data that should be merged
     */
    protected void mergeWith(DatabaseContentImporter importer) {
        mMergedImporters.add(importer);
        // This replaces the merged importer's listener: its completion counts the latch down
        // instead of reaching the application, while progress and restore-complete are forwarded.
        // Call mergeWith() before importContent(), which hands the context on and starts the
        // latch.
        importer.setImportListener(new LibOperationListener() {
            @Override
            public void onOperationCancelled() {
                mMergedImportersSucceeded = false;
                // Runs on the main thread, because importFinished() posts there, while the parse
                // task waits on the latch.
                mMergedImporterLatch.countDown();
            }

            @Override
            public void onOperationDone(OperationContent content) {
                mMergedImporterLatch.countDown();
            }

            @Override
            public void onOperationFailed(OperationContent content) {
                mMergedImportersSucceeded = false;
                mMergedImporterLatch.countDown();
            }

            @Override
            public void onOperationProgress(long progress) {
                mImportListener.onOperationProgress(progress);
            }

            @Override
            public void onRestoreComplete() {
                mImportListener.onRestoreComplete();
            }
        });
    }

    /**
     * Initialize a timer for the cancel task.
     */
    protected void startCancelTimer() {
        // The previous timer is stopped first so only one watchdog, and one timer thread, exists
        // at a time.
        stopCancelTimer();
        mCancelTimer = new Timer();
        mCancelTimer.schedule(new CancelTask(), CANCEL_TIMER_INTERVAL_MS);
    }

    /**
     * Stop the timer.
     */
    protected void stopCancelTimer() {
        if (mCancelTimer != null) {
            mCancelTimer.cancel();
        }
        mCancelTimer = null;
    }

    /** Updates a specified row in the database.
     *
     * @param data   the data to be inserted in the specified row. The keys must be the same in the map as the names of the columns that will be updated.
     * @param dataTable the data table that should be updated.
     * @param rowId the field name of the column that should be searched through.
     * @param rowIdValue the value corresponding to the specified field name.
     */
    protected void update(Map<String, String> data, DataTable dataTable, String rowId, String rowIdValue) {
        ContentValues values = new ContentValues();

        for (String key : data.keySet()) {
            values.put(key, data.get(key));
        }

        // Only the keys present in data are written, to every row whose rowId equals rowIdValue.
        mContext.getContentResolver().update(getUriForTable(dataTable.getTableName()), values, rowId + " = ?",
                new String[]{String.valueOf(rowIdValue)});
    }

    private class CancelTask extends TimerTask {
        private int mPreviousCount;

        public CancelTask() {
            mPreviousCount = mCurrentCount;
        }

        @Override
        public void run() {
            // The snapshot was taken when this task was scheduled. For example, count 10 then and
            // still 10 after 60 s reports failure; 15 restarts the watchdog with 15 as the new
            // snapshot.
            if (mCurrentCount == mPreviousCount) {
                // A stalled import is reported as failed, on the main thread; its loop then stops
                // without reporting a cancel as well.
                mIsStalled = true;
                // mIsStalled is set first so that a cancel path calling importCancelled() stays
                // silent.
                cancelImport();
                importFinished(false);
                stopCancelTimer();
            } else {
                // Runs on the timer thread; startCancelTimer() cancels this task's own Timer and
                // schedules a fresh one.
                startCancelTimer();
            }
        }
    }

    /**
     * This method starts an import of a non encrypted and non compressed backup.
     * NOTE: Use this method if passing a initialization vector (IV) and a compress
     * flag is not necessary.
     * Use the method importContent(context, importContent, iv, compress), if the backup
     * is encrypted and/or compressed.
     *
     * @param context       the Android application context
     * @param importContent the import content holding the file path.
     */
    public void importContent(final Context context, final OperationContent importContent) {
        mContext = context;
        // Merged importers never get importContent() called themselves, so they receive the
        // context here.
        for (DatabaseContentImporter importer : mMergedImporters) {
            importer.mContext = context;
        }
        mImportContent = importContent;
        parseXmlDataAndStart();
    }
}
