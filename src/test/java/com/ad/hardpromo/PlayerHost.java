package com.ad.hardpromo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.VideoView;

import com.ad.host.HostActivity;
import com.ad.host.LooperClockScheduler;
import com.ad.host.MainLooper;
import com.ad.wrapper.Rx;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The host with HardPromo, in portrait, and the bundled promo's video of 20 s as the media shadow
 * gives it. Each job has a class, and so a process, of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerHost {
    /**
     * The bundled promo's raw resource, addressed under the crosspromo package.
     */
    static final String VIDEO = "android.resource://com.ad.crosspromo/raw/hard_promo";

    /** The promo events of the player, as "event sdk promo_id". */
    protected final List<String> promo = new CopyOnWriteArrayList<>();
    protected ActivityController<HostActivity> host;

    /** Starts the host, then opens the player as the host would, rewarded or not. */
    protected ActivityController<PlayerActivity> openPlayer(Boolean rewarded) throws Exception {
        // Must come before the host starts, so the main scheduler the player asks for is the
        // looper-clock one.
        LooperClockScheduler.install();
        // Records "kind_event sdk promo_id" for each of the eight promo events, shown, complete,
        // click and closed for interstitial and rewarded.
        for (String kind : Arrays.asList("promo_interstitial", "promo_rewarded")) {
            for (String event : Arrays.asList("_shown", "_complete", "_click", "_closed")) {
                Rx.subscribe(kind + event).subscribe(p -> promo.add(kind + event + " " + p.get("sdk") + " " + p.get("promo_id")));
            }
        }
        // The retriever reports 20000 ms for the video. The player logs "Duration: 20000" once it
        // has read it.
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
        HostActivity.config = new JSONObject().put("orientation", "portrait");
        HostActivity.modules = new Class[]{HardPromo.class};
        host = Robolectric.buildActivity(HostActivity.class).setup();
        ActivityController<PlayerActivity> player = launchPlayer(rewarded);
        // Waits up to ten seconds for that log line, so the duration is known before any test
        // plays.
        MainLooper.await(() -> ShadowLog.getLogsForTag("PlayerActivity")
                .stream().anyMatch(log -> log.msg.equals("Duration: 20000")));
        return player;
    }

    /** Opens the player from the started host, with no bundle when rewarded is null. */
    protected ActivityController<PlayerActivity> launchPlayer(Boolean rewarded) throws Exception {
        Intent intent = new Intent(host.get(), PlayerActivity.class);
        // With null, no bundle is put at all, which differs from passing false.
        if (rewarded != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("rewarded", rewarded);
            intent.putExtra("Bundle", bundle);
        }
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        VideoView view = player.get().findViewById(R.id.video_view);
        // The video URI is set after setup, so the player is handed back only once it is set.
        MainLooper.await(() -> shadowOf(view).getVideoURIString() != null);
        return player;
    }
}
