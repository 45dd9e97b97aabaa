/*
 * Drives the Vungle module through HostActivity. startHost, shared with the other Vungle tests,
 * subscribes to every placement event and fills HostActivity's statics. The test then checks the
 * init of the three placements, a load and show round for each, and a show refused while the host
 * is paused.
 */
package com.ad.vungle;

import static org.junit.Assert.assertEquals;

import com.ad.host.HostActivity;
import com.ad.wrapper.Rx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VungleTest {
    /**
     * Three kinds times seven events gives 21 names, from interstitial_init to flex_rewarded.
     */
    static final List<String> EVENTS = new ArrayList<>();

    static {
        for (String kind : Arrays.asList("interstitial", "rewarded", "flex")) {
            for (String event : Arrays.asList("init", "loaded", "failed", "shown", "clicked", "closed", "rewarded")) {
                EVENTS.add(kind + "_" + event);
            }
        }
    }

    /** Starts a host with the three placements; ads as the host state publishes them. */
    static List<String> startHost(String applicationId, Runnable hostState) throws Exception {
        List<String> seen = new ArrayList<>();
        for (String event : EVENTS) {
            // A value is appended whenever the payload has a value key, whatever its type, e.g.
            // "interstitial_failed Vungle app is paused".
            Rx.subscribe(event).subscribe(p -> seen.add(event + " " + p.get("sdk")
                    + (p.containsKey("value") ? " " + p.get("value") : "")));
        }
        HostActivity.config = new JSONObject().put("VungleApplicationID", applicationId)
                .put("VungleInterstitialPlacementID", "interstitial-1")
                .put("VungleRewardedPlacementID", "rewarded-1")
                .put("VungleFlexViewPlacementID", "flex-1");
        HostActivity.modules = new Class[]{Vungle.class};
        // Replaces the static default, so the host activity built next publishes this state from
        // its onCreate.
        HostActivity.hostState = hostState;
        return seen;
    }

    @Test
    public void placementsStartAndPlayWhileTheHostIsResumed() throws Exception {
        List<String> seen = startHost("vungle-app", () -> Rx.publish("ad_enabled", "host"));
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        assertEquals(Arrays.asList("interstitial_init Vungle", "rewarded_init Vungle", "flex_init Vungle"), seen);

        seen.clear();
        // A show before any load publishes nothing, since the expected list below starts with
        // interstitial_loaded.
        Rx.publish("show_interstitial_network", "host");
        for (String kind : Arrays.asList("interstitial", "rewarded", "flex")) {
            Rx.publish("load_" + kind + "_network", "host");
            Rx.publish("show_" + kind + "_network", "host");
        }
        // Only the rewarded placement emits rewarded_rewarded, and it comes before its closed
        // event.
        assertEquals(Arrays.asList("interstitial_loaded Vungle", "interstitial_shown Vungle", "interstitial_closed Vungle",
                "rewarded_loaded Vungle", "rewarded_shown Vungle", "rewarded_rewarded Vungle", "rewarded_closed Vungle",
                "flex_loaded Vungle", "flex_shown Vungle", "flex_closed Vungle"), seen);

        seen.clear();
        Rx.publish("load_interstitial_network", "host");
        host.pause();
        Rx.publish("show_interstitial_network", "host");
        host.resume();
        Rx.publish("show_interstitial_network", "host");
        // While the host is paused the show fails with a reason; after resume, the ad loaded
        // before the pause is shown without a second load.
        assertEquals(Arrays.asList("interstitial_loaded Vungle", "interstitial_failed Vungle app is paused",
                "interstitial_shown Vungle", "interstitial_closed Vungle"), seen);
    }
}
