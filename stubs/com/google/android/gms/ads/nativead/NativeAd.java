package com.google.android.gms.ads.nativead;

/**
 * Stand-in for the Google Mobile Ads SDK (no registry here serves it), which never has an ad.
 */
public abstract class NativeAd {
    public abstract String getHeadline();
}
