/*
 * Checks the Fyber banner in three stages. A load before the adapter is ready fails, and a load
 * after 10 s of scheduler time succeeds with a distinct view. Once the banner is disabled and the
 * host destroyed, no further view appears and only a null-view failure follows.
 */
package com.ad.fyber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.ad.wrapper.Rx;
import com.fyber.ads.banners.BannerAdView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FyberBannerTest extends FyberHost {
    @Test
    public void bannerLoadsAFreshViewOnceReadyAndStopsWithTheActivity() {
        Rx.publish("banner_enable", "host");
        Rx.publish("banner_load", "host", "Activity", host.get());
        // Moves the test scheduler that FyberHost installs, releasing any delayed work the adapter
        // queued on the computation scheduler.
        time.advanceTimeBy(10, TimeUnit.SECONDS);
        Rx.publish("banner_load", "host", "Activity", host.get());
        assertEquals(Arrays.asList("banner_failed Fyber not yet initialized. Wait", "banner_loaded"), seen);
        assertEquals(2, banners.size());
        assertNotSame(banners.get(0), banners.get(1));
        ((BannerAdView) banners.get(1)).performClick();

        Rx.publish("banner_disable", "host");
        Rx.publish("banner_load", "host", "Activity", host.get());
        host.pause().stop().destroy();
        Rx.publish("banner_enable", "host");
        assertEquals("banner_failed bannerAdView is null", seen.get(2));
        assertEquals(3, seen.size());
        assertSame(banners.get(1), banners.get(banners.size() - 1));
    }
}
