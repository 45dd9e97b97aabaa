/*
 * Robolectric tests that drive the Admob module through HostActivity and the Rx event bus: each
 * test publishes host events and checks which ad events come back, and in what order. startHost
 * runs before every test and subscribes to each name in EVENTS. Each received event is recorded in
 * seen, and each AdView sent on banner_get is recorded in banners. It then configures and starts
 * the host. firstStart is static and is filled only while it is null, so it keeps the record of
 * whichever test started the host first. idle drains the main looper so posted callbacks run
 * before assertions. closeAdScreen uses idle after closing the ad dialog.
 */
package com.ad.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.ad.host.HostActivity;
import com.ad.wrapper.Rx;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class AdmobTest {
    /**
     * Only these names are subscribed, so any other event never reaches seen and can never appear
     * in an assertion.
     */
    static final List<String> EVENTS = Arrays.asList("banner_init", "interstitial_init", "rewarded_init",
            "banner_loaded", "banner_failed", "banner_clicked", "interstitial_loaded", "interstitial_failed",
            "interstitial_shown", "interstitial_closed", "interstitial_clicked", "rewarded_loaded",
            "rewarded_shown", "rewarded_closed", "rewarded_failed", "rewarded_rewarded");

    /** Admob starts once a process: what the first host's start gave. */
    static List<String> firstStart;
    /**
     * One entry per received event, in arrival order, such as "rewarded_rewarded 1" when the
     * payload's value is 1; tests clear it just before the step they check.
     */
    final List<String> seen = new ArrayList<>();
    /**
     * Banner views in creation order, so index 1 is the second banner published on banner_get
     * during the test.
     */
    final List<AdView> banners = new ArrayList<>();
    ActivityController<HostActivity> host;

    @Before
    public void startHost() throws Exception {
        // Swaps the computation scheduler for the immediate one, so Rx work placed there runs on
        // the calling thread and has finished when publish returns.
        RxJavaHooks.setOnComputationScheduler(scheduler -> Schedulers.immediate());
        for (String event : EVENTS) {
            // A value is appended only when the payload has one and it is not an AdView, so banner
            // payloads add no view toString to the entry.
            Rx.subscribe(event).subscribe(p -> seen.add(event + (p.containsKey("value") && !(p.get("value") instanceof AdView)
                    ? " " + p.get("value") : "")));
        }
        Rx.subscribe("banner_get", AdView.class).subscribe(banners::add);
        // Interstitial lists fyber before admob; the first test still expects interstitial_init,
        // so admob only needs to appear somewhere in an ad's list.
        HostActivity.config = new JSONObject()
                .put("AdMobAppID", "app-1")
                .put("AdMobStandardAdUnitID", "banner-1")
                .put("AdMobFullscreenAdUnitID", "interstitial-1")
                .put("AdMobRewardedVideoAdUnitID", "rewarded-1")
                .put("ad_nets", new JSONObject("{\"banner\":[\"admob\"],\"interstitial\":[\"fyber\",\"admob\"],"
                        + "\"rewarded_video\":[\"admob\"]}"));
        HostActivity.modules = new Class[]{Admob.class};
        // setup runs create, start and resume, so each test body begins with a resumed host.
        host = Robolectric.buildActivity(HostActivity.class).setup();
        // seen is copied before any test clears it, and the MobileAds log messages are appended
        // after the events, which gives the four-entry list checked below.
        if (firstStart == null) {
            firstStart = new ArrayList<>(seen);
            ShadowLog.getLogsForTag("MobileAds").forEach(log -> firstStart.add(log.msg));
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Dialog closeAdScreen(boolean click) {
        // The latest dialog is taken to be the ad screen; a click goes to the first child of its
        // content view. idle is run afterwards so the close callbacks have run before the caller
        // reads seen.
        Dialog adScreen = ShadowDialog.getLatestDialog();
        if (click) {
            ((ViewGroup) adScreen.findViewById(android.R.id.content)).getChildAt(0).performClick();
        } else {
            adScreen.dismiss();
        }
        idle();
        return adScreen;
    }

    @Test
    public void resumedHostInitialisesEveryAdThatListsAdmob() {
        // Order matters here: rewarded, banner, interstitial, and then the log line built from
        // AdMobAppID "app-1".
        assertEquals(Arrays.asList("rewarded_init", "banner_init", "interstitial_init",
                "initialized with application id app-1"), firstStart);
    }

    @Test
    public void bannerIsSizedLoadedClickedAndDestroyed() {
        seen.clear();
        // idle lets the enabled banner be created and published on banner_get before
        // banners.get(0) is read.
        Rx.publish("banner_enable", "host", true);
        idle();
        AdView phoneBanner = banners.get(0);
        assertEquals(AdSize.BANNER, phoneBanner.getAdSize());
        float density = host.get().getResources().getDisplayMetrics().density;
        // Width is 320 dp in pixels; for example, density 1.5 gives Math.round(480.0) = 480.
        assertEquals(Math.round(320 * density), phoneBanner.getLayoutParams().width);

        Rx.publish("banner_load", "host");
        phoneBanner.performClick();
        assertEquals(Arrays.asList("banner_loaded", "banner_clicked"), seen);

        // A 720dp landscape configuration plus a newly resumed activity, followed by disable and
        // enable, is expected to add a LEADERBOARD banner at index 1 and a BANNER at index 2.
        RuntimeEnvironment.setQualifiers("sw720dp-land");
        Activity tablet = Robolectric.buildActivity(Activity.class).setup().get();
        Rx.publish("activity_on_resume", "host", tablet);
        Rx.publish("banner_enable", "host", false);
        Rx.publish("banner_enable", "host", true);
        idle();
        assertEquals(AdSize.LEADERBOARD, banners.get(1).getAdSize());
        assertEquals(AdSize.BANNER, banners.get(2).getAdSize());

        seen.clear();
        // Once disabled, a banner_load call is expected to produce no event at all.
        Rx.publish("banner_disable", "host");
        Rx.publish("banner_load", "host");
        assertEquals(Arrays.asList(), seen);
    }

    @Test
    public void interstitialShowsOnlyOnceLoaded() {
        seen.clear();
        // Showing before any load must open no dialog, so getLatestDialog is still null.
        Rx.publish("show_interstitial_network", "host");
        assertNull(ShadowDialog.getLatestDialog());

        Rx.publish("load_interstitial_network", "host");
        Rx.publish("show_interstitial_network", "host");
        idle();
        // Closing by a click should record interstitial_clicked before interstitial_closed.
        closeAdScreen(true);
        assertEquals(Arrays.asList("interstitial_loaded", "interstitial_shown", "interstitial_clicked",
                "interstitial_closed"), seen);
    }

    @Test
    public void rewardedVideoRewardsAndFollowsTheHost() {
        seen.clear();
        Rx.publish("load_rewarded_network", "host");
        Rx.publish("show_rewarded_network", "host");
        idle();
        // A dismissal without a click is used here; the reward appears as "rewarded_rewarded 1",
        // between shown and closed.
        closeAdScreen(false);
        assertEquals(Arrays.asList("rewarded_loaded", "rewarded_shown", "rewarded_rewarded 1", "rewarded_closed"), seen);

        // The host's pause, resume and destroy are expected to be passed on to the rewarded video,
        // as seen in the MobileAds log; after destroy, a load gives no event.
        host.pause().resume().pause().stop().destroy();
        List<String> calls = new ArrayList<>();
        ShadowLog.getLogsForTag("MobileAds").forEach(log -> calls.add(log.msg));
        assertTrue(calls.containsAll(Arrays.asList("rewarded video pause", "rewarded video resume",
                "rewarded video destroy")));
        seen.clear();
        Rx.publish("load_rewarded_network", "host");
        assertEquals(Arrays.asList(), seen);
    }

    @Test
    public void requestsAreNonPersonalisedUntilThePolicyIsSettled() throws Exception {
        // Before any policy_ready, requests carry npa "1" in the AdMobAdapter extras; with
        // show_on_start true a bundle is still present; with false the extras bundle is expected
        // to be null.
        assertEquals("1", Admob.getNewAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        Rx.publish("policy_ready", "host", new JSONObject().put("show_on_start", true));
        assertNotNull(Admob.getNewAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));

        Rx.publish("policy_ready", "host", new JSONObject().put("show_on_start", false));
        assertNull(Admob.getNewAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }
}
