/*
 * Runs the bundled hard promo as an interstitial from start to finish. It checks the raw video
 * resource and portrait orientation, a countdown driven by the looper clock, the sound toggle, and
 * the close button that appears near the end. It also covers back presses before and after the end
 * card, the card's votes and stars, and the store link a touch on the download button opens. Once
 * the player is destroyed, promo must hold exactly shown, click and closed.
 */
package com.ad.hardpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ad.host.MainLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PlayerActivityTest extends PlayerHost {
    @Test
    public void bundledPromoPlaysCountsDownAndEndsOnItsCard() throws Exception {
        // A null argument sends no bundle, which yields the interstitial flavour, as the
        // promo_interstitial events show.
        ActivityController<PlayerActivity> controller = openPlayer(null);
        PlayerActivity player = controller.get();
        VideoView view = player.findViewById(R.id.video_view);
        assertEquals(VIDEO, shadowOf(view).getVideoURIString());
        // PlayerHost configures portrait; the player ends up requesting sensor portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.getRequestedOrientation());
        assertEquals("Hard Promo", ((TextView) player.findViewById(R.id.game_title)).getText().toString());
        assertEquals(Arrays.asList("promo_interstitial_shown inner hard_promo"), promo);

        MediaPlayer media = MainLooper.prepared(view, VIDEO);
        media.start();
        TextView counter = player.findViewById(R.id.video_downcounter);
        // idleFor moves the main looper's clock, which LooperClockScheduler reports as the
        // scheduler's now, so the interval ticks land. The first 1.1 s gives the first tick and
        // two seconds give two more, turning a reading of N into N - 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        int first = Integer.parseInt(counter.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(first - 2, Integer.parseInt(counter.getText().toString()));

        ImageView sound = player.findViewById(R.id.sound_button);
        sound.performClick();
        assertEquals(R.drawable.sound_off_btn, shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        assertEquals(R.drawable.sound_on_btn, shadowOf(sound.getDrawable()).getCreatedFromResId());

        // Jumps to 9.5 s of the 20 s video; 300 ms later the close button shows and the counter is
        // gone.
        view.seekTo(9500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, player.findViewById(R.id.close).getVisibility());
        assertEquals(View.GONE, counter.getVisibility());

        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back is still ignored here, even though the close button is already visible.
        assertFalse(player.isFinishing());
        shadowOf(view).getOnCompletionListener().onCompletion(media);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(100)", ((TextView) player.findViewById(R.id.votes)).getText().toString());
        List<Integer> stars = new ArrayList<>();
        for (int star : new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5}) {
            ImageView image = player.findViewById(star);
            // Reads the resource each star's bitmap was decoded from; four full stars and a half
            // go with the 100 votes.
            stars.add(shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
        }
        assertEquals(Arrays.asList(R.drawable.full_star, R.drawable.full_star, R.drawable.full_star,
                R.drawable.full_star, R.drawable.half_star), stars);

        // A raw ACTION_DOWN at (1, 1) is dispatched straight to the download button, and that
        // alone must start the store intent.
        player.findViewById(R.id.download_button).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("market://details?id=com.ad.hardpromo", shadowOf(player).getNextStartedActivity().getDataString());
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the end card finishes the player.
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("promo_interstitial_shown inner hard_promo", "promo_interstitial_click inner hard_promo",
                "promo_interstitial_closed inner hard_promo"), promo);
    }
}
