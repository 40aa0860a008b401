package com.velnenor.libxtadditionals;

import com.velnenor.libxtadditionals.util.InvalidEncryptionKeyException;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentMerger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of transferred content: the key of one transfer session and the cipher used on
 * the content files.
 * <p>
 * The sender makes a fresh 16-byte AES key for each session and sends it raw in the greet; the
 * receiver builds its Encryption from those 16 bytes. No key (test version, or a sender that sent
 * none) means no encryption: the streams below then pass the bytes through unchanged.
 * <p>
 * <b>Cipher format.</b> This class is the one place that fixes it; every writer and reader of
 * encrypted content (this class, {@link LibEncryptionHelper} and the libxt engine's
 * ContentExtractor / ContentMerger) goes through {@link #openCipherOutputStream} and
 * {@link #openCipherInputStream}:
 * <ul>
 * <li>AES in CBC mode with PKCS#5 padding ({@value #CIPHER_TRANSFORMATION}).</li>
 * <li>Key: 16, 24 or 32 bytes (AES-128, AES-192, AES-256).</li>
 * <li>IV: 16 bytes. When the writer is given an IV, it is used and not stored; the reader must be
 * given the same IV. When the writer is given none (null), it makes a random IV and writes it in
 * clear as the first 16 bytes of the file, and a reader given none reads it from there.</li>
 * <li>Compression, where a file is compressed, is applied to the plain bytes before encryption as
 * a zlib stream ({@link java.util.zip.DeflaterOutputStream}), and undone after decryption
 * ({@link java.util.zip.InflaterInputStream}).</li>
 * </ul>
 */
public class Encryption {

    /** The cipher of all encrypted content. */
    public static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /** Length of the IV, one AES block. */
    public static final int IV_LENGTH = 16;

    private static final String ALGORITHM = "AES";

    /** Length of a session key; the receiver reads exactly this many bytes in the greet. */
    private static final int SESSION_KEY_LENGTH = 16;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static final SecureRandom sRandom = new SecureRandom();

    /** The AES key, or null when there is no encryption. */
    private final byte[] mKey;

    /**
     * Makes the encryption of a new session.
     *
     * @param testVersion true on a test version, which transfers its content unencrypted (no key);
     *            otherwise a fresh random 16-byte key is made
     */
    public Encryption(boolean testVersion) {
        if (testVersion) {
            mKey = null;
        } else {
            mKey = new byte[SESSION_KEY_LENGTH];
            // Each instance gets a fresh random key, so two sessions never share one.
            sRandom.nextBytes(mKey);
        }
    }

    /**
     * Makes an encryption with a given key, e.g. the one the sender sent.
     *
     * @param key the AES key, 16, 24 or 32 bytes, or null for no encryption (a sender that sent
     *            no key)
     * @param testVersion whether this is a test version; a given key is always used, since the
     *            content it belongs to is encrypted with it
     * @throws InvalidEncryptionKeyException if the key is not a valid AES key
     */
    public Encryption(byte[] key, boolean testVersion) {
        if (key != null) {
            // Checked here so a bad length fails at construction and not at the first stream. Only
            // key presence decides encryption, whatever testVersion is.
            createKeySpec(key);
        }
        // Copied so later changes to the caller's array cannot change the key.
        mKey = key != null ? key.clone() : null;
    }

    /**
     * @return a copy of the key, or null when there is no encryption
     */
    public byte[] getEncryptionKey() {
        // A copy, so callers cannot change the key in place.
        return mKey != null ? mKey.clone() : null;
    }

    /**
     * @return the encryption type the libxt extractor takes for this key
     */
    public ContentExtractor.EncryptionType getExtractionEncryptionType() {
        // The engine type follows key presence alone. It must match what the cipher streams do,
        // which pass bytes through when the key is null.
        return mKey != null ? ContentExtractor.EncryptionType.AESEncryption
                : ContentExtractor.EncryptionType.NoEncryption;
    }

    /**
     * @return the encryption type the libxt merger takes for this key
     */
    public ContentMerger.EncryptionType getMergerEncryptionType() {
        return mKey != null ? ContentMerger.EncryptionType.AESEncryption
                : ContentMerger.EncryptionType.NoEncryption;
    }

    /**
     * Encrypts what is written with this key and a random IV stored at the start of the stream.
     *
     * @param out where the encrypted bytes go
     * @return the stream to write plain bytes to; closing it writes the last block and closes out
     */
    public OutputStream cipherOutputStream(OutputStream out)
            throws IOException, GeneralSecurityException {
        // With a null key, out itself comes back, so content is written in clear.
        return openCipherOutputStream(out, mKey, null);
    }

    /**
     * Decrypts what {@link #cipherOutputStream(OutputStream)} wrote with the same key.
     *
     * @param in the encrypted bytes, starting with the IV
     * @return the stream of plain bytes
     */
    public InputStream cipherInputStream(InputStream in)
            throws IOException, GeneralSecurityException {
        return openCipherInputStream(in, mKey, null);
    }

    /**
     * Decrypts a whole file that was encrypted with this key (IV at its start). Without a key the
     * file is copied as it is.
     *
     * @param in the encrypted file
     * @param out the file to write the plain content to
     * @throws IOException if a file cannot be read or written, or the content does not decrypt
     */
    public void decrypt(File in, File out) throws IOException {
        // Opened before the try block: if the file cannot be opened, there is nothing to close.
        InputStream inputStream = new BufferedInputStream(new FileInputStream(in));
        OutputStream outputStream = null;
        try {
            // Reassigned so the finally block closes the decrypting stream, and through it the
            // file. If this call throws, the buffered stream is still the one closed.
            inputStream = cipherInputStream(inputStream);
            outputStream = new FileOutputStream(out);
            byte[] buffer = new byte[65536];
            int read;
            // A wrong key or cut content shows up here or at close. out then keeps the bytes
            // written so far.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to decrypt " + in, e);
        } finally {
            inputStream.close();
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Turns a key into the text password of an Android full backup.
     *
     * @param key the key bytes, or null
     * @return the key as lower-case hex, or null for no key
     */
    public static String getEncryptionPassword(byte[] key) {
        if (key == null) {
            return null;
        }
        // Two hex digits per byte, so a 16-byte key gives a 32-char password.
        char[] text = new char[key.length * 2];
        for (int i = 0; i < key.length; i++) {
            // The & 0x0f drops the sign bits of a negative byte: (byte) 0xA5 >> 4 is -6, and -6 &
            // 0x0f is 10, giving 'a'.
            text[2 * i] = HEX_DIGITS[(key[i] >> 4) & 0x0f];
            text[2 * i + 1] = HEX_DIGITS[key[i] & 0x0f];
        }
        return new String(text);
    }

    /**
     * Combines an encryption key and a MAC key into one key: the encryption key followed by the
     * MAC key (two 16-byte keys give one 32-byte AES key).
     */
    public static byte[] createCombinedEncryptionKey(byte[] encryptionKey, byte[] macKey) {
        // No length check here. The result is a valid AES key only if the lengths add up to 16, 24
        // or 32, which createKeySpec checks when a stream is opened. A null argument throws
        // NullPointerException.
        byte[] combined = new byte[encryptionKey.length + macKey.length];
        System.arraycopy(encryptionKey, 0, combined, 0, encryptionKey.length);
        System.arraycopy(macKey, 0, combined, encryptionKey.length, macKey.length);
        return combined;
    }

    /**
     * Opens an encrypting stream in the format described in the class comment.
     *
     * @param out where the encrypted bytes go
     * @param key the AES key, or null for no encryption (out is returned as it is)
     * @param iv the 16-byte IV, or null to write a random IV at the start of out
     * @return the stream to write plain bytes to
     * @throws InvalidEncryptionKeyException if the key is not a valid AES key
     * @throws GeneralSecurityException if the IV is not valid or the cipher is not available
     */
    public static OutputStream openCipherOutputStream(OutputStream out, byte[] key, byte[] iv)
            throws IOException, GeneralSecurityException {
        if (key == null) {
            return out;
        }
        // The caller's iv is kept apart so the check below still knows whether one was given.
        byte[] usedIv = iv;
        if (usedIv == null) {
            usedIv = new byte[IV_LENGTH];
            sRandom.nextBytes(usedIv);
        }
        // The cipher is made before the IV is written, so an invalid key or IV throws with nothing
        // written to out.
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key, usedIv);
        if (iv == null) {
            // Written in clear, ahead of the ciphertext. A reader given a null IV reads back
            // exactly these 16 bytes.
            out.write(usedIv);
        }
        // Only close() writes the final padded block. Without it, the last part of the plain data
        // never reaches out.
        return new CipherOutputStream(out, cipher);
    }

    /**
     * Opens a decrypting stream in the format described in the class comment. A wrong key or
     * damaged content shows as an IOException when the stream reaches its end.
     *
     * @param in the encrypted bytes
     * @param key the AES key, or null for no encryption (in is returned as it is)
     * @param iv the 16-byte IV, or null to read the IV from the start of in
     * @return the stream of plain bytes
     * @throws InvalidEncryptionKeyException if the key is not a valid AES key
     * @throws IOException if the stream ends before the IV
     * @throws GeneralSecurityException if the IV is not valid or the cipher is not available
     */
    public static InputStream openCipherInputStream(InputStream in, byte[] key, byte[] iv)
            throws IOException, GeneralSecurityException {
        if (key == null) {
            return in;
        }
        byte[] usedIv = iv;
        if (usedIv == null) {
            usedIv = new byte[IV_LENGTH];
            int count = 0;
            // read may return fewer bytes than asked, so the loop runs until all 16 are in.
            while (count < IV_LENGTH) {
                int read = in.read(usedIv, count, IV_LENGTH - count);
                if (read == -1) {
                    throw new IOException("Encrypted content ends before its IV");
                }
                count += read;
            }
        }
        // in now stands just after the IV, so the cipher sees only ciphertext.
        return new CipherInputStream(in, createCipher(Cipher.DECRYPT_MODE, key, usedIv));
    }

    private static Cipher createCipher(int mode, byte[] key, byte[] iv)
            throws GeneralSecurityException {
        // A new Cipher for each stream, since a Cipher keeps state while it works.
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        // An IV that is not 16 bytes makes init throw InvalidAlgorithmParameterException, which is
        // a GeneralSecurityException.
        cipher.init(mode, createKeySpec(key), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * @throws InvalidEncryptionKeyException if the key is missing or not 16, 24 or 32 bytes
     */
    private static SecretKeySpec createKeySpec(byte[] key) {
        try {
            // SecretKeySpec throws IllegalArgumentException for a null or empty key. The length
            // check adds the AES sizes, so a 20-byte key is refused here rather than at cipher
            // init.
            SecretKeySpec keySpec = new SecretKeySpec(key, ALGORITHM);
            if (key.length != 16 && key.length != 24 && key.length != 32) {
                throw new IllegalArgumentException("Invalid AES key length: " + key.length);
            }
            return keySpec;
        } catch (IllegalArgumentException e) {
            // Both causes come out as InvalidEncryptionKeyException, with only the message kept.
            throw new InvalidEncryptionKeyException("Exception in SecretKeySpec: "
                    + e.getMessage());
        }
    }
}
