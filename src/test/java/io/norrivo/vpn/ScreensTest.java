/*
 * Robolectric tests that move from the home screen to the servers list, the app-exclusion settings
 * and the contact form, and then back. Fragments are found by tag and must be visible, and lists
 * are driven by tapping the items whose text contains a given string. One test connects before
 * picking a server. Another ties the apps checked in settings to the extra the VPN service is
 * started with.
 */
package io.norrivo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import io.norrivo.lib.v2ray.V2rayController;
import io.norrivo.lib.v2ray.core.V2rayCoreManager;
import io.norrivo.vpn.fragments.HomeFragment;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import fast.hey.vpn.R;

public class ScreensTest extends AppTest {
    /**
     * Fails with a NullPointerException when no fragment has this tag, and with an assertion when
     * the fragment exists but is hidden.
     */
    private Fragment shown(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(fragment.isVisible());
        return fragment;
    }

    /**
     * Every back press is expected to land on the home fragment.
     */
    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        shown(HomeFragment.FRAGMENT_NAME);
    }

    /**
     * Clicks every matching item, not just the first, so the text should name a single entry.
     */
    private static void tap(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().contains(text)) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    @Test
    public void choosingAServerShowsItAndDropsTheConnection() throws Exception {
        listen("127.0.0.1", 10801);
        connect();
        click(R.id.fh_ll_servers_list);
        tap((ListView) shown("ServersFragment").getView(), "Netherlands\n127.0.0.2");
        idleFor(200);
        shown(HomeFragment.FRAGMENT_NAME);
        assertEquals("Netherlands", text(R.id.fh_tv_server_name));
        assertEquals("127.0.0.2", text(R.id.fh_tv_server_ip));
        assertEquals("Not connected", text(R.id.fh_tv_connection_toggle));
        // Picking another server while connected ends in the disconnected state and resets the
        // toggle label.
        assertEquals(V2rayCoreManager.CONNECTION_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
    }

    @Test
    public void checkedAppsStayOutOfTheTunnel() {
        for (String app : Arrays.asList("com.example.mail", "com.example.bank")) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            // Each package carries its own ApplicationInfo, as an installed app would.
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        click(R.id.cnl_ll_setting);
        ListView apps = (ListView) shown("SettingsFragment").getView();
        tap(apps, "com.example.mail");
        tap(apps, "com.example.bank");
        // Tapping mail a second time unchecks it, which leaves only bank stored, under key "0".
        tap(apps, "com.example.mail");
        assertEquals(Collections.singletonMap("0", "com.example.bank"),
                activity.getSharedPreferences("blockedAppList", Context.MODE_PRIVATE).getAll());
        back();
        click(R.id.connect_layout);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The extra holds the user's list followed by com.android.vending, which the app adds
        // itself.
        assertEquals(Arrays.asList("com.example.bank", "com.android.vending"), service.getStringArrayListExtra("BLOCKED_APPS"));
    }

    @Test
    public void contactUsMailsTheMessage() {
        click(R.id.fh_ib_contact);
        ViewGroup form = (ViewGroup) shown("ContactUsFragment").getView();
        ((EditText) form.getChildAt(0)).setText("Hello");
        form.getChildAt(1).performClick();
        Intent mail = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
        // After returning home, the drawer's contact entry opens the same form.
        back();
        click(R.id.cnl_ll_contact_us);
        shown("ContactUsFragment");
    }
}
