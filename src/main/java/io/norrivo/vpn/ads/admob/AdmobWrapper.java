/*
 * Static slots that share loaded ad objects between screens.
 */
package io.norrivo.vpn.ads.admob;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;

public class AdmobWrapper {
    /**
     * The before-connect interstitial, when one is loaded.
     */
    public static InterstitialAd interstitialAdBFC;
    /**
     * These fields start null, so readers must check them before use.
     */
    public static AdmobNativeAds admobNativeAds;
    public static NativeAd nativeAds;
}
