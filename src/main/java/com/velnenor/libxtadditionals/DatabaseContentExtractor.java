package com.velnenor.libxtadditionals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class responsible for extracting database content to xml file format.
 */
public abstract class DatabaseContentExtractor extends ContentExtractor {

    /**
     * Every table row is appended under this single element, so one output file can hold rows from
     * this extractor and all merged extractors.
     */
    private static final String XML_ROOT = "root";

    /**
     * Merged extractors write into this extractor's document and are counted and written with it.
     * They are not extracted or written on their own here.
     */
    private List<DatabaseContentExtractor> mMergedExtractors;

    private Document mDoc;

    private String mOutputPath;

    private String mFileName;

    private Encryption mEncryption;

    private boolean mIsCancelled = false;

    /**
     * The file name is only joined to a directory later, in setOutputPath. The output path stays
     * null until that call.
     */
    protected DatabaseContentExtractor(ContentType contentType, String fileName) {
        super(contentType);
        mFileName = fileName;
        mMergedExtractors = new ArrayList<>();
    }

    /**
     * Merge the list of DatabaseContentExtractor db content into our current extractor.
     *
     * @param extractor - the extractor that will be merged.
     */
    protected void mergeWith(DatabaseContentExtractor extractor) {
        // Must be called before extractContent. The shared document is handed to merged extractors
        // only during initXml.
        mMergedExtractors.add(extractor);
    }

    /**
     * Sets the DatabaseContentExtractor by using its output path and the encryption type.
     *
     * @param outputPath - the output path to the file.
     * @param encryptionType - the type of encryption that will be used.
     * @param encryptionKey - the key that will be used to do the encryption.
     */
    @Override
    public void setOutputPath(String outputPath, EncryptionType encryptionType, byte[] encryptionKey) {
        // The path is rebuilt on every call, so calling it again replaces the earlier target. The
        // file name itself is fixed at construction.
        mOutputPath = outputPath + "/" + mFileName;
        // A null type is treated the same as NoEncryption. Without encryption, the written bytes
        // are the plain XML.
        if (encryptionType != null && !encryptionType.equals(EncryptionType.NoEncryption)) {
            mEncryption = new Encryption(encryptionKey, false);
        }
    }

    /**
     * This method will cancel the extraction.
     */
    @Override
    public void cancel() {
        super.cancel();
        // The flag is checked between the extraction steps and just before writing. A step that
        // has already started runs to its end.
        mIsCancelled = true;
    }

    /**
     * Extracting database content to xml by using a given context.
     *
     * @param context - context
     * @return ContentExtractor.Result
     */
    @Override
    public ContentExtractor.Result extractContent(Context context) {
        ContentExtractor.Result result = new Result();

        // Without a document nothing can be collected, so this returns at once and merged
        // extractors are never prepared.
        if (!initXml()) {
            result.result = Result.ERROR;
            return result;
        }

        if (extractTables(context)) {
            result.result = ResultUtil.mergeResultCodes(result.result, Result.SUCCESS);
        } else {
            result.result = ResultUtil.mergeResultCodes(result.result, Result.ERROR);
        }

        // Cancellation replaces whatever code was merged so far, and the merged extractors are
        // skipped.
        if (mIsCancelled) {
            result.result = Result.CANCELED;
            return result;
        }

        result.result = ResultUtil.mergeResultCodes(result.result,
                extractMergedContentTables(context));

        // Checked again because merged extraction can take long. A cancel here still avoids
        // writing the file.
        if (mIsCancelled) {
            result.result = Result.CANCELED;
            return result;
        }

        // The count covers every primary tag in the shared document, including rows from merged
        // extractors. With zero rows no file is written and no output file is added to the result.
        int rowCount = getRowCount();
        if (rowCount == 0) {
            result.result = Result.NO_DATA;
            return result;
        }

        long[] resultXml = writeXmlToFile();

        // Cancellation during writing takes priority over the plain failure code.
        if (resultXml == null) {
            result.result = Result.ERROR;
            if (mIsCancelled) {
                result.result = Result.CANCELED;
            }
            return result;
        }

        // The checksum and size describe the plain XML, before encryption.
        result.addOutputFile(mOutputPath, resultXml[0], resultXml[1]);
        result.primaryRowCount = rowCount;

        return result;
    }

    /**
     * This method will perform the extraction for the corresponding table.
     *
     * @param context - context
     * @param table Table to be extracted.
     * @return true if not failed.
     */
    protected boolean extractTable(Context context, DataTable table) {
        // A cancelled extraction makes later table calls report failure instead of querying the
        // provider.
        if (mIsCancelled) {
            return false;
        }

        String tableName = table.getTableName();
        Cursor cursor = ProviderUtil.getTableCursor(context, getUriForTable(context, tableName));

        if (cursor == null) {
            LibLog.d("Failed to extract table data for " + table.getTableName());
            return false;
        }
        // An empty table counts as success but adds nothing. The cursor is closed on each return
        // path that has one.
        if (cursor.getCount() == 0) {
            cursor.close();
            return true;
        }

        insertIntoXml(cursor, table);
        cursor.close();

        return true;
    }

    /**
     * This method will insert row into xml
     *
     * @param tableName - table name
     * @param row Row
     */
    protected void insertRowIntoXml(String tableName, DataRow row) {
        // The document's first child is the root element created in initXml, so this requires
        // initXml to have run.
        Node root = mDoc.getFirstChild();
        Node rowNode = getRowNode(tableName, row);
        root.appendChild(rowNode);
    }

    /**
     * This method will extract all the tables.
     *
     * @param context - context
     * @return true if extraction was a success otherwise false.
     */
    protected abstract boolean extractTables(Context context);

    /**
     * This method will return the corresponding URI for a given table name.
     *
     * @param context - context
     * @param tableName - table name
     * @return URI Uri
     */
    protected abstract Uri getUriForTable(Context context, String tableName);

    /**
     * This method will return the primary row tag.
     *
     * @return String primary tag
     */
    protected abstract String getPrimaryRowTag();

    /**
     * This method will map it to the library.
     *
     * @param row - row
     * @return DataRow row
     */
    protected DataRow mapToTheLibXTMapping(DataRow row) {
        return row;
    }

    /**
     * This method will perform an extraction of merged content tables.
     *
     * @param context -context
     * @return the merged result code
     */
    private int extractMergedContentTables(Context context) {
        int result = 0;
        for (DatabaseContentExtractor extractor : mMergedExtractors) {
            if (extractor.extractTables(context)) {
                result = ResultUtil.mergeResultCodes(result, Result.SUCCESS);
            } else {
                result = ResultUtil.mergeResultCodes(result, Result.ERROR);
            }
        }
        return result;
    }

    /**
     * This method will create the xml document with its root element.
     *
     * @return true if the document was created, otherwise false
     */
    private boolean initXml() {
        DocumentBuilder dBuilder;
        try {
            dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            mDoc = dBuilder.newDocument();
            Element root = mDoc.createElement(XML_ROOT);
            mDoc.appendChild(root);
        } catch (ParserConfigurationException e) {
            LibLog.e("Unable to create xml document", e);
            return false;
        }
        prepareMergedExtractors();
        return true;
    }

    /**
     * This method will insert into xml by using a given cursor and table.
     *
     * @param cursor - cursor
     * @param table Table to be saved as xml.
     */
    private void insertIntoXml(Cursor cursor, DataTable table) {
        // Each row passes through mapToTheLibXTMapping before insertion, so subclasses can rename
        // or drop columns per row.
        while (cursor.moveToNext()) {
            DataRow row = getDataRow(cursor, table);
            row = mapToTheLibXTMapping(row);
            insertRowIntoXml(table.getTableName(), row);
        }
    }

    /**
     * This method will create a dataRow by using a given cursor and table.
     *
     * @param cursor - cursor
     * @param table Table to be converted to a dataRow.
     * @return A dataRow representation of the cursor.
     */
    private DataRow getDataRow(Cursor cursor, DataTable table) {
        DataRow row = new DataRow();
        for (String column : table.getColumns()) {
            int index = cursor.getColumnIndex(column);
            // Columns missing from the cursor, and columns with null values, are left out of the
            // row. They do not appear as empty elements.
            if (index != -1) {
                if (cursor.getString(index) != null) {
                    row.put(column, cursor.getString(index));
                }
            }
        }
        return row;
    }

    /**
     * This method will write XML to file.
     *
     * @return the CRC32 checksum and the written size, or null on failure or cancel
     */
    private long[] writeXmlToFile() {
        File xmlFile = new File(mOutputPath);

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        CheckedOutputStream cos = null;
        SizeCountOutputStream sos = null;
        Transformer transformer = null;

        try {
            transformer = TransformerFactory.newInstance().newTransformer();
            fos = new FileOutputStream(xmlFile);
            // A 64 KiB buffer sits below the cipher, so many small writes reach the file in larger
            // chunks.
            bos = new BufferedOutputStream(fos, 65536);

            OutputStream os = null;
            if (mEncryption != null) {
                os = mEncryption.cipherOutputStream(bos);
            } else {
                os = bos;
            }

            // The CRC and size wrap the outermost stream, so they are computed over the plain XML
            // the transformer produces. They are not computed over the encrypted bytes.
            cos = new CheckedOutputStream(os, new CRC32());
            sos = new SizeCountOutputStream(cos);

            // Closing here still leaves an empty or partial file at the path. Null tells the
            // caller to report cancellation or failure.
            if (mIsCancelled) {
                sos.close();
                return null;
            }

            transformer.transform(new DOMSource(mDoc), new StreamResult(sos));

            long[] result = new long[2];
            // The values are read before the finally block flushes and closes the streams. Bytes
            // that the encryption layer emits on close are not part of these counts.
            result[0] = cos.getChecksum().getValue();
            result[1] = sos.getWrittenSize();
            return result;
        } catch (FileNotFoundException e) {
            LibLog.e("Unable to create xml file.", e);
        } catch (TransformerException | IOException e) {
            LibLog.e("Unable to write xml file.", e);
        } catch (GeneralSecurityException e) {
            LibLog.e("Failed to encrypt xml data.", e);
        } finally {
            // Closing the outermost stream closes the whole chain down to the file stream. That is
            // why only this one is closed.
            if (sos != null) {
                try {
                    sos.flush();
                } catch (IOException e) {
                    LibLog.e("Failed to flush output stream.", e);
                } finally {
                    try {
                        sos.close();
                    } catch (IOException e) {
                        LibLog.e("Failed to close output stream.", e);
                    }
                }
            }
        }
        // Reached only after a caught exception. The partially written file is not removed.
        return null;
    }

    /**
     * This method will return Nodes by using a given tag name and data row.
     *
     * @param tagName - tag name
     * @param row - row
     * @return Node row node
     */
    private Node getRowNode(String tagName, DataRow row) {
        Node rowNode = mDoc.createElement(tagName);
        for (Map.Entry<String, String> attribute : row.entrySet()) {
            // DataRow values are never null when filled by getDataRow. This also covers rows that
            // subclasses insert directly.
            if (attribute.getValue() != null) {
                Node attributeNode = getValueNode(attribute.getKey(), attribute.getValue());
                rowNode.appendChild(attributeNode);
            }
        }
        return rowNode;
    }

    /**
     * This method will return node by using a given tag name and value.
     *
     * @param tagName - tag name
     * @param value - value
     * @return Node value node
     */
    private Node getValueNode(String tagName, String value) {
        Node valueNode = mDoc.createElement(tagName);
        // setTextContent escapes markup characters in the value when the document is serialized.
        valueNode.setTextContent(value);
        return valueNode;
    }

    /**
     * Counts the primary rows of this extractor and all merged extractors.
     */
    private int getRowCount() {
        // If a merged extractor uses the same primary tag as this one, its rows are counted twice.
        int count = mDoc.getElementsByTagName(getPrimaryRowTag()).getLength();
        for (DatabaseContentExtractor extractor : mMergedExtractors) {
            count += mDoc.getElementsByTagName(extractor.getPrimaryRowTag()).getLength();
        }
        return count;
    }

    /**
     * This method will prepare items found from the merged extractors.
     */
    private void prepareMergedExtractors() {
        for (DatabaseContentExtractor extractor : mMergedExtractors) {
            extractor.setDocument(mDoc);
        }
    }

    /**
     * Sets the document.
     *
     * @param doc doc document.
     */
    private void setDocument(Document doc) {
        // Sharing replaces any document the merged extractor held before. Its rows then land under
        // this extractor's root.
        mDoc = doc;
    }

}
