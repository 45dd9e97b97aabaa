/*
 * Drives a cross-promo video screen through one whole interstitial run, checking the promo events
 * it publishes at each stage. The run covers the video path, the countdown, the sound toggle, back
 * presses during and after playback, the end card's rating and the store link. The first screen
 * comes from openVideo and a second from launchVideo, while promo holds the events in order.
 */
package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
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

public class VideoActivityTest extends CrossPromoHost {
    /**
     * Gives the resource id a star's bitmap was decoded from. The drawable is cast to
     * BitmapDrawable, so an ImageView holding any other drawable type throws ClassCastException.
     */
    static int drawn(ImageView view) {
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void interstitialPlaysCountsDownThenShowsTheEndCard() throws Exception {
        ActivityController<VideoActivity> video = openVideo(false);
        VideoActivity screen = video.get();
        VideoView view = screen.findViewById(R.id.video_view);
        assertTrue(shadowOf(view).getVideoPath().endsWith("/promo.mp4"));
        assertEquals(Arrays.asList("promo_interstitial_shown promo"), promo);

        // Hands the view's own OnPreparedListener a player prepared on the same path with a 20 s
        // duration, which is what sets the screen's playback logic going.
        MediaPlayer player = MainLooper.prepared(view, shadowOf(view).getVideoPath());
        player.start();
        TextView counter = screen.findViewById(R.id.video_downcounter);
        // The first 1.1 s lets the first countdown tick land; two more seconds give two more
        // ticks, so a reading of N must become N - 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        int first = Integer.parseInt(counter.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(first - 2, Integer.parseInt(counter.getText().toString()));

        ImageView sound = screen.findViewById(R.id.sound_button);
        sound.performClick();
        assertEquals(R.drawable.sound_off_btn, shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        assertEquals(R.drawable.sound_on_btn, shadowOf(sound.getDrawable()).getCreatedFromResId());

        screen.onBackPressed();
        // A back press while the video plays is swallowed rather than finishing the screen.
        assertFalse(screen.isFinishing());
        shadowOf(view).getOnCompletionListener().onCompletion(player);
        // Runs the work the completion posted; after this the end card with its close button,
        // votes, title and stars is in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.close).getVisibility());
        assertEquals("(120)", ((TextView) screen.findViewById(R.id.votes)).getText().toString());
        assertEquals("Game One", ((TextView) screen.findViewById(R.id.game_title)).getText().toString());
        List<Integer> stars = new ArrayList<>();
        for (int star : new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5}) {
            stars.add(drawn(screen.findViewById(star)));
        }
        assertEquals(Arrays.asList(R.drawable.full_star, R.drawable.full_star, R.drawable.full_star,
                R.drawable.half_star, R.drawable.empty_star), stars);

        screen.findViewById(R.id.icon).performClick();
        assertEquals("market://details?id=game.one", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.onBackPressed();
        // On the end card the same back press does finish the screen, and destroying it adds the
        // closed event after the click.
        assertTrue(screen.isFinishing());
        video.pause().stop().destroy();
        assertEquals(Arrays.asList("promo_interstitial_shown promo", "promo_interstitial_click promo",
                "promo_interstitial_closed promo"), promo);

        launchVideo(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.interstitial).getVisibility());
    }
}
