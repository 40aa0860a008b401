package com.velnenor.xperiatransfermobile2.content.encryption;

import com.velnenor.xperiatransfermobile2.util.XTConstants;

/**
 * Encryption set up with the test version flag.
 */
public class Encryption extends com.velnenor.libxtadditionals.Encryption {
    /**
     * Constructs an encryption without a given key.
     */
    public Encryption() {
        // Both constructors pass the same test version flag on to the superclass.
        super(XTConstants.TEST_VERSION);
    }

    /**
     * Constructs a key from an input as byte array.
     *
     * @param key The byte array key.
     */
    public Encryption(byte[] key) {
        super(key, XTConstants.TEST_VERSION);
    }
}
