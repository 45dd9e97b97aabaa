/*
 * Checks a rewarded hard-promo player. A playback error ends the video early yet still publishes
 * the completion event and shows the end card. A second player started afterwards leaves the first
 * one's countdown and end card as they were.
 */
package com.ad.hardpromo;

import static org.junit.Assert.assertEquals;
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

public class PlayerActivityRewardedTest extends PlayerHost {
    @Test
    public void aPlaybackErrorEndsTheRewardedPromoWithItsReward() throws Exception {
        ActivityController<PlayerActivity> controller = openPlayer(true);
        PlayerActivity player = controller.get();
        VideoView view = player.findViewById(R.id.video_view);
        // While the video plays, the end card (the interstitial view) stays hidden.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.interstitial).getVisibility());

        // Calls the view's error listener with a freshly prepared player, as a real playback
        // failure would.
        shadowOf(view).getOnErrorListener().onError(MainLooper.prepared(view, VIDEO), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, player.findViewById(R.id.interstitial).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.close).getVisibility());
        controller.pause().stop().destroy();
        // promo_rewarded_complete sits between shown and closed even though the video never
        // reached its end.
        assertEquals(Arrays.asList("promo_rewarded_shown inner hard_promo", "promo_rewarded_complete inner hard_promo",
                "promo_rewarded_closed inner hard_promo"), promo);

        TextView counter = player.findViewById(R.id.video_downcounter);
        String count = counter.getText().toString();
        PlayerActivity next = launchPlayer(true).get();
        VideoView nextView = next.findViewById(R.id.video_view);
        MainLooper.prepared(nextView, VIDEO).start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, player.findViewById(R.id.interstitial).getVisibility());
        // After 1.1 s of the second player running, the first one's counter text is unchanged and
        // its end card is still up, while the second one's end card stays hidden.
        assertEquals(count, counter.getText().toString());
        assertEquals(View.INVISIBLE, next.findViewById(R.id.interstitial).getVisibility());
    }
}
