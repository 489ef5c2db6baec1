package com.vellano.IapX.billing_util;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) or one
 * of IabHelper's own negative codes, with a message that names both.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String getMessage() { return mMessage; }

    @Override
    public String toString() { return "IabResult: " + mMessage; }
}
