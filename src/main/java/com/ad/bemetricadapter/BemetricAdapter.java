/*
 * Starts a metrics integration from the app's event bus, wired entirely in the static initializer.
 * The first "app_json" event initializes the framework with the BeMetrics integration class and
 * then publishes a fixed config under "app_config_json". The first activity creation registers
 * activity-lifecycle and component callbacks on the application. Errors in either chain are only
 * logged.
 */
package com.ad.bemetricadapter;

import android.app.Activity;
import android.os.Bundle;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.eco.bemetrics.BeMetrics;
import com.eco.framework.Framework;
import com.eco.rxbase.ActivityCallback;
import com.eco.rxbase.ComponentCallback;
import com.ssd.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BemetricAdapter extends Wrapper {
    /**
     * Serves as both the log tag and the publisher name for the config event.
     */
    private static final String BEMETRIC_ADAPTER = "bemetric-adapter";
    static Class<? extends com.eco.rxbase.Wrapper>[] integrationClass = new Class[]{
            BeMetrics.class};

    static {

        // take(1) limits framework setup to the first app JSON, and doOnNext makes Framework.init
        // finish before the config is published.
        Rx.subscribe("app_json", JSONObject.class).take(1)
                .doOnNext(appjson -> Framework.init(appjson.toString(), integrationClass))
                .subscribe(appjson -> {
                    com.eco.rxbase.Rx.publish("app_config_json", BEMETRIC_ADAPTER, getStubAppConfig());
                }, e -> Logger.e(BEMETRIC_ADAPTER, "Error " + BEMETRIC_ADAPTER + ": " + e.getMessage()));

        Rx.subscribeToLifecycle("activity_on_create").take(1)
                .subscribe(activity -> {
                    ActivityCallback activityCallback = new ActivityCallback();
                    activity.getApplication().registerActivityLifecycleCallbacks(activityCallback);
                    activity.getApplication().registerComponentCallbacks(new ComponentCallback());
                    // The callback is registered while the first activity's creation is already
                    // being handled, so it would miss that activity; it is handed the activity
                    // directly, with an empty Bundle.
                    activityCallback.onActivityCreated(activity, new Bundle());
                }, e -> Logger.e(BEMETRIC_ADAPTER, "Error " + BEMETRIC_ADAPTER + ": " + e.getMessage()));

    }

    /**
     * Builds an object whose "acs" holds an "options" array with one provider entry,
     * "smartads_behaviour", whose meta sets config_group_id to 0. On JSONException the error is
     * logged and the partly filled object is still returned.
     */
    private static JSONObject getStubAppConfig(){
        JSONObject stubAppConfig = new JSONObject();
        JSONObject acs = new JSONObject();
        JSONObject provider = new JSONObject();
        JSONObject meta = new JSONObject();
        JSONArray options = new JSONArray();
        try {
            meta.put("config_group_id", 0);
            provider.put("meta", meta);
            provider.put("provider", "smartads_behaviour");

            options.put(provider);
            acs.put("options", options);
            stubAppConfig.put("acs", acs);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(BEMETRIC_ADAPTER, "app_config_json create error " + e.getMessage());
        }

        return stubAppConfig;
    }

}
