package com.velnenor.libxtadditionals.importers.decompress;

import android.content.Context;

import com.velnenor.libxtadditionals.LibLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;

/**
 * Decompression methods of tar files. Currently, this decompression method only supports tar files.
 * @hide
 */
public class TarDecompress {

    private static final String EMPTY_STRING = "";

    private static final String TAR_FILE_EXTENSION = ".tar";

    /**
     * Shared across calls and holds only the most recent unpack folder, so deleteUnpackedContent
     * removes that one alone.
     */
    private static File sUnpackedContent;

    /**
     * Deletes the unpacked content, which came from a disassembled tar file, recursively.
     *
     * @throws IOException
     *             when the effort to access the previous unpacked content failed
     */
    public static void deleteUnpackedContent() throws IOException {
        // Does nothing if no untar call has yet created a folder.
        if (sUnpackedContent != null) {
            FileUtils.deleteDirectory(sUnpackedContent);
        }
    }

    /**
     * Recursively decompress a tar file to the application folder (getApplicationContext().getFilesDir()).
     * @param context The application context used to get the files dir for unpacking files.
     * @param file A tar file to be unpacked.
     * @return A list of unpacked files.
     *
     * @throws IOException
     *             when the unpack folder can't be created, the content in the file can't be untared
     *             or the previously unpacked content can't be cleaned up
     */
    public static List<File> untar(Context context, File file) throws IOException {
        List<File> result = new ArrayList<File>();
        File filesDir = context.getApplicationContext().getFilesDir();

        TarArchiveEntry entry;
        TarArchiveInputStream inputStream = new TarArchiveInputStream(new FileInputStream(file));
        FileOutputStream outputStream = null;
        try {
            // create a folder to unpack
            File unpackFolder = new File(
                    filesDir.getAbsolutePath() + File.separator
                            + file.getName().replace(TAR_FILE_EXTENSION, EMPTY_STRING));
            // The folder name is the archive name with every ".tar" removed, e.g. "backup.tar"
            // gives "backup" and "a.tar.b.tar" gives "a.b". Deleting an existing folder keeps
            // files from an earlier run out of it.
            if (unpackFolder.exists()) {
                FileUtils.forceDelete(unpackFolder);
            }

            if (!unpackFolder.mkdirs()) {
                throw new IOException("Folder for untaring attachments can't be created");
            }
            // Set before any entry is written, so after a failure part way through
            // deleteUnpackedContent can still remove the folder.
            sUnpackedContent = unpackFolder;

            while ((entry = inputStream.getNextTarEntry()) != null) {
                String name = entry.getName();
                // The whole entry is buffered in one byte array, whose length must fit an int.
                if (Integer.MAX_VALUE < entry.getSize()) {
                    throw new IOException("File can't be untared, because file size exceeds Integer.MAX_VALUE.");
                }

                int size = (int) entry.getSize();
                // initialize the byte array to store the content
                byte[] entryBytes = new byte[size];
                LibLog.d("File Name in TAR File is: " + name);
                LibLog.d("Size of the File is: " + entry.getSize());
                LibLog.d("Byte Array length: " + size);
                // read "entry" from tar to "entryBytes"
                int offset = 0;
                // read may return fewer bytes than asked for, so loop until the buffer is full. If
                // the stream ends early, the remaining bytes stay zero.
                while (offset < size) {
                    int count = inputStream.read(entryBytes, offset, size - offset);
                    if (count < 0) {
                        break;
                    }
                    offset += count;
                }

                try {
                    File newFile = new File(unpackFolder.getPath() + File.separator + name);

                    // Canonical paths resolve ".." in entry names. The trailing separator stops a
                    // sibling folder such as "backup2" from passing the prefix test against
                    // "backup".
                    String unpackPath = unpackFolder.getCanonicalPath() + File.separator;
                    if (!newFile.getCanonicalPath().startsWith(unpackPath)) {
                        throw new IOException("File can't be untared, because its path leaves the unpack folder.");
                    }

                    // Directories are created but never added to the result.
                    if (entry.isDirectory()) {
                        if (!newFile.isDirectory() && !newFile.mkdirs()) {
                            throw new IOException("File can't be untared, because folder path can't be created.");
                        }
                        continue;
                    }

                    if (!newFile.getParentFile().exists()
                            && !newFile.getParentFile().mkdirs()) {
                        throw new IOException("File can't be untared, because folder path can't be created.");
                    }

                    LibLog.d("Unpacking file: " + newFile.getAbsolutePath());
                    outputStream = new FileOutputStream(newFile);
                    // write the untared file to the unpack folder
                    outputStream.write(entryBytes);

                    // add the unpacked file to the resulting List
                    result.add(newFile);
                } catch (Exception e) {
                    // Any failure on one entry, including the path check above, is logged and that
                    // entry is skipped. Extraction continues with the next entry.
                    LibLog.e("Error writing extracted file: ", e);
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }
        } finally {
            // Closed even when creating the folder or reading an entry throws.
            inputStream.close();
        }

        // return the resulting List of the unpacked files
        return result;

    }

}
