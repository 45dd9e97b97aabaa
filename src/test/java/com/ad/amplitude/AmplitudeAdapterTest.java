/*
 * Tests that the Amplitude adapter sets up the shared Amplitude client only once the host config
 * has arrived, and that Rx analytic events become logged Amplitude events. Each test adds an event
 * middleware that puts every event's JSON into logged and then passes it on. next and direct polls
 * take events in order. apiKey reads the client's private field by reflection to tell whether the
 * client was initialised.
 */
package com.ad.amplitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.ad.host.HostActivity;
import com.ad.wrapper.Rx;
import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmplitudeAdapterTest {
    /**
     * Filled from the middleware and drained in order by the assertions; the blocking poll waits
     * for events that are logged later.
     */
    final BlockingQueue<JSONObject> logged = new LinkedBlockingQueue<>();

    String apiKey() throws Exception {
        // The field is private, so setAccessible is needed; a null result means no key has been
        // set yet.
        Field apiKey = AmplitudeClient.class.getDeclaredField("apiKey");
        apiKey.setAccessible(true);
        return (String) apiKey.get(Amplitude.getInstance());
    }

    /** The next event the client logged, as "type {properties}". */
    String next() throws Exception {
        // Waits up to ten seconds; on timeout event is null and the getString call throws, failing
        // the test. $identify events show user_properties, and all others show event_properties.
        JSONObject event = logged.poll(10, TimeUnit.SECONDS);
        return event.getString("event_type") + " " + (event.getString("event_type").equals("$identify")
                ? event.getJSONObject("user_properties") : event.getJSONObject("event_properties"));
    }

    @Test
    public void logsEventsWithSessionFieldsOnceTheConfigHasCome() throws Exception {
        Amplitude.getInstance().addEventMiddleware((payload, next) -> {
            logged.add(payload.event);
            next.run(payload);
        });
        // Class.forName initialises the adapter class before any host exists; a plain activity's
        // creation then must not set the key without a config.
        Class.forName(AmplitudeAdapter.class.getName());
        Rx.publish("activity_on_create", "host", Robolectric.buildActivity(Activity.class).get());
        assertNull(apiKey());

        HostActivity.config = new JSONObject().put("AmplitudeID", "amp-key");
        HostActivity.modules = new Class[]{AmplitudeAdapter.class};
        // Starting the host with AmplitudeID is what supplies the key "amp-key".
        Robolectric.buildActivity(HostActivity.class).setup();
        assertEquals("amp-key", apiKey());

        Map<String, String> custom = new HashMap<>();
        custom.put("level", "5");
        JSONObject sessions = new JSONObject("{\"SessionManager\":{\"session_number\":3}}");
        // level_up should merge the custom map ("level" 5) with session_number 3 from the
        // SessionManager section, and give session_day_number "0" although none was sent. The
        // custom event for "Other" is expected not to be logged, because the next event after
        // "timed" is "session".
        Rx.publish("analytic_log_event", "host", "event_name", "level_up", "map", custom, "sessions_json", sessions);
        Rx.publish("analytic_log_timed_event", "host", "event_name", "timed", "sessions_json", new JSONObject());
        Rx.publish("analytic_custom_event", "host", "event_name", "other", "analytic", "Other");
        Rx.publish("analytic_custom_event", "host", "event_name", "session", "analytic", "SessionManager", "map", custom);
        Rx.publish("analytic_ad_event", "host", "event_name", "ad", "sessions_json", sessions);

        JSONObject levelUp = logged.poll(10, TimeUnit.SECONDS);
        assertEquals("level_up", levelUp.getString("event_type"));
        JSONObject properties = levelUp.getJSONObject("event_properties");
        assertEquals(Arrays.asList("5", "3", "0"), Arrays.asList(properties.getString("level"),
                properties.getString("session_number"), properties.getString("session_day_number")));
        assertEquals("timed {}", next());
        assertEquals("session {\"level\":\"5\"}", next());
        assertEquals("ad {}", next());
    }

    @Test
    public void userPropertiesSkipAnInvalidStringAndKeepApplying() throws Exception {
        Amplitude.getInstance().addEventMiddleware((payload, next) -> {
            logged.add(payload.event);
            next.run(payload);
        });
        HostActivity.config = new JSONObject().put("AmplitudeID", "amp-key");
        HostActivity.modules = new Class[]{AmplitudeAdapter.class};
        Robolectric.buildActivity(HostActivity.class).setup();

        // The malformed string must be skipped without stopping later updates, so the first logged
        // event is the $identify that sets plan to gold.
        Rx.publish("analytic_user_properties", "host", "{not json");
        Rx.publish("analytic_user_properties", "host", "{\"plan\":\"gold\"}");

        assertEquals("$identify {\"$set\":{\"plan\":\"gold\"}}", next());
    }
}
