/*
 * Robolectric tests of MainActivity's home screen: the selected server and its flag, the banner
 * slider, the share buttons, the side drawer's links, the rate-us dialog and the custom banner.
 * When a test needs different input, it changes a static field such as
 * BannerServicesWrapper.BANNERS or AppConfigs.APP_DATA and then builds a fresh activity, since the
 * screen reads these fields during setup. Each link is checked through the next started activity
 * intent, so every click is followed by its own check before the next click.
 */
package io.norrivo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.sun.net.httpserver.HttpServer;

import io.norrivo.vpn.ads.BannerServicesWrapper;
import io.norrivo.vpn.utils.AppConfigs;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fast.hey.vpn.R;

public class HomeScreenTest extends AppTest {
    /**
     * Takes the next started activity and requires a VIEW intent for exactly this URL. When
     * nothing was started, the helper gives null, so this fails with a NullPointerException rather
     * than a clean assertion.
     */
    private static void assertOpens(String url) {
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Only the end of the shared text is fixed, so any message placed before the store link
     * passes.
     */
    private static void assertShares() {
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("Hey VPN : https://play.google.com/store/apps/details?id=com.free.fast.hey.vpn"));
    }

    @Test
    public void showsTheSelectedServerAndLoadsItsFlag() throws Exception {
        assertEquals("Germany", text(R.id.fh_tv_server_name));
        assertEquals("127.0.0.1", text(R.id.fh_tv_server_ip));
        assertEquals("Not connected", text(R.id.fh_tv_connection_toggle));
        ImageView flag = view(R.id.fh_iv_server_flag);
        // No flag server is running yet, and the drawable is 96 wide. The 48-wide image served
        // below is what tells a downloaded flag apart from it.
        assertEquals(96, flag.getDrawable().getIntrinsicWidth());
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/status_connected.png"));
        // Serves flags on a fixed loopback port, which the selected server's flag URL must name
        // for the fetch to reach it. A backlog of 0 leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            // The first activity tried to load its flag before this server existed, so a new
            // activity is built to fetch it now.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ImageView loaded = view(R.id.fh_iv_server_flag);
            // The flag comes from a background fetch, so the test polls until the drawable changes
            // instead of checking once.
            waitFor(() -> loaded.getDrawable().getIntrinsicWidth() == 48);
        } finally {
            // Stopping the server in finally frees the port even when the wait fails, so a later
            // test can bind it again.
            server.stop(0);
        }
    }

    @Test
    public void bannersOpenTheirLinksOrShare() throws Exception {
        // The slider's first child is the row holding one view per slide.
        ViewGroup slides = (ViewGroup) ((ViewGroup) view(R.id.image_slider)).getChildAt(0);
        assertEquals(2, slides.getChildCount());
        // The second slide holds only its image, so that banner has no title.
        assertEquals(1, ((ViewGroup) slides.getChildAt(1)).getChildCount());
        slides.getChildAt(0).performClick();
        assertShares();
        slides.getChildAt(1).performClick();
        assertOpens("https://example.com/news");

        // The share entry has no img_url key, and only the titled entry is kept, so a banner
        // lacking that key is dropped from the slider.
        BannerServicesWrapper.BANNERS = new JSONArray("[{\"url\": \"share\"}, {\"img_url\": \"\", \"title\": \"New\", \"url\": \"https://example.com/new\"}]");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup kept = (ViewGroup) ((ViewGroup) view(R.id.image_slider)).getChildAt(0);
        assertEquals(1, kept.getChildCount());
        kept.getChildAt(0).performClick();
        assertOpens("https://example.com/new");

        BannerServicesWrapper.BANNERS = new JSONArray();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no banners at all, the slider is hidden rather than left empty.
        assertEquals(View.GONE, view(R.id.image_slider).getVisibility());
    }

    @Test
    public void shareButtonsShareTheStoreLink() {
        click(R.id.fh_ib_share);
        assertShares();
        click(R.id.cnl_ll_share);
        assertShares();
    }

    /**
     * Runs the drawer's slide to its end, as drawing frames would.
     */
    private static void settle(DrawerLayout drawer) {
        // The clock is advanced first, so the single computeScroll call finds the slide's time
        // already over.
        idleFor(1000);
        drawer.computeScroll();
        idle();
    }

    @Test
    public void drawerOpensClosesAndOpensLinks() {
        DrawerLayout drawer = view(R.id.drawer_layout);
        click(R.id.fh_ib_drawer);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        click(R.id.cnl_iv_close);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        click(R.id.cnl_ll_rate_us);
        assertOpens("market://details?id=com.free.fast.hey.vpn");
        click(R.id.cnl_ll_privacy_policies);
        assertOpens("https://example.com/privacy");
        click(R.id.cnl_ll_about_us);
        assertOpens("https://t.me/example");

        // With the about-us link gone from the config, the tap starts nothing and shows a toast
        // instead.
        AppConfigs.APP_DATA = new JSONObject();
        click(R.id.cnl_ll_about_us);
        assertNull(nextStartedActivity());
        assertEquals("Can`t load at this moments.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewDialogAsksOnceAndRateOpensTheStore() {
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate us", shadowOf(review).getTitle().toString());
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertOpens("market://details?id=com.free.fast.hey.vpn");
        // A second activity leaves the same dialog as the latest one, so the prompt is not shown
        // again once it has been answered.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(review, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void customBannerShowsAndOpensItsLink() {
        ViewGroup holder = view(R.id.fh_custom_banner_ads);
        assertEquals(View.VISIBLE, holder.getVisibility());
        holder.getChildAt(0).performClick();
        assertOpens("https://example.com/offer");
    }
}
