package com.velnenor.xperiatransfermobile2.communication.transfer.service;

/**
 * Exception thrown when a transfer has been cancelled.
 *
 */
public class TransferCancelledException extends Exception {

    /**
     * The serialVersionUID is fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

}
