package com.velnenor.xperiatransfermobile2.communication.transfer;

/**
 * Basic interface for transfer information.
 *
 */
public interface TransferInformation {
}
