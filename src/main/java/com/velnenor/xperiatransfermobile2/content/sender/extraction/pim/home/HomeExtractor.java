/*
 * Supplies the extractor used to send the home screen layout as PIM content. The constructor
 * registers the content as HOME_SCREEN_LAYOUT, and the HomeLayoutExtractor is built on first
 * request.
 */
package com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.home;

import android.content.Context;

import com.velnenor.libxtadditionals.home.HomeLayoutExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.sender.extraction.pim.PimExtractor;

public class HomeExtractor extends PimExtractor {

    public HomeExtractor(Context context, Encryption encryption) {
        super(context, Content.HOME_SCREEN_LAYOUT, encryption);
    }

    /**
     * Gets the associated contentExtractor.
     * @return the contentExtractor to use
     */
    @Override
    protected ContentExtractor getContentExtractor() {
        // The extractor is created only on the first call and the same instance is returned
        // afterwards; mContentExtractor is inherited, not declared here.
        if (mContentExtractor == null) {
            mContentExtractor = new HomeLayoutExtractor("com.velnenor.xperiatransfermobile2.ShortcutIconProvider", true);
        }
        return mContentExtractor;
    }
}
