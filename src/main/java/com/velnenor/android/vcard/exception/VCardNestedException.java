package com.velnenor.android.vcard.exception;

/**
 * This exception is thrown if a nesting of vCards is detected.
 */
public class VCardNestedException extends VCardNotSupportedException {

    public VCardNestedException() {
        // Same as the parent exception, with no message.
        super();
    }

    public VCardNestedException(String message) {
        super(message);
    }

}
