/*
 * Supplies the alarms content type with its extractor, which is built as an AlarmsContentExtractor
 * on first request and then returned unchanged on later calls.
 */
package com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.alarms;

import android.content.Context;

import com.velnenor.libxtadditionals.alarms.AlarmsContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.PimExtractor;

public class AlarmsExtractor extends PimExtractor {

    public AlarmsExtractor(Context context, Encryption encryption) {
        super(context, Content.ALARMS, encryption);
    }

    @Override
    protected ContentExtractor getContentExtractor() {
        // The null check keeps a single instance per AlarmsExtractor, cached in the inherited
        // mContentExtractor field.
        if (mContentExtractor == null) {
            mContentExtractor = new AlarmsContentExtractor();
        }
        return mContentExtractor;
    }
}
