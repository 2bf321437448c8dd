/*
 * Plain stand-in for Google Mobile Ads, used because that library is not available here.
 * It answers the status handed to the initialization listener; it carries nothing.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
