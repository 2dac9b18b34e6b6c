/*
 * Reads the bundled JSON app config once at process start and spreads it into static fields of the
 * ads, dialog, utils and server classes, which the rest of the app reads later. appContext gives
 * code without a Context one to use.
 */
package io.norrivo.vpn;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import fast.hey.vpn.R;

import io.norrivo.vpn.ads.AdsServicesWrapper;
import io.norrivo.vpn.ads.BannerServicesWrapper;
import io.norrivo.vpn.dialogs.UpdateDialog;
import io.norrivo.vpn.utils.AppConfigs;
import io.norrivo.vpn.utils.BanAppsUtils;
import io.norrivo.vpn.utils.ServersUtils;

import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The app config (res/raw/app_config.json); the first server is selected.
        try (Scanner scanner = new Scanner(getResources().openRawResource(R.raw.app_config), "UTF-8")) {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // resource as one string.
            JSONObject config = new JSONObject(scanner.useDelimiter("\\A").next());
            AppConfigs.APP_DATA = config.getJSONObject("app_data");
            UpdateDialog.UPDATE_LINK = config.getString("update_link");
            JSONArray blockedApps = config.getJSONArray("remote_blocked_apps");
            BanAppsUtils.REMOTE_BLOCKED_APPS = new ArrayList<>();
            for (int i = 0; i < blockedApps.length(); i++) {
                BanAppsUtils.REMOTE_BLOCKED_APPS.add(blockedApps.getString(i));
            }
            ServersUtils.NORMAL_CONNECTION_TIME_LIMIT = config.getInt("normal_connection_time_limit");
            ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT = config.getBoolean("auto_select_server_on_timeout");
            ServersUtils.SERVERS_LIST = config.getJSONArray("servers");
            // Needs a non-empty servers array; an empty one throws here, and the fields after it
            // keep their defaults.
            ServersUtils.SELECTED_SERVER = ServersUtils.SERVERS_LIST.getJSONObject(0);
            AdsServicesWrapper.ADS = config.getJSONObject("ads");
            BannerServicesWrapper.BANNERS = config.getJSONArray("banners");
        } catch (JSONException e) {
            Log.e("MainApplication", "app config: " + e);
        }
    }
}
