package com.google.android.mms;

/**
 * The project's unchecked form of the framework's hidden {@link MmsException}, which the framework
 * throws when an MMS PDU cannot be stored. Carries the framework exception as its cause.
 */
public class MmsExceptionProxy extends RuntimeException {

    /**
     * @param cause the framework's MmsException
     */
    public MmsExceptionProxy(MmsException cause) {
        // Passes the framework's message on, so callers can read it without unwrapping the cause.
        super(cause.getMessage(), cause);
    }
}
