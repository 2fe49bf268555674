package com.pelriro.util;

/**
 * Part of the billing stand-in (see IabHelper): the store's answer code.
 */
public class IabResult {

    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
