/*
 * Callback for info icon taps, receiving the tapped row's content type.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import com.velnenor.xperiatransfermobile2.content.Content;

public interface ContentInfoClickListener {

    void onContentInfoClicked(Content infoContent);
}
