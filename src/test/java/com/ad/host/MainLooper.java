package com.ad.host;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Runs the main looper while the modules' background threads work. */
public final class MainLooper {
    private MainLooper() {
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, ten seconds. It returns without failing if the condition
        // never holds, and the caller's checks catch that.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs whatever the thread that met the condition posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background threads and the main looper run their work for half a second. */
    public static void settle() throws InterruptedException {
        // 10 rounds of 50 ms, half a second.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** What a VideoView's player gives once its video of 20 s, from that source, is prepared. */
    public static MediaPlayer prepared(VideoView view, String source) throws Exception {
        // Duration 20000 ms and no preparation delay for this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(20000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(source);
        player.prepare();
        // The view's own listener is called by hand, as the real player would on preparing.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        return player;
    }
}
