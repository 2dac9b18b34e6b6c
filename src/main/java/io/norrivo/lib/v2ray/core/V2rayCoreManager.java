/*
 * Holds the one running core, its service and the connection clock as static state shared by
 * controller, service and screens. startCore must run first: it starts the core, marks the state
 * connected and posts tick. Each second tick adds to the count and rebroadcasts, until the limit
 * is reached and stop runs. stop tears everything down from any state, and every state change goes
 * out through setState as a broadcast.
 */
package io.norrivo.lib.v2ray.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import libv2ray.V2rayCore;

import org.json.JSONException;

public class V2rayCoreManager {
    public enum CONNECTION_STATES {V2RAY_CONNECTING, V2RAY_CONNECTED, V2RAY_DISCONNECTED}

    /**
     * The connection's time limit in seconds: the tunnel stops when the time connected reaches it.
     */
    public static int CONNECTION_LIMITATION_TIME = 3600;
    public static int connectedSeconds = 0;
    public static CONNECTION_STATES state = CONNECTION_STATES.V2RAY_DISCONNECTED;
    private static V2rayCore core;
    private static Service service;
    /**
     * A main-looper handler, so tick and the broadcasts it sends run on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks in stop cancels exactly the pending tick.
     */
    private static final Runnable tick = V2rayCoreManager::tick;

    /**
     * Runs the core on the config for the VPN service and reports the time connected once a second.
     */
    public static void startCore(Service vpnService, String config) throws JSONException {
        core = new V2rayCore(config);
        core.start();
        service = vpnService;
        connectedSeconds = 0;
        setState(vpnService, CONNECTION_STATES.V2RAY_CONNECTED);
        handler.postDelayed(tick, 1000);
    }

    private static void tick() {
        connectedSeconds++;
        // Example: with a limit of 3, the ticks at one, two and three seconds bring the count to
        // 3, and the third one stops the tunnel.
        if (connectedSeconds >= CONNECTION_LIMITATION_TIME) {
            stop(service);
        } else {
            // Rebroadcasts the unchanged state so receivers get the new hours, minutes and
            // seconds.
            setState(service, state);
            handler.postDelayed(tick, 1000);
        }
    }

    public static void stop(Context context) {
        // Cancelled first, so a pending tick can't run on a connection being torn down.
        handler.removeCallbacks(tick);
        if (core != null) {
            core.stop();
            core = null;
        }
        if (service != null) {
            service.stopSelf();
            service = null;
        }
        // Guarded, so repeated stop calls send only one disconnected broadcast.
        if (state != CONNECTION_STATES.V2RAY_DISCONNECTED) {
            setState(context, CONNECTION_STATES.V2RAY_DISCONNECTED);
        }
    }

    public static long measureDelay() {
        V2rayCore running = core;
        return running == null ? -1 : running.measureDelay();
    }

    /**
     * Sets the state and broadcasts it to the app, with the time connected while connected.
     */
    public static void setState(Context context, CONNECTION_STATES newState) {
        state = newState;
        // setPackage limits the broadcast to this app's own receivers.
        Intent intent = new Intent("HeyVPN_CONNECTION_INFO").setPackage(context.getPackageName()).putExtra("STATE", state);
        if (state == CONNECTION_STATES.V2RAY_CONNECTED) {
            // Example: 3725 seconds gives 1 hour, 3725 / 60 % 60 = 2 minutes and 3725 % 60 = 5
            // seconds.
            intent.putExtra("HOURS", connectedSeconds / 3600).putExtra("MINUTES", connectedSeconds / 60 % 60).putExtra("SECONDS", connectedSeconds % 60);
        }
        context.sendBroadcast(intent);
    }
}
