/*
 * Keeps the ads section of the app config and looks up ad units by placement name.
 */
package io.norrivo.vpn.ads;

import org.json.JSONObject;

public class AdsServicesWrapper {
    /**
     * The ads object of the app config: a placement's ad unit under its name.
     */
    public static JSONObject ADS = new JSONObject();

    /**
     * The placement's ad unit, or null when the config has none.
     */
    public static JSONObject getToken(String placement, boolean isRewarded) {
        // optJSONObject also yields null when the value isn't an object.
        return ADS.optJSONObject(placement);
    }
}
