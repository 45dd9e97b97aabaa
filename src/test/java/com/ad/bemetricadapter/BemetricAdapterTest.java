/*
 * Checks that the adapter passes the host's first config to the separate com.eco.rxbase.Rx bus as
 * app_json. It then sends an app_config_json holding a fixed acs options block. Every created
 * activity is passed on as activity_on_create. framework must hold exactly two entries, so the
 * later app_json published on the host bus is expected not to be passed on.
 */
package com.ad.bemetricadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.ad.host.HostActivity;
import com.ad.wrapper.Rx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BemetricAdapterTest {
    @Test
    public void firstConfigStartsTheFrameworkThenItsConfigAndActivitiesFollow() throws Exception {
        List<String> framework = new ArrayList<>();
        List<Object> activities = new ArrayList<>();
        // These subscribers listen on the other bus, not on com.ad.wrapper.Rx, which is where the
        // adapter's output is expected.
        com.eco.rxbase.Rx.subscribe("app_json").subscribe(p -> framework.add("app_json " + p.get("value")));
        com.eco.rxbase.Rx.subscribe("app_config_json").subscribe(p -> framework.add("app_config_json " + p.get("value")));
        com.eco.rxbase.Rx.subscribe("activity_on_create").subscribe(p -> activities.add(p.get("value")));

        HostActivity.config = new JSONObject().put("key", "value");
        HostActivity.modules = new Class[]{BemetricAdapter.class};
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // A second config arriving after startup; the assertion below shows that only the first
        // one, {"key":"value"}, was forwarded.
        Rx.publish("app_json", "host", new JSONObject().put("key", "second"));
        Activity next = Robolectric.buildActivity(Activity.class).create().get();

        assertEquals(Arrays.asList("app_json {\"key\":\"value\"}", "app_config_json {\"acs\":{\"options\":"
                + "[{\"meta\":{\"config_group_id\":0},\"provider\":\"smartads_behaviour\"}]}}"), framework);
        // Two activities are expected, the host first and then next, compared by identity.
        assertEquals(2, activities.size());
        assertSame(host, activities.get(0));
        assertSame(next, activities.get(1));
    }
}
