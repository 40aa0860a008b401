package com.velnenor.xperiatransfermobile2.communication.transfer.service;

/**
 * Exception thrown when trying to use sender/receiver with different protocol versions.
 *
 */
public class InvalidProtocolVersionException extends Exception {

    /**
     * The serialVersionUID is fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

}
