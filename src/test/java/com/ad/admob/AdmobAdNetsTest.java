/*
 * Robolectric test that an ad kind missing from the config's ad_nets object is not started by the
 * Admob module, even when its ad unit id is set.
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
public class AdmobAdNetsTest {
    @Test
    public void anAdKindWithoutItsAdNetsArrayIsLeftOut() throws Exception {
        // Work on the computation scheduler runs inline, so events published through it are
        // recorded before setup returns.
        RxJavaHooks.setOnComputationScheduler(scheduler -> Schedulers.immediate());
        List<String> seen = new ArrayList<>();
        for (String event : AdmobTest.EVENTS) {
            // These subscriptions come before setup because the bus replays nothing.
            Rx.subscribe(event).subscribe(p -> seen.add(event));
        }
        // The fullscreen unit has an id but no ad_nets entry, so banner_init is the only event
        // expected.
        HostActivity.config = new JSONObject()
                .put("AdMobStandardAdUnitID", "banner-1")
                .put("AdMobFullscreenAdUnitID", "interstitial-1")
                .put("ad_nets", new JSONObject("{\"banner\":[\"admob\"]}"));
        HostActivity.modules = new Class[]{Admob.class};
        Robolectric.buildActivity(HostActivity.class).setup();

        assertEquals(Arrays.asList("banner_init"), seen);
    }
}
