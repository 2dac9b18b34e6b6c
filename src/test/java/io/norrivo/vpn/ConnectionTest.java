/*
 * End-to-end checks of the connect flow on the home screen: VPN consent, connecting to a listening
 * server, moving to the next server, the network check, confirmed disconnects, the time limit and
 * the time dialog. Each test starts from AppTest's fresh activity and ends with the core stopped.
 */
package io.norrivo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import io.norrivo.lib.v2ray.V2rayController;
import io.norrivo.lib.v2ray.core.V2rayCoreManager;
import io.norrivo.vpn.fragments.HomeFragment;
import io.norrivo.vpn.utils.ServersUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import fast.hey.vpn.R;

public class ConnectionTest extends AppTest {
    private void confirm(int button) {
        // Clicks a button of the last shown dialog and lets the main looper run what it posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void connectsAfterConsentAndCountsDown() throws Exception {
        // A non-null prepare result makes the app ask for consent, which the test answers through
        // the recorded activity result.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        click(R.id.connect_layout2);
        // Refused first, then granted; either way the tunnel stays down until the next tap.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Permission not granted.", ShadowToast.getTextOfLatestToast());
        click(R.id.connect_layout2);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Permission granted please click again on connection button", ShadowToast.getTextOfLatestToast());
        assertEquals("Not connected", text(R.id.fh_tv_connection_toggle));

        // Null again means consent is now held, so the next tap connects.
        ShadowVpnService.setPrepareResult(null);
        listen("127.0.0.1", 10801);
        connect();
        assertEquals("Connected", text(R.id.fh_tv_connection_toggle));
        assertEquals(View.VISIBLE, view(R.id.status_img).getVisibility());
        idleFor(1000);
        // After one more second of looper time, the countdown shown has dropped below an hour.
        assertEquals("00 : 59 : 58", text(R.id.tv_connect_time));
    }

    @Test
    public void switchesToTheNextServerWhenTheServerIsUnreachable() throws Exception {
        // Only the second address listens, so the first server fails the delay test and the app
        // moves on to the next one.
        listen("127.0.0.2", 10802);
        click(R.id.connect_layout);
        runVpnService();
        waitFor(() -> text(R.id.fh_tv_server_name).equals("Netherlands"));
        idleFor(1200);
        connect();
        assertEquals("127.0.0.2", text(R.id.fh_tv_server_ip));
    }

    @Test
    public void changeSelectedServerWrapsAround() {
        // With two servers, index 1 is the last, and (1 + 1) % 2 = 0 brings back the first.
        ServersUtils.SELECTED_SERVER = ServersUtils.SERVERS_LIST.optJSONObject(1);
        ServersUtils.ChangeSelectedServer();
        assertSame(ServersUtils.SERVERS_LIST.optJSONObject(0), ServersUtils.SELECTED_SERVER);
    }

    @Test
    public void staysDisconnectedWithoutNetwork() {
        // A null active network makes NetworkUtils.isNetworkConnected return false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.connect_layout);
        assertEquals("no internet access", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeFragment.VPN_DISCONNECTED, HomeFragment.VPN_CONNECTION_STATE);
        // Null means no service start was recorded.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void stopsWhileConnectingAfterConfirmation() throws Exception {
        listen("127.0.0.1", 10801);
        click(R.id.connect_layout);
        // The first tap only begins connecting; the service hasn't run yet.
        assertEquals(HomeFragment.VPN_CONNECTING, HomeFragment.VPN_CONNECTION_STATE);
        click(R.id.connect_layout);
        confirm(AlertDialog.BUTTON_POSITIVE);
        // The service runs only after the confirmed stop, yet the state must still end
        // disconnected.
        runVpnService();
        idleFor(1000);
        assertEquals(V2rayCoreManager.CONNECTION_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        assertEquals("Not connected", text(R.id.fh_tv_connection_toggle));
    }

    @Test
    public void disconnectsOnlyWhenConfirmed() throws Exception {
        listen("127.0.0.1", 10801);
        connect();
        click(R.id.connect_layout);
        // Cancel keeps the tunnel up.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(V2rayCoreManager.CONNECTION_STATES.V2RAY_CONNECTED, V2rayController.getConnectionState());
        idleFor(2000);
        click(R.id.connect_layout);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Not connected", text(R.id.fh_tv_connection_toggle));
        // Two seconds were counted, yet the display is back at zero after disconnecting.
        assertEquals("00 : 00 : 00", text(R.id.tv_connect_time));
    }

    @Test
    public void stopsWhenTheTimeLimitRunsOut() throws Exception {
        // The test expects the connection limit to follow this value, so the ticks at one, two and
        // three seconds reach it and stop the tunnel.
        ServersUtils.NORMAL_CONNECTION_TIME_LIMIT = 3;
        listen("127.0.0.1", 10801);
        connect();
        idleFor(3000);
        assertEquals("Not connected", text(R.id.fh_tv_connection_toggle));
    }

    @Test
    public void reopenedHomeShowsTheLiveConnection() throws Exception {
        listen("127.0.0.1", 10801);
        connect();
        // A second activity must pick up the running connection instead of starting as
        // disconnected.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Connected", text(R.id.fh_tv_connection_toggle));
    }

    @Test
    public void timeDialogShowsTimeLeftAndAddsNoneWithoutAnAd() throws Exception {
        listen("127.0.0.1", 10801);
        connect();
        // Shown right after connecting: a 3600 limit minus 0 seconds gives 1 hour, 0 minutes and 0
        // seconds.
        assertEquals("Time left: 01 : 00 : 00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No ad to show right now", ShadowToast.getTextOfLatestToast());
        // No ad was shown, so onInterstitialAdShowDone never ran and the limit kept its 3600.
        assertEquals(3600, V2rayCoreManager.CONNECTION_LIMITATION_TIME);
    }
}
