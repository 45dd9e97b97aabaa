/*
 * Sets up the Fyber tests: before each one it routes the computation scheduler to a TestScheduler
 * and records every listed event into seen and each banner view into banners. It then configures
 * and starts HostActivity with FyberAdapter as its only module. Tests move time through time.
 * showAndClose plays one full-screen ad round: it publishes the show request, then feeds the
 * started ad screen's request code back to the host with RESULT_OK.
 */
package com.ad.fyber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ad.host.HostActivity;
import com.ad.wrapper.Rx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** The host with FyberAdapter; each job has a class, and so a process, of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class FyberHost {
    static final List<String> EVENTS = Arrays.asList("interstitial_request", "interstitial_loaded",
            "interstitial_failed", "interstitial_shown", "interstitial_closed", "rewarded_request",
            "rewarded_loaded", "rewarded_failed", "rewarded_shown", "rewarded_closed", "rewarded_rewarded",
            "banner_loaded", "banner_failed");

    protected final List<String> seen = new ArrayList<>();
    final List<Object> banners = new ArrayList<>();
    final TestScheduler time = new TestScheduler();
    ActivityController<HostActivity> host;

    @Before
    public void startHost() throws Exception {
        RxJavaHooks.setOnComputationScheduler(scheduler -> time);
        for (String event : EVENTS) {
            // Events whose value is a String are recorded as "name value", and any other value as
            // the bare name, so a view carried by banner_loaded shows up as just "banner_loaded".
            Rx.subscribe(event).subscribe(p -> seen.add(event + (p.get("value") instanceof String ? " " + p.get("value") : "")));
        }
        Rx.subscribe("banner_get").subscribe(p -> banners.add(p.get("value")));
        // Views handed out through banner_get and views announced with banner_loaded both land in
        // banners, in arrival order.
        Rx.subscribe("banner_loaded").subscribe(p -> banners.add(p.get("value")));
        HostActivity.config = new JSONObject().put("FyberAppID", "app-1").put("FyberToken", "token").put("banner", "fyber");
        HostActivity.modules = new Class[]{FyberAdapter.class};
        // The subscriptions and statics come first because setup runs onCreate, which starts the
        // SDK with them.
        host = Robolectric.buildActivity(HostActivity.class).setup();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShadowActivity.IntentForResult showAndClose(String kind, Intent result) {
        Rx.publish("show_" + kind + "_network", "host");
        ShadowActivity.IntentForResult adScreen = shadowOf(host.get()).getNextStartedActivityForResult();
        host.get().onActivityResult(adScreen.requestCode, Activity.RESULT_OK, result);
        return adScreen;
    }
}
