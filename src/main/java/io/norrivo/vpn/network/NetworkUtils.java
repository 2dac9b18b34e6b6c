/*
 * Network checks and error reporting shared by screens.
 */
package io.norrivo.vpn.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public class NetworkUtils {
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null and so false.
        return info != null && info.isConnected();
    }

    /**
     * The user sees the short message and the log gets the detail.
     */
    public static void showToastError(Activity activity, String message, String error) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        Log.e("NetworkUtils", error);
    }
}
