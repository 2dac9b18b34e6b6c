/*
 * Loads one interstitial for a config placement through the Google Mobile Ads SDK and reports
 * through InterstitialAdListener. It first reports whether loading worked, then, for a loaded ad
 * that gets shown, when it is dismissed. The caller decides whether to show the ad; the object
 * keeps no state.
 */
package io.norrivo.vpn.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import io.norrivo.vpn.ads.AdsServicesWrapper;

import org.json.JSONObject;

public class AdmobInterstitialAds {
    /**
     * onInterstitialAdLoaded runs once per constructor call; onInterstitialAdShowDone runs only
     * after a handed-over ad was shown and closed.
     */
    public interface InterstitialAdListener {
        void onInterstitialAdLoaded(boolean result, InterstitialAd interstitialAd);

        void onInterstitialAdShowDone();
    }

    /**
     * Loads the placement's interstitial. A loaded ad is handed over to be shown and reports when
     * it closes; no ad unit or no ad hands over false and null.
     */
    public AdmobInterstitialAds(Context context, Activity activity, String placement, boolean isRewarded, InterstitialAdListener listener) {
        JSONObject token = AdsServicesWrapper.getToken(placement, isRewarded);
        if (token == null) {
            // Reported synchronously, before the constructor returns, so the listener runs inside
            // the caller's own call.
            listener.onInterstitialAdLoaded(false, null);
            return;
        }
        InterstitialAd.load(context, token.optString("unit_id"), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The callback is set before the listener sees the ad, so a show started from
                // onInterstitialAdLoaded is already covered.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        listener.onInterstitialAdShowDone();
                    }
                });
                listener.onInterstitialAdLoaded(true, interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.w("AdmobInterstitialAds", placement + ": " + error);
                listener.onInterstitialAdLoaded(false, null);
            }
        });
    }
}
