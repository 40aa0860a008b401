/*
 * Provides the call log content type's extractor, created lazily as a CallLogContentExtractor and
 * cached for reuse.
 */
package com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.calls;

import android.content.Context;

import com.velnenor.libxtadditionals.calls.CallLogContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.PimExtractor;

public class CallLogsExtractor extends PimExtractor {

    public CallLogsExtractor(Context context, Encryption encryption) {
        super(context, Content.CALL_LOG, encryption);
    }

    @Override
    protected ContentExtractor getContentExtractor() {
        if (mContentExtractor == null) {
            // This extractor is given the Context held in mContext, which is captured only when
            // the instance is first built and kept for later calls.
            mContentExtractor = new CallLogContentExtractor(mContext);
        }
        return mContentExtractor;
    }
}
