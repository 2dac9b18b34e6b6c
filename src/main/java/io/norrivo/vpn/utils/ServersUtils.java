/*
 * Shared server state: the config's list, the selected entry, and the time and timeout settings.
 */
package io.norrivo.vpn.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServersUtils {
    public static JSONArray SERVERS_LIST = new JSONArray();
    public static JSONObject SELECTED_SERVER;
    /**
     * Seconds a connection may last.
     */
    public static int NORMAL_CONNECTION_TIME_LIMIT = 3600;
    public static boolean AUTO_SELECT_SERVER_ON_TIMEOUT = true;

    /**
     * Selects the server after the selected one, the first after the last.
     */
    public static void ChangeSelectedServer() {
        int next = 0;
        for (int i = 0; i < SERVERS_LIST.length(); i++) {
            // Compared by identity. With three servers and the third selected, next = (2 + 1) % 3
            // = 0. A selection that isn't in the list leaves next at 0, and an empty list makes
            // the selection null.
            if (SERVERS_LIST.optJSONObject(i) == SELECTED_SERVER) {
                next = (i + 1) % SERVERS_LIST.length();
            }
        }
        SELECTED_SERVER = SERVERS_LIST.optJSONObject(next);
    }
}
