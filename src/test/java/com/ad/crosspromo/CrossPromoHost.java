/*
 * Base class for the crosspromo tests. startServer must run before startHost, because it returns
 * the URL that startHost puts into the config. Server handlers run on the server's threads, so
 * posts and fileRequests are copy-on-write lists, and events is a concurrent map holding only the
 * latest payload for each name. startHost subscribes to the promo events, sets the host's config,
 * modules and state, and builds the activity. openVideo and launchVideo start VideoActivity the
 * way CacheCrossPromo does. stopServer stops the server after each test.
 */
package com.ad.crosspromo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.VideoView;

import com.ad.host.HostActivity;
import com.ad.host.LooperClockScheduler;
import com.ad.host.MainLooper;
import com.ad.wrapper.Rx;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host with CacheCrossPromo, and a loopback promo server that answers the catalogue POST at
 * /api/promo and serves the files under /files/. Each job has a class, and so a process, of its
 * own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CrossPromoHost {
    /** One banner and one landscape video, with the files that the server holds. */
    static final String CATALOGUE = "{\"standard\":[{\"image_320x50\":\"/files/banner.png\","
            + "\"image_728x90\":\"/files/banner_big.png\",\"priority\":1,\"market_url\":\"market://details?id=game.one\"}],"
            + "\"video\":[{\"image\":\"/files/icon.png\",\"video_file_landscape\":\"/files/promo.mp4\",\"priority\":1,"
            + "\"market_url\":\"market://details?id=game.one\",\"title\":\"Game One\",\"votes\":120,\"rating\":3.5}]}";

    /**
     * Each POST body, in arrival order; tests read index 0 as the first catalogue request.
     */
    protected final List<String> posts = new CopyOnWriteArrayList<>();
    /**
     * Each requested file name, repeats included, so the number of download attempts for one file
     * can be counted.
     */
    protected final List<String> fileRequests = new CopyOnWriteArrayList<>();
    /**
     * Latest payload per event name; a later event replaces an earlier one, so tests remove a key
     * before waiting for a new one.
     */
    protected final Map<String, Object> events = new ConcurrentHashMap<>();
    /** The promo events of the video screen, as "event promo_id". */
    protected final List<String> promo = new CopyOnWriteArrayList<>();
    protected HttpServer server;
    protected ActivityController<HostActivity> host;
    /** The host's ad_nets: crosspromo for each ad. */
    protected String adNets = "{\"banner\":[\"crosspromo\"],\"interstitial\":[\"admob\",\"crosspromo\"],"
            + "\"rewarded_video\":[\"crosspromo\"]}";

    protected String startServer(String catalogue) throws Exception {
        // Every .png name gets these bytes, and any other name gets the five bytes of "video".
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/full_star.png"));
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/promo", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, catalogue.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            fileRequests.add(name);
            // Names starting with "missing", such as missing.png, get a 404 with no body.
            if (name.startsWith("missing")) {
                answer(exchange, 404, new byte[0]);
            } else {
                answer(exchange, 200, name.endsWith(".png") ? image : "video".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/promo";
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, byte[] body)
            throws java.io.IOException {
        // A length of -1 means no body at all; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the host, its ads enabled and its banner standard, with its ad_nets. */
    protected void startHost(String crosspromoUrl) throws Exception {
        LooperClockScheduler.install();
        for (String event : new String[]{"promo_banner_init", "promo_interstitial_init", "promo_rewarded_init",
                "promo_banner_available", "promo_video_available", "promo_banner_loaded"}) {
            Rx.subscribe(event).subscribe(payload -> events.put(event, payload));
        }
        HostActivity.config = new JSONObject()
                .put("crosspromo_url", crosspromoUrl)
                .put("orientation", "auto_rotation")
                .put("ad_nets", new JSONObject(adNets));
        HostActivity.modules = new Class[]{CacheCrossPromo.class};
        // Runs the default state that tests later change with ad_disabled or
        // is_standard_banner_type false.
        HostActivity.hostState = () -> {
            Rx.publish("ad_enabled", "host");
            Rx.publish("is_standard_banner_type", "host", true);
        };
        host = Robolectric.buildActivity(HostActivity.class).setup();
    }

    /** Syncs the catalogue, then opens the promo video as CacheCrossPromo does. */
    protected ActivityController<VideoActivity> openVideo(boolean rewarded) throws Exception {
        // Subscribed before the host starts, so no screen event is missed; each entry reads, for
        // example, "promo_rewarded_shown promo".
        for (String kind : Arrays.asList("promo_interstitial", "promo_rewarded")) {
            for (String event : Arrays.asList("_shown", "_complete", "_click", "_closed")) {
                Rx.subscribe(kind + event).subscribe(p -> promo.add(kind + event + " " + p.get("promo_id")));
            }
        }
        startHost(startServer(CATALOGUE));
        MainLooper.await(() -> events.containsKey("promo_video_available"));
        return launchVideo(rewarded);
    }

    /** Opens the promo video as CacheCrossPromo does, or with no bundle when rewarded is null. */
    protected ActivityController<VideoActivity> launchVideo(Boolean rewarded) throws Exception {
        Intent intent = new Intent(host.get(), VideoActivity.class);
        if (rewarded != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("rewarded", rewarded);
            // 9000 is the skip interval every bundled launch uses here.
            bundle.putInt("skip_interval", 9000);
            intent.putExtra("Bundle", bundle);
        }
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoView view = video.get().findViewById(R.id.video_view);
        // Returns only once the VideoView has a path set, so callers can drive playback straight
        // away.
        MainLooper.await(() -> shadowOf(view).getVideoPath() != null);
        return video;
    }

    @After
    public void stopServer() {
        // server stays null in tests that use a closed port and never start a server.
        if (server != null) {
            server.stop(0);
        }
    }
}
