/*
 * With the host state publishing ad_disabled, only the rewarded placement initialises and loads;
 * interstitial and flex loads stay silent.
 */
package com.ad.vungle;

import static org.junit.Assert.assertEquals;

import com.ad.host.HostActivity;
import com.ad.wrapper.Rx;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VungleAdsDisabledTest {
    @Test
    public void onlyTheRewardedPlacementStarts() throws Exception {
        // startHost only prepares the statics and listeners, so the host activity has to be built
        // after it.
        List<String> seen = VungleTest.startHost("vungle-app", () -> Rx.publish("ad_disabled", "host"));
        Robolectric.buildActivity(HostActivity.class).setup();

        Rx.publish("load_interstitial_network", "host");
        Rx.publish("load_flex_network", "host");
        Rx.publish("load_rewarded_network", "host");
        assertEquals(Arrays.asList("rewarded_init Vungle", "rewarded_loaded Vungle"), seen);
    }
}
