/*
 * Unchecked IllegalArgumentException subtype for a bad encryption key, carrying only a message.
 */
package com.velnenor.libxtadditionals.util;

public class InvalidEncryptionKeyException extends IllegalArgumentException {

    public InvalidEncryptionKeyException(String string) {
        super(string);
    }

}
