package com.velnenor.xperiatransfer.libxt;

import android.util.Log;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.SizeCountOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * One extraction session of the engine: the legacy XML file of one content type and, for
 * messages, the tar archive of the attachments, both written as rows and files are put in.
 * <p>
 * Rows may nest (a dictionary row inside a row); a row is written when its outermost row ends,
 * as {@link LegacyXml} gives it. Each output passes, from the plain bytes on, through a CRC32 and
 * a byte count, then a zlib compression when the session compresses, then the cipher of
 * {@link Encryption} when it has a key, into its file. The checksum and size of an output are
 * those of its plain bytes, taken when the session finishes; finishing closes the XML document
 * and the archive, and later input is ignored.
 */
final class XtSession {

    private static final String LOG_TAG = "libxt";

    /** The output streams of one file, outermost first. */
    private static final class Output {
        final CheckedOutputStream checked;
        final SizeCountOutputStream counted;
        final OutputStream stream;

        Output(String path, byte[] key, byte[] iv, boolean compressed) throws IOException {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(path), 65536);
            try {
                out = Encryption.openCipherOutputStream(out, key, iv);
            } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
                // Closes the file opened above before the error goes up; the file stays on disk.
                out.close();
                throw new IOException("Cannot encrypt " + path, e);
            }
            if (compressed) {
                out = new DeflaterOutputStream(out);
            }
            // The counter and the CRC sit above the compression and the cipher, so they see the
            // plain bytes. Placed lower, they would measure compressed or encrypted bytes.
            counted = new SizeCountOutputStream(out);
            checked = new CheckedOutputStream(counted, new CRC32());
            stream = checked;
        }

        long getValue(int valueIndex) {
            // Any valueIndex other than 0 gives the size.
            return valueIndex == 0 ? checked.getChecksum().getValue() : counted.getWrittenSize();
        }
    }

    private final String mAttachmentsPath;

    private final byte[] mKey;

    private final byte[] mIv;

    private final boolean mCompressed;

    private final Output mXml;

    private final Writer mWriter;

    /** The attachments archive, made when the first file is put in. */
    private Output mArchive;

    private TarArchiveOutputStream mTar;

    /** The file being put in: its entry and its data so far. */
    private TarArchiveEntry mFileEntry;

    private ByteArrayOutputStream mFileData;

    /** The open rows, innermost first. */
    private final Deque<LegacyXml.Row> mRows = new ArrayDeque<>();

    private boolean mFinished;

    private boolean mFailed;

    /**
     * Opens the session's XML file and writes the start of the document.
     *
     * @param attachmentsPath the archive of the attachments, or null when there is none
     * @param key the AES key, or null for no encryption
     * @param iv the IV, or null to store a random one in each file
     * @param compressed whether the plain bytes are compressed before encryption
     * @throws IOException if the file cannot be made
     */
    XtSession(String path, String attachmentsPath, byte[] key, byte[] iv, boolean compressed)
            throws IOException {
        mAttachmentsPath = attachmentsPath;
        mKey = key;
        mIv = iv;
        mCompressed = compressed;
        mXml = new Output(path, key, iv, compressed);
        // The writer holds bytes in its own buffer, so the checksum and size are complete only
        // after finish closes it.
        mWriter = new OutputStreamWriter(mXml.stream, StandardCharsets.UTF_8);
        write(LegacyXml.DOCUMENT_START);
    }

    /** Starts a row, nested in the row that is open, if any. */
    void beginRow(String name) {
        if (!mFinished) {
            mRows.push(new LegacyXml.Row(name));
        }
    }

    void column(String name, Object value) {
        if (!mFinished && !mRows.isEmpty()) {
            mRows.peek().columns.put(name, value);
        }
    }

    /** Ends the innermost row; an outermost row is written out. */
    void endRow() {
        if (mFinished || mRows.isEmpty()) {
            return;
        }
        LegacyXml.Row row = mRows.pop();
        if (!mRows.isEmpty()) {
            // Only an outermost row is written, so its whole nested tree stays in memory until it
            // ends.
            mRows.peek().children.add(row);
        } else {
            write(LegacyXml.toXml(row));
        }
    }

    /** Starts the next file of the archive; the data follows with {@link #writeData}. */
    void beginFile(String path, long size, long lastModified) {
        // Without an archive path, files are dropped: mFileData stays null, so writeData ignores
        // their data.
        if (mFinished || mAttachmentsPath == null) {
            return;
        }
        try {
            // A tar header needs the size before the data. Each file is therefore held in memory
            // and written when the next one begins or the session finishes.
            closeFile();
            if (mTar == null) {
                mArchive = new Output(mAttachmentsPath, mKey, mIv, mCompressed);
                mTar = new TarArchiveOutputStream(mArchive.stream);
                // POSIX mode writes a PAX header for paths longer than the 100-character tar name
                // field.
                mTar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            }
            mFileEntry = new TarArchiveEntry(path);
            // lastModified is in seconds and setModTime takes ms: 1234 becomes 1234000.
            mFileEntry.setModTime(lastModified * 1000);
            // This is only the initial capacity. A negative size gives 0, anything over 1 MiB is
            // capped, and the buffer grows as data comes.
            mFileData = new ByteArrayOutputStream((int) Math.min(Math.max(size, 0), 1 << 20));
        } catch (IOException e) {
            fail(e);
        }
    }

    void writeData(byte[] data, int length) {
        if (!mFinished && mFileData != null && data != null) {
            mFileData.write(data, 0, Math.min(length, data.length));
        }
    }

    /** Writes the file that was put in, with the size of its data. */
    private void closeFile() throws IOException {
        if (mFileEntry != null) {
            // The entry takes the size of the data actually put in, not the size given to
            // beginFile.
            mFileEntry.setSize(mFileData.size());
            mTar.putArchiveEntry(mFileEntry);
            mFileData.writeTo(mTar);
            mTar.closeArchiveEntry();
            mFileEntry = null;
            mFileData = null;
        }
    }

    /**
     * Finishes the session and returns a value of one of its outputs.
     *
     * @param arrayIndex 0 for the XML file, 1 for the attachments archive
     * @param valueIndex 0 for the CRC32 of the plain bytes, 1 for their number
     * @return the value, or 0 for an output that was not made (or a session that failed)
     */
    long getValue(int arrayIndex, int valueIndex) {
        // Finishing first flushes and closes the outputs, so the values are final.
        finish();
        Output output = arrayIndex == 0 ? mXml : arrayIndex == 1 ? mArchive : null;
        // After any write failure, every value is 0.
        return output == null || mFailed ? 0 : output.getValue(valueIndex);
    }

    /** Ends the document and the archive and closes the files; later input is ignored. */
    void finish() {
        if (mFinished) {
            return;
        }
        // This must run before mFinished is set, since endRow ignores calls once finished. It
        // writes the open outermost row before the document ends.
        while (!mRows.isEmpty()) {
            endRow();
        }
        write(LegacyXml.DOCUMENT_END);
        mFinished = true;
        try {
            // Closing the writer closes its whole chain down to the file, which ends the
            // compression stream.
            mWriter.close();
        } catch (IOException e) {
            fail(e);
        }
        if (mTar != null) {
            try {
                // The last held file must be written before the tar's end blocks.
                closeFile();
                mTar.close();
            } catch (IOException e) {
                fail(e);
            }
        }
    }

    private void write(String text) {
        // After a failure nothing more is written.
        if (mFailed) {
            return;
        }
        try {
            mWriter.write(text);
        } catch (IOException e) {
            fail(e);
        }
    }

    private void fail(IOException e) {
        Log.e(LOG_TAG, "Failed to write the extracted content", e);
        mFailed = true;
    }
}
