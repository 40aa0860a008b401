package com.velnenor.xperiatransfermobile2.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs chunk files with an HMAC so both sides can check a chunk after transfer.
 */
public class SignatureUtil {

    /** The hmac type. */
    private static final String HMAC_TYPE = "HmacSHA256";

    /**
     * This method computes an HMAC of the file contents with the hmac type algorithm and
     * returns it as a Base64 encoded signature.
     *
     * @param filePath The path of the chunk file to sign
     * @param curKey The server key for this transfer
     * @return The generated signature from the chunk content, or null on failure
     */
    public static String getSignature(final String filePath, final byte[] curKey) {
        FileInputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            // The file is fed to the MAC in 128 KiB pieces, so large chunks are never fully loaded
            // into memory.
            final int chunkSize = 1024 * 128;
            int numRead;
            final byte[] buffer = new byte[chunkSize];
            final String signature;
            final Mac mac = Mac.getInstance(HMAC_TYPE);
            final SecretKeySpec signingKey = new SecretKeySpec(curKey,
                    HMAC_TYPE);
            mac.init(signingKey);
            // Only numRead bytes are passed on, so the last short read does not add stale buffer
            // bytes.
            while ((numRead = inputStream.read(buffer)) != -1) {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(buffer, 0, numRead);
                mac.update(bos.toByteArray());
                byteArrayOutputStream = bos;
            }
            // Base64.DEFAULT ends the text with a newline, which is why verification compares
            // trimmed strings.
            signature = Base64.encodeToString(mac.doFinal(), Base64.DEFAULT);
            return signature;
        } catch (Exception e) {
            TransferLog.e(e.getMessage(), e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (final IOException e) {
                TransferLog.e(e.getMessage(), e);
            } finally {
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.flush();
                        byteArrayOutputStream.close();
                    } catch (final IOException e) {
                        TransferLog.e(e.getMessage(), e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * This method verifies the chunk against a signature.
     *
     * @param filePath The path of the chunk file to sign
     * @param curKey The server key for this transfer
     * @param oldSignature The expected signature of the chunk file
     * @return The boolean value stating whether the generated signature is the same as
     *         the one passed in
     */
    public static boolean verifySignature(final String filePath, final byte[] curKey,
            final String oldSignature) {
        final String generatedSignature = getSignature(filePath, curKey);
        // A null from either side counts as a mismatch, so a failed read never verifies.
        return (oldSignature != null && generatedSignature != null
                && oldSignature.trim().equals(generatedSignature.trim()));
    }

}
