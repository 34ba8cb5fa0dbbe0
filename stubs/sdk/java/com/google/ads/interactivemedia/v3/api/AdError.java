/*
 * Stand-in for the IMA SDK (an ad service): an ad error, of type LOAD (the ad tag could not be
 * fetched or read) or PLAY (the player failed), with a VAST error code and a message.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    public enum AdErrorType { LOAD, PLAY }

    private final AdErrorType mErrorType;
    private final int mErrorCode;

    AdError(AdErrorType errorType, int errorCode, String message) {
        super(message);
        mErrorType = errorType;
        mErrorCode = errorCode;
    }

    public AdErrorType getErrorType() {
        return mErrorType;
    }

    public int getErrorCodeNumber() {
        return mErrorCode;
    }
}
