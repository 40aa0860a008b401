/*
 * Holds the SMS and MMS counts for conversation content; it reports empty when both are zero.
 */
package com.velnenor.xperiatransfermobile2.content;

public class ConversationsMetaData implements ContentMetaData {
    private long mSmsCount = 0;
    private long mMmsCount = 0;

    public long getMmsCount() {
        return mMmsCount;
    }

    public long getSmsCount() {
        return mSmsCount;
    }

    @Override
    public boolean isEmpty() {
        // The bitwise OR is zero only when both counts are zero.
        return (mSmsCount | mMmsCount) == 0;
    }

    public void setMmsCount(long mmsCount) {
        this.mMmsCount = mmsCount;
    }

    public void setSmsCount(long smsCount) {
        this.mSmsCount = smsCount;
    }
}
