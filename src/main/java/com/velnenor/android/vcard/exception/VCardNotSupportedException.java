package com.velnenor.android.vcard.exception;

/**
 * Thrown when the vCard text is well formed but uses a construct the parser does not handle.
 */
public class VCardNotSupportedException extends VCardException {

    /**
     * Extends VCardException, so catching VCardException also catches this.
     */
    public VCardNotSupportedException() {
        super();
    }

    public VCardNotSupportedException(String message) {
        super(message);
    }
}
