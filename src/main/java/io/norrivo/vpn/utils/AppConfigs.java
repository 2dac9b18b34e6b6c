/*
 * Holds the config's app_data and logs click and connection events to logcat.
 */
package io.norrivo.vpn.utils;

import android.util.Log;

import org.json.JSONObject;

public class AppConfigs {
    /**
     * The app_data object of the app config (privacy_policies_url, telegram_channel, support_email).
     */
    public static JSONObject APP_DATA = new JSONObject();

    public static void logClickEvent(String event) {
        Log.i("AppConfigs", "click: " + event);
    }

    /**
     * The event and package go into one log line, in that order.
     */
    public static void logConnectionEvent(String event, String appPackage) {
        Log.i("AppConfigs", "connection: " + event + " " + appPackage);
    }
}
