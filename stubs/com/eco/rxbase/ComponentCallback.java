// Stand-in for the BeMetrics framework, which no registry here serves: publishes the app's
// configuration changes and low-memory calls on the framework's bus.
package com.eco.rxbase;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

public class ComponentCallback implements ComponentCallbacks {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Rx.publish("configuration_changed", ActivityCallback.FRAMEWORK, newConfig);
    }

    @Override
    public void onLowMemory() {
        Rx.publish("low_memory", ActivityCallback.FRAMEWORK, null);
    }
}
