// Stand-in for the BeMetrics framework, which no registry here serves: init creates each
// integration class, then publishes the app's JSON on the framework's bus as app_json.
package com.eco.framework;

import com.eco.rxbase.Rx;
import com.eco.rxbase.Wrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Framework {
    private static final List<Wrapper> integrations = new ArrayList<>();

    private Framework() {
    }

    public static void init(String json, Class<? extends Wrapper>[] integrationClasses) {
        JSONObject appJson;
        try {
            appJson = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("app json is not valid", e);
        }
        for (Class<? extends Wrapper> integrationClass : integrationClasses) {
            try {
                integrations.add(integrationClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + integrationClass.getName(), e);
            }
        }
        Rx.publish("app_json", "framework", appJson);
    }
}
