/*
 * Turns lifecycle callbacks of one activity class into analytics events sent through the client.
 * Each reporting callback first compares the activity's exact class, so subclasses and other
 * activities are ignored. A flag in SharedPreferences lets app_first_start_sys fire only once,
 * until the app's preferences are cleared.
 */
package com.ixtenia.bridgeanalytics

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import kotlin.reflect.KClass

// системные события жизненного цикла одной активити приложения:
// app_first_start_sys - только при самом первом запуске (отметка хранится в sharedPreferences),
// app_foreground_sys / app_background_sys - при выходе на экран и уходе с него,
// app_close_sys - при уничтожении активити
internal class SystemEventsHandler(
    private val sharedPreferences: SharedPreferences,
    private val client: BridgeAnalyticsClient,
    private val activityClass: KClass<out Activity>
) : Application.ActivityLifecycleCallbacks {

    private fun log(activity: Activity, event: String) {
        if (activity::class != activityClass) return
        Log.d(TAG, "системное событие = $event")
        client.logEvent(event)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The flag is read before it is written, so an activity recreated after rotation or a new
        // launch does not log a first start again.
        if (activity::class != activityClass || sharedPreferences.getBoolean(FIRST_START_DONE, false)) return
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // second creation in the same process already reads true.
        sharedPreferences.edit().putBoolean(FIRST_START_DONE, true).apply()
        log(activity, "app_first_start_sys")
    }

    /**
     * Foreground and background follow resume and pause, so an activity opened over this one also
     * logs a background event.
     */
    override fun onActivityResumed(activity: Activity) = log(activity, "app_foreground_sys")

    override fun onActivityPaused(activity: Activity) = log(activity, "app_background_sys")

    override fun onActivityDestroyed(activity: Activity) = log(activity, "app_close_sys")

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    companion object {
        private const val TAG = "BridgeAnalytics-SystemEvents"
        private const val FIRST_START_DONE = "first_start_done"
    }
}
