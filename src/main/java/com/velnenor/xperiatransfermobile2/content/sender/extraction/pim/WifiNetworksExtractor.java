/*
 * Runs the personal-data extraction flow for Wi-Fi networks, replacing only the library extractor
 * with a WifiExtractor that is created on first request and then reused.
 */
package com.velnenor.xperiatransfermobile2.content.sender.extraction.pim;

import android.content.Context;

import com.velnenor.libxtadditionals.connectivity.WifiExtractor;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;

public class WifiNetworksExtractor extends PimExtractor {

    /**
     * The content is fixed to WIFI_NETWORKS.
     */
    public WifiNetworksExtractor(Context context, Encryption encryption) {
        super(context, Content.WIFI_NETWORKS, encryption);
    }

    @Override
    protected ContentExtractor getContentExtractor() {
        if (mContentExtractor == null) {
            mContentExtractor = new WifiExtractor();
        }
        return mContentExtractor;
    }
}
