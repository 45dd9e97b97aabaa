/*
 * Banner tests on the full catalogue. The shown banner should be the cached 320x50 image at 50 dp
 * high, and a touch should open the market URL. A non-standard banner type gives 90 dp. Neither
 * ad_disabled nor promo_banner_available false lets a banner load, and re-enabling each one
 * restores it.
 */
package com.ad.crosspromo;

import static com.ad.host.MainLooper.await;
import static com.ad.host.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.ad.wrapper.Rx;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class CrossPromoBannerTest extends CrossPromoHost {
    Map<?, ?> showBanner() throws Exception {
        // The old payload is removed first, so await waits for a new load rather than returning at
        // once on an earlier one.
        events.remove("promo_banner_loaded");
        Rx.publish("show_promo_banner", "host");
        await(() -> events.containsKey("promo_banner_loaded"));
        return (Map<?, ?>) events.get("promo_banner_loaded");
    }

    @Test
    public void shownBannerIsTheCachedImageAndOpensTheMarket() throws Exception {
        startHost(startServer(CATALOGUE));
        await(() -> events.containsKey("promo_banner_available"));

        Map<?, ?> banner = (Map<?, ?>) showBanner().get("value");
        WebView view = (WebView) banner.get("view");
        float density = host.get().getResources().getDisplayMetrics().density;
        // Files are expected in the external cache when it exists, and otherwise in the internal
        // cache.
        File cache = host.get().getExternalCacheDir() != null ? host.get().getExternalCacheDir() : host.get().getCacheDir();
        assertEquals("banner", banner.get("promo_id"));
        assertEquals("file://" + cache + "/banner.png", shadowOf(view).getLastLoadedUrl());
        assertEquals(Math.round(50 * density), view.getLayoutParams().height);

        // A single ACTION_DOWN is enough to start the market activity; no ACTION_UP is sent.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent market = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("market://details?id=game.one", market.getDataString());

        Rx.publish("is_standard_banner_type", "host", false);
        WebView big = (WebView) ((Map<?, ?>) showBanner().get("value")).get("view");
        assertEquals(Math.round(90 * density), big.getLayoutParams().height);

        // settle lets the disable take effect before the show is attempted, so the missing event
        // cannot be put down to timing.
        Rx.publish("ad_disabled", "host");
        settle();
        events.remove("promo_banner_loaded");
        Rx.publish("show_promo_banner", "host");
        settle();
        assertFalse(events.containsKey("promo_banner_loaded"));
        Rx.publish("ad_enabled", "host");
        settle();
        assertEquals("banner", ((Map<?, ?>) showBanner().get("value")).get("promo_id"));

        // Publishing on behalf of crosspromo with value false should block showing, until a true
        // value restores it.
        Rx.publish("promo_banner_available", "crosspromo", "value", false);
        events.remove("promo_banner_loaded");
        Rx.publish("show_promo_banner", "host");
        settle();
        assertFalse(events.containsKey("promo_banner_loaded"));
        Rx.publish("promo_banner_available", "crosspromo", "value", true);
        assertEquals("banner", ((Map<?, ?>) showBanner().get("value")).get("promo_id"));
    }
}
