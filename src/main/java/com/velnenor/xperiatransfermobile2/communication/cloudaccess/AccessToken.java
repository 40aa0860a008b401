package com.velnenor.xperiatransfermobile2.communication.cloudaccess;

/***
 * An immutable object representing data required for accessing cloud service.
 *
 */
public class AccessToken {
    private long mExpirationTime;
    private long mSizeLimit;
    private String mTokenData;

    /**
     * Create Access token data.
     *
     * @param accessToken the access token
     * @param timeStamp expiration time
     * @param sizeLimit size restriction
     */
    public AccessToken(String accessToken, long timeStamp, long sizeLimit) {
        mTokenData = accessToken;
        mExpirationTime = timeStamp;
        mSizeLimit = sizeLimit;
    }

    /**
     * Equality rests on the token string alone; expiration time and size limit are ignored, and a
     * token whose data is null equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AccessToken && mTokenData != null) {
            AccessToken otherToken = (AccessToken) obj;
            return mTokenData.equals(otherToken.getTokenData());
        } else {
            return false;
        }
    }

    /**
     * @return timestamp in milliseconds for access token expiration.
     */
    public long getExpirationTime() {
        return mExpirationTime;
    }

    /**
     * @return size limit; maximum digital size of new data that can be stored by this access token
     */
    public long getSizeLimit() {
        return mSizeLimit;
    }

    /**
     * @return raw token data as String.
     */
    public String getTokenData() {
        return mTokenData;
    }

    /**
     * Kept consistent with equals by hashing only the token string; throws NullPointerException
     * when the token data is null.
     */
    @Override
    public int hashCode() {
        return mTokenData.hashCode();
    }

    /**
     * Valid only while the current wall-clock time is before the expiration time and some storage
     * allowance remains; a size limit of zero or below always makes it invalid.
     */
    public boolean isValid() {
        return System.currentTimeMillis() < mExpirationTime && mSizeLimit > 0;
    }
}
