/*
 * Pairs a response code with a message; any code other than 0 counts as a failure.
 */
package com.calvotor.crankyfoodfriends.android.payment.util;

/**
 * 課金処理の結果（レスポンスコードとメッセージ）
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended, so new IabResult(-1005, "User canceled") prints as "IabResult:
        // User canceled (response: -1005)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }

    public boolean isFailure() { return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK; }

    @Override
    public String toString() { return "IabResult: " + mMessage; }
}
