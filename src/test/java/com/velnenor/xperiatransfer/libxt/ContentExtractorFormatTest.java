package com.velnenor.xperiatransfer.libxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.provider.CallLog;
import android.util.Base64;

import com.velnenor.libxtadditionals.LibEncryptionHelper;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The engine's format rules, through an extraction of typed provider columns: escaping, binary
 * and null columns, the cipher and the checksum of the plain bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentExtractorFormatTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void typedColumnsAreEscapedEncodedAndEncrypted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // SQLite keeps a blob, and a fraction in an integer column, as they are given.
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, "a & b <c>\r\nd\u0001e \uD83D\uDE00");
        values.put(CallLog.Calls.CACHED_NAME, new byte[] {0, (byte) 0xFF, 'x'});
        values.put(CallLog.Calls.DATE, 1000L);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        values.put(CallLog.Calls.CACHED_NAME, (String) null);
        values.put(CallLog.Calls.DURATION, 2.5);
        values.put(CallLog.Calls.DATE, 500L);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);

        ContentExtractor extractor = new ContentExtractor(ContentExtractor.ContentType.CallLog);
        extractor.setOutputPath(app.getFilesDir().getPath(),
                ContentExtractor.EncryptionType.AESEncryption, KEY);
        ContentExtractor.Result result = extractor.extractContent(app);
        assertEquals(ContentExtractor.Result.SUCCESS, result.result);
        String path = result.outputFiles.get(0);

        byte[] plain;
        try (InputStream in = LibEncryptionHelper.getInputStream(app, null, path, null, false)) {
            // The file is not the plain XML: it starts with the IV, then the cipher text.
            assertTrue(!new String(IOUtils.toByteArray(in), "UTF-8").contains("<collection>"));
        }
        try (InputStream in = LibEncryptionHelper.getInputStream(app,
                new com.velnenor.libxtadditionals.Encryption(KEY, false), path, null, false)) {
            plain = IOUtils.toByteArray(in);
        }
        CRC32 crc = new CRC32();
        crc.update(plain);
        assertEquals(crc.getValue(), result.outputs.get(0).checksum);
        assertEquals(plain.length, result.outputs.get(0).size);

        NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(plain)).getDocumentElement()
                .getElementsByTagName("AndroidCallLogRow");
        assertEquals(2, rows.getLength());
        Element first = (Element) rows.item(0);
        assertEquals("a & b <c>\r\nde \uD83D\uDE00", text(first, "number"));
        Element blob = (Element) first.getElementsByTagName("name").item(0);
        assertEquals("base64", blob.getAttribute("encoding"));
        assertEquals("AP94", blob.getTextContent());
        assertEquals("2.5", text((Element) rows.item(1), "duration"));
        // Null columns are left out.
        assertEquals(0, first.getElementsByTagName("duration").getLength());

        try (InputStream in = LibEncryptionHelper.getInputStream(app,
                new com.velnenor.libxtadditionals.Encryption("fedcba9876543210".getBytes(), false),
                path, null, false)) {
            IOUtils.toByteArray(in);
            fail("Another key decrypted the content");
        } catch (IOException expected) {
            // The padding of the last block does not check out.
        }
    }

    private static String text(Element row, String column) {
        assertNotNull(row.getElementsByTagName(column).item(0));
        return row.getElementsByTagName(column).item(0).getTextContent();
    }
}
