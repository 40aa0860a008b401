package com.velnenor.libxtadditionals.home;

import org.json.JSONObject;

/**
 * A listener which can be notified when a home layout is received.
 */
public interface HomeLayoutListener {

    /**
     * A callback for a request of the currently set Home layout.
     *
     * @param homeLayout The home layout.
     */
    void onHomeReceived(JSONObject homeLayout);
}
