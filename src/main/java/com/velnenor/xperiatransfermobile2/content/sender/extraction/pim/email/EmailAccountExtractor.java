/*
 * Gives the email accounts content type an extractor that is created as an
 * EmailAccountContentExtractor on first request and cached for all later calls.
 */
package com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.email;

import android.content.Context;

import com.velnenor.libxtadditionals.email.EmailAccountContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.PimExtractor;

public class EmailAccountExtractor extends PimExtractor {

    public EmailAccountExtractor(Context context, Encryption encryption) {
        super(context, Content.EMAIL_ACCOUNTS, encryption);
    }

    @Override
    protected ContentExtractor getContentExtractor() {
        // Lazy creation in the inherited mContentExtractor field means repeated calls share one
        // instance, and no Context is passed to it.
        if (mContentExtractor == null) {
            mContentExtractor = new EmailAccountContentExtractor();
        }
        return mContentExtractor;
    }
}
