/*
 * Static entry points the app uses to run the tunnel. Starting sends the remark, config and
 * excluded packages to V2rayVPNService by intent. Stopping and reading the state go straight to
 * V2rayCoreManager, and the delay test runs on a worker thread.
 */
package io.norrivo.lib.v2ray;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import io.norrivo.lib.v2ray.core.V2rayCoreManager;
import io.norrivo.lib.v2ray.services.V2rayVPNService;

import java.util.ArrayList;
import java.util.function.Consumer;

public class V2rayController {
    /**
     * Reads the shared static state that setState writes from the service, tick and stop.
     */
    public static V2rayCoreManager.CONNECTION_STATES getConnectionState() {
        return V2rayCoreManager.state;
    }

    /**
     * Starts the VPN service on the config, leaving the blocked apps out of the tunnel.
     */
    public static void StartV2ray(Context context, String remark, String config, ArrayList<String> blockedApps) {
        // The extra keys must match the ones V2rayVPNService.onStartCommand reads.
        context.startService(new Intent(context, V2rayVPNService.class)
                .putExtra("REMARK", remark)
                .putExtra("CONFIG", config)
                .putStringArrayListExtra("BLOCKED_APPS", blockedApps));
    }

    public static void StopV2ray(Context context) {
        V2rayCoreManager.stop(context);
    }

    /**
     * Measures the connected server's delay off the main thread and hands it, in ms or "-1" when the
     * server can't be reached, to the callback on the main thread.
     */
    public static void getConnectedV2rayServerDelay(Context context, Consumer<String> callback) {
        new Thread(() -> {
            String delay = String.valueOf(V2rayCoreManager.measureDelay());
            // A new Handler on the context's main looper delivers the result, so the callback may
            // touch views.
            new Handler(context.getMainLooper()).post(() -> callback.accept(delay));
        }).start();
    }
}
