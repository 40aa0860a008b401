package com.velnenor.xperiatransfermobile2.content.encryption;

import android.content.Context;
import android.util.Base64;

import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Tool for generating an encryption key and managing the used password.
 */
public class EncryptionTool {

    private static final String SERVICE_MOUNT = "mount";

    private static final int ENCRYPTION_BITS = 256;

    private static final String AES = "AES";

    private static final String RANDOM_NUMBER_GENERATOR = "SHA1PRNG";

    /**
     * Return generated encryption password or null if no password.
     *
     * @param applicationContext That will be used
     * @return String password (Base 64 format), or null if not available
     */
    public static String getEncryptionPassword(final Context applicationContext) {
        // Null is returned when the device is not both a Sony Xperia platform and encrypted, or
        // when key generation fails.
        String password = null;
        // A password is only generated on encrypted Sony Xperia devices
        if (DeviceManager.isSonyXperiaPlatform(applicationContext)
                && DeviceManager.isDeviceEncrypted(applicationContext)) {
            password = getGeneratedSecureRandom();
        }

        return password;
    }

    private static String getGeneratedSecureRandom() {
        String secureRandom = null;
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(AES);
            SecureRandom secureRandomNum = SecureRandom.getInstance(RANDOM_NUMBER_GENERATOR);
            // The key size is given in bits, so the encoded key is 32 bytes before Base64 encoding.
            keyGenerator.init(ENCRYPTION_BITS, secureRandomNum);
            SecretKey key = keyGenerator.generateKey();
            byte[] encoded = key.getEncoded();

            // Save to String as Base64
            secureRandom = Base64.encodeToString(encoded, Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            // The failure is only logged, and the method then returns null.
            TransferLog.e("Error occurred generating a secure random\n" + e.toString());
        }
        return secureRandom;
    }
}
