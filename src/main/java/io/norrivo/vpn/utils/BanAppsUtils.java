/*
 * Holds the package names that the config excludes from the tunnel.
 */
package io.norrivo.vpn.utils;

import java.util.ArrayList;

public class BanAppsUtils {
    /**
     * Package names that the app config keeps out of the tunnel.
     */
    public static ArrayList<String> REMOTE_BLOCKED_APPS = new ArrayList<>();
}
