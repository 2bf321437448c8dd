/*
 * Plain stand-in for Google Mobile Ads, used because that library is not available here.
 * It answers ad events; every method does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
