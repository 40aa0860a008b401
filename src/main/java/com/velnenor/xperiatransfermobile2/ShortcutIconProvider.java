/*
 * Registers two URI patterns on the inherited sUriMatcher: code 1 for "icons" and code 2 for
 * "icons/" followed by a numeric segment.
 */
package com.velnenor.xperiatransfermobile2;

import com.velnenor.libxtadditionals.home.HomeIconProviderBase;

public class ShortcutIconProvider extends HomeIconProviderBase {

    public static final String PROVIDER_URI =
        "com.velnenor.xperiatransfermobile2.ShortcutIconProvider";

    static {
        sUriMatcher.addURI(PROVIDER_URI, "icons", 1);
        sUriMatcher.addURI(PROVIDER_URI, "icons/#", 2);
    }
}
