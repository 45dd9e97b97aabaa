/*
 * With an empty Vungle application ID no placement reports even its init, and a rewarded load
 * publishes nothing.
 */
package com.ad.vungle;

import static org.junit.Assert.assertEquals;

import com.ad.host.HostActivity;
import com.ad.wrapper.Rx;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VungleInitFailureTest {
    @Test
    public void aFailedInitPublishesNothing() throws Exception {
        // startHost records "event sdk value" lines; here the list must stay empty.
        List<String> seen = VungleTest.startHost("", () -> Rx.publish("ad_enabled", "host"));
        Robolectric.buildActivity(HostActivity.class).setup();

        Rx.publish("load_rewarded_network", "host");
        assertEquals(Arrays.asList(), seen);
    }
}
