/*
 * Holds the config's banner array and copies it into a list for callers.
 */
package io.norrivo.vpn.ads;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerServicesWrapper {
    /**
     * The banners of the app config, each with img_url, title and url.
     */
    public static JSONArray BANNERS = new JSONArray();

    public static List<JSONObject> getBanners() {
        List<JSONObject> banners = new ArrayList<>();
        for (int i = 0; i < BANNERS.length(); i++) {
            // Entries that aren't objects come out as null items.
            banners.add(BANNERS.optJSONObject(i));
        }
        return banners;
    }
}
