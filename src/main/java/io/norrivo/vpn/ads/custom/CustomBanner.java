/*
 * Builds a clickable image banner inside a holder view from the config's ads section, loading the
 * image in the background.
 */
package io.norrivo.vpn.ads.custom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.norrivo.vpn.ads.AdsServicesWrapper;
import io.norrivo.vpn.network.HttpRequestWrapper;

import org.json.JSONObject;

public class CustomBanner {
    /**
     * The house banner of the config's ads ("custom_banner": img_url and url) in the holder; with
     * none the holder is hidden.
     */
    public CustomBanner(Activity activity, View holder) {
        JSONObject banner = AdsServicesWrapper.getToken("custom_banner", false);
        if (banner == null) {
            holder.setVisibility(View.GONE);
            return;
        }
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        // A click opens the banner's url with ACTION_VIEW, in whatever app handles it.
        image.setOnClickListener(view -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.optString("url")))));
        ((ViewGroup) holder).addView(image);
        HttpRequestWrapper.LoadImageFromURL(activity, banner.optString("img_url"), image);
        // Visible at once; the image appears when the download finishes and stays empty if it
        // fails.
        holder.setVisibility(View.VISIBLE);
    }
}
