/*
 * Plain stand-in for Google Mobile Ads, used because that library is not available here.
 * It answers the end of ads initialization.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
