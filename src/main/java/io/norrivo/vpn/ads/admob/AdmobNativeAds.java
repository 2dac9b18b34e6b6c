/*
 * Fills a holder view with a native ad's headline.
 */
package io.norrivo.vpn.ads.admob;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdmobNativeAds {
    /**
     * holder must be a ViewGroup; its children are replaced by one TextView and it is made
     * visible.
     */
    public static void populateUnifiedNativeAdView(Activity activity, NativeAd nativeAd, View holder) {
        TextView headline = new TextView(activity);
        headline.setText(nativeAd.getHeadline());
        ((ViewGroup) holder).removeAllViews();
        ((ViewGroup) holder).addView(headline);
        holder.setVisibility(View.VISIBLE);
    }
}
