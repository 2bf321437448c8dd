/*
 * Plain stand-in for Google Play Billing, used because that library is not available here.
 * It answers the SKU and a fixed price string for one asked product.
 */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
