/*
 * Restarts restore progress by zeroing the shared CommandCenter byte and progress counters, then
 * estimates the music bytes to restore from the item count.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.app;

import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentTypeList;

public class IPhoneRestoreProcessEngine extends IOSRestoreProgressEngine {
    @Override
    public void reset() {
        super.reset();
        CommandCenter commandCenter = CommandCenter.getInstance();
        commandCenter.setProgressBytes(0L);
        commandCenter.setProgress(0);
        IOSContentInformation ciInformation = IOSContentTypeList.getInstance().get(Content.MUSIC);
        // Allows 50 bytes per item, clamped to 500..15000: 4 items give 500, 100 give 5000, and
        // 1000 give 15000.
        ciInformation.setBytesToRestore(Math.max(500L, Math.min(15000L, ciInformation.getCount() * 50L)));
    }
}
