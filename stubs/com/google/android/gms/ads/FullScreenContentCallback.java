package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK (no registry here serves it), which never has an ad.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
