/*
 * Base class for the app's Robolectric tests: each test gets a freshly set up MainActivity with
 * VPN consent granted. Helpers click views, read text, advance the paused main looper, run the
 * service the app asked for and open local listening sockets. Posted work runs only when a helper
 * idles the looper, and the service runs only when runVpnService starts it by hand.
 */
package io.norrivo.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.norrivo.lib.v2ray.V2rayController;
import io.norrivo.lib.v2ray.services.V2rayVPNService;
import io.norrivo.vpn.fragments.HomeFragment;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import fast.hey.vpn.R;

/**
 * Starts the app as its launcher does, with VPN consent already given.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    private final List<Closeable> servers = new ArrayList<>();

    @Before
    public void startApp() {
        // Resets HomeFragment.testConnection so each test starts with it null.
        HomeFragment.testConnection = null;
        // A null prepare result makes VpnService.prepare report consent as already granted.
        ShadowVpnService.setPrepareResult(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void stopApp() throws IOException {
        // Runs after failed tests too, so the core, service and tick are torn down every time.
        V2rayController.StopV2ray(MainApplication.appContext);
        for (Closeable server : servers) {
            // Closing frees the ports for the next test's listen.
            server.close();
        }
    }

    protected static void idle() {
        // Runs every task due now on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(int millis) {
        // Moves the looper clock forward and runs each task as it falls due, such as one tick per
        // 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets background threads post to the main thread until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds; the assert below fails the test if the
        // condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        // Idles afterwards, so work the click posted has run before the test checks.
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * A V2Ray server at this address, so that the delay test reaches it.
     */
    protected void listen(String host, int port) throws IOException {
        // Backlog 50; the OS accepts connections into the backlog, though nothing reads them.
        servers.add(new ServerSocket(port, 50, InetAddress.getByName(host)));
    }

    protected static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Does what Android does on startService: runs the VPN service that the app started.
     */
    protected static void runVpnService() {
        // Robolectric only records startService, so the recorded intent is taken back and run
        // here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create, then startCommand with flags 0 and start id 1, the calls the system would make.
        Robolectric.buildService(V2rayVPNService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /**
     * Taps connect and lets the tunnel come up to the selected server, which must listen.
     */
    protected void connect() throws InterruptedException {
        click(R.id.connect_layout);
        runVpnService();
        waitFor(() -> HomeFragment.VPN_CONNECTION_STATE == HomeFragment.VPN_CONNECTED);
    }
}
