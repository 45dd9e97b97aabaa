/*
 * At class load, a static block configures the shared Amplitude client and connects Rx event-bus
 * topics to it. The first activity creation, once app JSON is known, initializes the client with
 * the AmplitudeID key from that JSON. Analytic event maps become an event name and string
 * properties through makeMap, then a JSONObject through map2json, before being logged.
 * User-property strings are parsed and applied, and each subscriber rethrows its stream errors as
 * OnErrorNotImplementedException.
 */
package com.ad.amplitude;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.exceptions.OnErrorNotImplementedException;

public class AmplitudeAdapter extends Wrapper
{
	public static final String EVENT_LOG_URL_ADDITIONAL = "https://api2.amplitude.com/";

	static {
		final AmplitudeClient amplitudeClient = Amplitude.getInstance();
		amplitudeClient.setServerUrl(EVENT_LOG_URL_ADDITIONAL);

		// withLatestFrom only uses the first app_json emission, and drops any activity creation
		// that arrives before app_json has emitted.
		Rx.subscribeToLifecycle("activity_on_create")
				.withLatestFrom(Rx.subscribe("app_json", JSONObject.class).take(1), Pair::create)
				.subscribe(p -> {
					amplitudeClient.initialize(p.first, p.second.optString("AmplitudeID"))
							.enableForegroundTracking(p.first.getApplication())
							.setLogLevel(isDebugBuild(p.first) ? Log.VERBOSE : Log.ASSERT);
				}, e -> {
					throw new OnErrorNotImplementedException(e);
				});

		Rx.subscribe("analytic_system_event")
				.mergeWith(Rx.subscribe("analytic_log_event"))
				.map(AmplitudeAdapter::makeMap)
				.subscribe(p -> {
					amplitudeClient.logEvent(p.first, map2json(p.second));
				}, throwable -> {
					throw new OnErrorNotImplementedException(throwable);
				});

		Rx.subscribe("analytic_log_timed_event")
				.map(AmplitudeAdapter::makeMap)
				.subscribe(p -> {
					amplitudeClient.logEvent(p.first, map2json(p.second));
				}, throwable -> {
					throw new OnErrorNotImplementedException(throwable);
				});

		// No subscriber is attached, so this chain never runs
		Rx.subscribe("analytic_log_timed_event")
				.map(AmplitudeAdapter::makeMap);

		// Ad events and SessionManager custom events call makeMap with false, so they get no
		// session fields.
		Rx.subscribe("analytic_ad_event")
				.mergeWith(Rx.subscribe("analytic_custom_event")
						.filter(m -> m.get("analytic").equals("SessionManager")))
				.map(m -> makeMap(m, false))
				.subscribe(p -> {
					amplitudeClient.logEvent(p.first, map2json(p.second));
				}, throwable -> {
					throw new OnErrorNotImplementedException(throwable);
				});

		// retry() keeps the stream alive after an invalid JSON string
		Rx.subscribe("analytic_user_properties", String.class).map(jsonString -> {
			JSONObject userProperty;
			try {
				userProperty = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				throw new RuntimeException("User property json String invalid" + e.getMessage());
			}
			return userProperty;
		}).doOnError(Throwable::printStackTrace)
				.retry()
				.subscribe(amplitudeClient::setUserProperties, throwable -> {
					throw new OnErrorNotImplementedException(throwable);
				});
	}

	/**
	 * The package-visible form always adds session fields.
	 */
	static Pair<String, Map<String, String>> makeMap(Map<String, Object> e)
	{
		return makeMap(e, true);
	}

	/**
	 * For example, SessionManager {"session_number":3} plus map {"level":"5"} gives session_number
	 * "3", session_day_number "0" and level "5". Custom data is added last, so its keys override
	 * session keys.
	 */
	private static Pair<String, Map<String, String>> makeMap(Map<String, Object> e, boolean addSessions)
	{
		final String event_name = (String) e.get("event_name");
		final Map<String, String> map = new HashMap<>();
		if(addSessions)
		{
			JSONObject analyticJson = ((JSONObject) e.get("sessions_json")).optJSONObject("SessionManager");
			if(analyticJson != null)
			{
				map.put("session_number", String.valueOf(analyticJson.optInt("session_number", 0)));
				map.put("session_day_number", String.valueOf(analyticJson.optInt("session_day_number", 0)));
			}
		}
		Map<String, String> customData = (HashMap<String, String>)e.get("map");
		if(customData != null)
			map.putAll(customData);
		return Pair.create(event_name, map);
	}

	/**
	 * Reads DEBUG from the app package's BuildConfig by reflection. If the class or field cannot
	 * be found or read, the result stays true.
	 */
	private static boolean isDebugBuild(final Context context)
	{
		boolean ret = true;
		try {
			ret = (Boolean) Class.forName(context.getPackageName() + ".BuildConfig").getField("DEBUG").get(null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * If putting an entry fails, that entry is skipped and the rest are kept.
	 */
	private static JSONObject map2json(Map<String, String> map) {
		JSONObject jsonObject = new JSONObject();
		for(Map.Entry<String, String> entry : map.entrySet()){
			try {
				jsonObject.put(entry.getKey(), entry.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObject;
	}
}
