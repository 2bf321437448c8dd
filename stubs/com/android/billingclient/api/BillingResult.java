/*
 * Plain stand-in for Google Play Billing, used because that library is not available here.
 * It answers the response code of one billing call.
 */
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
