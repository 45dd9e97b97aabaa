/*
 * Syncs a catalogue with one good banner, one banner whose file returns 404, and a video entry
 * that only holds an error. The test waits until the banner is announced and missing.png has been
 * requested four times. It then checks the POST body, the init and availability events, the files
 * in the cache, and the records saved to the "promo" preferences.
 */
package com.ad.crosspromo;

import static com.ad.host.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CrossPromoSyncTest extends CrossPromoHost {
    @Test
    public void catalogueRecordsAreDownloadedSavedAndAnnounced() throws Exception {
        String url = startServer("{\"standard\":[{\"image_320x50\":\"/files/banner.png\",\"priority\":1,"
                + "\"market_url\":\"market://details?id=game.one\"},{\"image_320x50\":\"/files/missing.png\",\"priority\":1}],"
                + "\"video\":[{\"error\":\"no video for this app\"}]}");
        startHost(url);
        // The wait includes four requests for missing.png, so the retries have finished before the
        // cache and preferences are checked.
        await(() -> events.containsKey("promo_banner_available")
                && fileRequests.stream().filter("missing.png"::equals).count() == 4);

        JSONObject request = new JSONObject(posts.get(0));
        // Both placements are asked for, because the default adNets lists crosspromo for banner,
        // interstitial and rewarded video.
        assertEquals("0", request.getString("inner_id"));
        assertEquals(2, request.getString("language").length());
        assertEquals(new JSONArray("[\"standard\",\"video\"]").toString(), request.getJSONArray("placements").toString());
        assertTrue(events.keySet().containsAll(Arrays.asList("promo_banner_init", "promo_interstitial_init",
                "promo_rewarded_init")));
        Map<?, ?> available = (Map<?, ?>) events.get("promo_banner_available");
        assertEquals(Arrays.asList("crosspromo@Sync", true), Arrays.asList(available.get("sdk"), available.get("value")));
        // The error-only video entry must not announce any video.
        assertFalse(events.containsKey("promo_video_available"));

        File cache = host.get().getExternalCacheDir() != null ? host.get().getExternalCacheDir() : host.get().getCacheDir();
        assertTrue(new File(cache, "banner.png").exists());
        assertFalse(new File(cache, "missing.png").exists());
        JSONObject saved = new JSONObject(host.get().getSharedPreferences("promo", Context.MODE_PRIVATE)
                .getString("cache", null));
        // Only the banner whose file downloaded is saved; the failed record and the error entry
        // are dropped.
        assertEquals(0, saved.getJSONArray("video").length());
        JSONArray banners = saved.getJSONArray("standard");
        assertEquals(1, banners.length());
        assertEquals(url.replace("/api/promo", "/files/banner.png"), banners.getJSONObject(0).getString("image"));
        assertEquals("banner.png", banners.getJSONObject(0).getString("image_hash"));
    }
}
