/*
 * Stores a catalogue in the "promo" preferences and its image in the cache directory, then points
 * the host at a port with no listener. The only data left is what was saved, so
 * promo_banner_available is expected from crosspromo@Cache with value true.
 */
package com.ad.crosspromo;

import static com.ad.host.MainLooper.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CrossPromoCacheTest extends CrossPromoHost {
    @Test
    public void aLaterStartShowsTheSavedRecordsBeforeTheServerAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // image_hash "saved.png" is the name of the cache file copied below; the image URL's host
        // uses the .invalid domain, so it never resolves.
        app.getSharedPreferences("promo", Context.MODE_PRIVATE).edit().putString("cache",
                "{\"standard\":[{\"image\":\"http://promo.invalid/files/saved.png\",\"image_hash\":\"saved.png\","
                        + "\"priority\":\"1\",\"market_url\":\"market://details?id=game.one\"}],\"video\":[]}").commit();
        File cache = app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir();
        Files.copy(Paths.get("src/main/res/drawable/full_star.png"), new File(cache, "saved.png").toPath());
        int closedPort;
        // Binding to port 0 and then closing the socket gives a local port that nothing listens
        // on, so the catalogue request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        startHost("http://127.0.0.1:" + closedPort + "/api/promo");
        await(() -> events.containsKey("promo_banner_available"));

        Map<?, ?> available = (Map<?, ?>) events.get("promo_banner_available");
        assertEquals(Arrays.asList("crosspromo@Cache", true), Arrays.asList(available.get("sdk"), available.get("value")));
    }
}
