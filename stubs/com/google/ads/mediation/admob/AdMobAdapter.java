/*
 * Plain stand-in for the Google Mobile Ads AdMob adapter, used because that library is not
 * available here. It answers only as the key for AdMob network extras (e.g. "npa" = "1").
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
