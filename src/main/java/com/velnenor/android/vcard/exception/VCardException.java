package com.velnenor.android.vcard.exception;

/**
 * Thrown when vCard text cannot be parsed.
 */
public class VCardException extends Exception {

    /**
     * Without a message, getMessage() returns null.
     */
    public VCardException() {
        super();
    }

    public VCardException(String message) {
        super(message);
    }
}
