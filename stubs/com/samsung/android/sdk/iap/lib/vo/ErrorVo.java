/*
 * Stand-in for part of Samsung IAP (not served): the outcome of one request, 0 for success.
 */
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int mErrorCode;
    private final String mErrorDetailsString;

    public ErrorVo(int errorCode, String errorDetailsString) {
        mErrorCode = errorCode;
        mErrorDetailsString = errorDetailsString;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDetailsString() {
        return mErrorDetailsString;
    }
}
