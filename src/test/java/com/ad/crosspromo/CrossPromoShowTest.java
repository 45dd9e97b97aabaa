/*
 * Checks what starting the video screen carries. started turns the next started intent into "class
 * rewarded skip_interval", or null when nothing started. With no catalogue, the interstitial
 * starts with skip 9000, and after skip_interval 5000 the rewarded video uses 5000. ad_disabled
 * blocks only the interstitial, and ad_enabled brings it back with the new interval.
 */
package com.ad.crosspromo;

import static com.ad.host.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.ad.wrapper.Rx;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

public class CrossPromoShowTest extends CrossPromoHost {
    String started() {
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        // A null here means nothing was started since the last read, which is how the blocked show
        // is detected.
        if (intent == null) {
            return null;
        }
        Bundle bundle = intent.getBundleExtra("Bundle");
        return intent.getComponent().getClassName() + " " + bundle.getBoolean("rewarded") + " " + bundle.getInt("skip_interval");
    }

    @Test
    public void interstitialAndRewardedStartTheVideoScreenWhileAdsAllow() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // No catalogue can be fetched, yet both shows are expected to start the screen.
        startHost("http://127.0.0.1:" + closedPort + "/api/promo");
        settle();

        Rx.publish("show_promo_interstitial", "host");
        String interstitial = started();
        // From here on, both kinds are expected to carry 5000 instead of 9000.
        Rx.publish("skip_interval", "host", 5000);
        Rx.publish("show_promo_rewarded", "host");
        String rewarded = started();
        assertEquals(Arrays.asList(VideoActivity.class.getName() + " false 9000",
                VideoActivity.class.getName() + " true 5000"), Arrays.asList(interstitial, rewarded));

        Rx.publish("ad_disabled", "host");
        settle();
        Rx.publish("show_promo_interstitial", "host");
        assertNull(started());
        // Rewarded videos are expected to ignore ad_disabled.
        Rx.publish("show_promo_rewarded", "host");
        assertEquals(VideoActivity.class.getName() + " true 5000", started());

        Rx.publish("ad_enabled", "host");
        settle();
        Rx.publish("show_promo_interstitial", "host");
        assertEquals(VideoActivity.class.getName() + " false 5000", started());
    }
}
