package libv2ray;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native V2Ray core that the real app bundles and no registry serves. It reads
 * the first outbound's server from the JSON config and "runs" until stopped, tunnelling nothing;
 * its delay is the time a TCP connection to that server takes.
 */
public class V2rayCore {
    private final String address;
    private final int port;
    private volatile boolean running;

    public V2rayCore(String config) throws JSONException {
        JSONObject settings = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings");
        JSONObject server = settings.has("vnext") ? settings.getJSONArray("vnext").getJSONObject(0) : settings.getJSONArray("servers").getJSONObject(0);
        address = server.getString("address");
        port = server.getInt("port");
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    /**
     * Milliseconds a TCP connection to the server takes; -1 when it fails or the core is stopped.
     */
    public long measureDelay() {
        if (!running) {
            return -1;
        }
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), 3000);
            return (System.nanoTime() - start) / 1000000;
        } catch (IOException e) {
            return -1;
        }
    }
}
