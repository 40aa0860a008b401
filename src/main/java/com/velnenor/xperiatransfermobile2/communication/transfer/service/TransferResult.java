/*
 * Pairs a numeric result type with one payload: either a list of ContentInformation or a single
 * TransferInformation, depending on which constructor is used, while the other payload field stays
 * null.
 */
package com.velnenor.xperiatransfermobile2.communication.transfer.service;

import com.velnenor.xperiatransfermobile2.communication.transfer.TransferInformation;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;

import java.util.List;

/**
 * Class containing info about transfer results.
 *
 */
class TransferResult {

    static final int TYPE_UNDEFINED = -1;
    static final int TYPE_INITIAL_TRANSFER_INFO = 1;
    static final int TYPE_INFO_TRANSFER_PROGRESS = 2;
    static final int TYPE_INFO_TRANSFER_DONE = 3;
    static final int TYPE_TRANSFER_ABORTED = 4;
    static final int TYPE_TRANSFER_STARTED = 5;
    static final int TYPE_EXTRACTION_STARTED = 6;
    static final int TYPE_EXTRACTION_PROGRESS = 7;

    int mResultType = TYPE_UNDEFINED;
    List<ContentInformation> mInfos = null;
    TransferInformation mTransferInfo = null;

    /**
     * Tags the list as TYPE_INITIAL_TRANSFER_INFO, so new TransferResult(list) yields mResultType
     * 1 and a null mTransferInfo.
     */
    TransferResult(List<ContentInformation> infos) {
        this(infos, TYPE_INITIAL_TRANSFER_INFO);
    }

    TransferResult(List<ContentInformation> infos, int resultType) {
        mResultType = resultType;
        mInfos = infos;
    }

    /**
     * Leaves mInfos null; a TransferAbortedInfo fits here with TYPE_TRANSFER_ABORTED, since it
     * implements TransferInformation.
     */
    TransferResult(TransferInformation info, int resultType) {
        mResultType = resultType;
        mTransferInfo = info;
    }
}
