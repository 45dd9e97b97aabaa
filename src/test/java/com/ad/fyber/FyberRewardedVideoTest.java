/*
 * Checks two rewarded rounds once Fyber is ready. An ad screen ending with CLOSE_FINISHED earns
 * rewarded_rewarded before rewarded_closed, while one ending with CLOSE_ABORTED only closes.
 */
package com.ad.fyber;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ad.wrapper.Rx;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FyberRewardedVideoTest extends FyberHost {
    @Test
    public void rewardedVideoRewardsOnlyAFinishedView() {
        // Time advances before the first load, so unlike in the interstitial test no load fails
        // here.
        time.advanceTimeBy(10, TimeUnit.SECONDS);
        Rx.publish("load_rewarded_network", "host");
        idle();
        ShadowActivity.IntentForResult adScreen = showAndClose("rewarded",
                new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED"));
        Rx.publish("load_rewarded_network", "host");
        idle();
        showAndClose("rewarded", new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_ABORTED"));

        assertEquals(5678, adScreen.requestCode);
        assertEquals(Arrays.asList("rewarded_request", "rewarded_loaded", "rewarded_shown", "rewarded_rewarded",
                "rewarded_closed", "rewarded_request", "rewarded_loaded", "rewarded_shown", "rewarded_closed"), seen);
    }
}
