/*
 * Drives the VPN home screen: it starts and stops a V2ray connection, tests it, and shows
 * connection state, remaining time, server details, banners and ads. Clicks on the connect areas
 * go through prepareConnection, which asks for VPN consent, and then startConnection. State
 * broadcasts from the service arrive at a receiver that starts a test thread and then runs the
 * after-connect ad flow before the screen shows connected. setFragmentState is the one place that
 * redraws the screen, and it keeps the static VPN_CONNECTION_STATE and LAST_VPN_CONNECTION_STATE.
 * Several boolean flags pass the connection's progress between click handlers, the receiver, the
 * test thread and the ad callbacks, and the disconnected state resets them.
 */
package io.norrivo.vpn.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.interfaces.ItemClickListener;
import com.denzcoskun.imageslider.models.SlideModel;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import fast.hey.vpn.R;

import io.norrivo.lib.v2ray.V2rayController;
import io.norrivo.lib.v2ray.core.V2rayCoreManager;
import io.norrivo.vpn.MainApplication;
import io.norrivo.vpn.ads.AdsServicesWrapper;
import io.norrivo.vpn.ads.BannerServicesWrapper;
import io.norrivo.vpn.ads.admob.AdmobInterstitialAds;
import io.norrivo.vpn.ads.admob.AdmobNativeAds;
import io.norrivo.vpn.ads.admob.AdmobWrapper;
import io.norrivo.vpn.ads.custom.CustomBanner;
import io.norrivo.vpn.dialogs.ConnectionTimeDialog;
import io.norrivo.vpn.dialogs.DisconnectDialog;
import io.norrivo.vpn.dialogs.GoogleReviewDialog;
import io.norrivo.vpn.dialogs.ProcessDialog;
import io.norrivo.vpn.dialogs.UpdateDialog;
import io.norrivo.vpn.interfaces.ChangeFragmentListener;
import io.norrivo.vpn.network.HttpRequestWrapper;
import io.norrivo.vpn.network.NetworkUtils;
import io.norrivo.vpn.utils.AppConfigs;
import io.norrivo.vpn.utils.BanAppsUtils;
import io.norrivo.vpn.utils.SecUtils;
import io.norrivo.vpn.utils.ServersUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * LAST_VPN_CONNECTION_STATE is the state the screen was last drawn for, and
     * VPN_CONNECTION_STATE is the state most recently asked for. Both are static, so every
     * instance of this fragment shares them. Click handlers read VPN_CONNECTION_STATE to decide
     * between connect, cancel and disconnect.
     */
    static public int LAST_VPN_CONNECTION_STATE = 100;
    static public int VPN_CONNECTION_STATE = 100;
    /**
     * The three state codes are 100, 101 and 102. The switch in setFragmentState matches only
     * these, so any other value leaves the screen unchanged.
     */
    static public final int VPN_DISCONNECTED = 100;
    static public final int VPN_CONNECTED = 101;
    static public final int VPN_CONNECTING = 102;
    static public final String FRAGMENT_NAME = "HomeFragment";
    /**
     * The drawer is static, so each new view of this fragment replaces it.
     */
    static public DrawerLayout drawer;
    private View HomeFragmentView;
    /**
     * Set when the user cancels a connection that is still in progress. A later connected
     * broadcast then stops the tunnel instead of testing it, and the delay-test callback ends
     * early.
     */
    private boolean isStopConnectionRequested = false;
    /**
     * True when the fragment is created while the tunnel is already connected. The first connected
     * redraw then skips the connection-time dialog once and clears the flag.
     */
    private boolean isFromSplash = false;
    //Refs
    private ChangeFragmentListener changeFragmentListener;
    private TextView tvServerIP;
    private TextView tvServerName;
    private TextView tvConnectionToggle;
    private ImageView ivServerFlag;
    private ImageView ConnectButton;
    private CardView connected_card;
    TextView tv_connect_time;
    private ProcessDialog processDialog;
    private RotateAnimation rotateAnimation;
    private BroadcastReceiver mainBroadcastReceiver;
    /**
     * These two ad tokens choose the ConnectionTimeDialog mode on a fresh connect: mode 0 if the
     * first is present, else mode 1 if only the second is, else no dialog.
     */
    private JSONObject rewardedInterstitialAdsToken;
    private JSONObject timeInterstitialAdsToken;
    private LottieAnimationView ivConnectionAnim, ivConnectionAnim2;
    /**
     * Registered in a field initializer because AndroidX needs result launchers registered before
     * the fragment is created. It receives the result of the system VPN consent screen that
     * prepareConnection launches.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Toast.makeText(requireContext(), "Permission granted please click again on connection button", Toast.LENGTH_SHORT).show();
                    // Consent does not start the tunnel here. The screen returns to disconnected,
                    // and the next tap on connect finds VpnService.prepare returning null.
                    setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
                } else {
                    Toast.makeText(requireContext(), "Permission not granted.", Toast.LENGTH_LONG).show();
                    setFragmentState(VPN_DISCONNECTED, "Permission Error");
                }
            });
    private ImageSlider imageSlider;
    /**
     * A null value means no delay test has begun for the current connection. The receiver creates
     * the thread on the first connected broadcast and clears it on a disconnected one.
     */
    public static Thread testConnection;
    /**
     * isConnectionUnderTest blocks a second test while one runs, isConnectionTestFinished skips
     * the test for the rest of this connection, and isConnectionTestOk lets later connected
     * broadcasts go straight to the after-connect ads.
     */
    private boolean isConnectionUnderTest = false;
    private boolean isConnectionTestFinished = false;
    private boolean isConnectionTestOk = false;
    private View timer_layout;
    private View support_back;
    private ImageView status_img;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeFragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        // Set to disconnected before initVariables, so the initial switch on the core state does
        // not redraw a disconnected screen (setFragmentState returns early for an unchanged
        // state). A connected or connecting core still triggers a full redraw.
        LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
        initVariables();
        return HomeFragmentView;
    }

    private void initVariables() {
        // The cast throws ClassCastException unless the host activity implements
        // ChangeFragmentListener.
        changeFragmentListener = (ChangeFragmentListener) requireActivity();
        drawer = HomeFragmentView.findViewById(R.id.drawer_layout);
        // The false argument and the two key names are passed as they stand. A null result leaves
        // that ConnectionTimeDialog mode unused.
        rewardedInterstitialAdsToken = AdsServicesWrapper.getToken("boost_speed_ads", false);
        timeInterstitialAdsToken = AdsServicesWrapper.getToken("full_add_time_reward", false);

        HomeFragmentView.findViewById(R.id.fh_ib_share).setOnClickListener(view -> {
            try {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Download Best Free VPN :  " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                AppConfigs.logClickEvent("SHARE_HOME");
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
        HomeFragmentView.findViewById(R.id.fh_ib_contact).setOnClickListener(view -> {
            try {
                changeFragmentListener.changeFragment(this, new ContactUsFragment(), "ContactUsFragment", false);
                AppConfigs.logClickEvent("CONTACTUS_HOME");
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
        // The toggle gets no toolbar and is only added as a drawer listener. The drawer is opened
        // and closed by the buttons set up in initLeftNavigationMenuViews.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(requireActivity(), drawer, null, R.string.left_navigation_drawer_open, R.string.left_navigation_drawer_close);
        drawer.addDrawerListener(actionBarDrawerToggle);
        initLeftNavigationMenuViews();
        //Refs
        ivConnectionAnim = HomeFragmentView.findViewById(R.id.fh_iv_connection_anim);
        ivConnectionAnim2 = HomeFragmentView.findViewById(R.id.fh_iv_connection_anim2);
        support_back = HomeFragmentView.findViewById(R.id.support_back);
        ConnectButton = HomeFragmentView.findViewById(R.id.fh_iv_connect);
        tvConnectionToggle = HomeFragmentView.findViewById(R.id.fh_tv_connection_toggle);
        connected_card = HomeFragmentView.findViewById(R.id.connected_card);
        status_img = HomeFragmentView.findViewById(R.id.status_img);
        tvServerName = HomeFragmentView.findViewById(R.id.fh_tv_server_name);
        tvServerIP = HomeFragmentView.findViewById(R.id.fh_tv_server_ip);
        ivServerFlag = HomeFragmentView.findViewById(R.id.fh_iv_server_flag);
        imageSlider = HomeFragmentView.findViewById(R.id.image_slider);
        setSlider();
        timer_layout = HomeFragmentView.findViewById(R.id.timer_layout);
        tv_connect_time = HomeFragmentView.findViewById(R.id.tv_connect_time);
        // Spins 0 to 358 degrees around the view centre every 2000 ms with a linear rate, forever.
        // The shown code only cancels it, in the connected and disconnected states.
        rotateAnimation = new RotateAnimation(
                0, 358, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        // Syncs the screen with a tunnel that may already be running. This must come after the
        // view lookups and rotateAnimation above, because setFragmentState runs its redraw
        // immediately when called on the UI thread and touches those fields.
        switch (V2rayController.getConnectionState().toString()) {
            case "V2RAY_CONNECTING":
                setFragmentState(VPN_CONNECTING, "Connecting...");
                break;
            case "V2RAY_CONNECTED":
                // A connection that existed before this view must not rerun the delay test, the
                // after-connect ad or the connection-time dialog. These three flags make the test
                // and ad paths go straight to connected.
                isAfterConnectAdsLoaded = true;
                isConnectionTestFinished = true;
                isFromSplash = true;
                setFragmentState(VPN_CONNECTED, "Connection Secure");
                break;
            case "V2RAY_DISCONNECTED":
                setFragmentState(VPN_DISCONNECTED, "Not Connected");
                break;
            default:
                break;
        }
        //Set Listeners
        HomeFragmentView.findViewById(R.id.connect_layout).setOnClickListener(v -> {
            // The same tap does three things. When connected it shows an ad and then asks to
            // disconnect. When connecting it asks to cancel and marks the stop request. When
            // disconnected it shows the preloaded ad, if there is one, or starts the connect flow.
            // Any exception while showing the ad falls back to connecting directly.
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                loadBeforeDisconnectAds();
            } else if (VPN_CONNECTION_STATE == VPN_CONNECTING) {
                new DisconnectDialog(requireActivity(), () -> {
                    isStopConnectionRequested = true;
                    stopConnection();
                });
            } else {
                try {
                    // When this preloaded interstitial exists, the tap only shows it, and this
                    // handler starts no connection.
                    if (AdmobWrapper.interstitialAdBFC != null) {
                        AdmobWrapper.interstitialAdBFC.show(requireActivity());
                    } else {
                        isStopConnectionRequested = false;
                        prepareConnection();
                    }
                } catch (Exception e) {
                    isStopConnectionRequested = false;
                    prepareConnection();
                }
            }
        });
        // A second connect area with the same logic as the one above, so both react the same way
        // to every state.
        HomeFragmentView.findViewById(R.id.connect_layout2).setOnClickListener(v -> {
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                loadBeforeDisconnectAds();
            } else if (VPN_CONNECTION_STATE == VPN_CONNECTING) {
                new DisconnectDialog(requireActivity(), () -> {
                    isStopConnectionRequested = true;
                    stopConnection();
                });
            } else {
                try {
                    if (AdmobWrapper.interstitialAdBFC != null) {
                        AdmobWrapper.interstitialAdBFC.show(requireActivity());
                    } else {
                        isStopConnectionRequested = false;
                        prepareConnection();
                    }
                } catch (Exception e) {
                    isStopConnectionRequested = false;
                    prepareConnection();
                }
            }
        });

        HomeFragmentView.findViewById(R.id.fh_ll_servers_list).setOnClickListener(view -> {
            // While connected, opening the server list waits for an interstitial, with the process
            // dialog up. The list opens either when no ad loaded or after the ad is closed. In any
            // other state it opens at once.
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                processDialog.show(1);
                new AdmobInterstitialAds(requireContext(), requireActivity(), "main_open_servers_list", false, new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean result, InterstitialAd interstitialAd) {
                        processDialog.dismiss();
                        if (result) {
                            interstitialAd.show(requireActivity());
                        } else {
                            changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                        }
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        processDialog.dismiss();
                        changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                    }
                });
            } else {
                changeFragmentListener.changeFragment(this, new ServersFragment(), "ServersFragment", false);
            }
            AppConfigs.logClickEvent("SERVER_LIST");
        });
        updateServerInfo();
        // Picking a server refreshes the header. If the tunnel is up or connecting, it also stops
        // the tunnel and forces the disconnected state 200 ms later, so the user has to connect
        // again to use the new server.
        ServersFragment.setChangeServerListener(() -> {
            updateServerInfo();
            if (VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                stopConnection();
                try {
                    // The delay lets the stop take effect first. Any exception from creating the
                    // Handler is ignored.
                    new Handler().postDelayed(() -> setFragmentState(VPN_DISCONNECTED, "Not Connected"), 200);
                } catch (Exception e) {
                }
            }
        });
        //processDialog
        processDialog = new ProcessDialog(requireActivity());
        //Native Banner
        if (AdmobWrapper.admobNativeAds != null && AdmobWrapper.nativeAds != null) {
            // The native ad is shown only when both the native ad helper and a loaded native ad
            // exist. Otherwise the holder keeps its layout defaults.
            AdmobNativeAds.populateUnifiedNativeAdView(getActivity(), AdmobWrapper.nativeAds, HomeFragmentView.findViewById(R.id.fh_native_ads_holder));
        }
        new CustomBanner(requireActivity(), HomeFragmentView.findViewById(R.id.fh_custom_banner_ads));
        new GoogleReviewDialog(requireContext(), requireActivity());
        // Handles the service's state broadcasts, with the state name in the STATE extra. Any
        // exception, such as missing extras or a non-numeric time field, is swallowed, so that
        // broadcast changes nothing.
        mainBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    switch (intent.getExtras().getSerializable("STATE").toString()) {
                        case "V2RAY_CONNECTED":
                            // Each connected broadcast takes one branch. A pending stop request
                            // stops the tunnel. The first broadcast of a connection starts the
                            // delay test on a new thread. Later broadcasts, once the test has
                            // passed, call loadAfterConnectAds, which shows connected at once
                            // after the ad has run.
                            if (isStopConnectionRequested) {
                                stopConnection();
                            } else if (testConnection == null) {
                                setFragmentState(VPN_CONNECTING, "Connecting ..");
                                testConnection = new Thread(() -> testConnection());
                                testConnection.start();
                            } else if (isConnectionTestOk) {
                                loadAfterConnectAds();
                            }
                            // Counts down the remaining time only once the screen shows connected.
                            // CONNECTION_LIMITATION_TIME is in seconds. Example: a limit of 3600
                            // and elapsed 0 h 10 min 15 s give hour 1 and min 0. Then min = 0 - 11
                            // = -11 and sec = 59 - 15 = 44, and the borrow below makes it 0 h 49
                            // min, so the text is "00 : 49 : 44".
                            if (LAST_VPN_CONNECTION_STATE == VPN_CONNECTED) {
                                // Remaining time = connection limit minus elapsed time
                                int limitMinutes = V2rayCoreManager.CONNECTION_LIMITATION_TIME / 60;
                                int hour = limitMinutes / 60;
                                int min = limitMinutes % 60;
                                hour -= Integer.parseInt(intent.getExtras().getSerializable("HOURS").toString());
                                min -= Integer.parseInt(intent.getExtras().getSerializable("MINUTES").toString()) + 1;
                                // Subtracting one extra minute above pairs with counting seconds
                                // from 59, so elapsed seconds of 0 to 59 give 59 down to 0.
                                int sec = (60 - 1) - Integer.parseInt(intent.getExtras().getSerializable("SECONDS").toString());
                                // Only reached when the SECONDS extra is 60 or more. Example: 60
                                // gives sec = 119 - 60 = 59, and one more minute is borrowed.
                                if (sec < 0) {
                                    sec = 119 - Integer.parseInt(intent.getExtras().getSerializable("SECONDS").toString());
                                    min = min - 1;
                                }
                                // A negative minute count borrows an hour. The hour is never
                                // borrowed from, so a negative hour is printed as it stands.
                                if (min < 0) {
                                    min = min + 60;
                                    hour = hour - 1;
                                }
                                tv_connect_time.setText(String.format("%02d : %02d : %02d", hour, min, sec));
                            }
                            break;
                        case "V2RAY_CONNECTING":
                            if (isStopConnectionRequested) {
                                return;
                            }
                            setFragmentState(VPN_CONNECTING, "Connecting...");
                            break;
                        case "V2RAY_DISCONNECTED":
                            // Clearing the thread reference means the next connected broadcast
                            // starts a fresh delay test.
                            testConnection = null;
                            setFragmentState(VPN_DISCONNECTED, "Not Connected");
                            break;
                    }

                } catch (Exception e) {
                }
            }
        };
        // From API 33 a runtime receiver must say whether it is exported. RECEIVER_NOT_EXPORTED
        // keeps it to broadcasts from inside this app. Older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(mainBroadcastReceiver, new IntentFilter("HeyVPN_CONNECTION_INFO"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(mainBroadcastReceiver, new IntentFilter("HeyVPN_CONNECTION_INFO"));
        }
    }

    private void initLeftNavigationMenuViews() {
        HomeFragmentView.findViewById(R.id.fh_ib_drawer).setOnClickListener(view -> {
            // The drawer button opens or closes the left drawer, and the close button only closes
            // it when it is open.
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            } else {
                drawer.openDrawer(Gravity.LEFT);
            }
        });
        HomeFragmentView.findViewById(R.id.cnl_iv_close).setOnClickListener(view -> {
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            }
        });
        HomeFragmentView.findViewById(R.id.cnl_ll_share).setOnClickListener(view -> {
            drawer.closeDrawer(Gravity.LEFT);
            try {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Download " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                AppConfigs.logClickEvent("SHARE_SIDE_BAR");
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
        HomeFragmentView.findViewById(R.id.cnl_ll_rate_us).setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.free.fast.hey.vpn")));
                AppConfigs.logClickEvent("RATE_US_SIDE_BAR");
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
        HomeFragmentView.findViewById(R.id.cnl_ll_privacy_policies).setOnClickListener(view -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // A missing privacy_policies_url key in APP_DATA throws JSONException, which the
                // catch reports as a toast, as does a missing activity for the URI.
                i.setData(Uri.parse(AppConfigs.APP_DATA.getString("privacy_policies_url")));
                startActivity(i);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
        HomeFragmentView.findViewById(R.id.cnl_ll_setting).setOnClickListener(view -> {
            changeFragmentListener.changeFragment(this, new SettingsFragment(), "SettingsFragment", false);
            AppConfigs.logClickEvent("SETTINGS_MENU");
        });
        HomeFragmentView.findViewById(R.id.cnl_ll_contact_us).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new ContactUsFragment(), "ContactUsFragment", false));
        HomeFragmentView.findViewById(R.id.cnl_ll_about_us).setOnClickListener(view -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(AppConfigs.APP_DATA.getString("telegram_channel")));
                startActivity(i);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
    }


    /**
     * Sets the connecting state first, so the button shows progress while the network is checked.
     * Without network it ends in disconnected with a toast.
     */
    private void prepareConnection() {
        setFragmentState(VPN_CONNECTING, "Checking Network...");
        // Stops any earlier tunnel before starting a new one, and prepareConnection also reaches
        // here on reconnect after a server change.
        stopConnection();
        if (NetworkUtils.isNetworkConnected(requireContext())) {
            // VpnService.prepare returns an Intent when the user still has to grant VPN consent,
            // and null when consent already exists. Only in the null case does the connection
            // start here.
            Intent intent = VpnService.prepare(requireContext());
            if (intent != null) {
                activityResultLauncher.launch(intent);
            } else {
                startConnection();
            }
        } else {
            Toast.makeText(requireContext(), "no internet access", Toast.LENGTH_SHORT).show();
            setFragmentState(VPN_DISCONNECTED, "No Internet");
        }
    }

    /**
     * Builds the package list to pass to the tunnel and starts it with the selected server's
     * decoded config and title. A failure in the list-building block is only logged, and the start
     * goes on with whatever was gathered.
     */
    private void startConnection() {
        try {
            SharedPreferences sharedPref = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
            ArrayList<String> blockedAppList = new ArrayList<>();
            try {
                Map<String, ?> dataArray = sharedPref.getAll();
                // Values are read under keys "0" up to size-1. A missing index key adds the text
                // "null", because String.valueOf on a null value returns it.
                for (int i = 0; i < dataArray.size(); i++) {
                    blockedAppList.add(String.valueOf(dataArray.get(String.valueOf(i))));
                }
                // Locally saved entries come first, then the remotely supplied ones. Duplicates
                // are not removed.
                blockedAppList.addAll(BanAppsUtils.REMOTE_BLOCKED_APPS);
            } catch (Exception e) {
                Log.e("Blocked_Apps_Exception", e.toString());
            }
            // A missing config or title key aborts the start, and the screen goes back to
            // disconnected with a message.
            String serverConfig = SecUtils.Base64Decode(ServersUtils.SELECTED_SERVER.getString("vpn_server_config"));
            // The application context is passed so the start does not hold on to the activity.
            V2rayController.StartV2ray(requireContext().getApplicationContext(), ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"), serverConfig, blockedAppList);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Internet or server error.", Toast.LENGTH_LONG).show();
            setFragmentState(VPN_DISCONNECTED, "Not Connected");
        }
    }

    /**
     * Uses the application-wide context, so it also works when called from callbacks after the
     * fragment has detached. Any exception from the stop is ignored.
     */
    private void stopConnection() {
        try {
            V2rayController.StopV2ray(MainApplication.appContext);
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes the server header each time the screen comes back, such as returning from the
     * server list.
     */
    @Override
    public void onResume() {
        updateServerInfo();
        super.onResume();
    }

    /**
     * Runs on the thread started by the receiver, so UI changes go through setFragmentState's
     * runOnUiThread. When auto-select is on, the first run measures the server delay, and a failed
     * measurement switches servers and reconnects. When auto-select is off, no test is made and
     * the after-connect ads start on the UI thread.
     */
    private void testConnection() {
        try {
            if (ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT) {
                // A second connected broadcast during a test returns here without starting another
                // measurement.
                if (isConnectionUnderTest) {
                    return;
                }
                isConnectionTestOk = false;
                // After a finished test, a later call skips measuring and goes straight to the ad
                // flow, or stops if a stop was requested meanwhile.
                if (!isConnectionTestFinished) {
                    isConnectionUnderTest = true;
                    setFragmentState(VPN_CONNECTING, "Testing Connection...");
                    V2rayController.getConnectedV2rayServerDelay(requireContext(), content -> {
                        if (isStopConnectionRequested) {
                            isConnectionUnderTest = false;
                            isConnectionTestFinished = true;
                            isConnectionTestOk = false;
                            return;
                        }
                        // A delay result containing "-1" counts as a failed server: the tunnel is
                        // stopped and the next server is tried. A null result counts as a pass.
                        if (content != null && content.contains("-1")) {
                            stopConnection();
                            changeServerAndReconnect();
                            isConnectionTestOk = false;
                        } else {
                            isConnectionTestOk = true;
                            loadAfterConnectAds();
                        }
                        isConnectionUnderTest = false;
                        isConnectionTestFinished = true;
                    });
                } else {
                    loadAfterConnectAds();
                    if (isStopConnectionRequested) {
                        stopConnection();
                        setFragmentState(VPN_DISCONNECTED, "Not Connected");
                    }
                }
            } else {
                // With auto-select off, the screen shows the testing message only until the
                // after-connect ad flow sets connected.
                setFragmentState(VPN_CONNECTING, "Testing Connection...");
                requireActivity().runOnUiThread(() -> loadAfterConnectAds());
            }
        } catch (Exception e) {
            requireActivity().runOnUiThread(() -> {
            });
        }
    }

    /**
     * Picks another server through ServersUtils and refreshes the header at once and again 200 ms
     * later. After 1200 ms it runs prepareConnection, which stops the old tunnel and connects to
     * the new selection.
     */
    private void changeServerAndReconnect() {
        try {
            Toast.makeText(requireContext(), "Changing server...", Toast.LENGTH_LONG).show();
            setFragmentState(VPN_CONNECTING, "Changing Server..");
            ServersUtils.ChangeSelectedServer();
            updateServerInfo();
            new Handler().postDelayed(this::updateServerInfo, 200);
            new Handler().postDelayed(this::prepareConnection, 1200);
        } catch (Exception e) {
            stopConnection();
            Toast.makeText(requireContext(), "Internet or server error.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts consecutive failed header refreshes, and any success resets it to 0.
     */
    int try_update = 0;

    /**
     * Fills the name, flag and IP from the selected server. A missing key or a null selection
     * throws, and the method calls itself again.
     */
    private void updateServerInfo() {
        try {
            tvServerName.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
            // The built-in image is shown first so the flag is not left blank while the remote
            // flag loads.
            ivServerFlag.setImageResource(R.drawable.splash_ic);
            HttpRequestWrapper.LoadImageFromURL(requireActivity(), ServersUtils.SELECTED_SERVER.getString("vpn_server_flag"), ivServerFlag);
            tvServerIP.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_ip"));
            try_update = 0;
        } catch (Exception e) {
            // Example: three failures in a row give try_update 1, 2 and 3, so there are three
            // attempts and then no more retries. The counter is not reset then, so each later call
            // gets a single attempt until one succeeds.
            try_update++;
            // Retry a limited number of times
            if (try_update < 3)
                updateServerInfo();
        }
    }

    /**
     * VPN_CONNECTION_STATE is updated on the calling thread even when no redraw follows, so click
     * handlers see the requested state at once. The redraw itself always runs on the UI thread,
     * and any exception, such as a detached fragment in requireActivity, is swallowed.
     */
    private void setFragmentState(int state, String stateMsg) {
        VPN_CONNECTION_STATE = state;
        // Asking for the state already drawn changes nothing on screen. This is why reset flags
        // and texts only change on a real transition.
        if (LAST_VPN_CONNECTION_STATE == state) {
            return;
        }
        try {
            // Called from the UI thread, the delay-test callback and the test thread, so all view
            // work is moved onto the UI thread.
            requireActivity().runOnUiThread(() -> {
                switch (state) {
                    case VPN_CONNECTED:
                        if (rotateAnimation != null) {
                            rotateAnimation.cancel();
                        }
                        ConnectButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_connected));
                        ivConnectionAnim.setVisibility(View.GONE);
                        ivConnectionAnim2.setVisibility(View.GONE);
                        support_back.setVisibility(View.GONE);

                        tvConnectionToggle.setText(getResources().getString(R.string.Connected));
                        tvConnectionToggle.setTextColor(getResources().getColor(R.color.white));
                        connected_card.setCardBackgroundColor(getResources().getColor(R.color.HeyVPN_after_connect));

                        tv_connect_time.setTextColor(getResources().getColor(R.color.HeyVPN_after_connect));
                        timer_layout.setVisibility(View.VISIBLE);
                        status_img.setImageResource(R.drawable.status_connected);

                        status_img.setVisibility(View.VISIBLE);
                        // The connection event log and the dialog run only on the change into
                        // connected, not on each redraw.
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                            // On a fresh connect the time dialog appears. When the fragment opened
                            // on an already connected tunnel, the dialog is skipped once.
                            if (!isFromSplash) {
                                try {
                                    if (rewardedInterstitialAdsToken != null) {
                                        new ConnectionTimeDialog(requireActivity(), 0, () -> {
                                        });
                                    } else if (timeInterstitialAdsToken != null) {
                                        new ConnectionTimeDialog(requireActivity(), 1, () -> {
                                        });
                                    }
                                } catch (Exception e) {
                                    Log.e("ConnectionTimeDialog", e.toString());
                                }
                            } else {
                                isFromSplash = false;
                            }
                            AppConfigs.logConnectionEvent("VPN_CONNECTED", "com.free.fast.hey.vpn");

                        }
                        break;
                    case VPN_CONNECTING:
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTING) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTING;
                            ivConnectionAnim.setVisibility(View.VISIBLE);
                            ivConnectionAnim2.setVisibility(View.VISIBLE);
                            support_back.setVisibility(View.VISIBLE);
                            ivConnectionAnim.setAnimation(R.raw.connecting);
                            ivConnectionAnim.playAnimation();
                            // Each new connection attempt resets the core's time limit to the
                            // normal value, and the receiver's countdown reads that limit.
                            V2rayCoreManager.CONNECTION_LIMITATION_TIME = ServersUtils.NORMAL_CONNECTION_TIME_LIMIT;
                            tvConnectionToggle.setText(getResources().getString(R.string.PleaseWait));
                            connected_card.setCardBackgroundColor(getResources().getColor(R.color.HeyVPN_before_connect));
                            tvConnectionToggle.setTextColor(getResources().getColor(R.color.white));
                            status_img.setVisibility(View.INVISIBLE);
                        }
                        // The connecting icon is set on every connecting call, even when the rest
                        // of the connecting UI is already shown.
                        ConnectButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_connecting));
                        break;
                    case VPN_DISCONNECTED:
                        if (LAST_VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
                        }
                        // Clearing these flags makes the next connection run the delay test and
                        // the after-connect ad again and lets the time dialog show.
                        isAfterConnectAdsLoaded = false;
                        isConnectionTestFinished = false;
                        isFromSplash = false;
                        if (rotateAnimation != null) {
                            rotateAnimation.cancel();
                        }
                        tvConnectionToggle.setText(getResources().getString(R.string.disconnected));
                        connected_card.setCardBackgroundColor(getResources().getColor(R.color.HeyVPN_before_connect));
                        tvConnectionToggle.setTextColor(getResources().getColor(R.color.white));
                        status_img.setVisibility(View.INVISIBLE);
                        ConnectButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_connect));
                        ivConnectionAnim.setVisibility(View.GONE);
                        ivConnectionAnim2.setVisibility(View.GONE);
                        support_back.setVisibility(View.GONE);
                        tv_connect_time.setText("00 : 00 : 00");
                        tv_connect_time.setTextColor(getResources().getColor(R.color.HeyVPN_color_light));

                        break;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Keeps at most one after-connect ad request running at a time. It is cleared when the ad
     * fails to load or is closed.
     */
    private AtomicBoolean isAfterConnectAdsOnRun = new AtomicBoolean(false);
    /**
     * Once true for the current connection, loadAfterConnectAds only sets connected. The
     * disconnected state clears it.
     */
    private boolean isAfterConnectAdsLoaded = false;

    /**
     * Connected is drawn only after the after-connect ad is closed or fails to load, so the screen
     * stays on connecting while the ad runs. Calls made while a request is already running do
     * nothing.
     */
    private void loadAfterConnectAds() {
        if (isAfterConnectAdsLoaded) {
            setFragmentState(VPN_CONNECTED, "Connected");
            return;
        }
        // compareAndSet both checks and claims the flag in one step, so two threads calling at
        // once cannot both start a request.
        if (isAfterConnectAdsOnRun.compareAndSet(false, true)) {
            isAfterConnectAdsOnRun.set(true);
            new AdmobInterstitialAds(requireContext(), requireActivity(), "main_after_connect", false, new AdmobInterstitialAds.InterstitialAdListener() {
                @Override
                public void onInterstitialAdLoaded(boolean result, InterstitialAd interstitialAd) {
                    // A loaded ad is shown, and the state change waits for
                    // onInterstitialAdShowDone.
                    if (result) {
                        interstitialAd.show(requireActivity());
                    } else {
                        isAfterConnectAdsOnRun.set(false);
                        isAfterConnectAdsLoaded = true;
                        setFragmentState(VPN_CONNECTED, "Connected");
                    }
                }

                @Override
                public void onInterstitialAdShowDone() {
                    isAfterConnectAdsOnRun.set(false);
                    isAfterConnectAdsLoaded = true;
                    setFragmentState(VPN_CONNECTED, "Connected");
                }
            });
        }
    }

    /**
     * Disconnecting always waits for an interstitial attempt, with the process dialog showing
     * meanwhile. The tunnel stops only if the user confirms in DisconnectDialog, after the ad
     * closes or after it fails to load.
     */
    private void loadBeforeDisconnectAds() {
        processDialog.show(2);
        new AdmobInterstitialAds(requireContext(), requireActivity(), "main_before_disconnect", false, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean result, InterstitialAd interstitialAd) {
                processDialog.dismiss();
                if (result) {
                    interstitialAd.show(requireActivity());
                } else {
                    new DisconnectDialog(requireActivity(), () -> stopConnection());
                }
            }

            @Override
            public void onInterstitialAdShowDone() {
                processDialog.dismiss();
                new DisconnectDialog(requireActivity(), () -> stopConnection());
            }
        });
    }

    /**
     * Builds one slide per remote banner and hides the slider when there are none. A click opens
     * the banner's url, and the value "share" opens the share sheet instead.
     */
    private void setSlider() {
        List<SlideModel> slidesList = new ArrayList<>();
        // getBanners is called again on each use and not cached in a local variable, and the
        // removals below act on BANNERS.
        if (BannerServicesWrapper.getBanners() != null && BannerServicesWrapper.getBanners().size() > 0) {
            for (int i = 0; i < BannerServicesWrapper.getBanners().size(); i++) {
                JSONObject jsonObject = BannerServicesWrapper.getBanners().get(i);
                try {
                    // A title of "null" in any case shows no caption. A banner missing img_url or
                    // title is dropped, so slide i still matches banner i.
                    slidesList.add(new SlideModel(jsonObject.getString("img_url"), jsonObject.getString("title").equalsIgnoreCase("null") ? null : jsonObject.getString("title"), ScaleTypes.CENTER_CROP));
                } catch (JSONException e) {
                    BannerServicesWrapper.BANNERS.remove(i--);
                }
            }
            imageSlider.setImageList(slidesList);
            imageSlider.setVisibility(View.VISIBLE);
        } else {
            imageSlider.setVisibility(View.GONE);
        }

        // The index passed in is the slide position, and it matches the banner list because
        // banners without an image or title were removed above.
        imageSlider.setItemClickListener(new ItemClickListener() {
            @Override
            public void doubleClick(int i) {

            }

            @Override
            public void onItemSelected(int i) {
                if (BannerServicesWrapper.getBanners() != null && BannerServicesWrapper.getBanners().size() > 0) {
                    try {
                        // The url value "share", in any letter case, opens the text share sheet.
                        // Any other value is opened as a link with ACTION_VIEW. A missing url key
                        // gives the error toast.
                        if (BannerServicesWrapper.getBanners().get(i).getString("url").equalsIgnoreCase("share")) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "Download " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK);
                            shareIntent.setType("text/plain");
                            startActivity(shareIntent);
                            AppConfigs.logClickEvent("SHARE_BANNER");
                        } else {
                            Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                            linkIntent.setData(Uri.parse(BannerServicesWrapper.getBanners().get(i).getString("url")));
                            startActivity(linkIntent);
                        }
                    } catch (JSONException e) {
                        NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
                    }
                }
            }
        });
    }

    /**
     * Undoes the registration made in initVariables. onDestroy is used rather than onDestroyView,
     * so the receiver stays registered while the fragment exists.
     */
    @Override
    public void onDestroy() {
        requireActivity().unregisterReceiver(mainBroadcastReceiver);
        super.onDestroy();
    }

}
