/*
 * Robolectric test that, when the host publishes ad_disabled as its state, the Admob module starts
 * only the rewarded video. It also checks that a load with an empty rewarded ad unit id publishes
 * a failure carrying its reason.
 */
package com.ad.admob;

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

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class AdmobAdsDisabledTest {
    @Test
    public void onlyTheRewardedVideoStartsAndItsFailureIsNamed() throws Exception {
        RxJavaHooks.setOnComputationScheduler(scheduler -> Schedulers.immediate());
        List<String> seen = new ArrayList<>();
        for (String event : AdmobTest.EVENTS) {
            // Each event is recorded with its value when the payload has one, which is how the
            // failure's reason reaches the list.
            Rx.subscribe(event).subscribe(p -> seen.add(event + (p.containsKey("value") ? " " + p.get("value") : "")));
        }
        HostActivity.config = new JSONObject()
                .put("AdMobStandardAdUnitID", "banner-1")
                .put("AdMobRewardedVideoAdUnitID", "")
                .put("ad_nets", new JSONObject("{\"banner\":[\"admob\"],\"rewarded_video\":[\"admob\"]}"));
        HostActivity.modules = new Class[]{Admob.class};
        // The banner is listed in ad_nets, so its missing banner_init in the expected list comes
        // from this ad_disabled.
        HostActivity.hostState = () -> Rx.publish("ad_disabled", "host");
        Robolectric.buildActivity(HostActivity.class).setup();

        Rx.publish("load_rewarded_network", "host");
        // The failure's value is "request error"; no banner event appears.
        assertEquals(Arrays.asList("rewarded_init", "rewarded_failed request error"), seen);
    }
}
