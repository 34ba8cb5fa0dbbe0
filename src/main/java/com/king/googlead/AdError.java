package com.king.googlead;

import com.king.adprovider.AdProvider.State;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ad error as it goes to the engine: its type name, code and a log of named details, built by
 * AdErrorBuilder for the state the error leads to.
 */
class AdError {
    private final State mErrorState;
    private final String mErrorTypeName;
    private final int mErrorCode;
    private final String mErrorLog;

    private AdError(State errorState, String errorTypeName, int errorCode, String errorLog) {
        mErrorState = errorState;
        mErrorTypeName = errorTypeName;
        mErrorCode = errorCode;
        mErrorLog = errorLog;
    }

    static AdErrorBuilder newBuilder() {
        return new AdErrorBuilder();
    }

    String getErrorTypeName() {
        return mErrorTypeName;
    }

    int getErrorCode() {
        return mErrorCode;
    }

    /**
     * The details in the order first added, e.g. "{IMAAdErrorMessage=no ads, mediaPlayerErrorCodeWhat=1}";
     * a detail added again under the same name keeps its place and takes the new value.
     */
    String getErrorLog() {
        return mErrorLog;
    }

    static class AdErrorBuilder {
        private State mErrorState;
        private String mErrorTypeName;
        private int mErrorCode;
        private final Map<String, String> mErrorLog = new LinkedHashMap<String, String>();

        AdErrorBuilder setErrorState(State errorState) {
            mErrorState = errorState;
            return this;
        }

        AdErrorBuilder setErrorTypeName(String errorTypeName) {
            mErrorTypeName = errorTypeName;
            return this;
        }

        AdErrorBuilder setErrorCode(int errorCode) {
            mErrorCode = errorCode;
            return this;
        }

        AdErrorBuilder addToErrorLog(String name, String value) {
            mErrorLog.put(name, value);
            return this;
        }

        AdError build() {
            return new AdError(mErrorState, mErrorTypeName, mErrorCode, mErrorLog.toString());
        }

        void clearBuilder() {
            mErrorState = null;
            mErrorTypeName = null;
            mErrorCode = 0;
            mErrorLog.clear();
        }
    }
}
