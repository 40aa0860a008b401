/*
 * Checked exception for an access token that cannot be used, with an optional message.
 */
package com.velnenor.xperiatransfermobile2.communication.cloudaccess;

public class InvalidAccessTokenException extends Exception {

    public InvalidAccessTokenException() {
        super();
    }

    public InvalidAccessTokenException(String message) {
        super(message);
    }
}
