package com.ad.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Sdk;
import com.ad.wrapper.Wrapper;

import org.json.JSONObject;

/**
 * The host app of the tests, as the README shows it: its activity starts the SDK from onCreate
 * with its config and modules, publishes its own state, and hands on results and back presses.
 */
public class HostActivity extends Activity {
    /**
     * Static, so each test sets them before building the activity, and onCreate reads them.
     */
    public static JSONObject config = new JSONObject();
    public static Class<? extends Wrapper>[] modules = new Class[0];
    /**
     * The host's own state, published once the modules listen and before activity_on_create.
     */
    public static Runnable hostState = () -> Rx.publish("ad_enabled", "host");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK starts first, so the modules are listening when the host state is published.
        Sdk.start(this, config, modules);
        hostState.run();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Sdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is handed on to the SDK after the activity's own handling.
        super.onBackPressed();
        Sdk.onBackPressed();
    }
}
