package com.velnenor.xperiatransfer.libxt;

import java.util.ArrayList;

/**
 * A text message that was merged into backup data file, returned in merge results
 *
 */
public class MergedMessage {
    /**
     * Constructor, initializes fields
     */
    public MergedMessage()
    {
        messageText = "";
        recipients = new ArrayList<String>();
        isFromMe = false;
    }

    /**
     * Public members
     */
    public String messageText;
    public ArrayList<String> recipients;
    public boolean isFromMe;
}
