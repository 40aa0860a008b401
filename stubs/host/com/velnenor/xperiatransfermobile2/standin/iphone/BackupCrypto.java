package com.velnenor.xperiatransfermobile2.standin.iphone;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-in iPhone (stubs/host): the encryption of a backup made with a backup
 * password, as iOS 10.2 and later do it. The backup keybag (Manifest.plist BackupKeyBag) is a
 * list of tag (4 ASCII bytes), big-endian length, value: a header (VERS, TYPE, UUID, HMCK, WRAP,
 * SALT, ITER, DPWT, DPIC, DPSL), then per protection class UUID, CLAS, WRAP, KTYP, WPKY. The
 * password is stretched by PBKDF2-HMAC-SHA256 (DPSL, DPIC rounds) and then PBKDF2-HMAC-SHA1
 * (SALT, ITER rounds) into the key that unwraps (RFC 3394) each class key. Every file has its
 * own key, stored wrapped by its class key after a little-endian class number in its MBFile's
 * EncryptionKey; files and Manifest.db (key in ManifestKey) are AES-256-CBC with a zero IV and
 * PKCS#7 padding. The stand-in uses fewer PBKDF2 rounds than a phone, which the keybag records.
 */
final class BackupCrypto {
    static final int FILE_CLASS = 3;
    static final int MANIFEST_CLASS = 4;
    private static final int ROUNDS = 1000;

    private final SecureRandom mRandom = new SecureRandom();
    private final byte[][] mClassKeys = new byte[5][];
    private final byte[] mKeyBag;
    private final byte[] mManifestKey = new byte[32];

    BackupCrypto(String password) {
        byte[] salt = random(20);
        byte[] dpsl = random(20);
        byte[] passcodeKey = passcodeKey(password, dpsl, ROUNDS, salt, ROUNDS);
        ByteArrayOutputStream bag = new ByteArrayOutputStream();
        tag(bag, "VERS", u32(3));
        tag(bag, "TYPE", u32(1));
        tag(bag, "UUID", random(16));
        tag(bag, "HMCK", random(40));
        tag(bag, "WRAP", u32(0));
        tag(bag, "SALT", salt);
        tag(bag, "ITER", u32(ROUNDS));
        tag(bag, "DPWT", u32(1));
        tag(bag, "DPIC", u32(ROUNDS));
        tag(bag, "DPSL", dpsl);
        for (int clas = 1; clas < mClassKeys.length; clas++) {
            mClassKeys[clas] = random(32);
            tag(bag, "UUID", random(16));
            tag(bag, "CLAS", u32(clas));
            tag(bag, "WRAP", u32(2));
            tag(bag, "KTYP", u32(0));
            tag(bag, "WPKY", wrap(passcodeKey, mClassKeys[clas]));
        }
        mKeyBag = bag.toByteArray();
        mRandom.nextBytes(mManifestKey);
    }

    /** The key that unwraps the class keys. */
    static byte[] passcodeKey(String password, byte[] dpsl, int dpic, byte[] salt, int iter) {
        PKCS5S2ParametersGenerator sha256 = new PKCS5S2ParametersGenerator(new SHA256Digest());
        sha256.init(password.getBytes(StandardCharsets.UTF_8), dpsl, dpic);
        byte[] first = ((KeyParameter) sha256.generateDerivedParameters(256)).getKey();
        PKCS5S2ParametersGenerator sha1 = new PKCS5S2ParametersGenerator(new SHA1Digest());
        sha1.init(first, salt, iter);
        return ((KeyParameter) sha1.generateDerivedParameters(256)).getKey();
    }

    byte[] keyBag() {
        return mKeyBag;
    }

    /** ManifestKey: class, then the wrapped key of Manifest.db. */
    byte[] manifestKey() {
        return classAndWrapped(MANIFEST_CLASS, mManifestKey);
    }

    byte[] encryptManifest(byte[] data) {
        return aes(mManifestKey, data);
    }

    byte[] newFileKey() {
        return random(32);
    }

    /** The EncryptionKey of an MBFile: class, then the wrapped file key. */
    byte[] wrapFileKey(byte[] key) {
        // Every file gets class 3 in this stub. In a phone's backup each file is wrapped with the
        // class of its own protection, and the class number in front names that class.
        return classAndWrapped(FILE_CLASS, key);
    }

    byte[] encryptFile(byte[] key, byte[] data) {
        return aes(key, data);
    }

    private byte[] classAndWrapped(int clas, byte[] key) {
        byte[] wrapped = wrap(mClassKeys[clas], key);
        return ByteBuffer.allocate(4 + wrapped.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(clas).put(wrapped).array();
    }

    private static byte[] wrap(byte[] kek, byte[] key) {
        RFC3394WrapEngine engine = new RFC3394WrapEngine(new AESEngine());
        engine.init(true, new KeyParameter(kek));
        return engine.wrap(key, 0, key.length);
    }

    private static byte[] aes(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] random(int length) {
        byte[] bytes = new byte[length];
        mRandom.nextBytes(bytes);
        return bytes;
    }

    private static byte[] u32(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    private static void tag(ByteArrayOutputStream out, String tag, byte[] value) {
        out.write(tag.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(u32(value.length), 0, 4);
        out.write(value, 0, value.length);
    }
}
