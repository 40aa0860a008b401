package com.velnenor.libxtadditionals;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.zip.InflaterInputStream;

/**
 * Reads received content files back to plain bytes: decryption and, for compressed files,
 * decompression, in the format that {@link Encryption} describes.
 */
public class LibEncryptionHelper {

    /** Suffix of the plain copy written beside a decrypted file. */
    private static final String DECRYPTED_SUFFIX = ".plain";

    private LibEncryptionHelper() {
    }

    /**
     * Opens a received content file as a stream of its plain bytes.
     *
     * @param context the context (unused; the file is read where it is)
     * @param encryption the session encryption, or null when the file is not encrypted
     * @param filePath the received file
     * @param iv the IV the file was written with, or null when it is stored in the file
     * @param compressed whether the plain bytes were compressed before encryption
     * @return the plain stream; the caller closes it
     */
    public static InputStream getInputStream(Context context, Encryption encryption,
            String filePath, byte[] iv, boolean compressed)
            throws IOException, GeneralSecurityException {
        // Only the key is taken from the session encryption; the rest of the object is not used
        // here.
        return openPlainStream(filePath,
                encryption != null ? encryption.getEncryptionKey() : null, iv, compressed);
    }

    /**
     * Decrypts (and decompresses) a received content file into a plain file beside it, so it is
     * removed with the received files. A file that is neither encrypted nor compressed is
     * returned as it is.
     *
     * @param context the context (unused; the plain file is written beside the input)
     * @param filePath the received file
     * @param key the session key, or null when the file is not encrypted
     * @param iv the IV the file was written with, or null when it is stored in the file
     * @param compressed whether the plain bytes were compressed before encryption
     * @return the plain file
     */
    public static File decrypt(Context context, String filePath, byte[] key, byte[] iv,
            boolean compressed) throws IOException, GeneralSecurityException {
        File input = new File(filePath);
        // With no key and no compression the received bytes are already plain, so no copy is
        // written and the input itself is returned.
        if (key == null && !compressed) {
            return input;
        }
        // The plain copy sits in the same folder with the suffix added, e.g. "photo.jpg" becomes
        // "photo.jpg.plain"; an existing file of that name is overwritten.
        File output = new File(input.getParentFile(), input.getName() + DECRYPTED_SUFFIX);
        // Opened before the try: when opening fails, openPlainStream has already closed the file,
        // so there is nothing to close here.
        InputStream inputStream = openPlainStream(filePath, key, iv, compressed);
        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(output), 65536);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
            if (outputStream != null) {
                // Closing the buffered stream writes its last buffered bytes into the plain file.
                outputStream.close();
            }
        }
        return output;
    }

    /**
     * Decrypts the attachment archive of the messages like {@link #decrypt}, reporting a failure
     * as a missing archive.
     *
     * @param archive the received archive, or null when there is none
     * @return the path of the plain archive, or null when there is none or it cannot be read
     */
    public static String decryptArchiveFile(Context context, File archive, byte[] key, byte[] iv,
            boolean compressed) {
        if (archive == null) {
            return null;
        }
        try {
            return decrypt(context, archive.getAbsolutePath(), key, iv, compressed)
                    .getAbsolutePath();
        } catch (IOException | GeneralSecurityException e) {
            // Every failure is logged and turned into null, so callers treat an unreadable archive
            // the same as a missing one.
            LibLog.e("Failed to decrypt the attachment archive.", e);
            return null;
        }
    }

    /**
     * Decryption comes before inflation because the plain bytes were compressed before they were
     * encrypted.
     */
    private static InputStream openPlainStream(String filePath, byte[] key, byte[] iv,
            boolean compressed) throws IOException, GeneralSecurityException {
        InputStream fileStream = new BufferedInputStream(new FileInputStream(filePath), 65536);
        try {
            InputStream plain = Encryption.openCipherInputStream(fileStream, key, iv);
            return compressed ? new InflaterInputStream(plain) : plain;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            fileStream.close();
            throw e;
        }
    }
}
