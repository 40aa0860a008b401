package com.velnenor.xperiatransfer.libxt;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a backup file in the platform's full backup format, as the backup service's full backup
 * writes it: a header of text lines (the magic "ANDROID BACKUP", the format version, 1 when the
 * rest is zlib compressed, then "none", or "AES-256" followed by the hex of the user key's salt,
 * the hex of the checksum salt, the PBKDF2 rounds, the hex of the user key's IV and the hex of
 * the master key blob), then the tar archive of the packages' files, named
 * apps/PACKAGE/DOMAIN/PATH (domains such as db, f, sp, r, k; apps/PACKAGE/_manifest first).
 * <p>
 * An encrypted backup's user key is PBKDF2-HMAC-SHA1 of the password (256 bits); it decrypts
 * (AES/CBC/PKCS5Padding) the master key blob: the length-prefixed master IV, master key and key
 * checksum. The master key decrypts the rest.
 */
final class AndroidBackupFile {

    private static final String MAGIC = "ANDROID BACKUP";

    private AndroidBackupFile() {
    }

    /**
     * Opens the archive of a backup file.
     *
     * @param password the password the backup was encrypted with, or null
     * @throws IOException if the file cannot be read or is not such a backup
     * @throws GeneralSecurityException if it cannot be decrypted with the password
     */
    static TarArchiveInputStream open(String path, byte[] password)
            throws IOException, GeneralSecurityException {
        // The buffer matters because readLine reads the header one byte at a time.
        InputStream in = new BufferedInputStream(new FileInputStream(path), 65536);
        try {
            if (!MAGIC.equals(readLine(in))) {
                throw new IOException("Not a full backup: " + path);
            }
            // The version line is read but not checked, so any version is accepted.
            readLine(in);
            boolean compressed = "1".equals(readLine(in));
            String encryption = readLine(in);
            if (encryption.equals("AES-256")) {
                if (password == null) {
                    throw new GeneralSecurityException("The backup is encrypted");
                }
                in = decrypt(in, new String(password, StandardCharsets.UTF_8));
            } else if (!encryption.equals("none")) {
                throw new IOException("Unknown backup encryption " + encryption);
            }
            // Decryption wraps the file stream first and inflation wraps that, since the
            // compressed data is what was encrypted.
            return new TarArchiveInputStream(compressed ? new InflaterInputStream(in) : in);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // The caller gets no stream on failure, so the file is closed here. On success the
            // returned stream owns it.
            in.close();
            throw e;
        }
    }

    /** @return the package's path of an archive entry (DOMAIN/PATH), or null for none */
    static String packagePath(String entryName) {
        // The limit of 3 keeps the slashes of PATH: "apps/P/f/a/b.txt" gives "f/a/b.txt" and
        // "apps/P/_manifest" gives "_manifest". Any ".." in the path gives null.
        String[] parts = entryName.split("/", 3);
        return parts.length == 3 && parts[0].equals("apps") && !parts[2].contains("..")
                ? parts[2] : null;
    }

    private static InputStream decrypt(InputStream in, String password)
            throws IOException, GeneralSecurityException {
        byte[] userSalt = hex(readLine(in));
        // The checksum salt is skipped. A wrong password shows only as a failure of doFinal or of
        // the key reads below.
        readLine(in);
        int rounds = Integer.parseInt(readLine(in));
        byte[] userIv = hex(readLine(in));
        byte[] blob = hex(readLine(in));
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] userKey = factory.generateSecret(
                new PBEKeySpec(password.toCharArray(), userSalt, rounds, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(userKey, "AES"),
                new IvParameterSpec(userIv));
        DataInputStream keys = new DataInputStream(new ByteArrayInputStream(cipher.doFinal(blob)));
        // Each part is prefixed by one unsigned byte, so it is 0 to 255 bytes long. The key
        // checksum after the master key is not read.
        byte[] masterIv = new byte[keys.readUnsignedByte()];
        keys.readFully(masterIv);
        byte[] masterKey = new byte[keys.readUnsignedByte()];
        keys.readFully(masterKey);
        Cipher data = Cipher.getInstance("AES/CBC/PKCS5Padding");
        data.init(Cipher.DECRYPT_MODE, new SecretKeySpec(masterKey, "AES"),
                new IvParameterSpec(masterIv));
        // The stream now continues right after the last header line.
        return new CipherInputStream(in, data);
    }

    private static byte[] hex(String text) {
        // Two hex digits per byte: "0aff" gives 0x0a and 0xff. An odd last digit is ignored.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // The line excludes the '\n', keeps any '\r', and maps each byte to one char.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("The backup's header ends early");
            }
            line.append((char) c);
        }
        return line.toString();
    }
}
