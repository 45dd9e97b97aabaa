/*
 * Starts the Fyber host with an empty FyberToken. It checks that no ad event of any kind follows
 * load or enable requests, while the empty key is the first message the adapter logs under its
 * tag.
 */
package com.ad.fyber;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ad.host.HostActivity;
import com.ad.wrapper.Rx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class FyberMissingKeyTest {
    @Test
    public void anEmptyKeyIsLoggedAndNoAdIsCreated() throws Exception {
        TestScheduler time = new TestScheduler();
        // Everything is set up inline instead of through FyberHost, whose setup always supplies a
        // non-empty token.
        RxJavaHooks.setOnComputationScheduler(scheduler -> time);
        List<String> seen = new ArrayList<>();
        for (String event : FyberHost.EVENTS) {
            Rx.subscribe(event).subscribe(p -> seen.add(event));
        }
        HostActivity.config = new JSONObject().put("FyberAppID", "app-1").put("FyberToken", "").put("banner", "fyber");
        HostActivity.modules = new Class[]{FyberAdapter.class};
        Robolectric.buildActivity(HostActivity.class).setup();
        // Time moves past the 10 s first, so any silence that follows comes from the empty key
        // rather than from an adapter still waiting.
        time.advanceTimeBy(10, TimeUnit.SECONDS);

        Rx.publish("load_interstitial_network", "host");
        Rx.publish("load_rewarded_network", "host");
        Rx.publish("banner_enable", "host");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(), seen);
        List<String> errors = new ArrayList<>();
        // Gathers each message logged under the adapter's tag, in order; index 0 must be the
        // empty-key message.
        ShadowLog.getLogsForTag(FyberAdapter.TAG).forEach(log -> errors.add(log.msg));
        assertEquals("FyberToken is empty", errors.get(0));
    }
}
