package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the Google Mobile Ads SDK (no registry here serves it), which never has an ad.
 */
public abstract class InterstitialAdLoadCallback {
    /**
     * Both methods are abstract here, whereas the SDK's base callback gives them empty bodies, so
     * every subclass must override both.
     */
    public abstract void onAdLoaded(InterstitialAd interstitialAd);

    public abstract void onAdFailedToLoad(LoadAdError error);
}
