/*
 * A VpnService that the controller starts by intent. Each start command broadcasts connecting,
 * builds a tunnel that routes all traffic except the excluded packages, and hands the config to
 * V2rayCoreManager. Any failure stops everything through V2rayCoreManager.stop, and onDestroy
 * closes the interface.
 */
package io.norrivo.lib.v2ray.services;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.norrivo.lib.v2ray.core.V2rayCoreManager;

import java.io.IOException;
import java.net.InetAddress;

public class V2rayVPNService extends VpnService {
    /**
     * The established interface, or null when establish returned null or was never reached.
     */
    private ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        V2rayCoreManager.setState(this, V2rayCoreManager.CONNECTION_STATES.V2RAY_CONNECTING);
        try {
            // A route with prefix length 0 sends all IPv4 traffic into the tunnel.
            Builder builder = new Builder().setSession(intent.getStringExtra("REMARK"))
                    .addAddress(InetAddress.getByName("10.10.10.1"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0);
            for (String app : intent.getStringArrayListExtra("BLOCKED_APPS")) {
                // A per-package catch, so a package that isn't installed is logged and skipped
                // instead of failing the whole start.
                try {
                    builder.addDisallowedApplication(app);
                } catch (Exception e) {
                    Log.w("V2rayVPNService", "not left out of the tunnel: " + app + " " + e);
                }
            }
            tunnel = builder.establish();
            V2rayCoreManager.startCore(this, intent.getStringExtra("CONFIG"));
        } catch (Exception e) {
            Log.e("V2rayVPNService", e.toString());
            V2rayCoreManager.stop(this);
        }
        // Not sticky, so the system won't restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (IOException e) {
            Log.e("V2rayVPNService", e.toString());
        }
        super.onDestroy();
    }
}
