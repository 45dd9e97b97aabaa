/*
 * Checks the wrapper core without any ad network. It covers the order in which Sdk.start and
 * HostActivity's hand-offs reach a module instance and the bus, and the filtered subscription
 * forms of Rx. It also checks how ad interfaces set on Wrapper answer load and show requests
 * published on the bus. Recorder and the bus subscribers write into one static list, so the first
 * test pins their relative order.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ad.host.HostActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * Static because Sdk creates Recorder itself from its class, which leaves the test no instance
     * to read from.
     */
    static final List<String> calls = new ArrayList<>();

    /** An instance module: it notes each call the start makes on it. */
    public static class Recorder extends Wrapper {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Records the "key" entry of the config it was given and whether the activity was
            // already set when onCreate ran.
            calls.add("onCreate " + keysJson.optString("key") + " " + (activity != null));
        }

        @Override
        public void onResume() {
            calls.add("onResume");
        }

        @Override
        public void onRestart() {
            calls.add("onRestart");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add("onActivityResult " + requestCode);
        }

        @Override
        public void onBackPressed() {
            calls.add("onBackPressed");
        }
    }

    @Test
    public void startPublishesConfigThenHostStateThenLifecycle() throws Exception {
        for (String event : Arrays.asList("app_json", "ad_enabled", "activity_on_create",
                "activity_on_resume", "activity_on_pause", "activity_on_restart", "activity_on_destroy")) {
            Rx.subscribe(event).subscribe(payload -> calls.add(event));
        }
        HostActivity.config = new JSONObject().put("key", "v");
        HostActivity.modules = new Class[]{Recorder.class};

        // setup runs create, start and resume, which produce the entries up to the first
        // activity_on_resume.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        host.get().onActivityResult(9012, Activity.RESULT_OK, null);
        host.get().onBackPressed();
        // No onPause line appears because Recorder does not override it, yet activity_on_pause
        // still reaches the bus. For restart and resume, the module's call comes before the bus
        // event.
        host.pause().stop().restart().start().resume().destroy();

        // ad_enabled comes from HostActivity's default host state and lands after app_json but
        // before the module's onCreate.
        assertEquals(Arrays.asList("app_json", "ad_enabled", "onCreate v true", "activity_on_create",
                "onResume", "activity_on_resume", "onActivityResult 9012", "onBackPressed",
                "activity_on_pause", "onRestart", "activity_on_restart", "onResume", "activity_on_resume",
                "activity_on_destroy"), calls);
    }

    @Test
    public void typedAndLifecycleFormsReadTheValue() {
        Activity one = Robolectric.buildActivity(Activity.class).get();
        Activity other = Robolectric.buildActivity(Activity.class).get();
        List<Object> seen = new ArrayList<>();
        // Published before anyone subscribes and never seen, so the bus keeps no earlier value for
        // late subscribers.
        Rx.publish("typed", "test", "before subscribing");
        // The class filter drops the Integer 7 and passes only "text".
        Rx.subscribe("typed", String.class).subscribe(seen::add);
        // Delivers only pause events whose value is that activity, so the event for other is
        // dropped and the activity itself arrives.
        Rx.subscribeToLifecycle(one, "activity_on_pause").subscribe(seen::add);
        Rx.subscribe("pairs").subscribe(seen::add);

        Rx.publish("typed", "test", 7);
        Rx.publish("typed", "test", "text");
        Rx.publish("activity_on_pause", "host", other);
        Rx.publish("activity_on_pause", "host", one);
        // Trailing arguments pair up as keys and values, and the subscriber gets the whole map
        // with sdk beside them.
        Rx.publish("pairs", "test", "a", 1, "b", 2);

        assertEquals(3, seen.size());
        assertEquals("text", seen.get(0));
        assertSame(one, seen.get(1));
        Map<?, ?> pairs = (Map<?, ?>) seen.get(2);
        assertEquals(Arrays.asList("test", 1, 2), Arrays.asList(pairs.get("sdk"), pairs.get("a"), pairs.get("b")));
    }

    @Test
    public void handedOnAdsAnswerOnTheBusUntilDisableAd() {
        List<String> seen = new ArrayList<>();
        for (String event : Arrays.asList("interstitial_request", "interstitial_loaded",
                "interstitial_shown", "interstitial_closed", "rewarded_failed", "rewarded_rewarded")) {
            Rx.subscribe(event).subscribe(p -> seen.add(event + " " + p.get("sdk") + " " + p.get("value")));
        }
        // Load and show requests on the bus call this interface, and each listener callback
        // publishes the matching event with sdk "net" and a null value.
        Wrapper.setInterstitialInterface(new InterstitialInterface() {
            com.ssd.events.SdkListener listener;

            @Override
            public void loadInterstitial(Activity activity, com.ssd.events.SdkListener sdkListener) {
                listener = sdkListener;
                sdkListener.request("net");
                sdkListener.loaded("net");
            }

            @Override
            public void showInterstitial() {
                listener.shown("net");
                listener.closed("net");
            }

            @Override
            public void disableAd() {
                seen.add("disabled");
            }
        });
        Wrapper.setRewardedVideoInterface(new RewardedVideoInterface() {
            com.ssd.events.SdkListenerReward listener;

            @Override
            public void loadRewarded(Activity activity, com.ssd.events.SdkListenerReward sdkListenerReward) {
                listener = sdkListenerReward;
                sdkListenerReward.failed("net");
            }

            @Override
            public void showRewarded() {
                // Uses the listener kept from the failed load, so a show still goes through after
                // rewarded_failed and publishes 5 as the value.
                listener.rewarded("net", 5);
            }
        });

        Rx.publish("load_interstitial_network", "host");
        Rx.publish("show_interstitial_network", "host");
        Rx.publish("load_rewarded_network", "host");
        Rx.publish("show_rewarded_network", "host");
        // disable_ad reaches disableAd, after which the next interstitial load adds nothing more
        // to the list.
        Rx.publish("disable_ad", "host");
        Rx.publish("load_interstitial_network", "host");

        assertEquals(Arrays.asList("interstitial_request net null", "interstitial_loaded net null",
                "interstitial_shown net null", "interstitial_closed net null", "rewarded_failed net null",
                "rewarded_rewarded net 5", "disabled"), seen);
    }
}
