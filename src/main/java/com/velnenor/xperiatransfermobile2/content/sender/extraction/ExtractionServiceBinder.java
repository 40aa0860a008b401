package com.velnenor.xperiatransfermobile2.content.sender.extraction;

import android.os.Binder;

/**
 * A binder for the extraction service.
 */
public class ExtractionServiceBinder extends Binder {

    /**
     * The service this binder attaches to
     */
    private BaseExtractionService mExtractionService;

    /**
     * Set the extraction service associated with this binder
     * @param extractionService the service that is attached to this binder
     */
    public ExtractionServiceBinder(BaseExtractionService extractionService) {
        // The binder holds the service so bound clients can call it directly in the same process.
        mExtractionService = extractionService;
    }

    /**
     * @return the service associated with this binder
     */
    public BaseExtractionService getService() {
        return mExtractionService;
    }

}
