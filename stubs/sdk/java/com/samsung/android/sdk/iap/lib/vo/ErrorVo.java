// Stand-in for the Samsung IAP SDK (a billing service): the outcome of a request, with its error code.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int mErrorCode;

    public ErrorVo(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
