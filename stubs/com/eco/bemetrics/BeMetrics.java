// Stand-in for the BeMetrics analytics integration, which no registry here serves: it logs each
// app config that the framework's bus brings.
package com.eco.bemetrics;

import android.util.Log;

import com.eco.rxbase.Rx;
import com.eco.rxbase.Wrapper;

public final class BeMetrics extends Wrapper {
    public BeMetrics() {
        Rx.subscribe("app_config_json")
                .subscribe(payload -> Log.d("BeMetrics", "app config " + payload.get("value")));
    }
}
