/*
 * An alert dialog that shows the time left before the connection limit and lets the user extend it
 * by watching an interstitial. The time is read from V2rayCoreManager's static counters at
 * construction and isn't refreshed while the dialog is open. A watched ad adds
 * NORMAL_CONNECTION_TIME_LIMIT seconds to the running limit, which tick reads on its next second.
 */
package io.norrivo.vpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import io.norrivo.lib.v2ray.core.V2rayCoreManager;
import io.norrivo.vpn.ads.admob.AdmobInterstitialAds;
import io.norrivo.vpn.utils.ServersUtils;

public class ConnectionTimeDialog {
    /**
     * Shows the time the connection has left and offers more for watching the ad of type 0
     * ("boost_speed_ads") or 1 ("full_add_time_reward"). onClose runs when it closes.
     */
    public ConnectionTimeDialog(Activity activity, int type, Runnable onClose) {
        // Example: a limit of 3600 and 125 seconds connected leave 3475, shown as 00 : 57 : 55.
        int left = V2rayCoreManager.CONNECTION_LIMITATION_TIME - V2rayCoreManager.connectedSeconds;
        new AlertDialog.Builder(activity)
                .setTitle("Connection time")
                .setMessage(String.format("Time left: %02d : %02d : %02d", left / 3600, left / 60 % 60, left % 60))
                .setPositiveButton("Watch an ad for more time", (dialog, which) -> new AdmobInterstitialAds(activity, activity, type == 0 ? "boost_speed_ads" : "full_add_time_reward", true, new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean result, InterstitialAd interstitialAd) {
                        if (result) {
                            interstitialAd.show(activity);
                        } else {
                            Toast.makeText(activity, "No ad to show right now", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        // Runs only after the ad was shown and dismissed; onClose has already run,
                        // since the button closes the dialog before the ad loads.
                        V2rayCoreManager.CONNECTION_LIMITATION_TIME += ServersUtils.NORMAL_CONNECTION_TIME_LIMIT;
                    }
                }))
                .setNegativeButton("Close", null)
                .setOnDismissListener(dialog -> onClose.run())
                .show();
    }
}
