/*
 * Opens a rewarded promo video and checks that the store panel (R.id.interstitial) stays invisible
 * until playback completes. Closing should then record shown, complete and closed, each for
 * promo_id "promo". The test next launches a screen with no bundle, which should neither finish
 * nor show the panel. The first screen's counter is expected to keep its text while the new screen
 * plays.
 */
package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.ad.host.MainLooper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class VideoActivityRewardedTest extends CrossPromoHost {
    @Test
    public void rewardedVideoKeepsTheStorePanelHiddenUntilItCompletes() throws Exception {
        ActivityController<VideoActivity> video = openVideo(true);
        VideoActivity screen = video.get();
        VideoView view = screen.findViewById(R.id.video_view);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.interstitial).getVisibility());

        // Calls the completion listener by hand, as the VideoView would at the end of playback;
        // idle then runs whatever the completion posted.
        shadowOf(view).getOnCompletionListener().onCompletion(MainLooper.prepared(view, shadowOf(view).getVideoPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.interstitial).getVisibility());
        video.pause().stop().destroy();
        assertEquals(Arrays.asList("promo_rewarded_shown promo", "promo_rewarded_complete promo",
                "promo_rewarded_closed promo"), promo);

        TextView counter = screen.findViewById(R.id.video_downcounter);
        String count = counter.getText().toString();
        // With no bundle the screen should stay open and behave like a video that has not
        // completed.
        VideoActivity next = launchVideo(null).get();
        MainLooper.settle();
        assertFalse(next.isFinishing());
        assertEquals(View.INVISIBLE, next.findViewById(R.id.interstitial).getVisibility());
        VideoView nextView = next.findViewById(R.id.video_view);
        MainLooper.prepared(nextView, shadowOf(nextView).getVideoPath()).start();
        // 1100 ms of the new screen's playback should leave the destroyed screen's counter text
        // unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(count, counter.getText().toString());
    }
}
