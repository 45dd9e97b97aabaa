/*
 * Checks that, after enableSystemEvents, only TrackedActivity's lifecycle becomes system events. A
 * full run from create to destroy yields four events. A second launch yields only
 * app_foreground_sys, and a plain Activity yields none.
 */
package com.ixtenia.bridgeanalytics

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class TrackedActivity : Activity()

class SystemEventsTest : BemetricsReceiver() {
    @Test
    fun theTrackedActivitysLifecycleBecomesSystemEvents() {
        val application = RuntimeEnvironment.getApplication()
        BridgeAnalytics.init(application, config("bemetrics"))
        // The start event is taken first, so the later counts see only lifecycle events.
        assertEquals(listOf("app_start_sys"), nextEvents(1))
        BridgeAnalytics.enableSystemEvents(application, TrackedActivity::class)

        Robolectric.buildActivity(TrackedActivity::class.java).setup().pause().stop().destroy()
        // nextEvents sorts the names, so this list is alphabetical, not the order of sending.
        assertEquals(listOf("app_background_sys", "app_close_sys", "app_first_start_sys", "app_foreground_sys"),
            nextEvents(4))

        Robolectric.buildActivity(Activity::class.java).setup()
        Robolectric.buildActivity(TrackedActivity::class.java).setup()
        assertEquals(listOf("app_foreground_sys"), nextEvents(1))
        // This waits half a second to show that the plain Activity sent nothing.
        assertTrue(nothingMore())
    }
}
