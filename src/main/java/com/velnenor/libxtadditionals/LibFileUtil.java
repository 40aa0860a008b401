package com.velnenor.libxtadditionals;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * File helpers of the library: creating, copying and check-summing files, and the temporary
 * files of an extraction.
 */
public class LibFileUtil {

    private static final int BUFFER_SIZE = 65536;

    /** The temporary file or folder of each content, by content name. */
    private static final Map<String, File> sTempFiles = new HashMap<>();

    private LibFileUtil() {
    }

    /**
     * Creates an empty file, and its parent folders, unless it exists.
     *
     * @return true if the file exists afterwards
     */
    public static boolean createFile(File file) {
        File parent = file.getParentFile();
        // This fails only when missing parent folders cannot be made; an existing parent is used
        // as it is.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LibLog.e("Failed to create folder " + parent);
            return false;
        }
        try {
            // A false result only means the file was already there, and the check below treats
            // that as success.
            file.createNewFile();
        } catch (IOException e) {
            LibLog.e("Failed to create file " + file, e);
        }
        return file.exists();
    }

    /**
     * Copies a file, replacing the target.
     *
     * @return true if the whole file was copied
     */
    public static boolean copyFile(File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Closed inside the try so that a failed last write counts as a failed copy; setting
            // it to null keeps finally from closing it twice.
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            LibLog.e("Failed to copy " + source + " to " + target, e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * @return the CRC32 of the file's bytes, or 0 if it cannot be read
     */
    public static long getChecksum(File file) {
        CRC32 crc = new CRC32();
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                crc.update(buffer, 0, read);
            }
            return crc.getValue();
        } catch (IOException e) {
            LibLog.e("Failed to read " + file + " for its checksum", e);
            // An empty file also has a CRC32 of 0.
            return 0;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Names a new temporary file in the app's cache folder; the file itself is not created.
     *
     * @param prefix the start of the file name
     * @param suffix the file extension, without the dot
     * @return a file that does not exist yet
     */
    public static File createTempFile(Context context, String prefix, String suffix) {
        File folder = context.getCacheDir();
        File file;
        // The name is "prefix_<milliseconds>.suffix"; if it is taken, the stamp is raised by one
        // until a free name is found. The name is only checked, not reserved.
        long stamp = System.currentTimeMillis();
        do {
            file = new File(folder, prefix + "_" + stamp++ + "." + suffix);
        } while (file.exists());
        return file;
    }

    /**
     * Records the temporary file or folder of a content. A new extraction of the content replaces
     * the one before, so the file recorded earlier for the same content is deleted.
     *
     * @param contentName the content the file belongs to
     * @param file the temporary file or folder
     */
    public static void addTempFile(String contentName, File file) {
        File previous;
        // Only the map update holds the lock; the old file is deleted after the lock is released.
        synchronized (sTempFiles) {
            previous = sTempFiles.put(contentName, file);
        }
        // Recording the same file again for a content keeps it.
        if (previous != null && !previous.equals(file)) {
            delete(previous);
        }
    }

    /**
     * Deletes depth first because File.delete removes only empty folders; listFiles returns null
     * for a plain file, so the recursion stops there.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (file.exists() && !file.delete()) {
            LibLog.e("Failed to delete " + file);
        }
    }

    /**
     * Close errors are dropped because by then the caller already has its result or its logged
     * failure.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
