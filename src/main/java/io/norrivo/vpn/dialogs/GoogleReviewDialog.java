/*
 * Shows a one-time rating prompt and remembers in private shared preferences that it was answered.
 */
package io.norrivo.vpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class GoogleReviewDialog {
    /**
     * Asks for a rating until the user has answered once.
     */
    public GoogleReviewDialog(Context context, Activity activity) {
        SharedPreferences preferences = context.getSharedPreferences("review", Context.MODE_PRIVATE);
        if (preferences.getBoolean("answered", false)) {
            return;
        }
        // Rate opens the store page through ACTION_VIEW. The dismiss listener marks the prompt
        // answered on any way out (Rate, Not now or back), so it never shows again once closed.
        new AlertDialog.Builder(activity)
                .setTitle("Rate us")
                .setMessage("Do you like the app? Please rate it in the store.")
                .setPositiveButton("Rate", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.free.fast.hey.vpn"))))
                .setNegativeButton("Not now", null)
                .setOnDismissListener(dialog -> preferences.edit().putBoolean("answered", true).apply())
                .show();
    }
}
