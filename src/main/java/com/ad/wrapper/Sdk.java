package com.ad.wrapper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The SDK's start. The host activity calls start from its onCreate with itself, its config and
 * the modules it uses, and hands on its onActivityResult and onBackPressed.
 *
 * <p>start creates the modules and publishes app_json at once. The rest of the host's onCreate
 * may then publish its own state (ad_enabled or ad_disabled, is_standard_banner_type...) before
 * activity_on_create, which follows when onCreate has returned. After it the host's lifecycle is
 * published as activity_on_resume, activity_on_pause, activity_on_restart and
 * activity_on_destroy, each with the activity as value.
 */
public final class Sdk {
    static final String HOST = "host";

    /**
     * Replaced by each start, so results and back presses reach only the latest modules.
     */
    private static List<Wrapper> modules = new ArrayList<>();

    private Sdk() {
    }

    @SafeVarargs
    public static void start(Activity host, JSONObject config, Class<? extends Wrapper>... moduleClasses) {
        // Set before any module is created, so static blocks run by newInstance can already read
        // it.
        Wrapper.hostActivity = host;
        List<Wrapper> created = new ArrayList<>();
        for (Class<? extends Wrapper> moduleClass : moduleClasses) {
            Wrapper module;
            try {
                // A module needs a no-argument constructor. Creating the first instance runs the
                // class's static block.
                module = moduleClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // One module that cannot be built stops the start: no callbacks are registered and
                // app_json is not published.
                throw new IllegalArgumentException("Cannot create module " + moduleClass.getName(), e);
            }
            module.activity = host;
            module.keysJson = config;
            created.add(module);
        }
        modules = created;
        // Registered during the host's onCreate, so the post-create callback still fires for this
        // creation.
        host.registerActivityLifecycleCallbacks(new HostLifecycle(created));
        // Published last, after every module class has joined the bus, so their static
        // subscriptions receive it.
        Rx.publish("app_json", HOST, config);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Wrapper module : modules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onBackPressed() {
        for (Wrapper module : modules) {
            module.onBackPressed();
        }
    }

    /**
     * Registered on the host activity alone, so it hears only that activity.
     */
    private static final class HostLifecycle implements Application.ActivityLifecycleCallbacks {
        private final List<Wrapper> modules;
        /**
         * Set on stop, so only a start that follows a stop counts as a restart. The first start
         * after create does not.
         */
        private boolean stopped;

        HostLifecycle(List<Wrapper> modules) {
            this.modules = modules;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        /**
         * Modules get onCreate before the bus hears activity_on_create.
         */
        @Override
        public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
            for (Wrapper module : modules) {
                module.onCreate(savedInstanceState);
            }
            Rx.publish("activity_on_create", HOST, activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Restart runs before start, matching the order of Activity's own callbacks.
            if (stopped) {
                stopped = false;
                for (Wrapper module : modules) {
                    module.onRestart();
                }
                Rx.publish("activity_on_restart", HOST, activity);
            }
            for (Wrapper module : modules) {
                module.onStart();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (Wrapper module : modules) {
                module.onResume();
            }
            Rx.publish("activity_on_resume", HOST, activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (Wrapper module : modules) {
                module.onPause();
            }
            Rx.publish("activity_on_pause", HOST, activity);
        }

        /**
         * Stop and start publish no bus event; only restart does.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            stopped = true;
            for (Wrapper module : modules) {
                module.onStop();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (Wrapper module : modules) {
                module.onDestroy();
            }
            Rx.publish("activity_on_destroy", HOST, activity);
        }
    }
}
