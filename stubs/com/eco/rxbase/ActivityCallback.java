// Stand-in for the BeMetrics framework, which no registry here serves: publishes the app's
// activity lifecycle on the framework's bus, each event with the activity as value.
package com.eco.rxbase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks {
    static final String FRAMEWORK = "framework";

    public ActivityCallback() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Rx.publish("activity_on_create", FRAMEWORK, activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Rx.publish("activity_on_resume", FRAMEWORK, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Rx.publish("activity_on_pause", FRAMEWORK, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Rx.publish("activity_on_destroy", FRAMEWORK, activity);
    }
}
