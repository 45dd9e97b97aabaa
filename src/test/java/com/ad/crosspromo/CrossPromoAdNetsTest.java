/*
 * With ad_nets listing crosspromo only for the banner, the catalogue request should ask for the
 * standard placement alone. Banners that carry no priority should still be shown.
 */
package com.ad.crosspromo;

import static com.ad.host.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ad.wrapper.Rx;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class CrossPromoAdNetsTest extends CrossPromoHost {
    @Test
    public void onlyTheListedAdSyncsAndUnweightedBannersAreShown() throws Exception {
        adNets = "{\"banner\":[\"crosspromo\"]}";
        startHost(startServer("{\"standard\":[{\"image_320x50\":\"/files/banner.png\"},"
                + "{\"image_320x50\":\"/files/banner_two.png\"}]}"));
        await(() -> events.containsKey("promo_banner_available"));

        // posts.get(0) is the body of the first POST that the server received.
        assertEquals("[\"standard\"]", new JSONObject(posts.get(0)).getJSONArray("placements").toString());
        Rx.publish("show_promo_banner", "host");
        await(() -> events.containsKey("promo_banner_loaded"));
        String shown = (String) ((Map<?, ?>) ((Map<?, ?>) events.get("promo_banner_loaded")).get("value")).get("promo_id");
        // Either record may be chosen when neither has a priority, so both ids are accepted.
        assertTrue(Arrays.asList("banner", "banner_two").contains(shown));
    }
}
